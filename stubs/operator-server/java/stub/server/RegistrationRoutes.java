package stub.server;

import static stub.server.OperatorServer.API;
import static stub.server.OperatorServer.route;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the plain stand-in for the operator server: self-registration by e-mail code (residents
 * and operators), invites, phone and address request, the admins' decisions and their audit,
 * password reset and MFA enrolment. Codes go to an in-memory mailbox (table "mail").
 */
public final class RegistrationRoutes {
    private static final SecureRandom RANDOM = new SecureRandom();

    private RegistrationRoutes() {}

    static void register() {
        route("POST", API + "/auth/register/start", call -> start(call, "user"));
        route("POST", API + "/auth/register/verify", call -> verify(call, "user"));
        route("POST", API + "/auth/operator-register/start", call -> start(call, "operator"));
        route("POST", API + "/auth/operator-register/verify", call -> verify(call, "operator"));
        route("POST", API + "/auth/invite/activate", RegistrationRoutes::activateInvite);
        route("GET", API + "/auth/registration/state", call -> Reply.json(ResidentRoutes.state(call.user())));
        route("POST", API + "/auth/registration/phone", RegistrationRoutes::phone);
        route("GET", API + "/auth/address-templates", RegistrationRoutes::templates);
        route("POST", API + "/auth/registration/request", RegistrationRoutes::request);
        route("GET", API + "/admin/registration-requests", RegistrationRoutes::requests);
        route("POST", API + "/admin/registration-requests/(\\d+)/decision", RegistrationRoutes::decide);
        route("GET", API + "/admin/registration-audit", RegistrationRoutes::auditList);
        route("POST", API + "/auth/password-reset/start", RegistrationRoutes::resetStart);
        route("POST", API + "/auth/password-reset/confirm", RegistrationRoutes::resetConfirm);
        route("GET", API + "/auth/mfa/status", call -> {
            JSONObject user = call.user();
            return Reply.json(Reply.obj("enabled", !user.optString("mfa_code").isEmpty(), "pending", user.has("mfa_enroll_code")));
        });
        route("POST", API + "/auth/mfa/enroll/start", RegistrationRoutes::mfaStart);
        route("POST", API + "/auth/mfa/enroll/confirm", RegistrationRoutes::mfaConfirm);
    }

    /** The last code mailed to the address, or null: what the addressee would read in the e-mail. */
    public static String lastCode(String email) {
        synchronized (Store.LOCK) {
            String code = null;
            for (JSONObject mail : Store.where("mail", "to", email.trim().toLowerCase())) code = mail.optString("code");
            return code;
        }
    }

    /** Mails a new six-digit code for the purpose to the address. */
    static void mail(String to, String purpose) throws Exception {
        Store.insert("mail", Reply.obj("to", to, "purpose", purpose, "code", String.format("%06d", RANDOM.nextInt(1_000_000))));
    }

    /** Checks the newest code mailed to the address for the purpose and uses it up; 400 invalid_code otherwise. */
    static void useCode(String to, String purpose, String code) throws Exception {
        JSONObject last = null;
        for (JSONObject mail : Store.where("mail", "to", to)) if (purpose.equals(mail.optString("purpose"))) last = mail;
        if (last == null || code.isEmpty() || !code.equals(last.optString("code"))) throw new Fail(400, "invalid_code");
        last.put("code", "");
    }

    static String randomCode(int length) {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) out.append(letters.charAt(RANDOM.nextInt(letters.length())));
        return out.toString();
    }

    static String email(String raw) {
        String email = raw.trim().toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "invalid_email");
        return email;
    }

    static JSONObject userByEmail(String email) {
        for (JSONObject user : Store.table("users"))
            if (email.equalsIgnoreCase(user.optString("email")) || email.equalsIgnoreCase(user.optString("username"))) return user;
        return null;
    }

    private static Reply start(Call call, String role) throws Exception {
        JSONObject body = call.json();
        String email = email(body.optString("email"));
        String password = body.optString("password");
        if (password.length() < 8) throw new Fail(400, "weak_password");
        if (userByEmail(email) != null) throw new Fail(409, "email_taken");
        String invite = body.optString("invite_code");
        if (!invite.isEmpty() && (ResidentRoutes.transfer(invite) == null || !"pending".equals(ResidentRoutes.transfer(invite).optString("status"))))
            throw new Fail(404, "invite_not_found");
        Store.table("registrations").removeAll(Store.where("registrations", "email", email));
        Store.insert("registrations", Reply.obj("email", email, "password", password, "role", role, "invite_code", invite));
        mail(email, "register");
        return Reply.json(Reply.obj("ok", true, "email", email));
    }

    /** The mailed code creates the account (a resident starts without phone and address) and signs it in. */
    private static Reply verify(Call call, String role) throws Exception {
        JSONObject body = call.json();
        String email = email(body.optString("email"));
        JSONObject pending = null;
        for (JSONObject one : Store.where("registrations", "email", email)) if (role.equals(one.optString("role"))) pending = one;
        if (pending == null) throw new Fail(404, "registration_not_found");
        useCode(email, "register", body.optString("code"));
        Store.table("registrations").remove(pending);
        JSONObject user = Store.insert("users", Reply.obj("username", email, "password", pending.optString("password"),
                "display_name", email, "role", role, "access_role", role, "enabled", true, "email", email, "phone", "",
                "registration_status", "user".equals(role) ? "phone_required" : "pending_approval", "email_verified", true,
                "self_registered", true, "permissions", new JSONArray(), "invite_code", pending.optString("invite_code")));
        return Auth.signIn(user, false, Reply.obj("ok", true, "user", Users.profile(user)));
    }

    /** The invite (an open address transfer) makes the signed-in user the address's primary resident. */
    private static Reply activateInvite(Call call) throws Exception {
        JSONObject user = call.user();
        JSONObject transfer = ResidentRoutes.openTransfer(call.json().optString("code"), user);
        ResidentRoutes.takeOver(user, transfer);
        return Reply.json(Reply.obj("ok", true, "registration_status", user.optString("registration_status"),
                "address_unit_id", transfer.optInt("unit_id")));
    }

    private static Reply phone(Call call) throws Exception {
        JSONObject user = call.user();
        String phone = call.json().optString("phone");
        if (!phone.matches("\\+7\\d{10}")) throw new Fail(400, "invalid_phone");
        user.put("phone", phone);
        if ("phone_required".equals(user.optString("registration_status"))) user.put("registration_status", "address_required");
        return Reply.json(Reply.obj("ok", true, "phone", phone, "registration_status", user.optString("registration_status")));
    }

    private static Reply templates(Call call) throws Exception {
        call.user();
        JSONArray out = new JSONArray();
        for (JSONObject template : Store.table("address_templates")) out.put(new JSONObject(template.toString()));
        return Reply.json(Reply.obj("templates", out));
    }

    private static Reply request(Call call) throws Exception {
        JSONObject user = call.user("user");
        JSONObject body = call.json();
        String name = body.optString("full_name").trim();
        if (name.isEmpty()) throw new Fail(400, "full_name_required");
        if (user.optString("phone").isEmpty()) throw new Fail(400, "phone_required");
        JSONObject template = Store.get("address_templates", body.optInt("address_template_id"), "template_not_found");
        String value = body.optString("address_value").trim();
        if (!value.matches(template.optString("value_pattern", ".+"))) throw new Fail(400, "invalid_address");
        for (JSONObject one : Store.where("registration_requests", "user_id", user.getInt("id")))
            if ("pending".equals(one.optString("status"))) throw new Fail(409, "request_pending");
        JSONObject request = Store.insert("registration_requests", Reply.obj("user_id", user.getInt("id"),
                "object_id", template.optInt("object_id"), "template_id", template.getInt("id"), "address_value", value,
                "full_name", name, "status", "pending", "reason", "", "requested_ts", Store.now()));
        user.put("registration_status", "pending_approval");
        user.put("display_name", name);
        return Reply.json(Reply.obj("ok", true, "request_id", request.getInt("id"), "status", "pending"));
    }

    /** Pending requests, with the address unit they name when it exists and who lives there. */
    private static Reply requests(Call call) throws Exception {
        call.user("admin");
        JSONArray out = new JSONArray();
        for (JSONObject request : Store.where("registration_requests", "status", "pending")) {
            JSONObject user = Store.find("users", request.optInt("user_id"));
            JSONObject object = Store.find("objects", request.optInt("object_id"));
            JSONObject template = Store.find("address_templates", request.optInt("template_id"));
            JSONObject unit = ResidentRoutes.unit(request.optInt("template_id"), request.optString("address_value"));
            JSONArray residents = new JSONArray();
            if (unit != null)
                for (JSONObject member : ResidentRoutes.members(unit)) {
                    JSONObject resident = Store.find("users", member.optInt("user_id"));
                    residents.put(Reply.obj("user_id", member.optInt("user_id"), "display_name", resident == null ? "" : resident.optString("display_name")));
                }
            String zone = object == null ? "" : object.optString("time_zone");
            out.put(Reply.obj("id", request.getInt("id"), "user_id", request.optInt("user_id"), "object_id", request.optInt("object_id"),
                    "email", user == null ? "" : user.optString("email"), "phone", user == null ? "" : user.optString("phone"),
                    "full_name", request.optString("full_name"), "object_name", object == null ? "" : object.optString("name"),
                    "object_address", object == null ? "" : object.optString("address"),
                    "registration_address", template == null ? "" : template.optString("prefix") + request.optString("address_value") + template.optString("suffix"),
                    "address_unit_id", unit == null ? 0 : unit.getInt("id"), "address_duplicate", residents.length() > 0,
                    "existing_residents", residents, "status", request.optString("status"),
                    "requested_at", Store.stamp(request.optLong("requested_ts"), zone)));
        }
        return Reply.json(Reply.obj("requests", out));
    }

    /** approve: the user joins the address (an existing person when person_id names one); reject: with the reason. */
    private static Reply decide(Call call) throws Exception {
        JSONObject admin = call.user("admin");
        JSONObject request = Store.get("registration_requests", call.intGroup(1), "request_not_found");
        if (!"pending".equals(request.optString("status"))) throw new Fail(409, "already_decided");
        JSONObject body = call.json();
        String decision = body.optString("decision");
        JSONObject user = Store.get("users", request.optInt("user_id"), "user_not_found");
        int personId = 0;
        if ("approve".equals(decision)) {
            JSONObject person = null;
            if (body.optInt("person_id") > 0) {
                person = Store.get("people", body.optInt("person_id"), "person_not_found");
                if (person.optInt("object_id") != request.optInt("object_id")) throw new Fail(400, "person_other_object");
            }
            JSONObject unit = ResidentRoutes.unitOrNew(request.optInt("template_id"), request.optString("address_value"));
            personId = ResidentRoutes.join(user, unit, person, request.optString("full_name"), false).getInt("id");
            request.put("status", "approved");
        } else if ("reject".equals(decision)) {
            request.put("status", "rejected");
            user.put("registration_status", "rejected");
        } else {
            throw new Fail(400, "invalid_decision");
        }
        request.put("reason", body.optString("reason"));
        audit(admin, user, "registration_" + request.optString("status"), request.optInt("object_id"), personId, request.getInt("id"),
                Reply.obj("reason", body.optString("reason"), "address_value", request.optString("address_value")));
        return Reply.ok();
    }

    /** Records an admin's decision in the registration audit. */
    static void audit(JSONObject actor, JSONObject target, String event, int objectId, int personId, int requestId,
                      JSONObject details) throws Exception {
        Store.insert("registration_audit", Reply.obj("actor_user_id", actor.getInt("id"), "target_user_id", target.getInt("id"),
                "object_id", objectId, "person_id", personId, "request_id", requestId, "event", event, "details", details,
                "created_ts", Store.now()));
    }

    private static Reply auditList(Call call) throws Exception {
        call.user("admin");
        int limit = 100;
        try { limit = Integer.parseInt(call.query("limit")); } catch (NumberFormatException ignored) {}
        List<JSONObject> events = new ArrayList<>(Store.table("registration_audit"));
        events.sort((a, b) -> b.optInt("id") - a.optInt("id"));
        JSONArray out = new JSONArray();
        for (JSONObject event : events.subList(0, Math.min(Math.max(limit, 0), events.size()))) {
            JSONObject actor = Store.find("users", event.optInt("actor_user_id"));
            JSONObject target = Store.find("users", event.optInt("target_user_id"));
            JSONObject object = Store.find("objects", event.optInt("object_id"));
            JSONObject item = new JSONObject(event.toString());
            item.put("actor_username", actor == null ? "" : actor.optString("username"));
            item.put("target_username", target == null ? "" : target.optString("username"));
            item.put("target_name", target == null ? "" : target.optString("display_name"));
            item.put("object_name", object == null ? "" : object.optString("name"));
            item.put("created_at", Store.stamp(event.optLong("created_ts"), object == null ? "" : object.optString("time_zone")));
            out.put(item);
        }
        return Reply.json(Reply.obj("events", out));
    }

    /** Mails a code when the address belongs to a user; the answer is the same either way. */
    private static Reply resetStart(Call call) throws Exception {
        String email = email(call.json().optString("email"));
        if (userByEmail(email) != null) mail(email, "reset");
        return Reply.ok();
    }

    /** The mailed code sets the new password and ends the user's sessions. */
    private static Reply resetConfirm(Call call) throws Exception {
        JSONObject body = call.json();
        String email = email(body.optString("email"));
        JSONObject user = userByEmail(email);
        if (user == null) throw new Fail(400, "invalid_code");
        if (body.optString("new_password").length() < 8) throw new Fail(400, "weak_password");
        useCode(email, "reset", body.optString("code"));
        user.put("password", body.optString("new_password"));
        Store.table("sessions").removeAll(Store.where("sessions", "user_id", user.getInt("id")));
        return Reply.ok();
    }

    /** The stand-in's second factor is a fixed code per user (see Auth); enrolment hands out a new one to confirm. */
    private static Reply mfaStart(Call call) throws Exception {
        JSONObject user = call.user();
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        user.put("mfa_enroll_code", code);
        return Reply.json(Reply.obj("ok", true, "secret", code));
    }

    private static Reply mfaConfirm(Call call) throws Exception {
        JSONObject user = call.user();
        if (!user.has("mfa_enroll_code")) throw new Fail(409, "mfa_enroll_not_started");
        if (!user.optString("mfa_enroll_code").equals(call.json().optString("code"))) throw new Fail(400, "invalid_mfa_code");
        user.put("mfa_code", user.remove("mfa_enroll_code"));
        return Reply.json(Reply.obj("ok", true, "enabled", true));
    }
}
