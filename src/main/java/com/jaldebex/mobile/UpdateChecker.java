/*
 * Checks a remote release manifest in the background and, when it lists a higher version code than
 * the installed app, leads the user through an update they cannot dismiss. The steps are a prompt,
 * a trip to the unknown-sources permission screen on Android O and later, a download that is
 * checked against this package and the expected version code, and a hand-off to the system
 * installer. Network and file work runs on one shared worker thread, and dialogs and most static
 * state are handled on the UI thread through runOnUiThread. Only resumePendingInstall uses the
 * pending fields (to start a deferred download) and the last-install fields (to detect an install
 * that did not take effect).
 */
package com.jaldebex.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class UpdateChecker {
    private static final String DEFAULT_SERVER_URL = "https://app-server.example";
    private static final String DEFAULT_MANIFEST = "https://downloads.example/app/android?channel=beta";
    private static final String CAPACITOR_PREFS = "CapacitorStorage";
    private static final String SERVER_KEY = "jaldebex.serverUrl";
    /**
     * A single worker thread runs the manifest check and every download in the order they were
     * submitted, so a download queued during a check waits for that check to finish.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Set just before the update prompt is shown and cleared by its dismiss listener, so a second
     * check cannot stack a second prompt.
     */
    private static boolean dialogShowing = false;
    private static boolean permissionDialogShowing = false;
    /**
     * Filled by startInstallFlow when install permission is missing, and cleared by
     * resumePendingInstall right before it downloads.
     */
    private static String pendingApkUrl = null;
    private static String pendingVersionName = null;
    private static int pendingVersionCode = 0;
    /**
     * True from a successful installer launch until the next resumePendingInstall, which reads it
     * and clears it.
     */
    private static boolean pendingInstallCheck = false;
    /**
     * Written only after a download passes verification, so a retry reuses the same file or the
     * same URL and version.
     */
    private static int lastInstallCode = 0;
    private static String lastInstallUrl = null;
    private static String lastInstallVersionName = null;
    private static File lastInstallFile = null;

    private UpdateChecker() {}

    /**
     * Does nothing if the manifest body is missing, the release is not newer, or apkUrl is empty.
     * For example, a manifest versionCode of 42 against an installed 41 shows the prompt, while 41
     * or a missing field (read as 0) does not.
     */
    public static void check(Activity activity) {
        EXECUTOR.execute(() -> {
            try {
                String serverUrl = getServerUrl(activity);
                String manifestUrl = resolveUrl(serverUrl, DEFAULT_MANIFEST);
                // A fresh timestamp parameter on each call, plus the no-cache header in readText,
                // keeps caches from returning an old manifest.
                String body = readText(withCacheBuster(manifestUrl));
                if (body == null) return;

                JSONObject release = new JSONObject(body);
                int latestCode = release.optInt("versionCode", 0);
                int currentCode = getVersionCode(activity);
                if (latestCode <= currentCode) return;

                String versionName = release.optString("versionName", String.valueOf(latestCode));
                String notes = release.optString("notes", "");
                // A relative value such as "files/app.apk" becomes serverUrl + "/files/app.apk".
                // An absent value resolves to "" and stops the flow.
                String apkUrl = resolveUrl(serverUrl, release.optString("apkUrl", ""));
                if (apkUrl.isEmpty()) return;

                // Dialogs must be built on the UI thread, so the prompt is posted there with the
                // values computed above.
                activity.runOnUiThread(() -> showUpdateDialog(activity, versionName, notes, apkUrl, latestCode));
            } catch (Exception ignored) {
                // 启动检查失败不能影响主流程。
            }
        });
    }

    /**
     * Schedules the installed-version check first. Then, if a download was deferred for
     * permission, it either shows the permission dialog again (still not granted) or starts the
     * download.
     */
    public static void resumePendingInstall(Activity activity) {
        checkInstallResult(activity);
        if (pendingApkUrl == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !activity.getPackageManager().canRequestPackageInstalls()) {
            showPermissionDialog(activity);
            return;
        }

        // The pending fields are copied and cleared before the download starts, so a second resume
        // during the download cannot start it twice.
        String url = pendingApkUrl;
        String versionName = pendingVersionName;
        int versionCode = pendingVersionCode;
        pendingApkUrl = null;
        pendingVersionName = null;
        pendingVersionCode = 0;
        downloadAndInstall(activity, url, versionName, versionCode);
    }

    /**
     * Runs once per installer launch because the flag is cleared at once. The 800 ms delay gives
     * the package manager time to report the new version before it is read.
     */
    private static void checkInstallResult(Activity activity) {
        if (!pendingInstallCheck) return;
        pendingInstallCheck = false;
        int expectedCode = lastInstallCode;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            // For example, with 42 expected and 41 still installed, the incomplete-install dialog
            // appears; 42 or higher counts as success.
            if (getVersionCode(activity) >= expectedCode) return;
            showInstallIncompleteDialog(activity, expectedCode);
        }, 800);
    }

    private static void showInstallIncompleteDialog(Activity activity, int expectedCode) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        String currentLabel = getVersionName(activity);
        String targetLabel = lastInstallVersionName != null ? lastInstallVersionName : String.valueOf(expectedCode);
        String message = "系统没有完成安装，当前版本仍是 "
            + (currentLabel.isEmpty() ? "旧版本" : currentLabel)
            + "。\n\n请确认已允许 Keepsake Beta 安装未知应用；如果仍然无法更新，请卸载旧测试版后重新安装 "
            + targetLabel + "。";
        AlertDialog dialog = themedBuilder(activity)
            .setTitle("安装未完成")
            .setMessage(message)
            .setPositiveButton("重试", (d, w) -> retryInstall(activity))
            .setNegativeButton("取消", null)
            .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Reinstalls the verified file if it still exists, which avoids a new download. Otherwise it
     * downloads again from the last URL, and does nothing if neither was recorded. Unlike
     * startInstallFlow, it does not check install permission first.
     */
    private static void retryInstall(Activity activity) {
        if (lastInstallFile != null && lastInstallFile.exists()) {
            installApk(activity, lastInstallFile);
            return;
        }
        if (lastInstallUrl == null) return;
        downloadAndInstall(activity, lastInstallUrl, lastInstallVersionName, lastInstallCode);
    }

    /**
     * Returns "" when the lookup fails or versionName is null, and the caller shows a generic
     * label in that case.
     */
    private static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Picks the dark or light dialog style from ThemeState so each dialog in this flow matches the
     * current theme.
     */
    private static AlertDialog.Builder themedBuilder(Activity activity) {
        int theme = ThemeState.isDark()
            ? R.style.KeepsakeDialog
            : R.style.KeepsakeDialogLight;
        return new AlertDialog.Builder(activity, theme);
    }

    private static void showUpdateDialog(
        Activity activity,
        String versionName,
        String notes,
        String apkUrl,
        int versionCode
    ) {
        if (activity.isFinishing() || activity.isDestroyed() || dialogShowing) return;
        dialogShowing = true;

        // Release notes, when present, appear above the fixed new-version sentence; blank or
        // whitespace-only notes are dropped.
        String message = notes == null || notes.trim().isEmpty()
            ? "发现新版本 " + versionName + "，请更新后继续使用。"
            : notes + "\n\n发现新版本 " + versionName + "，请更新后继续使用。";
        // The prompt has only a positive button and cannot be canceled, so the only way past it is
        // to start the update.
        AlertDialog dialog = themedBuilder(activity)
            .setTitle("发现新版本 " + versionName)
            .setMessage(message)
            .setPositiveButton("立即更新", (d, w) -> startInstallFlow(activity, apkUrl, versionName, versionCode))
            .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(d -> dialogShowing = false);
        dialog.show();
    }

    private static void startInstallFlow(
        Activity activity,
        String apkUrl,
        String versionName,
        int versionCode
    ) {
        // On Android O and later, the installer can be launched only after the user lets this app
        // request package installs. Until then the update is parked in the pending fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !activity.getPackageManager().canRequestPackageInstalls()) {
            pendingApkUrl = apkUrl;
            pendingVersionName = versionName;
            pendingVersionCode = versionCode;
            showPermissionDialog(activity);
            return;
        }
        downloadAndInstall(activity, apkUrl, versionName, versionCode);
    }

    /**
     * The intent opens this package's own unknown-sources settings page. Pressing the only button
     * dismisses the dialog and clears the flag, and the next resumePendingInstall shows it again
     * if permission is still missing.
     */
    private static void showPermissionDialog(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed() || permissionDialogShowing) return;
        permissionDialogShowing = true;
        AlertDialog dialog = themedBuilder(activity)
            .setTitle("需要安装权限")
            .setMessage("请允许 Keepsake 安装未知应用，返回后会自动继续下载。")
            .setPositiveButton("去设置", (d, w) -> activity.startActivity(new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())
            )))
            .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(d -> permissionDialogShowing = false);
        dialog.show();
    }

    private static void downloadAndInstall(
        Activity activity,
        String apkUrl,
        String versionName,
        int versionCode
    ) {
        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Converts 24 dp to pixels; at density 3.0 this gives 72 px of padding on the sides and 36
        // px on top.
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        progress.setIndeterminate(true);
        progress.setMax(100);
        progress.setPadding(padding, padding / 2, padding, 0);

        AlertDialog dialog = themedBuilder(activity)
            .setTitle("正在下载更新")
            .setMessage("Keepsake " + versionName + "\n正在获取安装包…")
            .setView(progress)
            .setCancelable(false)
            .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        EXECUTOR.execute(() -> {
            File apkFile = null;
            try {
                // The app-specific external downloads folder is used when available, with the
                // internal cache as fallback. installApk shares the file through FileProvider, so
                // the provider's configured paths have to cover whichever folder is used.
                File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (dir == null) dir = activity.getCacheDir();
                if (!dir.exists() && !dir.mkdirs()) throw new Exception("无法创建下载目录");
                // Characters other than letters, digits, dot, underscore and hyphen become
                // underscores, so "1.2 beta/3" becomes "1.2_beta_3".
                String safeVersion = versionName == null
                    ? String.valueOf(versionCode)
                    : versionName.replaceAll("[^0-9A-Za-z._-]", "_");
                apkFile = new File(dir, "jaldebex-update-" + safeVersion + ".apk");

                // Deletes every earlier update APK, including one with the same name and the file
                // lastInstallFile may point to, so only one download stays on disk.
                File[] olderUpdates = dir.listFiles((file, name) ->
                    name.startsWith("jaldebex-update") && name.endsWith(".apk"));
                if (olderUpdates != null) {
                    for (File old : olderUpdates) old.delete();
                }

                downloadFile(apkUrl, apkFile, (downloaded, total) ->
                    updateDownloadProgress(activity, dialog, progress, versionName, downloaded, total));
                if (apkFile.length() <= 0) throw new Exception("安装包为空");

                // Parsing the archive checks that it is a readable APK for this same package. A
                // versionCode of 0 or less skips the version match below.
                PackageInfo archive = activity.getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
                if (archive == null) throw new Exception("下载的安装包无法解析");
                if (!activity.getPackageName().equals(archive.packageName)) {
                    throw new Exception("安装包与当前应用不匹配");
                }
                long archiveCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? archive.getLongVersionCode()
                    : archive.versionCode;
                // For example, an expected 42 with an archive reporting 41 fails, and the message
                // names the archive's version.
                if (versionCode > 0 && archiveCode != versionCode) {
                    throw new Exception("安装包版本不匹配：" + archive.versionName + " (" + archiveCode + ")");
                }

                // apkFile is assigned more than once, so the lambda needs this final copy.
                File verifiedApk = apkFile;
                // The last-install fields are written on the UI thread, the same thread on which
                // retryInstall reads them.
                activity.runOnUiThread(() -> {
                    lastInstallCode = versionCode;
                    lastInstallUrl = apkUrl;
                    lastInstallVersionName = versionName;
                    lastInstallFile = verifiedApk;
                    dismissQuietly(activity, dialog);
                    installApk(activity, verifiedApk);
                });
            } catch (Exception e) {
                // A partial or rejected file is deleted so it cannot be installed later.
                if (apkFile != null) apkFile.delete();
                String msg = e.getMessage() != null ? e.getMessage() : "未知错误";
                activity.runOnUiThread(() -> {
                    dismissQuietly(activity, dialog);
                    showDownloadFailedDialog(activity, apkUrl, versionName, versionCode, msg);
                });
            }
        });
    }

    /**
     * Called on the worker thread: it works out the percentage there and posts the widget changes
     * to the UI thread. For example, 3,000,000 of 12,000,000 bytes gives 25. An unknown total (-1)
     * keeps the bar indeterminate and shows only the downloaded size. The min call caps the value
     * at 100 if more bytes arrive than were announced.
     */
    private static void updateDownloadProgress(
        Activity activity,
        AlertDialog dialog,
        ProgressBar progress,
        String versionName,
        long downloaded,
        long total
    ) {
        final int percent = total > 0
            ? (int) Math.min(100L, (downloaded * 100L) / total)
            : -1;
        activity.runOnUiThread(() -> {
            // Updates can arrive after the dialog was dismissed or the activity ended, so those
            // are dropped.
            if (activity.isFinishing() || activity.isDestroyed() || !dialog.isShowing()) return;
            if (percent >= 0) {
                progress.setIndeterminate(false);
                progress.setProgress(percent);
                dialog.setTitle("正在下载更新 " + percent + "%");
            }
            String size = total > 0
                ? formatSize(downloaded) + " / " + formatSize(total)
                : formatSize(downloaded);
            dialog.setMessage("Keepsake " + versionName + "\n" + size);
        });
    }

    /**
     * The dialog is dismissed only while its activity is still alive.
     */
    private static void dismissQuietly(Activity activity, AlertDialog dialog) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.dismiss();
        }
    }

    /**
     * The only ways out are retrying through startInstallFlow, which checks install permission
     * again, or closing all of this app's activities in the task.
     */
    private static void showDownloadFailedDialog(
        Activity activity,
        String apkUrl,
        String versionName,
        int versionCode,
        String reason
    ) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        AlertDialog dialog = themedBuilder(activity)
            .setTitle("更新失败")
            .setMessage("更新包下载失败：" + reason + "\n请检查网络后重试。")
            .setPositiveButton("重试", (d, w) -> startInstallFlow(activity, apkUrl, versionName, versionCode))
            .setNegativeButton("退出应用", (d, w) -> activity.finishAffinity())
            .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Receives the bytes received so far and the total from Content-Length, which is -1 when
     * unknown.
     */
    private interface ProgressListener {
        void onProgress(long downloaded, long total);
    }

    /**
     * Any final status other than 200 throws with the code. Progress is reported when the whole
     * percentage changes or at least 200 ms have passed, so downloads of unknown length still
     * update about five times a second.
     */
    private static void downloadFile(
        String urlStr,
        File dest,
        ProgressListener listener
    ) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);
        conn.setInstanceFollowRedirects(true);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + conn.getResponseCode());
            // getContentLength returns -1 when the length is unknown or larger than
            // Integer.MAX_VALUE.
            long total = conn.getContentLength();
            if (listener != null) listener.onProgress(0, total);
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[8192];
                int n;
                long downloaded = 0;
                long lastProgressUpdate = 0;
                int lastPercent = -1;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    downloaded += n;
                    // For example, 4,000,000 of 10,000,000 bytes gives 40.
                    int currentPercent = total > 0 ? (int) (downloaded * 100 / total) : -1;
                    long now = System.currentTimeMillis();
                    if (listener != null
                        && (currentPercent != lastPercent || now - lastProgressUpdate >= 200)) {
                        listener.onProgress(downloaded, total);
                        lastPercent = currentPercent;
                        lastProgressUpdate = now;
                    }
                }
                if (listener != null) {
                    // When the length is unknown, passing downloaded as the total makes the last
                    // update show 100%.
                    listener.onProgress(downloaded, total > 0 ? total : downloaded);
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * For example, 512 gives "512 B", 1536 gives "1.5 KB", and 5,242,880 gives "5.0 MB". The
     * decimal separator follows the device locale.
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.getDefault(), "%.1f KB", bytes / 1024.0);
        return String.format(Locale.getDefault(), "%.1f MB", bytes / (1024.0 * 1024));
    }

    /**
     * A FileProvider content URI with a read grant, also carried in ClipData, lets the installer
     * read a file owned by this app. The flag is set before startActivity and reset if the launch
     * throws, so checkInstallResult runs only after a launch that succeeded.
     */
    private static void installApk(Activity activity, File apkFile) {
        try {
            Uri uri = FileProvider.getUriForFile(
                activity,
                activity.getPackageName() + ".fileprovider",
                apkFile
            );
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setClipData(ClipData.newRawUri("", uri));
            pendingInstallCheck = true;
            activity.startActivity(install);
        } catch (Exception e) {
            pendingInstallCheck = false;
            Toast.makeText(activity, "无法启动安装程序：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    static String getServerUrl(Context context) {
        String saved = context.getSharedPreferences(CAPACITOR_PREFS, Context.MODE_PRIVATE)
            .getString(SERVER_KEY, DEFAULT_SERVER_URL);
        if (saved == null || saved.trim().isEmpty()) saved = DEFAULT_SERVER_URL;
        saved = saved.trim();
        while (saved.endsWith("/")) saved = saved.substring(0, saved.length() - 1);
        return saved;
    }

    private static String withCacheBuster(String url) {
        // For example, "a?x=1" becomes "a?x=1&t=" followed by the current milliseconds, and "a"
        // becomes "a?t=" followed by them.
        return url + (url.contains("?") ? "&" : "?") + "t=" + System.currentTimeMillis();
    }

    /**
     * Returns "" for null or empty input, which callers treat as absent, and keeps http or https
     * URLs unchanged. Other values are joined with exactly one slash, relying on getServerUrl
     * having removed trailing slashes.
     */
    private static String resolveUrl(String serverUrl, String pathOrUrl) {
        if (pathOrUrl == null || pathOrUrl.isEmpty()) return "";
        if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) return pathOrUrl;
        return serverUrl + (pathOrUrl.startsWith("/") ? pathOrUrl : "/" + pathOrUrl);
    }

    /**
     * Returns 0 on lookup failure, so any positive manifest code then counts as newer. From API 28
     * the long code is cast to int to compare with the manifest's int field.
     */
    private static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (int) info.getLongVersionCode()
                : info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns null for any non-200 status, which check treats as no update. Lines are joined
     * without separators, and JSON stays valid because line breaks only appear as whitespace
     * between tokens.
     */
    private static String readText(String urlStr) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder b = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) b.append(line);
                return b.toString();
            }
        } finally {
            conn.disconnect();
        }
    }
}
