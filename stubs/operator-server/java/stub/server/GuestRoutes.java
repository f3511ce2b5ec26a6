package stub.server;

import static stub.server.OperatorServer.API;
import static stub.server.OperatorServer.route;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the plain stand-in for the operator server: residents' guest passes within the
 * organization's guest limit, signing in as a guest with a pass's code, and the operators' view of
 * guest-pass abuse (a plate issued too often) with restrictions on the issuing user.
 */
final class GuestRoutes {
    private GuestRoutes() {}

    static void register() {
        route("GET", API + "/user/guest-passes", GuestRoutes::list);
        route("POST", API + "/user/guest-passes", GuestRoutes::create);
        route("POST", API + "/user/guest-passes/(\\d+)/revoke", GuestRoutes::revoke);
        route("POST", API + "/auth/guest", GuestRoutes::signIn);
        route("GET", API + "/guest/pass", GuestRoutes::pass);
        route("GET", API + "/operator/guest-abuse-alerts", GuestRoutes::alerts);
        route("POST", API + "/operator/guest-users/(\\d+)/restriction", GuestRoutes::restrict);
    }

    /** revoked, expired, used (every use taken) or active. */
    private static String state(JSONObject pass) {
        if (pass.optBoolean("revoked")) return "revoked";
        if (Store.now() >= pass.optLong("valid_until_ts")) return "expired";
        int max = pass.optInt("max_uses");
        return max > 0 && pass.optInt("used_count") >= max ? "used" : "active";
    }

    /** The user's restriction in the organization, or null. */
    private static JSONObject restriction(int userId, int orgId) {
        for (JSONObject one : Store.where("guest_restrictions", "user_id", userId))
            if (one.optInt("organization_id") == orgId) return one;
        return null;
    }

    private static boolean blocked(JSONObject restriction) {
        return restriction != null && !"none".equals(restriction.optString("mode"))
                && (restriction.optLong("until_ts") == 0 || restriction.optLong("until_ts") > Store.now());
    }

    /** Distinct plates of the user's active passes count against the limit (the admin's override or the default). */
    static JSONObject limit(JSONObject user, JSONObject organization) throws Exception {
        int orgId = organization.getInt("id");
        Integer override = Users.override(user, "guest_limit_overrides", orgId);
        int effective = override != null ? override : organization.optInt("guest_limit");
        Set<String> plates = new LinkedHashSet<>();
        for (JSONObject pass : Store.where("guest_passes", "user_id", user.getInt("id")))
            if (pass.optInt("organization_id") == orgId && "active".equals(state(pass)))
                for (int i = 0; i < pass.getJSONArray("plates").length(); i++) plates.add(pass.getJSONArray("plates").getString(i));
        JSONObject restriction = restriction(user.getInt("id"), orgId);
        return Reply.obj("organization_id", orgId, "organization_name", organization.optString("name"),
                "default_limit", organization.optInt("guest_limit"), "effective_limit", effective,
                "active_guest_numbers", plates.size(), "remaining", Math.max(0, effective - plates.size()), "override", override,
                "max_pass_uses", organization.optInt("max_pass_uses"), "max_duration_minutes", organization.optInt("max_duration_minutes"),
                "restriction", restriction == null ? null : Reply.obj("blocked", blocked(restriction), "mode", restriction.optString("mode"),
                        "until_ts", restriction.optLong("until_ts"), "reason", restriction.optString("reason")));
    }

    private static Reply list(Call call) throws Exception {
        JSONObject user = call.user("user");
        List<JSONObject> passes = Store.where("guest_passes", "user_id", user.getInt("id"));
        passes.sort((a, b) -> b.optInt("id") - a.optInt("id"));
        JSONArray out = new JSONArray();
        for (JSONObject pass : passes) {
            String zone = Store.get("objects", pass.optInt("object_id"), "object_not_found").optString("time_zone");
            List<String> plates = new ArrayList<>();
            for (int i = 0; i < pass.getJSONArray("plates").length(); i++) plates.add(pass.getJSONArray("plates").getString(i));
            out.put(Reply.obj("id", pass.getInt("id"), "name", pass.optString("name"), "plates", String.join(", ", plates),
                    "state", state(pass), "point_count", pass.getJSONArray("point_ids").length(),
                    "valid_from_ts", pass.optLong("valid_from_ts"), "valid_until_ts", pass.optLong("valid_until_ts"),
                    "valid_from_text", Store.text(pass.optLong("valid_from_ts"), zone), "valid_until_text", Store.text(pass.optLong("valid_until_ts"), zone),
                    "time_zone", zone, "allow_manual_open", pass.optBoolean("allow_manual_open") ? 1 : 0,
                    "max_uses", pass.optInt("max_uses"), "used_count", pass.optInt("used_count")));
        }
        return Reply.json(Reply.obj("passes", out, "limits", Users.limits(user, GuestRoutes::limit)));
    }

    /** A pass for points of one object that allow guests; issuing a plate too often raises an abuse alert. */
    private static Reply create(Call call) throws Exception {
        JSONObject user = call.user("user");
        JSONObject body = call.json();
        JSONArray ids = body.optJSONArray("point_ids");
        if (ids == null || ids.length() == 0) throw new Fail(400, "points_required");
        int objectId = 0;
        for (int i = 0; i < ids.length(); i++) {
            JSONObject point = Points.point(user, ids.optInt(i));
            if (!point.optBoolean("guest_allowed", true) || objectId != 0 && objectId != point.optInt("object_id"))
                throw new Fail(400, "invalid_points");
            objectId = point.optInt("object_id");
        }
        JSONObject object = Store.get("objects", objectId, "object_not_found");
        JSONObject organization = Store.get("organizations", object.optInt("organization_id"), "organization_not_found");
        JSONObject limit = limit(user, organization);
        if (limit.optJSONObject("restriction") != null && limit.getJSONObject("restriction").optBoolean("blocked"))
            throw new Fail(403, "guest_restricted");
        int minutes = body.optInt("duration_minutes");
        if (minutes <= 0 || minutes > organization.optInt("max_duration_minutes")) throw new Fail(400, "invalid_duration");
        int maxUses = body.optInt("max_uses");
        if (maxUses == 0 || maxUses > organization.optInt("max_pass_uses")) maxUses = organization.optInt("max_pass_uses");
        JSONArray plates = new JSONArray();
        JSONArray given = body.optJSONArray("plates");
        int newPlates = 0;
        for (int i = 0; given != null && i < given.length(); i++) {
            String plate = given.optString(i).trim().toUpperCase();
            if (plate.isEmpty()) continue;
            plates.put(plate);
            if (!activePlate(user, organization.getInt("id"), plate)) newPlates++;
        }
        if (newPlates > limit.optInt("remaining")) throw new Fail(409, "guest_limit_reached");
        long now = Store.now();
        JSONObject pass = Store.insert("guest_passes", Reply.obj("user_id", user.getInt("id"), "organization_id", organization.getInt("id"),
                "object_id", objectId, "name", body.optString("name", "Гость"), "plates", plates, "point_ids", ids,
                "allow_manual_open", body.optBoolean("allow_manual_open"), "max_uses", maxUses, "used_count", 0,
                "valid_from_ts", now, "valid_until_ts", now + minutes * 60L, "code", RegistrationRoutes.randomCode(8), "revoked", false));
        for (int i = 0; i < plates.length(); i++) checkAbuse(user, organization, plates.getString(i));
        String zone = object.optString("time_zone");
        return Reply.json(Reply.obj("ok", true, "pass_id", pass.getInt("id"), "code", pass.optString("code"),
                "valid_until_ts", pass.optLong("valid_until_ts"), "valid_until_text", Store.text(pass.optLong("valid_until_ts"), zone),
                "time_zone", zone, "max_uses", maxUses));
    }

    private static boolean activePlate(JSONObject user, int orgId, String plate) throws Exception {
        for (JSONObject pass : Store.where("guest_passes", "user_id", user.getInt("id")))
            if (pass.optInt("organization_id") == orgId && "active".equals(state(pass)) && hasPlate(pass, plate))
                return true;
        return false;
    }

    private static boolean hasPlate(JSONObject pass, String plate) throws Exception {
        JSONArray plates = pass.getJSONArray("plates");
        for (int i = 0; i < plates.length(); i++) if (plate.equals(plates.optString(i))) return true;
        return false;
    }

    /** Passes for the plate issued by the user within the organization's window: at the threshold an alert is raised or counted up. */
    private static void checkAbuse(JSONObject user, JSONObject organization, String plate) throws Exception {
        int hours = organization.optInt("abuse_window_hours"), threshold = organization.optInt("abuse_threshold");
        int count = 0;
        for (JSONObject pass : Store.where("guest_passes", "user_id", user.getInt("id")))
            if (pass.optInt("organization_id") == organization.getInt("id") && Store.now() - pass.optLong("valid_from_ts") < hours * 3600L
                    && hasPlate(pass, plate)) count++;
        if (threshold <= 0 || count < threshold) return;
        for (JSONObject alert : Store.where("guest_abuse_alerts", "user_id", user.getInt("id")))
            if (alert.optInt("organization_id") == organization.getInt("id") && plate.equals(alert.optString("plate"))
                    && Store.now() - alert.optLong("created_ts") < hours * 3600L) {
                alert.put("issue_count", count);
                return;
            }
        Store.insert("guest_abuse_alerts", Reply.obj("user_id", user.getInt("id"), "organization_id", organization.getInt("id"),
                "plate", plate, "issue_count", count, "threshold", threshold, "window_hours", hours, "created_ts", Store.now()));
    }

    private static Reply revoke(Call call) throws Exception {
        JSONObject user = call.user("user");
        JSONObject pass = Store.get("guest_passes", call.intGroup(1), "pass_not_found");
        if (pass.optInt("user_id") != user.getInt("id")) throw new Fail(404, "pass_not_found");
        pass.put("revoked", true);
        // The guest signed in with it loses the session.
        for (JSONObject guest : Store.where("users", "guest_pass_id", pass.getInt("id"))) guest.put("enabled", false);
        return Reply.ok();
    }

    /** The code of an active pass signs in as its guest (one guest user per pass). */
    private static Reply signIn(Call call) throws Exception {
        String code = call.json().optString("code");
        List<JSONObject> found = code.isEmpty() ? new ArrayList<>() : Store.where("guest_passes", "code", code);
        if (found.isEmpty()) throw new Fail(404, "invalid_code");
        JSONObject pass = found.get(0);
        if (!"active".equals(state(pass))) throw new Fail(403, "pass_" + state(pass));
        List<JSONObject> guests = Store.where("users", "guest_pass_id", pass.getInt("id"));
        JSONObject guest = guests.isEmpty() ? Store.insert("users", Reply.obj("username", "guest-" + pass.getInt("id"),
                "display_name", pass.optString("name"), "role", "guest", "enabled", true, "point_ids", pass.getJSONArray("point_ids"),
                "organization_ids", new JSONArray().put(pass.optInt("organization_id")), "permissions", new JSONArray(),
                "guest_pass_id", pass.getInt("id"))) : guests.get(0);
        JSONObject profile = Users.profile(guest);
        profile.put("guest_pass_id", pass.getInt("id"));
        profile.put("valid_until_ts", pass.optLong("valid_until_ts"));
        return Auth.signIn(guest, false, Reply.obj("ok", true, "user", profile));
    }

    private static Reply pass(Call call) throws Exception {
        JSONObject pass = Store.get("guest_passes", call.user("guest").optInt("guest_pass_id"), "pass_not_found");
        String zone = Store.get("objects", pass.optInt("object_id"), "object_not_found").optString("time_zone");
        JSONArray points = new JSONArray();
        for (int i = 0; i < pass.getJSONArray("point_ids").length(); i++) {
            JSONObject point = Store.find("points", pass.getJSONArray("point_ids").optInt(i));
            JSONObject object = point == null ? null : Store.find("objects", point.optInt("object_id"));
            if (point != null)
                points.put(Reply.obj("id", point.getInt("id"), "name", point.optString("name"), "object_name", object == null ? "" : object.optString("name")));
        }
        int max = pass.optInt("max_uses");
        return Reply.json(Reply.obj("pass", Reply.obj("id", pass.getInt("id"), "name", pass.optString("name"),
                "valid_from_ts", pass.optLong("valid_from_ts"), "valid_until_ts", pass.optLong("valid_until_ts"),
                "valid_from_text", Store.text(pass.optLong("valid_from_ts"), zone), "valid_until_text", Store.text(pass.optLong("valid_until_ts"), zone),
                "time_zone", zone, "allow_manual_open", pass.optBoolean("allow_manual_open"), "max_uses", max,
                "used_count", pass.optInt("used_count"), "remaining", max > 0 ? Math.max(0, max - pass.optInt("used_count")) : null,
                "plates", pass.getJSONArray("plates"), "points", points)));
    }

    /** Operators see the alerts of their organizations (admins all), newest first, each with the user's restriction. */
    private static Reply alerts(Call call) throws Exception {
        JSONObject operator = call.user("admin", "base_operator", "operator");
        List<JSONObject> alerts = new ArrayList<>();
        for (JSONObject alert : Store.table("guest_abuse_alerts"))
            if ("admin".equals(operator.optString("role")) || Store.contains(operator.optJSONArray("organization_ids"), alert.optInt("organization_id")))
                alerts.add(alert);
        alerts.sort((a, b) -> b.optInt("id") - a.optInt("id"));
        JSONArray out = new JSONArray();
        for (JSONObject alert : alerts) {
            JSONObject user = Store.find("users", alert.optInt("user_id"));
            JSONObject organization = Store.find("organizations", alert.optInt("organization_id"));
            JSONObject restriction = restriction(alert.optInt("user_id"), alert.optInt("organization_id"));
            JSONObject item = new JSONObject(alert.toString());
            item.put("username", user == null ? "" : user.optString("username"));
            item.put("display_name", user == null ? "" : user.optString("display_name"));
            item.put("organization_name", organization == null ? "" : organization.optString("name"));
            item.put("created_at", Store.stamp(alert.optLong("created_ts"), ""));
            if (restriction != null)
                item.put("restriction", Reply.obj("mode", restriction.optString("mode"), "until_ts", restriction.optLong("until_ts"),
                        "reason", restriction.optString("reason")));
            out.put(item);
        }
        return Reply.json(Reply.obj("alerts", out));
    }

    /** Sets (mode "none": lifts) the user's guest-pass restriction in an organization of the operator. */
    private static Reply restrict(Call call) throws Exception {
        JSONObject operator = call.user("admin", "base_operator", "operator");
        JSONObject user = Store.get("users", call.intGroup(1), "user_not_found");
        JSONObject body = call.json();
        int orgId = body.optInt("organization_id");
        Store.get("organizations", orgId, "organization_not_found");
        if (!"admin".equals(operator.optString("role")) && !Store.contains(operator.optJSONArray("organization_ids"), orgId))
            throw new Fail(403, "forbidden");
        String mode = body.optString("mode").trim();
        if (mode.isEmpty()) throw new Fail(400, "invalid_mode");
        JSONObject restriction = restriction(user.getInt("id"), orgId);
        if (restriction == null)
            restriction = Store.insert("guest_restrictions", Reply.obj("user_id", user.getInt("id"), "organization_id", orgId));
        restriction.put("mode", mode);
        restriction.put("until_ts", body.optLong("until_ts"));
        restriction.put("reason", body.optString("reason"));
        restriction.put("alert_id", body.optInt("alert_id"));
        return Reply.ok();
    }
}
