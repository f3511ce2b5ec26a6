package stub.server;

import static stub.server.OperatorServer.API;
import static stub.server.OperatorServer.route;

import java.time.ZoneId;
import java.util.List;

import org.json.JSONObject;

/**
 * Part of the plain stand-in for the operator server: the admin-native endpoints the admin screen
 * calls, a camera's calibration settings, and editing objects, points and cameras, which GET
 * /catalog then shows. Admins only; the settings live on the camera's row (key "settings").
 */
final class AdminNativeRoutes {
    private static final String NATIVE = API + "/admin/native";

    private AdminNativeRoutes() {}

    static void register() {
        route("GET", NATIVE + "/cameras/([^/]+)/settings", AdminNativeRoutes::settings);
        route("PUT", NATIVE + "/cameras/([^/]+)/settings", AdminNativeRoutes::saveSettings);
        route("PUT", NATIVE + "/cameras/([^/]+)", AdminNativeRoutes::saveCamera);
        route("PUT", NATIVE + "/objects/(\\d+)", AdminNativeRoutes::saveObject);
        route("POST", NATIVE + "/points", AdminNativeRoutes::createPoint);
        route("PUT", NATIVE + "/points/(\\d+)", AdminNativeRoutes::savePoint);
    }

    private static JSONObject camera(String stream) {
        List<JSONObject> found = Store.where("cameras", "stream_id", stream);
        if (found.isEmpty()) throw new Fail(404, "camera_not_found");
        return found.get(0);
    }

    /** The saved settings, {} before the first save. */
    private static Reply settings(Call call) throws Exception {
        call.user("admin");
        JSONObject saved = camera(call.group(1)).optJSONObject("settings");
        return Reply.json(saved == null ? new JSONObject() : saved);
    }

    /** Keeps the body as the camera's settings; low_live goes to the camera itself, which the catalog shows. */
    private static Reply saveSettings(Call call) throws Exception {
        call.user("admin");
        JSONObject camera = camera(call.group(1));
        JSONObject body = call.json();
        if (body.has("low_live")) camera.put("low_live", body.optBoolean("low_live"));
        body.remove("low_live");
        camera.put("settings", body);
        return Reply.ok();
    }

    /** The given catalog keys of a camera, and point_id to move it to another point. */
    private static Reply saveCamera(Call call) throws Exception {
        call.user("admin");
        JSONObject camera = camera(call.group(1));
        JSONObject body = call.json();
        requireName(body);
        if (body.has("point_id")) camera.put("point_id", Store.get("points", body.optInt("point_id"), "point_not_found").getInt("id"));
        if (body.has("stream_id")) {
            String stream = body.optString("stream_id").trim();
            if (stream.isEmpty()) throw new Fail(400, "stream_id_required");
            for (JSONObject other : Store.where("cameras", "stream_id", stream))
                if (other != camera) throw new Fail(409, "stream_id_taken");
            camera.put("stream_id", stream);
        }
        copy(body, camera, "name", "ip", "model");
        if (body.has("low_live")) camera.put("low_live", body.optBoolean("low_live"));
        return Reply.ok();
    }

    private static Reply saveObject(Call call) throws Exception {
        call.user("admin");
        JSONObject object = Store.get("objects", call.intGroup(1), "object_not_found");
        JSONObject body = call.json();
        requireName(body);
        if (body.has("time_zone")) {
            try {
                ZoneId.of(body.optString("time_zone").trim());
            } catch (Exception e) {
                throw new Fail(400, "invalid_time_zone");
            }
        }
        copy(body, object, "name", "address", "time_zone");
        return Reply.ok();
    }

    private static Reply createPoint(Call call) throws Exception {
        call.user("admin");
        JSONObject body = call.json();
        if (!body.has("name")) throw new Fail(400, "name_required");
        requireName(body);
        Store.get("objects", body.optInt("object_id"), "object_not_found");
        JSONObject point = Reply.obj("object_id", body.optInt("object_id"), "voice_status", "off");
        apply(body, point);
        Store.insert("points", point);
        return Reply.json(Reply.obj("ok", true, "id", point.getInt("id")));
    }

    private static Reply savePoint(Call call) throws Exception {
        call.user("admin");
        JSONObject point = Store.get("points", call.intGroup(1), "point_not_found");
        JSONObject body = call.json();
        requireName(body);
        if (body.has("object_id")) point.put("object_id", Store.get("objects", body.optInt("object_id"), "object_not_found").getInt("id"));
        apply(body, point);
        return Reply.ok();
    }

    /** The point's own keys; call_camera_stream puts that camera of the point first, which the catalog names as the call camera. */
    private static void apply(JSONObject body, JSONObject point) throws Exception {
        String stream = body.optString("call_camera_stream").trim();
        JSONObject call = null;
        if (!stream.isEmpty()) {
            for (JSONObject camera : Store.where("cameras", "stream_id", stream))
                if (point.has("id") && camera.optInt("point_id") == point.getInt("id")) call = camera;
            if (call == null) throw new Fail(400, "call_camera_not_on_point");
        }
        copy(body, point, "name", "site_id", "voice_extension", "voice_status", "access_unavailable_reason");
        for (String key : new String[] {"guest_allowed", "courier_allowed"})
            if (body.has(key)) point.put(key, body.optBoolean(key));
        if (call != null) {
            Store.table("cameras").remove(call);
            Store.table("cameras").add(0, call);
        }
    }

    private static void requireName(JSONObject body) {
        if (body.has("name") && body.optString("name").trim().isEmpty()) throw new Fail(400, "name_required");
    }

    private static void copy(JSONObject from, JSONObject to, String... keys) throws Exception {
        for (String key : keys) if (from.has(key)) to.put(key, from.optString(key).trim());
    }
}
