package stub.server;

import static stub.server.OperatorServer.API;
import static stub.server.OperatorServer.route;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the plain stand-in for the operator server: the assistant (plain rules over the question
 * and the point), call recordings at the points (generated PCM WAV) and live-view tickets.
 */
final class OperatorToolsRoutes {
    private OperatorToolsRoutes() {}

    static void register() {
        route("POST", API + "/ai/ask", OperatorToolsRoutes::ask);
        route("GET", API + "/recordings", OperatorToolsRoutes::recordings);
        route("GET", API + "/recordings/([A-Za-z0-9_.-]+)/audio", OperatorToolsRoutes::audio);
        route("GET", API + "/rtsp-ticket/([^/]+)", call -> ticket(call, "rtsp://operator.example:8554/live/%s?ticket=%s"));
        route("GET", API + "/live-ticket/([^/]+)", call -> ticket(call, "/live/%s/index.m3u8?ticket=%s"));
    }

    private static boolean has(String text, String... words) {
        for (String word : words) if (text.contains(word)) return true;
        return false;
    }

    /** Answers from keywords of the text about the point; what it cannot answer goes to an operator. */
    private static Reply ask(Call call) throws Exception {
        JSONObject user = call.user();
        JSONObject body = call.json();
        JSONObject point = Points.point(user, body.optInt("point_id"));
        JSONObject object = Store.get("objects", point.optInt("object_id"), "object_not_found");
        String text = body.optString("text").toLowerCase(Locale.ROOT);
        String where = "«" + point.optString("name") + "» (" + object.optString("name") + ")";
        String answer = null;
        if (has(text, "оператор", "человек")) {
            answer = null;
        } else if (has(text, "открой", "открыть", "откройте", "шлагбаум", "проехать")) {
            answer = "Шлагбаум " + where + " открывают жители кнопкой «Открыть» в приложении, гости — по коду пропуска. "
                    + ("online".equals(point.optString("voice_status")) ? "Панель на связи: можно позвонить оператору." : "Панель сейчас не на связи.");
        } else if (has(text, "гост", "пропуск")) {
            answer = "Гостевой пропуск на " + where + " оформляет житель в приложении: имя, номер машины и срок; гость входит по коду.";
        } else if (has(text, "курьер", "доставк")) {
            answer = "Курьера житель ждёт по заявке в приложении: квартира, окно времени и точки въезда " + object.optString("name") + ".";
        } else if (has(text, "адрес", "где")) {
            answer = object.optString("name") + ": " + object.optString("address") + ", точка " + where + ".";
        }
        boolean transfer = answer == null;
        if (transfer) answer = "С этим вопросом поможет оператор. Соединить с оператором точки " + where + "?";
        return Reply.json(Reply.obj("answer", answer, "engine", "rules", "transfer_suggested", transfer));
    }

    /** The recordings at points the user may see, newest first, at most ?limit. */
    private static Reply recordings(Call call) throws Exception {
        JSONObject user = call.user("admin", "base_operator", "operator");
        int limit = 30;
        try { limit = Integer.parseInt(call.query("limit")); } catch (NumberFormatException ignored) {}
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject one : Store.table("recordings")) {
            JSONObject point = Store.find("points", one.optInt("point_id"));
            if (point != null && Points.visible(user, point)) found.add(one);
        }
        found.sort((a, b) -> Long.compare(b.optLong("created_ts"), a.optLong("created_ts")));
        JSONArray out = new JSONArray();
        for (JSONObject one : found.subList(0, Math.min(Math.max(limit, 0), found.size()))) {
            JSONObject point = Store.find("points", one.optInt("point_id"));
            JSONObject object = Store.find("objects", point.optInt("object_id"));
            out.put(Reply.obj("id", one.optString("name"), "direction", one.optString("direction"),
                    "extension", point.optString("voice_extension"), "point_name", point.optString("name"),
                    "object_name", object == null ? "" : object.optString("name"),
                    "created_at", Store.stamp(one.optLong("created_ts"), object == null ? "" : object.optString("time_zone")),
                    "size", wav(one).length));
        }
        return Reply.json(Reply.obj("recordings", out));
    }

    private static Reply audio(Call call) throws Exception {
        JSONObject user = call.user("admin", "base_operator", "operator");
        for (JSONObject one : Store.where("recordings", "name", call.group(1))) {
            JSONObject point = Store.find("points", one.optInt("point_id"));
            if (point != null && Points.visible(user, point)) return Reply.bytes("audio/wav", wav(one));
        }
        throw new Fail(404, "recording_not_found");
    }

    /** 16-bit mono PCM of the recording's length and rate: a 425 Hz tone, on and off each second. */
    private static byte[] wav(JSONObject recording) {
        int rate = recording.optInt("rate", 8000);
        int samples = (int) (recording.optDouble("seconds", 1) * rate);
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++)
            b.putShort((short) ((i / rate) % 2 == 0 ? 8000 * Math.sin(2 * Math.PI * 425 * i / rate) : 0));
        return b.array();
    }

    /** A ticket for a stream the user may see; the URL carries it. */
    private static Reply ticket(Call call, String url) throws Exception {
        String stream = Points.camera(call.user(), call.group(1)).optString("stream_id");
        return Reply.json(Reply.obj("url", String.format(url, stream, Store.token())));
    }
}
