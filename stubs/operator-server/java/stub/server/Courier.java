package stub.server;

import static stub.server.OperatorServer.API;
import static stub.server.OperatorServer.route;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the plain stand-in for the operator server: a resident's courier units and courier
 * requests (time windows at chosen points of the unit's object).
 */
final class Courier {
    private Courier() {}

    static void register() {
        route("GET", API + "/user/courier", Courier::load);
        route("POST", API + "/user/courier/unit", Courier::saveUnit);
        route("POST", API + "/user/courier/requests", Courier::create);
        route("POST", API + "/user/courier/requests/(\\d+)/revoke", Courier::revoke);
    }

    static String kindLabel(String kind) {
        switch (kind) {
            case "apartment": return "Квартира";
            case "office": return "Офис";
            case "house": return "Дом";
            default: return kind;
        }
    }

    static JSONObject unitJson(JSONObject unit) throws Exception {
        JSONObject object = Store.find("objects", unit.optInt("object_id"));
        return Reply.obj("id", unit.getInt("id"), "object_id", unit.optInt("object_id"),
                "object_name", object == null ? "" : object.optString("name"), "unit_kind", unit.optString("unit_kind"),
                "unit_kind_label", kindLabel(unit.optString("unit_kind")), "unit_number", unit.optString("unit_number"),
                "time_zone", object == null ? "" : object.optString("time_zone"));
    }

    /** Sets the user's units to the given ones (object_id, unit_kind, unit_number), keeping ids of those that stay. */
    static void replaceUnits(int userId, JSONArray wanted) throws Exception {
        List<JSONObject> old = Store.where("courier_units", "user_id", userId);
        Store.table("courier_units").removeAll(old);
        for (int i = 0; i < wanted.length(); i++) {
            JSONObject one = wanted.getJSONObject(i);
            JSONObject kept = null;
            for (JSONObject unit : old) if (same(unit, one)) kept = unit;
            if (kept != null) Store.table("courier_units").add(kept);
            else Store.insert("courier_units", Reply.obj("user_id", userId, "object_id", one.optInt("object_id"),
                    "unit_kind", one.optString("unit_kind"), "unit_number", one.optString("unit_number")));
        }
    }

    private static boolean same(JSONObject unit, JSONObject other) {
        return unit.optInt("object_id") == other.optInt("object_id") && unit.optString("unit_kind").equals(other.optString("unit_kind"))
                && unit.optString("unit_number").equals(other.optString("unit_number"));
    }

    private static Reply load(Call call) throws Exception {
        int userId = call.user("user").getInt("id");
        JSONArray units = new JSONArray();
        for (JSONObject unit : Store.where("courier_units", "user_id", userId)) units.put(unitJson(unit));
        List<JSONObject> requests = Store.where("courier_requests", "user_id", userId);
        requests.sort((a, b) -> b.optInt("id") - a.optInt("id"));
        JSONArray out = new JSONArray();
        for (JSONObject request : requests) out.put(requestJson(request));
        return Reply.json(Reply.obj("units", units, "requests", out));
    }

    private static Reply saveUnit(Call call) throws Exception {
        JSONObject user = call.user("user");
        JSONObject body = call.json();
        Store.get("objects", body.optInt("object_id"), "object_not_found");
        if (body.optString("unit_number").trim().isEmpty()) throw new Fail(400, "unit_number_required");
        for (JSONObject unit : Store.where("courier_units", "user_id", user.getInt("id")))
            if (same(unit, body)) return Reply.json(Reply.obj("ok", true, "unit_id", unit.getInt("id")));
        JSONObject unit = Store.insert("courier_units", Reply.obj("user_id", user.getInt("id"), "object_id", body.optInt("object_id"),
                "unit_kind", body.optString("unit_kind"), "unit_number", body.optString("unit_number").trim()));
        return Reply.json(Reply.obj("ok", true, "unit_id", unit.getInt("id")));
    }

    /** A window (epoch seconds) at points of the unit's object that allow couriers; the resident gets a notification. */
    private static Reply create(Call call) throws Exception {
        JSONObject user = call.user("user");
        JSONObject body = call.json();
        JSONObject unit = Store.get("courier_units", body.optInt("unit_id"), "unit_not_found");
        if (unit.optInt("user_id") != user.getInt("id")) throw new Fail(404, "unit_not_found");
        long from = body.optLong("valid_from_ts"), until = body.optLong("valid_until_ts");
        if (until <= from || until <= Store.now()) throw new Fail(400, "invalid_window");
        JSONArray points = body.optJSONArray("point_ids");
        if (points == null || points.length() == 0) throw new Fail(400, "invalid_points");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < points.length(); i++) {
            JSONObject point = Store.find("points", points.optInt(i));
            if (point == null || point.optInt("object_id") != unit.optInt("object_id") || !point.optBoolean("courier_allowed", true)
                    || !Points.visible(user, point)) throw new Fail(400, "invalid_points");
            ids.add(point.getInt("id"));
        }
        JSONObject request = Store.insert("courier_requests", Reply.obj("user_id", user.getInt("id"), "unit_id", unit.getInt("id"),
                "object_id", unit.optInt("object_id"), "unit_kind", unit.optString("unit_kind"), "unit_number", unit.optString("unit_number"),
                "valid_from_ts", from, "valid_until_ts", until, "eligible_after_ts", from, "point_ids", new JSONArray(ids), "revoked", false));
        JSONObject out = requestJson(request);
        Notifications.add(user.getInt("id"), "courier_created", "Курьер ожидается",
                out.optString("unit_kind_label") + " " + out.optString("unit_number") + " · " + out.optString("valid_from_text")
                        + " – " + out.optString("valid_until_text"), 0, unit.optInt("object_id"));
        return Reply.json(Reply.obj("ok", true, "request", out));
    }

    private static Reply revoke(Call call) throws Exception {
        JSONObject user = call.user("user");
        JSONObject request = Store.get("courier_requests", call.intGroup(1), "request_not_found");
        if (request.optInt("user_id") != user.getInt("id")) throw new Fail(404, "request_not_found");
        request.put("revoked", true);
        return Reply.ok();
    }

    /** state: revoked, expired (window over), scheduled (not begun) or active. */
    private static JSONObject requestJson(JSONObject request) throws Exception {
        JSONObject object = Store.find("objects", request.optInt("object_id"));
        String zone = object == null ? "" : object.optString("time_zone");
        long from = request.optLong("valid_from_ts"), until = request.optLong("valid_until_ts"), now = Store.now();
        String state = request.optBoolean("revoked") ? "revoked" : now > until ? "expired" : now < from ? "scheduled" : "active";
        return Reply.obj("id", request.getInt("id"), "object_id", request.optInt("object_id"),
                "object_name", object == null ? "" : object.optString("name"), "unit_kind", request.optString("unit_kind"),
                "unit_kind_label", kindLabel(request.optString("unit_kind")), "unit_number", request.optString("unit_number"),
                "valid_from_ts", from, "valid_until_ts", until, "eligible_after_ts", request.optLong("eligible_after_ts"),
                "valid_from_text", Store.text(from, zone), "valid_until_text", Store.text(until, zone),
                "eligible_after_text", Store.text(request.optLong("eligible_after_ts"), zone), "time_zone", zone, "state", state,
                "used_plate", request.optString("used_plate"), "used_at", request.optString("used_at"),
                "blocked_reason", request.optString("blocked_reason"), "point_ids", request.optJSONArray("point_ids"));
    }
}
