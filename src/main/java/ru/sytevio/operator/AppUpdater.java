/*
 * Checks a remote JSON manifest for a newer build, downloads the APK it names into a partial file
 * with resumable ranged requests, verifies it, and hands it to the system package installer. check
 * picks one of three paths: install an already verified file, resume a download whose manifest was
 * saved in SharedPreferences, or fetch the manifest on a background thread and offer a dialog.
 * Automatic fetches are throttled to one per interval. The volatile running flag is shared by the
 * UI thread and the worker threads and stops a second check or download from starting while one
 * runs. The saved manifest and the partial file are what let a download continue on a later run.
 */
package ru.sytevio.operator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public final class AppUpdater {
    /**
     * Each request appends a timestamp query parameter to this URL, so every manifest request URL
     * differs.
     */
    private static final String MANIFEST_URL = "https://operator-app.example/app/update.json";
    private static final String UPDATE_PREFS = "update_state";
    private static final String PENDING_MANIFEST = "pending_manifest";
    /**
     * Six hours, which is 21,600,000 ms. Only automatic checks must wait this long since the
     * previous one.
     */
    private static final long CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L;
    /**
     * 220 MiB, which is 230,686,720 bytes. The limit applies to the manifest size, the
     * Content-Length and the bytes actually received.
     */
    private static final long MAX_APK_BYTES = 220L * 1024L * 1024L;
    /**
     * Bounds of the retry delay between download attempts: it starts at 3 s and doubles up to 30
     * s.
     */
    private static final long RETRY_MIN_MS = 3_000L;
    private static final long RETRY_MAX_MS = 30_000L;
    /**
     * Set on the UI thread before a worker starts and cleared in that worker's finally block.
     * Volatile makes the cleared value visible to the UI thread.
     */
    private static volatile boolean running;

    private AppUpdater() {}

    /**
     * Negative input is clamped to 0. Locale.ROOT keeps the decimal point a dot, so 5,242,880
     * bytes gives "5.0".
     */
    private static String formatMegabytes(long bytes) {
        double megabytes = Math.max(0L, bytes) / 1_048_576.0;
        return String.format(Locale.ROOT, "%.1f", megabytes);
    }

    /**
     * Automatic entry point, subject to the check interval. Store builds return without doing
     * anything.
     */
    public static void maybeCheck(Activity activity) {
        if ("store".equals(BuildConfig.APP_DISTRIBUTION)) return;
        check(activity, false);
    }

    /**
     * Manual entry point that ignores the interval. Store builds get only a toast.
     */
    public static void forceCheck(Activity activity) {
        if ("store".equals(BuildConfig.APP_DISTRIBUTION)) {
            Toast.makeText(activity, "Обновления устанавливаются через магазин приложений", Toast.LENGTH_LONG).show();
            return;
        }
        check(activity, true);
    }

    private static void check(Activity activity, boolean manual) {
        // A package verified in an earlier run is installed directly. It is re-validated with
        // expectedCode 0 (any code above BuildConfig.VERSION_CODE, same signers) because its
        // manifest may already be cleared. Without install permission this step is skipped and the
        // file is kept.
        File pendingApk = pendingFile(activity);
        if (pendingApk.isFile() && canInstallPackages(activity)) {
            if (validPackage(activity, pendingApk, 0)) {
                clearPendingManifest(activity);
                install(activity, pendingApk);
                return;
            }
            // A leftover file that fails validation is removed so it is not tried again. For
            // example, it may not be newer than the installed build, or it may be signed by
            // someone else.
            pendingApk.delete();
        }

        // Returns null when nothing is saved or when the saved text no longer parses.
        JSONObject pending = loadPendingManifest(activity);
        // BuildConfig.VERSION_CODE is the installed version code shown in the up-to-date dialog. A
        // pending manifest not above it is stale, so it is dropped together with its partial file.
        if (pending != null && pending.optInt("version_code", 0) <= BuildConfig.VERSION_CODE) {
            clearPendingManifest(activity);
            File partial = new File(updateDir(activity), "operator-update.apk.part");
            if (partial.isFile()) partial.delete();
            pending = null;
        }
        // Resumes with resumed=true so the saved manifest is not rewritten. This runs before the
        // interval test, so an unfinished download continues on any check.
        if (pending != null && pending.optInt("version_code", 0) > BuildConfig.VERSION_CODE && !running) {
            downloadAndInstall(activity, pending, true);
            return;
        }

        long now = System.currentTimeMillis();
        // Activity.getPreferences is scoped to this activity. The timestamp is kept apart from the
        // update_state file.
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        long last = prefs.getLong("update_check_at", 0L);
        if (running) {
            if (manual) Toast.makeText(activity, "Проверка обновления уже выполняется", Toast.LENGTH_SHORT).show();
            return;
        }
        // For example, a check 2 hours ago gives 7,200,000 ms, which is less than 21,600,000, so
        // an automatic call returns silently.
        if (!manual && now - last < CHECK_INTERVAL_MS) return;

        running = true;
        // The timestamp is stored before the request, so a failed automatic check also waits the
        // full interval.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putLong("update_check_at", now).apply();
        if (manual) Toast.makeText(activity, "Проверяю обновление…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                JSONObject manifest = getJson(MANIFEST_URL + "?t=" + System.currentTimeMillis());
                // A missing version_code reads as 0, so such a manifest is never offered.
                if (manifest.optInt("version_code", 0) > BuildConfig.VERSION_CODE) {
                    activity.runOnUiThread(() -> showAvailable(activity, manifest));
                } else if (manual) {
                    activity.runOnUiThread(() -> {
                        // The activity may have finished while the request was running.
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        new AlertDialog.Builder(activity)
                            .setTitle("Обновление operator-app.example")
                            .setMessage("Установлена актуальная версия: 1.0.33 (127)")
                            .setPositiveButton("OK", null).show();
                    });
                }
            } catch (Throwable t) {
                // Failures of automatic checks are silent; only a manual check reports the error.
                if (manual) activity.runOnUiThread(() ->
                        Toast.makeText(activity, "Не удалось проверить обновление: " + safe(t), Toast.LENGTH_LONG).show());
            } finally {
                // Cleared on every outcome so that later checks are not blocked.
                running = false;
            }
        }, "app-update-check").start();
    }

    /**
     * Runs on the UI thread. Notes are appended after a blank line only when they are non-empty
     * after trimming. Choosing the positive button starts a fresh download with resumed=false, so
     * the manifest gets saved.
     */
    private static void showAvailable(Activity activity, JSONObject manifest) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        String name = manifest.optString("version_name", "новая версия");
        String notes = manifest.optString("notes", "").trim();
        String message = "Доступна версия " + name + "." + (notes.isEmpty() ? "" : "\n\n" + notes);
        new AlertDialog.Builder(activity)
            .setTitle("Обновление operator-app.example")
            .setMessage(message)
            .setNegativeButton("Позже", null)
            .setPositiveButton("Обновить", (dialog, which) -> downloadAndInstall(activity, manifest, false))
            .show();
    }

    /**
     * Called on the UI thread, either from the dialog or from check. It validates the manifest,
     * saves it, and then does the download and the checks on a worker thread.
     */
    private static void downloadAndInstall(Activity activity, JSONObject manifest, boolean resumed) {
        if (running) return;
        int code = manifest.optInt("version_code", 0);
        long expectedSize = manifest.optLong("size", 0L);
        String expectedSha = manifest.optString("sha256", "").toLowerCase(Locale.ROOT).trim();
        String apkUrl = manifest.optString("apk_url", "").trim();
        // The hash is lower-cased and trimmed first, so it must be exactly 64 hex digits. The
        // version must exceed the installed BuildConfig.VERSION_CODE.
        if (code <= BuildConfig.VERSION_CODE || !expectedSha.matches("[0-9a-f]{64}") || apkUrl.isEmpty()) {
            Toast.makeText(activity, "Некорректный пакет обновления", Toast.LENGTH_LONG).show();
            return;
        }
        // A relative path is resolved against the update host. The prefix ends in a slash, so a
        // host name that merely begins with the same text is rejected.
        String resolvedUrl = apkUrl.startsWith("/") ? "https://operator-app.example" + apkUrl : apkUrl;
        if (!resolvedUrl.startsWith("https://operator-app.example/")) {
            Toast.makeText(activity, "Источник обновления не разрешён", Toast.LENGTH_LONG).show();
            return;
        }

        File partial = new File(updateDir(activity), "operator-update.apk.part");
        // savePendingManifest deletes the partial file when the saved hash differs, so bytes of
        // another build are never appended.
        if (!resumed) savePendingManifest(activity, manifest, partial);
        running = true;
        // Created here on the UI thread, because its constructor shows a Toast.
        DownloadProgress progress = new DownloadProgress(activity);
        new Thread(() -> {
            File target = pendingFile(activity);
            try {
                // Bytes already on disk mean a resumed download, which the notification reflects.
                long startBytes = partial.isFile() ? partial.length() : 0L;
                if (startBytes > 0L) progress.resuming(startBytes, expectedSize);
                else progress.stage("Подключаюсь к серверу…");
                downloadResumable(resolvedUrl, partial, expectedSize, progress);
                progress.stage("Проверяю целостность файла…");
                // sha256 returns lower-case hex, matching the normalised manifest hash.
                if (!expectedSha.equals(sha256(partial))) throw new IllegalStateException("контрольная сумма файла не совпала");
                progress.stage("Проверяю подпись и версию…");
                // Passing code makes the archive version equal the manifest version exactly, not
                // merely be newer.
                if (!validPackage(activity, partial, code)) throw new IllegalStateException("подпись или версия APK не прошла проверку");
                progress.stage("Подготавливаю установку…");
                // An old final file is removed first; if it cannot be removed, the update aborts.
                if (target.exists() && !target.delete()) throw new IllegalStateException("старый пакет обновления занят");
                if (!partial.renameTo(target)) throw new IllegalStateException("не удалось подготовить APK");
                // The verified file now sits at pendingFile, which the first step of check
                // installs directly on a later run.
                clearPendingManifest(activity);
                progress.complete("100% · пакет загружен и проверен. Открываю установку…");
                // Starting the installer must happen on the UI thread.
                activity.runOnUiThread(() -> { progress.close(); requestInstallOrInstall(activity, target); });
            } catch (Throwable t) {
                // downloadResumable retries IOExceptions itself, so an error arriving here is
                // final. Both the manifest and the partial bytes are discarded, and the next
                // attempt starts from zero.
                clearPendingManifest(activity);
                partial.delete();
                progress.fail("Причина: " + safe(t));
                activity.runOnUiThread(() -> {
                    // A screen closed or rotated during the download can no longer show a dialog;
                    // the notification still tells the reason.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    new AlertDialog.Builder(activity)
                    .setTitle("Обновление не загружено")
                    .setMessage("Причина: " + safe(t))
                    .setPositiveButton("OK", null).show();
                });
            } finally {
                running = false;
            }
        }, "app-update-download").start();
    }

    /**
     * Without permission it only opens the settings screen for this package. The verified file
     * stays in place, and the next check installs it once the permission is granted.
     */
    private static void requestInstallOrInstall(Activity activity, File apk) {
        if (canInstallPackages(activity)) {
            install(activity, apk);
            return;
        }
        Toast.makeText(activity, "Разрешите установку обновлений для этого приложения", Toast.LENGTH_LONG).show();
        activity.startActivity(new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + activity.getPackageName())));
    }

    private static boolean canInstallPackages(Activity activity) {
        return activity.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * getUriForFile requires a FileProvider registered under packageName + ".files" that exposes
     * the cache updates folder. The read grant lets the installer open the content URI.
     */
    private static void install(Activity activity, File apk) {
        Uri uri = FileProvider.getUriForFile(
            activity,
            activity.getPackageName() + ".files",
            apk);
        Intent installerIntent = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(installerIntent);
    }

    /**
     * Both the final APK and its .part file live in this cache subfolder, which is created on
     * demand.
     */
    private static File updateDir(Activity activity) {
        File root = new File(activity.getCacheDir(), "updates");
        if (!root.isDirectory()) root.mkdirs();
        return root;
    }

    private static File pendingFile(Activity activity) {
        return new File(updateDir(activity), "operator-update.apk");
    }

    /**
     * Connect and read timeouts are 7 s and 10 s. The body is capped at 262,144 bytes by
     * readLimited and decoded as UTF-8 before parsing. HttpURLConnection throws from
     * getInputStream on error statuses.
     */
    private static JSONObject getJson(String url) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setConnectTimeout(7000);
        http.setReadTimeout(10000);
        http.setUseCaches(false);
        http.setRequestProperty("Accept", "application/json");
        try (InputStream in = new BufferedInputStream(http.getInputStream())) {
            return new JSONObject(new String(readLimited(in, 256 * 1024), StandardCharsets.UTF_8));
        } finally { http.disconnect(); }
    }

    /**
     * Retries without limit on IOException, sleeping between attempts. Each attempt re-reads the
     * partial file's length, so it continues from the bytes already saved. Any other exception
     * ends the loop. An interrupt during the sleep becomes an IOException, and the thread's
     * interrupt flag is restored.
     */
    private static void downloadResumable(String url, File partial, long expectedSize, DownloadProgress progress) throws Exception {
        long retryDelay = RETRY_MIN_MS;
        boolean notifiedInterruption = false;
        while (true) {
            try {
                downloadOnce(url, partial, expectedSize, progress);
                return;
            } catch (IOException interrupted) {
                long received = partial.isFile() ? partial.length() : 0L;
                notifiedInterruption = true;
                progress.waiting(received, expectedSize);
                try { Thread.sleep(retryDelay); }
                catch (InterruptedException cancelled) {
                    Thread.currentThread().interrupt();
                    throw new IOException("загрузка прервана", cancelled);
                }
                // The delay runs 3,000, 6,000, 12,000, 24,000, then 30,000 ms for every later
                // retry.
                retryDelay = Math.min(RETRY_MAX_MS, Math.max(RETRY_MIN_MS, retryDelay * 2));
                if (notifiedInterruption) progress.resuming(partial.isFile() ? partial.length() : 0L, expectedSize);
            }
        }
    }

    /**
     * Makes one HTTP attempt and appends to or rewrites the partial file. Transient failures raise
     * IOException so the caller retries; permanent ones raise IllegalStateException.
     */
    private static void downloadOnce(String url, File partial, long expectedSize, DownloadProgress progress) throws Exception {
        long existing = partial.isFile() ? partial.length() : 0L;
        // A file longer than the expected size cannot be a prefix of the APK, so it is dropped and
        // the download restarts.
        if (expectedSize > 0L && existing > expectedSize) {
            if (!partial.delete()) throw new IllegalStateException("повреждён временный файл");
            existing = 0L;
        }
        // The file is already complete, so no request is made.
        if (expectedSize > 0L && existing == expectedSize) {
            progress.downloaded(existing, expectedSize);
            return;
        }

        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setConnectTimeout(10000);
        http.setReadTimeout(20000);
        http.setUseCaches(false);
        // For example, 1,000,000 bytes on disk sends "bytes=1000000-".
        if (existing > 0L) http.setRequestProperty("Range", "bytes=" + existing + "-");
        int code = http.getResponseCode();
        // Statuses 408, 429 and 5xx are treated as temporary by raising IOException.
        if (code == HttpURLConnection.HTTP_CLIENT_TIMEOUT || code == 429 || code >= 500) {
            http.disconnect();
            throw new IOException("сервер временно недоступен: HTTP " + code);
        }
        // 416: the requested range starts at the end, so the file is already complete
        if (code == 416 && expectedSize > 0L && existing == expectedSize) {
            http.disconnect();
            progress.downloaded(existing, expectedSize);
            return;
        }
        // Any other status, such as 404, is permanent and is not retried.
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
            http.disconnect(); throw new IllegalStateException("HTTP " + code);
        }
        boolean append = code == HttpURLConnection.HTTP_PARTIAL && existing > 0L;
        if (code == HttpURLConnection.HTTP_PARTIAL) {
            // String.valueOf turns a missing header into "null". That fails the prefix test and
            // leads to a retry.
            String range = String.valueOf(http.getHeaderField("Content-Range"));
            if (!range.startsWith("bytes " + existing + "-")) {
                http.disconnect();
                throw new IOException("сервер не подтвердил продолжение загрузки");
            }
        } else if (existing > 0L) {
            existing = 0L;
            append = false;
        }
        // An unknown length is -1 and passes this test; the running total is still capped in the
        // copy loop.
        long contentLength = http.getContentLengthLong();
        if (contentLength > MAX_APK_BYTES || expectedSize > MAX_APK_BYTES) {
            http.disconnect();
            throw new IllegalStateException("APK слишком большой");
        }
        // When the manifest gives no size, it is derived from the response. For example,
        // 10,000,000 bytes on disk plus a 206 with Content-Length 40,000,000 gives 50,000,000. An
        // unknown length leaves 0, which disables the size checks.
        if (expectedSize <= 0L) expectedSize = contentLength > 0L ? existing + contentLength : 0L;

        InputStream source;
        // If opening the stream throws, the connection is released before rethrowing.
        try {
            source = new BufferedInputStream(http.getInputStream());
        } catch (Throwable t) {
            http.disconnect();
            throw t;
        }
        long received = existing;
        // Append mode is used only for a confirmed 206 continuation.
        try (FileOutputStream out = new FileOutputStream(partial, append)) {
            byte[] buffer = new byte[65536];
            int read;
            long lastReportAt = 0L;
            while ((read = source.read(buffer)) > 0) {
                received += read;
                if (received > MAX_APK_BYTES) throw new IllegalStateException("APK слишком большой");
                if (expectedSize > 0L && received > expectedSize) {
                    throw new IllegalStateException("получено больше ожидаемого размера APK");
                }
                out.write(buffer, 0, read);
                long now = System.nanoTime();
                // Notifications are limited to one per 100 ms (100,000,000 ns). The first chunk
                // and the chunk reaching the expected size are always reported.
                if (lastReportAt == 0L || now - lastReportAt >= 100_000_000L
                        || (expectedSize > 0L && received >= expectedSize)) {
                    progress.downloaded(received, expectedSize);
                    lastReportAt = now;
                }
            }
            // Syncing makes the file length on disk reliable as the resume offset after a crash.
            out.getFD().sync();
        } finally {
            try { source.close(); } finally { http.disconnect(); }
        }
        // A short stream raises IOException, so the retry continues from the received bytes.
        if (expectedSize > 0L && received < expectedSize) {
            throw new IOException("соединение прервано: скачано " + received + " из " + expectedSize);
        }
        // With an unknown size the received count doubles as the total, so the notification shows
        // 100%.
        progress.downloaded(received, expectedSize > 0L ? expectedSize : received);
    }

    /**
     * Every update uses notification id TaskNotifier.UPDATE_ID, so each call replaces the previous state.
     */
    private static final class DownloadProgress {
        private final Activity context;
        /**
         * Posts an indeterminate notification and a toast. The toast is why construction happens
         * on the UI thread.
         */
        DownloadProgress(Activity activity) {
            context = activity;
            TaskNotifier.progress(context, TaskNotifier.UPDATE_ID,
                "Обновление приложения", "Подготовка загрузки…", 0, true);
            Toast.makeText(context, "Обновление загружается в фоне", Toast.LENGTH_SHORT).show();
        }
        void downloaded(long received, long total) {
            if (total > 0L) {
                // Clamped to 0–100. For example, 52,428,800 of 104,857,600 bytes gives 50.
                int percent = (int) Math.min(100, Math.max(0, received * 100 / total));
                TaskNotifier.progress(context, TaskNotifier.UPDATE_ID,
                    "Обновление · " + percent + "%",
                    formatMegabytes(received) + " из " + formatMegabytes(total) + " МБ", percent, false);
            } else {
                TaskNotifier.progress(context, TaskNotifier.UPDATE_ID,
                    "Обновление", "Скачано " + formatMegabytes(received) + " МБ", 0, true);
            }
        }
        void stage(String status) {
            TaskNotifier.progress(context, TaskNotifier.UPDATE_ID,
                "Обновление приложения", status, 0, true);
        }
        void waiting(long received, long total) {
            // The bar is indeterminate when the total is unknown. The received size is added to
            // the text only when something was downloaded.
            int percent = total > 0L ? (int) Math.min(100, Math.max(0, received * 100 / total)) : 0;
            String text = "Нет интернета · жду восстановления…" +
                (received > 0L ? " · скачано " + formatMegabytes(received) + " МБ" : "");
            TaskNotifier.progress(context, TaskNotifier.UPDATE_ID,
                "Обновление · пауза", text, percent, total <= 0L);
        }
        void resuming(long received, long total) {
            // With nothing received yet, the text falls back to a connecting message.
            int percent = total > 0L ? (int) Math.min(100, Math.max(0, received * 100 / total)) : 0;
            TaskNotifier.progress(context, TaskNotifier.UPDATE_ID,
                "Связь восстановлена · продолжаю",
                received > 0L ? formatMegabytes(received) + " из " + formatMegabytes(total) + " МБ"
                    : "Подключаюсь…", percent, total <= 0L);
        }
        /**
         * Replaces the progress notification with a final one. The last argument marks whether it
         * is an error.
         */
        void complete(String message) {
            TaskNotifier.done(context, TaskNotifier.UPDATE_ID,
                "Обновление готово", message, false);
        }
        void fail(String message) {
            TaskNotifier.done(context, TaskNotifier.UPDATE_ID,
                "Ошибка обновления", message, true);
        }
        void close() { }
    }

    /**
     * Any parse or preference failure is reported as no saved manifest.
     */
    private static JSONObject loadPendingManifest(Activity activity) {
        try {
            SharedPreferences prefs = activity.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE);
            String json = prefs.getString(PENDING_MANIFEST, "");
            return json.isEmpty() ? null : new JSONObject(json);
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Hashes are compared case-insensitively. When the new manifest carries the same hash, the
     * partial file is kept so the same build resumes. Any failure is ignored.
     */
    private static void savePendingManifest(Activity activity, JSONObject manifest, File partial) {
        try {
            JSONObject previous = loadPendingManifest(activity);
            String previousHash = previous == null ? "" : previous.optString("sha256", "");
            String hash = manifest.optString("sha256", "");
            if (!previousHash.isEmpty() && !previousHash.equalsIgnoreCase(hash) && partial.isFile()) partial.delete();
            activity.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE).edit()
                .putString(PENDING_MANIFEST, manifest.toString()).apply();
        } catch (Throwable ignored) {}
    }

    private static void clearPendingManifest(Activity activity) {
        try {
            activity.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE).edit()
                .remove(PENDING_MANIFEST).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Accepts the archive only if its package name equals ours and its version is above
     * BuildConfig.VERSION_CODE. When expectedCode is positive, the version must also equal it, and
     * the signer sets must match. Any exception counts as invalid.
     */
    private static boolean validPackage(Activity activity, File apk, int expectedCode) {
        try {
            // From API 28, signing certificates are read through SigningInfo; older releases use
            // the signatures field.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo archive = activity.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), flags);
            PackageInfo installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), flags);
            if (archive == null || installed == null || !activity.getPackageName().equals(archive.packageName)) return false;
            // Before API 28 only the int versionCode exists.
            long archiveCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archive.getLongVersionCode() : archive.versionCode;
            if (archiveCode <= BuildConfig.VERSION_CODE) return false;
            if (expectedCode > 0 && archiveCode != expectedCode) return false;
            Signature[] archiveSigners;
            Signature[] installedSigners;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (archive.signingInfo == null || installed.signingInfo == null) return false;
                archiveSigners = archive.signingInfo.getApkContentsSigners();
                installedSigners = installed.signingInfo.getApkContentsSigners();
            } else {
                archiveSigners = archive.signatures;
                installedSigners = installed.signatures;
            }
            return sameSigners(archiveSigners, installedSigners);
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Both arrays must have the same non-zero length, and each signer in the first must appear in
     * the second. With distinct entries this amounts to equal sets.
     */
    private static boolean sameSigners(Signature[] first, Signature[] second) {
        if (first == null || second == null || first.length == 0 || first.length != second.length) return false;
        for (Signature x : first) {
            boolean found = false;
            for (Signature y : second) if (x.equals(y)) { found = true; break; }
            if (!found) return false;
        }
        return true;
    }

    /**
     * Returns 64 lower-case hex characters. Masking with 0xff avoids sign extension, so the byte
     * -1 becomes "ff".
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536]; int read;
            while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return hex.toString();
    }

    /**
     * Throws as soon as the running total exceeds limit. A body of exactly limit bytes is
     * accepted.
     */
    private static byte[] readLimited(InputStream in, long limit) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192]; long total = 0; int read;
        while ((read = in.read(buffer)) > 0) {
            total += read;
            if (total > limit) throw new IllegalStateException("response too large");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Uses the exception message, or the class simple name when the message is blank, and cuts it
     * to at most 120 characters for dialogs and notifications.
     */
    private static String safe(Throwable error) {
        String text = error.getMessage();
        if (text == null || text.trim().isEmpty()) text = error.getClass().getSimpleName();
        return text.length() > 120 ? text.substring(0, 120) : text;
    }
}
