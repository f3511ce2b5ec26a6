package stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;

import org.json.JSONObject;

/**
 * Part of the plain stand-in for the operator server: one request as a handler sees it (path
 * groups, query, body, user).
 */
public final class Call {
    private final HttpExchange exchange;
    private final Matcher match;
    private final byte[] body;

    Call(HttpExchange exchange, Matcher match) throws Exception {
        this.exchange = exchange;
        this.match = match;
        try (InputStream in = exchange.getRequestBody()) { body = in.readAllBytes(); }
    }

    public String header(String name) { return exchange.getRequestHeaders().getFirst(name); }

    /** Group i of the route's path pattern. */
    public String group(int i) { return match.group(i); }

    public int intGroup(int i) { return Integer.parseInt(match.group(i)); }

    /** A query parameter, or null when absent. */
    public String query(String name) {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return null;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals(name))
                return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
        }
        return null;
    }

    /** The JSON body; an empty body reads as {}, anything else that is not an object fails with 400 bad_json. */
    public JSONObject json() {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JSONObject();
        try { return new JSONObject(text); } catch (Exception e) { throw new Fail(400, "bad_json"); }
    }

    /** The value of the session cookie, or "" without one. */
    public String sessionToken() {
        String cookies = header("Cookie");
        if (cookies == null) return "";
        for (String part : cookies.split(";")) {
            String one = part.trim();
            if (one.startsWith("session=")) return one.substring("session=".length());
        }
        return "";
    }

    /** The signed-in user (MFA completed, account enabled); otherwise 401 unauthorized. */
    public JSONObject user() {
        JSONObject session = Store.session(sessionToken());
        JSONObject user = session == null || session.optBoolean("mfa_pending") ? null : Store.find("users", session.optInt("user_id"));
        if (user == null || !user.optBoolean("enabled", true)) throw new Fail(401, "unauthorized");
        return user;
    }

    /** The signed-in user when its role is one of roles; 403 forbidden otherwise. */
    public JSONObject user(String... roles) {
        JSONObject user = user();
        if (!Arrays.asList(roles).contains(user.optString("role"))) throw new Fail(403, "forbidden");
        return user;
    }
}
