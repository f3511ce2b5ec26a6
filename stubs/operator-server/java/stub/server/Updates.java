package stub.server;

import static stub.server.OperatorServer.route;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Part of the plain stand-in, for the update host (https://operator-app.example): update.json for
 * the seed's "app_update" and the package it names, a generated file of the seed's size (not a real
 * APK).
 */
final class Updates {
    private Updates() {}

    static void register() {
        route("GET", "/app/update.json", Updates::manifest);
        route("GET", "/app/operator-(\\d+)\\.apk", Updates::apk);
    }

    private static byte[] apkBytes(JSONObject update) {
        byte[] line = ("stand-in update package " + update.optString("version_name") + " (" + update.optInt("version_code") + ")\n")
                .getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = update.optInt("size", 65536);
        while (out.size() < size) out.write(line, 0, Math.min(line.length, size - out.size()));
        return out.toByteArray();
    }

    private static Reply manifest(Call call) throws Exception {
        JSONObject update = Store.record("app_update");
        byte[] apk = apkBytes(update);
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", b & 0xff));
        return Reply.json(Reply.obj("version_code", update.optInt("version_code"), "version_name", update.optString("version_name"),
                "notes", update.optString("notes"), "size", apk.length, "sha256", sha.toString(),
                "apk_url", "/app/operator-" + update.optInt("version_code") + ".apk"));
    }

    private static Reply apk(Call call) {
        JSONObject update = Store.record("app_update");
        if (call.intGroup(1) != update.optInt("version_code")) throw new Fail(404, "not_found");
        return Reply.bytes("application/vnd.android.package-archive", apkBytes(update));
    }
}
