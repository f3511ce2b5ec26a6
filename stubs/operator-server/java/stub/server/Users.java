package stub.server;

import static stub.server.OperatorServer.API;
import static stub.server.OperatorServer.route;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the plain stand-in for the operator server: users as the app reads them (auth/me), the
 * admins' list, create, update.
 */
final class Users {
    private static final List<String> ROLES = Arrays.asList("admin", "base_operator", "operator", "user", "guest");

    private Users() {}

    static void register() {
        route("GET", API + "/admin/users", Users::list);
        route("POST", API + "/admin/users", Users::create);
        route("PUT", API + "/admin/users/(\\d+)", Users::update);
    }

    /** The signed-in user as login, mfa and me return it. */
    static JSONObject profile(JSONObject user) throws Exception {
        JSONObject out = copy(user, "id", "username", "display_name", "role", "tenant_global", "tenant_admin",
                "tenant_base_operator", "email", "phone", "registration_status", "email_verified", "self_registered");
        out.put("point_ids", ids(user, "point_ids"));
        out.put("organization_ids", ids(user, "organization_ids"));
        out.put("permissions", permissions(user));
        return out;
    }

    /** The seed's permissions with the admin's overrides applied (true adds a key, false removes it). */
    static JSONArray permissions(JSONObject user) {
        List<String> keys = new ArrayList<>();
        JSONArray base = user.optJSONArray("permissions");
        if (base != null) for (int i = 0; i < base.length(); i++) keys.add(base.optString(i));
        JSONObject overrides = user.optJSONObject("permission_overrides");
        if (overrides != null)
            for (Iterator<String> it = overrides.keys(); it.hasNext(); ) {
                String key = it.next();
                keys.remove(key);
                if (overrides.optBoolean(key)) keys.add(key);
            }
        return new JSONArray(keys);
    }

    private static Reply list(Call call) throws Exception {
        call.user("admin");
        JSONArray users = new JSONArray();
        for (JSONObject user : Store.table("users")) {
            JSONObject out = copy(user, "id", "username", "display_name", "role", "access_role", "enabled",
                    "sip_extension", "accept_fallback_calls", "email", "phone", "registration_status",
                    "email_verified", "self_registered");
            for (String key : new String[] {"point_ids", "object_ids", "organization_ids"}) out.put(key, ids(user, key));
            JSONArray units = new JSONArray();
            for (JSONObject unit : Store.where("courier_units", "user_id", user.getInt("id"))) units.put(Courier.unitJson(unit));
            out.put("courier_units", units);
            out.put("permissions", permissions(user));
            out.put("permission_overrides", object(user, "permission_overrides"));
            out.put("vehicle_limits", limits(user, ResidentRoutes::vehicleLimit));
            out.put("guest_limits", limits(user, GuestRoutes::limit));
            users.put(out);
        }
        return Reply.json(Reply.obj("users", users));
    }

    private static Reply create(Call call) throws Exception {
        call.user("admin");
        JSONObject body = call.json();
        String username = body.optString("username").trim();
        if (username.isEmpty()) throw new Fail(400, "username_required");
        if (!Store.where("users", "username", username).isEmpty()) throw new Fail(409, "username_taken");
        if (body.optString("password").isEmpty()) throw new Fail(400, "password_required");
        String role = role(body.optString("access_role"));
        JSONObject user = Reply.obj("username", username, "password", body.optString("password"),
                "display_name", body.optString("display_name", username), "role", role, "access_role", role,
                "enabled", true, "permissions", new JSONArray());
        for (String key : new String[] {"point_ids", "object_ids", "organization_ids"}) user.put(key, ids(body, key));
        Store.insert("users", user);
        return Reply.json(Reply.obj("ok", true, "user_id", user.getInt("id")));
    }

    private static Reply update(Call call) throws Exception {
        call.user("admin");
        JSONObject user = Store.get("users", call.intGroup(1), "user_not_found");
        JSONObject body = call.json();
        String role = role(body.optString("role", user.optString("role")));
        user.put("role", role);
        user.put("access_role", role(body.optString("access_role", role)));
        if (body.has("display_name")) user.put("display_name", body.optString("display_name"));
        for (String key : new String[] {"enabled", "accept_fallback_calls"})
            if (body.has(key)) user.put(key, body.optBoolean(key));
        for (String key : new String[] {"point_ids", "object_ids", "organization_ids"})
            if (body.has(key)) user.put(key, ids(body, key));
        for (String key : new String[] {"permission_overrides", "vehicle_limit_overrides", "guest_limit_overrides"})
            if (body.has(key)) user.put(key, object(body, key));
        if (!body.optString("password").isEmpty()) user.put("password", body.optString("password"));
        JSONArray units = body.optJSONArray("courier_units");
        if (units != null) Courier.replaceUnits(user.getInt("id"), units);
        return Reply.ok();
    }

    /** A limit of a user in one organization. */
    interface Limit { JSONObject of(JSONObject user, JSONObject organization) throws Exception; }

    /** One limit per organization of the user. */
    static JSONArray limits(JSONObject user, Limit limit) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray organizations = ids(user, "organization_ids");
        for (int i = 0; i < organizations.length(); i++) {
            JSONObject organization = Store.find("organizations", organizations.optInt(i));
            if (organization != null) out.put(limit.of(user, organization));
        }
        return out;
    }

    /** The admin's override of a limit in the organization (digits under its id in user[overridesKey]), or null. */
    static Integer override(JSONObject user, String overridesKey, int orgId) {
        JSONObject overrides = user.optJSONObject(overridesKey);
        String text = overrides == null ? "" : overrides.optString(String.valueOf(orgId)).trim();
        return text.matches("\\d+") ? Integer.valueOf(text) : null;
    }

    private static String role(String role) {
        if (!ROLES.contains(role)) throw new Fail(400, "invalid_role");
        return role;
    }

    private static JSONObject copy(JSONObject from, String... keys) throws Exception {
        JSONObject out = new JSONObject();
        for (String key : keys) if (from.has(key)) out.put(key, from.get(key));
        return out;
    }

    private static JSONArray ids(JSONObject from, String key) {
        JSONArray out = new JSONArray();
        JSONArray in = from.optJSONArray(key);
        if (in != null) for (int i = 0; i < in.length(); i++) out.put(in.optInt(i));
        return out;
    }

    private static JSONObject object(JSONObject from, String key) throws Exception {
        JSONObject in = from.optJSONObject(key);
        return in == null ? new JSONObject() : new JSONObject(in.toString());
    }
}
