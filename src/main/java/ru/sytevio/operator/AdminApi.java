/*
 * Sends short JSON requests to the operator API base URL and attaches the session cookie taken
 * from OperatorApi. conn() prepares each connection, and the public methods write an optional JSON
 * body (null sends {}). read() turns the reply into a JSONObject or an OperatorApi.ApiException,
 * while getBytes() instead streams raw bytes under a size cap.
 */
package ru.sytevio.operator;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Короткие JSON-запросы к серверу с cookie сессии OperatorApi. */
public final class AdminApi {
    private AdminApi() {}

    /**
     * The defaults are a 7 s connect timeout and a 15 s read timeout with caching off, and callers
     * may override them after this returns. Only non-GET requests enable output and a JSON content
     * type.
     */
    private static HttpURLConnection conn(String method, String path) throws Exception {
        URL url = new URL(BuildConfig.OPERATOR_API_BASE + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(7000);
        c.setReadTimeout(15000);
        c.setUseCaches(false);
        String cookie = OperatorApi.sessionCookieValue();
        if (cookie != null && !cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
        c.setRequestProperty("Accept", "application/json");
        if (!"GET".equals(method)) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        }
        return c;
    }

    private static JSONObject read(HttpURLConnection c) throws Exception {
        int code = c.getResponseCode();
        // Codes 200 to 399 read the normal stream and count as success; other codes read the error
        // stream, which may be null and then leaves the body empty.
        InputStream in = code >= 200 && code < 400 ? c.getInputStream() : c.getErrorStream();
        StringBuilder sb = new StringBuilder();
        if (in != null) {
            // Lines are joined with no separator, which keeps JSON parseable but drops newlines.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            } finally {
                c.disconnect();
            }
        }
        // On failure the server's error field is extracted if the body parses as JSON, otherwise
        // err stays empty; the raw body goes into the exception either way.
        if (code < 200 || code >= 400) {
            String body = sb.toString();
            String err = "";
            try {
                JSONObject o = new JSONObject(body);
                err = o.optString("error", "");
            } catch (Throwable ignored) {}
            throw new OperatorApi.ApiException(code, err, body);
        }
        return new JSONObject(sb.toString());
    }

    public static JSONObject get(String path) throws Exception {
        return read(conn("GET", path));
    }

    public static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection c = conn("POST", path);
        // A null body is sent as an empty JSON object.
        byte[] out = (body == null ? new JSONObject() : body).toString().getBytes(StandardCharsets.UTF_8);
        c.getOutputStream().write(out);
        return read(c);
    }

    public static JSONObject put(String path, JSONObject body) throws Exception {
        HttpURLConnection c = conn("PUT", path);
        byte[] out = (body == null ? new JSONObject() : body).toString().getBytes(StandardCharsets.UTF_8);
        c.getOutputStream().write(out);
        return read(c);
    }

    /** POST с увеличенным таймаутом чтения. */
    public static JSONObject postLong(String path, JSONObject body) throws Exception {
        HttpURLConnection c = conn("POST", path);
        // The read timeout is raised to 90 s, six times the default set in conn().
        c.setReadTimeout(90000);
        byte[] out = (body == null ? new JSONObject() : body).toString().getBytes(StandardCharsets.UTF_8);
        c.getOutputStream().write(out);
        return read(c);
    }

    /** Сырые байты (напр. JPEG) не больше maxBytes; кеш HttpURLConnection включён. */
    public static byte[] getBytes(String path, int maxBytes) throws Exception {
        HttpURLConnection c = conn("GET", path);
        c.setRequestProperty("Accept", "image/jpeg");
        c.setUseCaches(true);
        c.setReadTimeout(10000);
        int code = c.getResponseCode();
        // Unlike read(), this accepts only 2xx; a redirect or an error becomes an
        // IllegalStateException carrying the code.
        if (code < 200 || code >= 300) {
            c.disconnect();
            throw new IllegalStateException("HTTP " + code);
        }
        try (InputStream in = c.getInputStream();
             ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[16384];
            int n;
            int total = 0;
            // The cap is checked before each chunk is written; for example, maxBytes 40000 with
            // full 16384-byte reads fails on the third read, at 49152 bytes.
            while ((n = in.read(chunk)) > 0) {
                total += n;
                if (total > maxBytes) throw new IllegalStateException("image too large");
                buf.write(chunk, 0, n);
            }
            return buf.toByteArray();
        } finally {
            c.disconnect();
        }
    }
}
