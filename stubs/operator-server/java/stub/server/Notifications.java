package stub.server;

import static stub.server.OperatorServer.API;
import static stub.server.OperatorServer.route;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the plain stand-in for the operator server: a user's access notifications, made by what
 * happens (an opening, a courier request).
 */
final class Notifications {
    private Notifications() {}

    static void register() {
        route("GET", API + "/notifications", Notifications::list);
        route("GET", API + "/notifications/(\\d+)/image", Notifications::image);
        route("POST", API + "/notifications/(\\d+)/read", call -> {
            own(call).put("read", true);
            return Reply.ok();
        });
    }

    /** Adds an unread notification for the user; imageEventId names a journal event with a picture, or 0. */
    static JSONObject add(int userId, String kind, String title, String body, int imageEventId, int objectId) throws Exception {
        JSONObject object = Store.find("objects", objectId);
        return Store.insert("notifications", Reply.obj("user_id", userId, "kind", kind, "title", title, "body", body,
                "image_event_id", imageEventId, "object_id", objectId, "created_ts", Store.now(),
                "time_zone", object == null ? "" : object.optString("time_zone"), "read", false));
    }

    /** ?after=N: the user's items above N, oldest first; ?latest=1: the newest 50, newest first. */
    private static Reply list(Call call) throws Exception {
        JSONObject user = call.user();
        boolean latest = "1".equals(call.query("latest"));
        int after = 0;
        try { after = Integer.parseInt(call.query("after")); } catch (NumberFormatException ignored) {}
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject one : Store.where("notifications", "user_id", user.getInt("id")))
            if (latest || one.optInt("id") > after) items.add(one);
        items.sort((a, b) -> latest ? b.optInt("id") - a.optInt("id") : a.optInt("id") - b.optInt("id"));
        JSONArray out = new JSONArray();
        for (JSONObject one : items.subList(0, latest ? Math.min(50, items.size()) : items.size())) {
            JSONObject item = new JSONObject(one.toString());
            item.put("created_at", Store.stamp(one.optLong("created_ts"), one.optString("time_zone")));
            out.put(item);
        }
        return Reply.json(Reply.obj("notifications", out));
    }

    private static Reply image(Call call) throws Exception {
        JSONObject event = Store.find("events", own(call).optInt("image_event_id"));
        if (event == null || event.optString("stream_id").isEmpty()) throw new Fail(404, "no_image");
        return Reply.bytes("image/jpeg", Images.jpeg(event.optString("stream_id")));
    }

    /** The signed-in user's notification named by the path, 404 otherwise. */
    private static JSONObject own(Call call) {
        int userId = call.user().optInt("id");
        JSONObject item = Store.get("notifications", call.intGroup(1), "not_found");
        if (item.optInt("user_id") != userId) throw new Fail(404, "not_found");
        return item;
    }
}
