package stub.server;

import static stub.server.OperatorServer.API;
import static stub.server.OperatorServer.route;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the plain stand-in for the operator server: a resident's profile card, address units
 * (members, vehicle slots, transfers), identity changes and their admin decisions, vehicles within
 * the organization's limit, and the events at the resident's objects.
 */
final class ResidentRoutes {
    private ResidentRoutes() {}

    static void register() {
        route("GET", API + "/user/profile-card", call -> Reply.json(state(call.user())));
        route("GET", API + "/user/address-units", ResidentRoutes::addressUnits);
        route("POST", API + "/user/address-units/(\\d+)/slots", ResidentRoutes::slots);
        route("POST", API + "/user/address-units/(\\d+)/transfer", ResidentRoutes::startTransfer);
        route("POST", API + "/user/address-transfers/accept", ResidentRoutes::acceptTransfer);
        route("POST", API + "/user/identity-change/start", ResidentRoutes::identityStart);
        route("POST", API + "/user/identity-change/verify-email", ResidentRoutes::identityVerify);
        route("GET", API + "/admin/identity-change-requests", ResidentRoutes::identityRequests);
        route("POST", API + "/admin/identity-change-requests/(\\d+)/decision", ResidentRoutes::identityDecide);
        route("GET", API + "/user/vehicles", ResidentRoutes::vehicles);
        route("POST", API + "/user/vehicles", call -> {
            JSONObject body = call.json();
            addVehicle(call.user("user"), body.optInt("object_id"), body.optString("plate"), body.optString("label"), "");
            return Reply.ok();
        });
        route("DELETE", API + "/user/vehicles/(\\d+)", call -> {
            Store.table("vehicles").remove(ownVehicle(call.user("user"), call.intGroup(1)));
            return Reply.ok();
        });
        route("POST", API + "/user/vehicle-requests", ResidentRoutes::vehicleRequest);
        route("GET", API + "/user/vehicles/(\\d+)/photo", call -> {
            String photo = ownVehicle(call.user("user"), call.intGroup(1)).optString("photo");
            if (photo.isEmpty()) throw new Fail(404, "no_photo");
            return Reply.bytes("image/jpeg", Base64.getDecoder().decode(photo));
        });
        route("GET", API + "/user/events", ResidentRoutes::events);
        route("GET", API + "/user/events/(\\d+)/(thumb|image)", ResidentRoutes::eventImage);
    }

    /** The registration-state shape that both the registration state and the profile card use. */
    static JSONObject state(JSONObject user) throws Exception {
        JSONArray profiles = new JSONArray();
        for (JSONObject person : Store.where("people", "user_id", user.getInt("id"))) profiles.put(card(user, person));
        JSONArray objects = new JSONArray();
        for (JSONObject object : Store.table("objects"))
            objects.put(Reply.obj("id", object.getInt("id"), "name", object.optString("name"), "address", object.optString("address")));
        JSONObject request = null;
        for (JSONObject one : Store.where("registration_requests", "user_id", user.getInt("id")))
            request = Reply.obj("id", one.getInt("id"), "object_id", one.optInt("object_id"), "status", one.optString("status"),
                    "reason", one.optString("reason"));
        JSONObject transfer = user.optString("invite_code").isEmpty() ? null : transfer(user.optString("invite_code"));
        JSONObject invite = null;
        if (transfer != null) {
            JSONObject unit = Store.find("address_units", transfer.optInt("unit_id"));
            JSONObject object = Store.find("objects", unit.optInt("object_id"));
            JSONObject organization = Store.find("organizations", object.optInt("organization_id"));
            invite = Reply.obj("code", transfer.optString("code"), "organization_id", object.optInt("organization_id"),
                    "organization_name", organization == null ? "" : organization.optString("name"), "object_id", object.getInt("id"),
                    "object_name", object.optString("name"), "object_address", object.optString("address"),
                    "status", transfer.optString("status"), "address_unit_id", unit.getInt("id"), "address_display", displayAddress(unit),
                    "address_template_id", unit.optInt("template_id"), "address_value", unit.optString("unit_value"),
                    "transfer_id", transfer.getInt("id"));
        }
        return Reply.obj("email", user.optString("email"), "phone", user.optString("phone"),
                "registration_status", user.optString("registration_status"), "email_verified", user.optBoolean("email_verified"),
                "self_registered", user.optBoolean("self_registered"), "profiles", profiles, "objects", objects,
                "registration_request", request, "invite", invite);
    }

    private static JSONObject card(JSONObject user, JSONObject person) throws Exception {
        JSONObject object = Store.find("objects", person.optInt("object_id"));
        JSONObject unit = Store.find("address_units", person.optInt("address_unit_id"));
        JSONArray vehicles = new JSONArray();
        for (JSONObject vehicle : vehiclesIn(user, person.optInt("object_id")))
            vehicles.put(Reply.obj("id", vehicle.getInt("id"), "plate", vehicle.optString("plate"), "make", vehicle.optString("label")));
        return Reply.obj("person_id", person.getInt("id"), "object_id", person.optInt("object_id"),
                "object_name", object == null ? "" : object.optString("name"), "full_name", person.optString("full_name"),
                "address", unit == null ? "" : displayAddress(unit), "unit", unit == null ? "" : unit.optString("unit_value"),
                "phone", user.optString("phone"), "email", user.optString("email"), "link_status", "linked",
                "enabled", person.optBoolean("enabled", true), "vehicles", vehicles);
    }

    static String displayAddress(JSONObject unit) {
        JSONObject object = Store.find("objects", unit.optInt("object_id"));
        JSONObject template = Store.find("address_templates", unit.optInt("template_id"));
        return (object == null ? "" : object.optString("address") + ", ")
                + (template == null ? "" : template.optString("prefix")) + unit.optString("unit_value")
                + (template == null ? "" : template.optString("suffix"));
    }

    static List<JSONObject> members(JSONObject unit) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray members = unit.optJSONArray("members");
        if (members != null) for (int i = 0; i < members.length(); i++) out.add(members.optJSONObject(i));
        return out;
    }

    static JSONObject member(JSONObject unit, int userId) {
        for (JSONObject member : members(unit)) if (member.optInt("user_id") == userId) return member;
        return null;
    }

    /** The unit of the template with that value, or null. */
    static JSONObject unit(int templateId, String value) {
        for (JSONObject unit : Store.where("address_units", "template_id", templateId))
            if (unit.optString("unit_value").equalsIgnoreCase(value)) return unit;
        return null;
    }

    static JSONObject unitOrNew(int templateId, String value) throws Exception {
        JSONObject unit = unit(templateId, value);
        if (unit != null) return unit;
        JSONObject template = Store.get("address_templates", templateId, "template_not_found");
        return Store.insert("address_units", Reply.obj("object_id", template.optInt("object_id"), "template_id", templateId,
                "unit_value", value, "members", new JSONArray()));
    }

    /**
     * Makes the user a member of the unit (primary when asked or when the unit has none) with a
     * person at its object (the given one, or a new one), opens the object to the user and approves
     * the registration. Returns the person.
     */
    static JSONObject join(JSONObject user, JSONObject unit, JSONObject person, String fullName, boolean primary) throws Exception {
        int userId = user.getInt("id");
        JSONObject old = member(unit, userId);
        if (old != null) unit.getJSONArray("members").remove(members(unit).indexOf(old));
        unit.getJSONArray("members").put(Reply.obj("user_id", userId, "role", primary || members(unit).isEmpty() ? "primary" : "member",
                "vehicle_slot_limit", null));
        if (person == null)
            person = Store.insert("people", Reply.obj("object_id", unit.optInt("object_id"), "full_name", fullName, "enabled", true));
        person.put("user_id", userId);
        person.put("address_unit_id", unit.getInt("id"));
        JSONObject object = Store.get("objects", unit.optInt("object_id"), "object_not_found");
        for (String[] key : new String[][] {{"object_ids", "id"}, {"organization_ids", "organization_id"}}) {
            if (!user.has(key[0])) user.put(key[0], new JSONArray());
            if (!Store.contains(user.getJSONArray(key[0]), object.optInt(key[1]))) user.getJSONArray(key[0]).put(object.optInt(key[1]));
        }
        user.put("registration_status", "approved");
        return person;
    }

    /** A transfer (an invite) by its code, or null. */
    static JSONObject transfer(String code) {
        for (JSONObject transfer : Store.where("address_transfers", "code", code.trim().toUpperCase())) return transfer;
        return null;
    }

    /** The pending transfer the user may take; 404 transfer_not_found otherwise. */
    static JSONObject openTransfer(String code, JSONObject user) throws Exception {
        JSONObject transfer = transfer(code);
        if (transfer == null || !"pending".equals(transfer.optString("status"))
                || transfer.optInt("to_user_id") > 0 && transfer.optInt("to_user_id") != user.getInt("id")) throw new Fail(404, "transfer_not_found");
        return transfer;
    }

    /** The user becomes the unit's primary resident; the one who handed it over stays as a member. */
    static void takeOver(JSONObject user, JSONObject transfer) throws Exception {
        JSONObject unit = Store.get("address_units", transfer.optInt("unit_id"), "unit_not_found");
        JSONObject from = member(unit, transfer.optInt("from_user_id"));
        if (from != null) from.put("role", "member");
        join(user, unit, null, user.optString("display_name"), true);
        transfer.put("status", "accepted");
        transfer.put("accepted_by", user.getInt("id"));
    }

    static JSONObject unitJson(JSONObject unit) throws Exception {
        JSONObject object = Store.find("objects", unit.optInt("object_id"));
        JSONObject template = Store.find("address_templates", unit.optInt("template_id"));
        JSONArray members = new JSONArray();
        int total = 0;
        for (JSONObject member : members(unit)) {
            JSONObject user = Store.find("users", member.optInt("user_id"));
            if (user == null) continue;
            int personId = 0;
            for (JSONObject person : Store.where("people", "user_id", user.getInt("id")))
                if (person.optInt("address_unit_id") == unit.getInt("id")) personId = person.getInt("id");
            int count = vehiclesIn(user, unit.optInt("object_id")).size();
            total += count;
            members.put(Reply.obj("user_id", user.getInt("id"), "person_id", personId, "role", member.optString("role"),
                    "display_name", user.optString("display_name"), "email", user.optString("email"), "phone", user.optString("phone"),
                    "vehicle_count", count, "vehicle_slot_limit", member.opt("vehicle_slot_limit")));
        }
        return Reply.obj("id", unit.getInt("id"), "object_id", unit.optInt("object_id"), "template_id", unit.optInt("template_id"),
                "object_name", object == null ? "" : object.optString("name"), "display_address", displayAddress(unit),
                "unit_value", unit.optString("unit_value"), "template_name", template == null ? "" : template.optString("name"),
                "unit_kind", template == null ? "" : template.optString("unit_kind"), "effective_vehicle_limit", unitLimit(unit),
                "vehicle_count", total, "members", members);
    }

    private static int unitLimit(JSONObject unit) {
        JSONObject template = Store.find("address_templates", unit.optInt("template_id"));
        return unit.optInt("vehicle_limit", template == null ? 0 : template.optInt("default_vehicle_limit"));
    }

    private static Reply addressUnits(Call call) throws Exception {
        int userId = call.user().getInt("id");
        JSONArray out = new JSONArray();
        for (JSONObject unit : Store.table("address_units")) if (member(unit, userId) != null) out.put(unitJson(unit));
        return Reply.json(Reply.obj("addresses", out));
    }

    /** The unit named by the path when the user is its primary resident. */
    private static JSONObject primaryUnit(Call call, JSONObject user) throws Exception {
        JSONObject unit = Store.get("address_units", call.intGroup(1), "unit_not_found");
        JSONObject member = member(unit, user.getInt("id"));
        if (member == null) throw new Fail(404, "unit_not_found");
        if (!"primary".equals(member.optString("role"))) throw new Fail(403, "not_primary");
        return unit;
    }

    /** The primary resident shares the unit's vehicle limit out as slots (null: no own limit). */
    private static Reply slots(Call call) throws Exception {
        JSONObject unit = primaryUnit(call, call.user("user"));
        JSONObject body = call.json();
        JSONObject member = member(unit, body.optInt("user_id"));
        if (member == null) throw new Fail(404, "member_not_found");
        Object slots = body.isNull("slots") ? null : body.optInt("slots", -1);
        if (slots != null && (Integer) slots < 0) throw new Fail(400, "invalid_slots");
        int sum = slots == null ? 0 : (Integer) slots;
        for (JSONObject other : members(unit))
            if (other != member && !other.isNull("vehicle_slot_limit")) sum += other.optInt("vehicle_slot_limit");
        if (sum > unitLimit(unit)) throw new Fail(409, "slots_exceed_limit");
        member.put("vehicle_slot_limit", slots == null ? JSONObject.NULL : slots);
        return Reply.json(Reply.obj("ok", true, "address", unitJson(unit)));
    }

    /** A code that hands the unit to the named user, or to whoever uses it (an invite) without one. */
    private static Reply startTransfer(Call call) throws Exception {
        JSONObject user = call.user("user");
        JSONObject unit = primaryUnit(call, user);
        int to = call.json().optInt("to_user_id");
        if (to > 0) Store.get("users", to, "user_not_found");
        JSONObject transfer = Store.insert("address_transfers", Reply.obj("unit_id", unit.getInt("id"), "from_user_id", user.getInt("id"),
                "to_user_id", to, "code", RegistrationRoutes.randomCode(8), "status", "pending"));
        return Reply.json(Reply.obj("ok", true, "transfer_id", transfer.getInt("id"), "code", transfer.optString("code"), "status", "pending"));
    }

    private static Reply acceptTransfer(Call call) throws Exception {
        JSONObject user = call.user();
        JSONObject transfer = openTransfer(call.json().optString("code"), user);
        takeOver(user, transfer);
        return Reply.json(Reply.obj("ok", true, "address", unitJson(Store.find("address_units", transfer.optInt("unit_id")))));
    }

    /** email: the new address gets a code first; phone and full_name go straight to the admins. */
    private static Reply identityStart(Call call) throws Exception {
        JSONObject user = call.user("user");
        JSONObject body = call.json();
        String kind = body.optString("kind"), value = body.optString("value").trim();
        List<JSONObject> people = Store.where("people", "user_id", user.getInt("id"));
        JSONObject person = people.isEmpty() ? null : people.get(0);
        if (body.optInt("person_id") > 0) {
            person = Store.get("people", body.optInt("person_id"), "person_not_found");
            if (person.optInt("user_id") != user.getInt("id")) throw new Fail(404, "person_not_found");
        }
        String status = "pending";
        if ("email".equals(kind)) {
            value = RegistrationRoutes.email(value);
            if (RegistrationRoutes.userByEmail(value) != null) throw new Fail(409, "email_taken");
            RegistrationRoutes.mail(value, "identity");
            status = "email_verification";
        } else if ("phone".equals(kind)) {
            if (!value.matches("\\+7\\d{10}")) throw new Fail(400, "invalid_phone");
        } else if ("full_name".equals(kind)) {
            if (value.isEmpty() || person == null) throw new Fail(400, "full_name_required");
        } else {
            throw new Fail(400, "invalid_kind");
        }
        JSONObject request = Store.insert("identity_requests", Reply.obj("user_id", user.getInt("id"),
                "person_id", person == null ? 0 : person.getInt("id"), "object_id", person == null ? 0 : person.optInt("object_id"),
                "kind", kind, "new_value", value, "status", status, "requested_ts", Store.now()));
        return Reply.json(Reply.obj("ok", true, "request_id", request.getInt("id"), "status", status));
    }

    private static Reply identityVerify(Call call) throws Exception {
        JSONObject user = call.user("user");
        JSONObject body = call.json();
        JSONObject request = Store.get("identity_requests", body.optInt("request_id"), "request_not_found");
        if (request.optInt("user_id") != user.getInt("id") || !"email_verification".equals(request.optString("status")))
            throw new Fail(404, "request_not_found");
        RegistrationRoutes.useCode(request.optString("new_value"), "identity", body.optString("code"));
        request.put("status", "pending");
        return Reply.json(Reply.obj("ok", true, "status", "pending"));
    }

    private static Reply identityRequests(Call call) throws Exception {
        call.user("admin");
        JSONArray out = new JSONArray();
        for (JSONObject request : Store.where("identity_requests", "status", "pending")) {
            JSONObject user = Store.find("users", request.optInt("user_id"));
            JSONObject person = Store.find("people", request.optInt("person_id"));
            JSONObject object = Store.find("objects", request.optInt("object_id"));
            out.put(Reply.obj("id", request.getInt("id"), "user_id", request.optInt("user_id"), "person_id", request.optInt("person_id"),
                    "object_id", request.optInt("object_id"), "email", user == null ? "" : user.optString("email"),
                    "display_name", user == null ? "" : user.optString("display_name"),
                    "full_name", person == null ? "" : person.optString("full_name"), "object_name", object == null ? "" : object.optString("name"),
                    "kind", request.optString("kind"), "new_value", request.optString("new_value"), "status", "pending",
                    "requested_at", Store.stamp(request.optLong("requested_ts"), object == null ? "" : object.optString("time_zone"))));
        }
        return Reply.json(Reply.obj("requests", out));
    }

    /** approve applies the new value to the user (or the person's name); both are written to the audit. */
    private static Reply identityDecide(Call call) throws Exception {
        JSONObject admin = call.user("admin");
        JSONObject request = Store.get("identity_requests", call.intGroup(1), "request_not_found");
        if (!"pending".equals(request.optString("status"))) throw new Fail(409, "already_decided");
        JSONObject body = call.json();
        JSONObject user = Store.get("users", request.optInt("user_id"), "user_not_found");
        String value = request.optString("new_value");
        if ("approve".equals(body.optString("decision"))) {
            if ("email".equals(request.optString("kind"))) {
                if (user.optString("username").equalsIgnoreCase(user.optString("email"))) user.put("username", value);
                user.put("email", value);
            } else if ("phone".equals(request.optString("kind"))) {
                user.put("phone", value);
            } else {
                Store.get("people", request.optInt("person_id"), "person_not_found").put("full_name", value);
            }
            request.put("status", "approved");
        } else if ("reject".equals(body.optString("decision"))) {
            request.put("status", "rejected");
        } else {
            throw new Fail(400, "invalid_decision");
        }
        RegistrationRoutes.audit(admin, user, "identity_change_" + request.optString("status"), request.optInt("object_id"),
                request.optInt("person_id"), request.getInt("id"),
                Reply.obj("kind", request.optString("kind"), "new_value", value, "reason", body.optString("reason")));
        return Reply.ok();
    }

    static List<JSONObject> vehiclesIn(JSONObject user, int objectId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject vehicle : Store.where("vehicles", "user_id", user.getInt("id")))
            if (objectId == 0 || vehicle.optInt("object_id") == objectId) out.add(vehicle);
        return out;
    }

    /** The organization's vehicle limit for the user: the admin's override or the default. */
    static JSONObject vehicleLimit(JSONObject user, JSONObject organization) throws Exception {
        int orgId = organization.getInt("id");
        Integer override = Users.override(user, "vehicle_limit_overrides", orgId);
        int effective = override != null ? override : organization.optInt("vehicle_limit");
        int count = 0;
        for (JSONObject vehicle : vehiclesIn(user, 0)) {
            JSONObject object = Store.find("objects", vehicle.optInt("object_id"));
            if (object != null && object.optInt("organization_id") == orgId) count++;
        }
        return Reply.obj("organization_id", orgId, "organization_name", organization.optString("name"),
                "default_limit", organization.optInt("vehicle_limit"), "effective_limit", effective, "vehicle_count", count,
                "remaining", Math.max(0, effective - count), "override", override);
    }

    private static Reply vehicles(Call call) throws Exception {
        JSONObject user = call.user("user");
        JSONArray out = new JSONArray();
        for (JSONObject vehicle : vehiclesIn(user, 0)) {
            JSONObject object = Store.find("objects", vehicle.optInt("object_id"));
            out.put(Reply.obj("id", vehicle.getInt("id"), "object_id", vehicle.optInt("object_id"), "plate", vehicle.optString("plate"),
                    "label", vehicle.optString("label"), "object_name", object == null ? "" : object.optString("name"),
                    "has_photo", vehicle.optString("photo").isEmpty() ? 0 : 1));
        }
        return Reply.json(Reply.obj("vehicles", out, "limits", Users.limits(user, ResidentRoutes::vehicleLimit)));
    }

    /** Adds the plate at one of the user's objects within the organization's limit and the user's address slots. */
    private static JSONObject addVehicle(JSONObject user, int objectId, String plate, String label, String photo) throws Exception {
        JSONObject object = Store.get("objects", objectId, "object_not_found");
        if (!Store.contains(user.optJSONArray("object_ids"), objectId)) throw new Fail(403, "forbidden");
        plate = plate.trim().toUpperCase();
        if (plate.isEmpty()) throw new Fail(400, "plate_required");
        for (JSONObject vehicle : vehiclesIn(user, 0)) if (vehicle.optString("plate").equals(plate)) throw new Fail(409, "vehicle_exists");
        JSONObject organization = Store.get("organizations", object.optInt("organization_id"), "organization_not_found");
        if (vehicleLimit(user, organization).optInt("remaining") <= 0) throw new Fail(409, "vehicle_limit_reached");
        int count = vehiclesIn(user, objectId).size();
        for (JSONObject unit : Store.where("address_units", "object_id", objectId)) {
            JSONObject member = member(unit, user.getInt("id"));
            if (member != null && !member.isNull("vehicle_slot_limit") && count >= member.optInt("vehicle_slot_limit"))
                throw new Fail(409, "vehicle_limit_reached");
        }
        return Store.insert("vehicles", Reply.obj("user_id", user.getInt("id"), "object_id", objectId, "plate", plate,
                "label", label, "photo", photo));
    }

    private static JSONObject ownVehicle(JSONObject user, int id) throws Exception {
        JSONObject vehicle = Store.get("vehicles", id, "vehicle_not_found");
        if (vehicle.optInt("user_id") != user.getInt("id")) throw new Fail(404, "vehicle_not_found");
        return vehicle;
    }

    /** Requests are decided at once by the same rules (the app has no approval screen for them). */
    private static Reply vehicleRequest(Call call) throws Exception {
        JSONObject user = call.user("user");
        JSONObject body = call.json();
        String action = body.optString("action");
        if ("add".equals(action)) {
            String photo = body.optString("photo_base64");
            if (!photo.isEmpty()) Base64.getDecoder().decode(photo);
            addVehicle(user, body.optInt("object_id"), body.optString("plate"), body.optString("label"), photo);
        } else if ("delete".equals(action)) {
            Store.table("vehicles").remove(ownVehicle(user, body.optInt("vehicle_id")));
        } else {
            throw new Fail(400, "invalid_action");
        }
        JSONObject request = Store.insert("vehicle_requests", Reply.obj("user_id", user.getInt("id"), "action", action,
                "object_id", body.optInt("object_id"), "plate", body.optString("plate"), "status", "approved"));
        return Reply.json(Reply.obj("ok", true, "request_id", request.getInt("id"), "status", "approved", "requires_approval", false));
    }

    private static boolean ownEvent(JSONObject user, JSONObject event) {
        JSONObject point = Store.find("points", event.optInt("point_id"));
        return point != null && Points.visible(user, point);
    }

    /** Openings and passages at the points the resident may see, newest first. */
    private static Reply events(Call call) throws Exception {
        JSONObject user = call.user("user");
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject event : Store.table("events")) if (ownEvent(user, event)) events.add(event);
        events.sort((a, b) -> b.optInt("id") - a.optInt("id"));
        JSONArray out = new JSONArray();
        for (JSONObject event : events) {
            JSONObject item = Journal.json(event);
            List<JSONObject> cameras = Store.where("cameras", "stream_id", event.optString("stream_id"));
            out.put(Reply.obj("id", event.getInt("id"), "plate", event.optString("plate"), "decision", event.optString("kind"),
                    "result_label", event.optString("summary"), "created_at", item.optString("created_at"),
                    "time_zone", item.optString("time_zone"), "object_name", item.optString("object_name"),
                    "point_name", item.optString("point_name"), "camera", cameras.isEmpty() ? "" : cameras.get(0).optString("name"),
                    "has_photo", item.optBoolean("has_thumb")));
        }
        return Reply.json(Reply.obj("events", out));
    }

    private static Reply eventImage(Call call) throws Exception {
        JSONObject event = Store.get("events", call.intGroup(1), "event_not_found");
        if (!ownEvent(call.user("user"), event)) throw new Fail(404, "event_not_found");
        if (event.optString("stream_id").isEmpty()) throw new Fail(404, "no_image");
        return Reply.bytes("image/jpeg", Images.jpeg(event.optString("stream_id") + " #" + event.getInt("id")));
    }
}
