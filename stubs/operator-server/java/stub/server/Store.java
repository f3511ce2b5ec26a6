package stub.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the plain stand-in for the operator server: its in-memory state, tables of JSON rows with
 * an int "id", and single records, read from seed.json (every top-level array is a table, every
 * top-level object a record). A table that the seed lacks starts empty. Callers hold LOCK (the
 * server does for every request).
 */
final class Store {
    static final Object LOCK = new Object();
    private static final Map<String, List<JSONObject>> TABLES = new HashMap<>();
    private static final Map<String, JSONObject> RECORDS = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private Store() {}

    static void load() {
        synchronized (LOCK) {
            try {
                String path = System.getProperty("stub.seed", "stubs/operator-server/seed.json");
                JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
                TABLES.clear();
                RECORDS.clear();
                for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
                    String key = it.next();
                    JSONArray rows = seed.optJSONArray(key);
                    if (rows == null) {
                        RECORDS.put(key, seed.getJSONObject(key));
                        continue;
                    }
                    List<JSONObject> table = table(key);
                    for (int i = 0; i < rows.length(); i++) table.add(rows.getJSONObject(i));
                }
            } catch (Exception e) {
                throw new IllegalStateException("seed not loaded: " + e, e);
            }
        }
    }

    static List<JSONObject> table(String name) { return TABLES.computeIfAbsent(name, k -> new ArrayList<>()); }

    /** A top-level object of the seed, or {} when it has none. */
    static JSONObject record(String name) { return RECORDS.computeIfAbsent(name, k -> new JSONObject()); }

    static JSONObject find(String table, int id) {
        for (JSONObject row : table(table)) if (row.optInt("id") == id) return row;
        return null;
    }

    /** find, or 404 with the given error code. */
    static JSONObject get(String table, int id, String missing) {
        JSONObject row = find(table, id);
        if (row == null) throw new Fail(404, missing);
        return row;
    }

    /** Rows whose key equals value (compared as text). */
    static List<JSONObject> where(String table, String key, Object value) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : table(table)) if (String.valueOf(value).equals(row.optString(key))) out.add(row);
        return out;
    }

    /** Gives row the next free id of the table and adds it. */
    static JSONObject insert(String table, JSONObject row) throws Exception {
        int max = 0;
        for (JSONObject one : table(table)) max = Math.max(max, one.optInt("id"));
        row.put("id", max + 1);
        table(table).add(row);
        return row;
    }

    static JSONObject session(String token) {
        if (token == null || token.isEmpty()) return null;
        for (JSONObject row : table("sessions")) if (token.equals(row.optString("token"))) return row;
        return null;
    }

    static String token() {
        byte[] bytes = new byte[18];
        RANDOM.nextBytes(bytes);
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    static boolean contains(JSONArray ids, int id) {
        if (ids != null) for (int i = 0; i < ids.length(); i++) if (ids.optInt(i) == id) return true;
        return false;
    }

    /** Epoch seconds. */
    static long now() { return System.currentTimeMillis() / 1000L; }

    /** created_at text, in the object's time zone. */
    static String stamp(long ts, String zone) { return format(ts, zone, "yyyy-MM-dd HH:mm:ss"); }

    /** The short date text the app shows next to a window ("17.12.2026 19:05"). */
    static String text(long ts, String zone) { return format(ts, zone, "dd.MM.yyyy HH:mm"); }

    private static String format(long ts, String zone, String pattern) {
        ZoneId id = zone == null || zone.isEmpty() ? ZoneId.of("UTC") : ZoneId.of(zone);
        return DateTimeFormatter.ofPattern(pattern).withZone(id).format(Instant.ofEpochSecond(ts));
    }
}
