package stub.server;

import static stub.server.OperatorServer.API;
import static stub.server.OperatorServer.route;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the plain stand-in for the operator server: objects, points and cameras (the catalog,
 * site status, opening a barrier, camera frames).
 */
final class Points {
    private Points() {}

    static void register() {
        route("GET", API + "/catalog", Points::catalog);
        route("POST", API + "/site-status", Points::siteStatus);
        route("POST", API + "/points/(\\d+)/open", Points::open);
        route("GET", API + "/points/(\\d+)/last-relay-reason", Points::lastRelayReason);
        route("GET", API + "/mobile-frame/([^/]+)\\.jpg", call -> frame(call, true));
        route("GET", API + "/preview/([^/]+)\\.jpg", call -> frame(call, false));
        route("POST", API + "/live-stop/([^/]+)", Points::liveStop);
    }

    /** Admins see every point; others the points in their point_ids or in an object of their object_ids. */
    static boolean visible(JSONObject user, JSONObject point) {
        return "admin".equals(user.optString("role")) || Store.contains(user.optJSONArray("point_ids"), point.optInt("id"))
                || Store.contains(user.optJSONArray("object_ids"), point.optInt("object_id"));
    }

    /** The point, 404 when unknown, 403 when the user may not see it. */
    static JSONObject point(JSONObject user, int id) {
        JSONObject point = Store.get("points", id, "point_not_found");
        if (!visible(user, point)) throw new Fail(403, "forbidden");
        return point;
    }

    /** The camera of the stream, 404 when unknown, 403 when the user may not see its point. */
    static JSONObject camera(JSONObject user, String stream) {
        List<JSONObject> found = Store.where("cameras", "stream_id", stream);
        if (found.isEmpty()) throw new Fail(404, "stream_not_found");
        point(user, found.get(0).optInt("point_id"));
        return found.get(0);
    }

    static List<JSONObject> cameras(JSONObject point) { return Store.where("cameras", "point_id", point.optInt("id")); }

    /** The stream of the point's first camera, "" without one. */
    static String callStream(JSONObject point) {
        List<JSONObject> cameras = cameras(point);
        return cameras.isEmpty() ? "" : cameras.get(0).optString("stream_id");
    }

    private static Reply catalog(Call call) throws Exception {
        JSONObject user = call.user();
        JSONArray objects = new JSONArray();
        for (JSONObject object : Store.table("objects")) {
            JSONArray points = new JSONArray();
            for (JSONObject point : Store.where("points", "object_id", object.getInt("id"))) {
                if (!visible(user, point)) continue;
                JSONArray cameras = new JSONArray();
                for (JSONObject camera : cameras(point))
                    cameras.put(Reply.obj("stream_id", camera.optString("stream_id"), "name", camera.optString("name"),
                            "ip", camera.optString("ip"), "model", camera.optString("model"), "low_live", camera.optBoolean("low_live")));
                points.put(Reply.obj("id", point.getInt("id"), "name", point.optString("name"), "site_id", point.optString("site_id"),
                        "voice_extension", point.optString("voice_extension"), "voice_status", point.optString("voice_status", "off"),
                        "call_camera_stream", callStream(point), "guest_allowed", point.optBoolean("guest_allowed", true),
                        "courier_allowed", point.optBoolean("courier_allowed", true),
                        "access_unavailable_reason", point.optString("access_unavailable_reason"), "cameras", cameras));
            }
            if (points.length() == 0 && !"admin".equals(user.optString("role"))) continue;
            objects.put(Reply.obj("id", object.getInt("id"), "organization_id", object.optInt("organization_id"),
                    "name", object.optString("name"), "address", object.optString("address"),
                    "time_zone", object.optString("time_zone"), "points", points));
        }
        return Reply.json(Reply.obj("objects", objects));
    }

    /** A site is online while some point is served by it. */
    private static Reply siteStatus(Call call) throws Exception {
        call.user();
        String site = call.json().optString("site_id");
        return Reply.json(Reply.obj("site_id", site, "online", !site.isEmpty() && !Store.where("points", "site_id", site).isEmpty()));
    }

    /** Records the opening in the journal and tells the point's residents. */
    private static Reply open(Call call) throws Exception {
        JSONObject user = call.user();
        JSONObject point = point(user, call.intGroup(1));
        String role = user.optString("role");
        String label = "user".equals(role) ? "Житель" : "admin".equals(role) ? "Администратор" : "Оператор";
        JSONObject event = Journal.record("opening", point, "app", label + " (приложение)",
                "Открыто из приложения", "", user.optString("display_name"));
        for (JSONObject resident : Store.where("users", "role", "user"))
            if (resident != user && visible(resident, point))
                Notifications.add(resident.getInt("id"), "opening", "Открыт шлагбаум: " + point.optString("name"),
                        event.optString("source_label") + " · " + event.optString("actor_label"), event.getInt("id"), point.optInt("object_id"));
        return Reply.json(Reply.obj("ok", true, "operation_id", event.optString("operation_id")));
    }

    private static Reply lastRelayReason(Call call) throws Exception {
        JSONObject point = point(call.user(), call.intGroup(1));
        JSONObject last = null;
        for (JSONObject event : Store.where("events", "point_id", point.getInt("id")))
            if ("opening".equals(event.optString("kind"))) last = event;
        return Reply.json(Reply.obj("event", last == null ? null : Journal.json(last)));
    }

    /** A generated frame naming the stream; a mobile frame also marks the stream live until live-stop. */
    private static Reply frame(Call call, boolean live) throws Exception {
        String stream = camera(call.user(), call.group(1)).optString("stream_id");
        if (live && Store.where("live_streams", "stream_id", stream).isEmpty())
            Store.insert("live_streams", Reply.obj("stream_id", stream));
        return Reply.bytes("image/jpeg", Images.jpeg(stream));
    }

    private static Reply liveStop(Call call) throws Exception {
        call.user();
        List<JSONObject> live = Store.where("live_streams", "stream_id", call.group(1));
        Store.table("live_streams").removeAll(live);
        return Reply.json(Reply.obj("ok", true, "stopped", !live.isEmpty()));
    }
}
