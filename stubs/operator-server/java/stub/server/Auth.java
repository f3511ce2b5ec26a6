package stub.server;

import static stub.server.OperatorServer.API;
import static stub.server.OperatorServer.route;

import org.json.JSONObject;

/**
 * Part of the plain stand-in for the operator server: sign-in (login, with MFA for users that have
 * a code; mfa, me, logout) and the operator's SIP account.
 */
final class Auth {
    private Auth() {}

    static void register() {
        route("POST", API + "/auth/login", Auth::login);
        route("POST", API + "/auth/mfa", Auth::mfa);
        route("GET", API + "/auth/me", call -> Reply.json(Reply.obj("user", Users.profile(call.user()))));
        route("POST", API + "/auth/logout", Auth::logout);
        route("GET", API + "/operator-config", Auth::operatorConfig);
    }

    private static Reply login(Call call) throws Exception {
        JSONObject body = call.json();
        JSONObject user = null;
        for (JSONObject one : Store.where("users", "username", body.optString("username")))
            if (one.optString("password").equals(body.optString("password"))) user = one;
        if (user == null) throw new Fail(401, "invalid_credentials");
        if (!user.optBoolean("enabled", true)) throw new Fail(403, "account_disabled");
        boolean mfa = !user.optString("mfa_code").isEmpty();
        return signIn(user, mfa, mfa ? Reply.obj("mfa_required", true) : Reply.obj("ok", true, "user", Users.profile(user)));
    }

    /** A new session for the user (waiting for the MFA code when mfaPending): the answer with its cookie. */
    static Reply signIn(JSONObject user, boolean mfaPending, JSONObject answer) throws Exception {
        String token = Store.token();
        Store.insert("sessions", Reply.obj("token", token, "user_id", user.getInt("id"), "mfa_pending", mfaPending));
        // A second cookie follows the session's, as servers often set more than one.
        return Reply.json(answer).header("Set-Cookie", "session=" + token + "; Path=/; HttpOnly; Secure")
                .header("Set-Cookie", "lang=ru; Path=/");
    }

    /** Completes the session that login left waiting for the code. */
    private static Reply mfa(Call call) throws Exception {
        JSONObject session = Store.session(call.sessionToken());
        if (session == null || !session.optBoolean("mfa_pending")) throw new Fail(401, "unauthorized");
        JSONObject user = Store.get("users", session.optInt("user_id"), "unauthorized");
        if (!user.optString("mfa_code").equalsIgnoreCase(call.json().optString("code"))) throw new Fail(400, "invalid_mfa_code");
        session.put("mfa_pending", false);
        return Reply.json(Reply.obj("ok", true, "user", Users.profile(user)));
    }

    private static Reply logout(Call call) {
        JSONObject session = Store.session(call.sessionToken());
        if (session != null) Store.table("sessions").remove(session);
        return Reply.ok();
    }

    private static Reply operatorConfig(Call call) throws Exception {
        JSONObject sip = call.user("admin", "base_operator", "operator").optJSONObject("sip");
        if (sip == null) throw new Fail(404, "sip_not_configured");
        return Reply.json(Reply.obj("sip", Reply.obj("host", sip.getString("host"), "port", sip.getInt("port"),
                "user", sip.getString("user"), "password", sip.getString("password"))));
    }
}
