package stub.server;

import static stub.server.OperatorServer.API;
import static stub.server.OperatorServer.route;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the plain stand-in for the operator server: the journal of openings (table "events") and
 * its thumbnails, for admins.
 */
final class Journal {
    private Journal() {}

    static void register() {
        route("GET", API + "/admin/native/journal", Journal::list);
        route("GET", API + "/admin/native/journal/(\\d+)/thumb", Journal::thumb);
    }

    /** Adds an event at a point (kind "opening" or "passage"), stamped now, with the point's call camera. */
    static JSONObject record(String kind, JSONObject point, String source, String sourceLabel, String summary,
                             String plate, String actorLabel) throws Exception {
        JSONObject event = Store.insert("events", Reply.obj("kind", kind, "point_id", point.getInt("id"),
                "object_id", point.optInt("object_id"), "source", source, "source_label", sourceLabel, "summary", summary,
                "plate", plate, "actor_label", actorLabel, "created_ts", Store.now(), "status", "done",
                "stream_id", Points.callStream(point)));
        event.put("operation_id", kind + "-" + event.getInt("id"));
        return event;
    }

    /** An event as last-relay-reason and the journal return it. */
    static JSONObject json(JSONObject event) throws Exception {
        JSONObject out = new JSONObject(event.toString());
        JSONObject point = Store.find("points", event.optInt("point_id"));
        JSONObject object = Store.find("objects", event.optInt("object_id"));
        String zone = object == null ? "" : object.optString("time_zone");
        out.put("point_name", point == null ? "" : point.optString("name"));
        out.put("object_name", object == null ? "" : object.optString("name"));
        out.put("time_zone", zone);
        out.put("created_at", Store.stamp(event.optLong("created_ts"), zone));
        out.put("has_thumb", !event.optString("stream_id").isEmpty());
        return out;
    }

    private static Reply list(Call call) throws Exception {
        call.user("admin");
        List<JSONObject> events = new ArrayList<>(Store.table("events"));
        events.sort((a, b) -> b.optInt("id") - a.optInt("id"));
        JSONArray out = new JSONArray();
        for (JSONObject event : events) out.put(json(event));
        return Reply.json(Reply.obj("events", out));
    }

    private static Reply thumb(Call call) throws Exception {
        call.user("admin");
        JSONObject event = Store.get("events", call.intGroup(1), "event_not_found");
        if (event.optString("stream_id").isEmpty()) throw new Fail(404, "no_thumb");
        return Reply.bytes("image/jpeg", Images.jpeg(event.optString("stream_id") + " #" + event.getInt("id")));
    }
}
