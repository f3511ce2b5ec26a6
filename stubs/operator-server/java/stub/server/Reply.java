package stub.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the plain stand-in for the operator server: a response (status, content type, body bytes,
 * extra headers).
 */
public final class Reply {
    final int status;
    final String type;
    final byte[] body;
    final List<String[]> headers = new ArrayList<>();

    private Reply(int status, String type, byte[] body) {
        this.status = status; this.type = type; this.body = body;
    }

    public static Reply json(int status, JSONObject body) {
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static Reply json(JSONObject body) { return json(200, body); }

    /** {"ok":true} */
    public static Reply ok() { return json(obj("ok", true)); }

    public static Reply bytes(String type, byte[] body) { return new Reply(200, type, body); }

    /** {"error":"code"} with the given status. */
    public static Reply error(int status, String code) { return json(status, obj("error", code)); }

    /** Adds a header line; a name given twice is sent on two lines. */
    public Reply header(String name, String value) { headers.add(new String[] {name, value}); return this; }

    /** A JSON object from key, value pairs; a null value is written as JSON null. */
    public static JSONObject obj(Object... keysAndValues) {
        JSONObject out = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2)
                out.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? JSONObject.NULL : keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return out;
    }
}
