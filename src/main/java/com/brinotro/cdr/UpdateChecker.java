/*
 * Checks a remote JSON manifest for a newer build, offers it in a dialog, downloads the APK into
 * the cache directory and hands it to the system installer. The last fetched manifest lives in
 * static volatile fields that isNewer, the dialogs and statusJson all read, so every entry point
 * sees the same latest version. Network work runs on named background threads, and every dialog
 * and toast is posted back to the UI thread. When install permission is missing, the URL or the
 * finished APK is parked in the pending fields, and onActivityResume must be called on resume to
 * continue.
 */
package com.brinotro.cdr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

public class UpdateChecker {
    private static final String VERSION_URL = "https://www.vendor.example/download/version.json";

    /**
     * The defaults mean no update is known, because isNewer also needs a non-empty URL, which
     * latestUrl starts without.
     */
    private static volatile int latestCode;
    private static volatile String latestName = "";
    private static volatile String latestNote = "";
    private static volatile String latestUrl = "";
    /**
     * Set only by checkNow and cleared when its fetch ends; it drops duplicate manual checks and
     * is reported by statusJson, while checkOnLaunch never reads it.
     */
    private static volatile boolean checking;

    /** 待安装的 APK（等待用户授予"安装未知应用"权限）。 */
    private static File pendingApk;

    /** 冷启动检查：仅在有新版时提示。 */
    public static void checkOnLaunch(Activity activity) {
        new Thread(new Runnable() {
            public void run() {
                JSONObject info = fetchInfo();
                // A failed fetch returns silently and leaves earlier values in place.
                if (info == null) return;
                store(info);
                boolean hasNew = isNewer(activity);
                // MainActivity is told after every successful fetch, even when there is no update,
                // so its status display refreshes.
                if (activity instanceof MainActivity) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            ((MainActivity) activity).pushUpdateStatus();
                        }
                    });
                }
                if (!hasNew) return;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The fetch can finish after the activity closes, and a dialog on a
                        // finishing activity is skipped.
                        if (activity.isFinishing()) return;
                        showUpdateDialog(activity, latestName, latestNote, latestUrl);
                    }
                });
            }
        }, "cdr-update-check").start();
    }

    /** 手动检查：始终提示结果。 */
    public static void checkNow(Activity activity, Runnable done) {
        if (checking) {
            // A repeated request still runs done, so a caller waiting on it is released even
            // though no new fetch starts.
            if (done != null) activity.runOnUiThread(done);
            return;
        }
        checking = true;
        new Thread(new Runnable() {
            public void run() {
                JSONObject info = fetchInfo();
                // A failed fetch keeps the previous values, so the result shown reflects the last
                // known manifest.
                if (info != null) store(info);
                // Cleared before the UI runnable is posted, so statusJson reports false by the
                // time done runs.
                checking = false;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (done != null) done.run();
                        if (activity.isFinishing()) return;
                        if (isNewer(activity)) {
                            showUpdateDialog(activity, latestName, latestNote, latestUrl);
                        } else {
                            toast(activity, "已是最新版本");
                        }
                    }
                });
            }
        }, "cdr-update-manual").start();
    }

    /** 优先复用已检查到的新版信息，没有则先检查。 */
    public static void upgradeNow(Activity activity) {
        // Reuses the cached fields; if no update is known, a full manual check runs and ends in
        // either the dialog or the up-to-date toast.
        if (isNewer(activity)) {
            showUpdateDialog(activity, latestName, latestNote, latestUrl);
        } else {
            checkNow(activity, null);
        }
    }

    /** 以 JSON 返回当前版本、最新版本及升级状态。 */
    public static String statusJson(Context ctx) {
        JSONObject o = new JSONObject();
        // Any failure leaves a partly filled object, never an exception; a full result looks like
        // {"current":"1.0","latest":"1.1","hasUpdate":true,"checking":false}.
        try {
            o.put("current", currentVersionName(ctx));
            o.put("latest", latestName);
            o.put("hasUpdate", isNewer(ctx));
            o.put("checking", checking);
        } catch (Exception ignored) {}
        return o.toString();
    }

    private static void store(JSONObject o) {
        // The opt getters fall back to the defaults on missing or mistyped keys, so a partial
        // manifest never throws here.
        latestCode = o.optInt("versionCode", 0);
        latestName = o.optString("versionName", "");
        latestNote = o.optString("note", "");
        latestUrl = o.optString("url", "");
    }

    private static boolean isNewer(Context ctx) {
        // Only version codes are compared, not names; for example latestCode 12 against installed
        // 11 with an empty url still reports no update.
        return latestCode > currentVersionCode(ctx)
                && latestUrl != null && !latestUrl.isEmpty();
    }

    /**
     * Parked when the user accepts an update before install permission is granted, and consumed by
     * onActivityResume.
     */
    private static String pendingUrl;
    private static String pendingVersion;

    /** 回到前台时：若已授予安装权限，继续安装待装的 APK，或提示继续下载。 */
    public static void onActivityResume(Activity activity) {
        File file = pendingApk;
        if (file != null) {
            // The parked APK is cleared even when permission is still missing, so it is not
            // offered again on later resumes.
            pendingApk = null;
            if (canInstall(activity)) install(activity, file);
            return;
        }
        // If permission is still missing, the URL stays parked for the next resume.
        if (pendingUrl != null && canInstall(activity)) {
            final String url = pendingUrl;
            final String version = pendingVersion;
            pendingUrl = null;
            pendingVersion = null;
            // 权限刚到手，确认后再下载
            new AlertDialog.Builder(activity)
                    .setTitle("安装权限已开启")
                    .setMessage("继续下载新版本 " + version + "？")
                    .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            download(activity, url, version);
                        }
                    })
                    .setNegativeButton("稍后再说", null)
                    .show();
        }
    }

    // ===== 内部实现 =====

    private static JSONObject fetchInfo() {
        // Returns null on a non-200 status or any network or parse error, and callers treat null
        // as no information.
        HttpURLConnection c = null;
        try {
            // 时间戳参数破坏沿途缓存，拿到最新的 version.json
            URL url = new URL(VERSION_URL + "?t=" + System.currentTimeMillis());
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestProperty("Cache-Control", "no-cache");
            // getResponseCode sends the request, so timeouts and headers must be set before it.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            return new JSONObject(bos.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            // Disconnects on every path, including the early return for a non-200 status.
            if (c != null) c.disconnect();
        }
    }

    private static void showUpdateDialog(final Activity activity, final String versionName,
                                         String note, final String apkUrl) {
        String msg = "当前版本 " + currentVersionName(activity) + "，新版本 " + versionName;
        // The note section is appended only when the manifest supplied one.
        if (note != null && note.length() > 0) msg += "\n\n" + note;
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本")
                .setMessage(msg)
                .setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        startInstallFlow(activity, apkUrl, versionName);
                    }
                })
                .setNegativeButton("稍后再说", null)
                .show();
    }

    private static void startInstallFlow(Activity activity, String url, String version) {
        // Without permission, the URL and version wait for onActivityResume to see the permission
        // granted before downloading.
        if (!canInstall(activity)) {
            pendingUrl = url;
            pendingVersion = version;
            requestInstallPermission(activity);
            return;
        }
        download(activity, url, version);
    }

    private static void requestInstallPermission(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("需要安装权限")
                .setMessage("请允许「CDR快应用」安装应用，返回后可继续升级。")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        try {
                            // Opens this app's page for installing unknown apps; if that fails,
                            // the general security settings open instead, and a second failure
                            // just closes the dialog.
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            try {
                                activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                            } catch (Exception ignored) {}
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 在后台线程边下边显示进度（百分比）。 */
    private static void download(final Activity activity, final String apkUrl, final String versionName) {
        // A progress dialog cannot be shown on a finishing activity, so nothing starts.
        if (activity.isFinishing()) return;
        final ProgressDialog bar = new ProgressDialog(activity);
        bar.setTitle("正在下载 " + versionName);
        bar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        bar.setMax(100);
        bar.setProgress(0);
        // Not cancelable; it closes only in the UI runnable posted after the download ends.
        bar.setCancelable(false);
        bar.show();
        new Thread(new Runnable() {
            public void run() {
                File apk = null;
                String err = null;
                try {
                    apk = downloadApk(activity, apkUrl, versionName, bar);
                } catch (Exception e) {
                    // The exception message may be null, and then the generic network message is
                    // shown.
                    err = e.getMessage();
                }
                final File result = apk;
                final String error = err;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // dismiss is guarded because the dialog window may already be gone.
                        try { bar.dismiss(); } catch (Exception ignored) {}
                        if (result == null) {
                            toast(activity, "下载失败：" + (error == null ? "网络异常" : error));
                            return;
                        }
                        install(activity, result);
                    }
                });
            }
        }, "cdr-update-download").start();
    }

    /** 下载 APK（跟随重定向）到缓存目录，过程中更新进度条。失败抛异常，成功返回文件。 */
    private static File downloadApk(Activity activity, String apkUrl, String versionName,
                                    final ProgressDialog bar) throws IOException {
        HttpURLConnection c = null;
        try {
            // 手动跟随重定向，最多 5 次
            String current = apkUrl;
            // Each 3xx Location is fetched in turn, up to five hops; if all five answers are
            // redirects, c is null after the loop and the invalid-address error is thrown.
            for (int hop = 0; hop < 5; hop++) {
                URL url = new URL(current);
                c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(30000);
                // Automatic redirects are off so that this loop sees each 3xx response itself.
                c.setInstanceFollowRedirects(false);
                int code = c.getResponseCode();
                if (code >= 300 && code < 400) {
                    current = c.getHeaderField("Location");
                    c.disconnect();
                    c = null;
                    if (current == null || current.isEmpty()) {
                        throw new IOException("下载地址跳转异常");
                    }
                    current = new URL(url, current).toString(); // a relative Location resolves against url
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    c.disconnect();
                    c = null;
                    throw new IOException("HTTP " + code);
                }
                break;
            }
            if (c == null) throw new IOException("下载地址无效");

            // getContentLength returns -1 when the length is unknown; then the bar turns
            // indeterminate and the completeness check is skipped.
            int total = -1;
            try { total = c.getContentLength(); } catch (Exception ignored) {}
            final int totalBytes = total;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (bar.isShowing()) {
                        if (totalBytes <= 0) bar.setIndeterminate(true);
                    }
                }
            });

            File dir = new File(activity.getCacheDir(), "update");
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("缓存目录不可用");
            }
            // For example "1.2 beta/2" becomes "1.2_beta_2" and a blank name becomes "latest";
            // re-downloading the same version overwrites the same file.
            String safeName = versionName == null || versionName.isEmpty()
                    ? "latest" : versionName.replaceAll("[^0-9A-Za-z._-]", "_");
            File apk = new File(dir, "CDRQuickApp-" + safeName + ".apk");

            InputStream in = c.getInputStream();
            FileOutputStream out = new FileOutputStream(apk);
            try {
                byte[] buf = new byte[65536];
                int n;
                long done = 0;
                int lastPct = -1;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    if (totalBytes > 0) {
                        // With totalBytes 10,000,000, done 655,360 gives 6 and refreshes the bar,
                        // while 1,310,720 gives 13 and is skipped.
                        final int pct = (int) (done * 100 / totalBytes);
                        // 降低 UI 回调频率：百分比变化且每 2% 才刷新
                        if (pct != lastPct && pct % 2 == 0) {
                            lastPct = pct;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (bar.isShowing()) {
                                        bar.setIndeterminate(false);
                                        bar.setProgress(pct);
                                    }
                                }
                            });
                        }
                    }
                }
            } finally {
                // The output stream is closed quietly first, while a failure closing the input
                // still propagates.
                try { out.close(); } catch (IOException ignored) {}
                in.close();
            }
            // A body that ended early fails here rather than at install time.
            if (totalBytes > 0 && apk.length() != totalBytes) {
                throw new IOException("下载不完整");
            }
            // The package name and signer set must match the installed app, and a file that does
            // not match is deleted before the error.
            if (!signedLikeInstalled(activity, apk)) {
                apk.delete();
                throw new IOException("安装包签名校验失败");
            }
            return apk;
        } finally {
            // Releases the connection on success and on failure.
            if (c != null) c.disconnect();
        }
    }

    private static void install(Activity activity, File apk) {
        // Permission can be revoked between download and install, so the verified APK is parked
        // and waits for onActivityResume.
        if (!canInstall(activity)) {
            pendingApk = apk;
            requestInstallPermission(activity);
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(ApkProvider.uriFor(apk),
                    "application/vnd.android.package-archive");
            // The read grant lets the installer open the content Uri, and NEW_TASK starts it in
            // its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception e) {
            toast(activity, "无法拉起安装程序：" + e.getMessage());
        }
    }

    /** 安装包须与当前应用包名一致且签名证书相同。 */
    private static boolean signedLikeInstalled(Context ctx, File apk) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            // getPackageArchiveInfo yields null for a file it cannot parse, which counts as a
            // mismatch.
            if (archive == null || !ctx.getPackageName().equals(archive.packageName)) return false;
            PackageInfo self = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] a = archive.signatures;
            Signature[] b = self.signatures;
            if (a == null || b == null || a.length == 0 || b.length == 0) return false;
            // Comparing as sets ignores order and duplicates, but every signer on each side must
            // match.
            return new HashSet<Signature>(Arrays.asList(a)).equals(new HashSet<Signature>(Arrays.asList(b)));
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean canInstall(Context ctx) {
        // API 26 and later has a per-app install permission; below that this always returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ctx.getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }

    private static int currentVersionCode(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            // Returns 0 on lookup failure, so any positive latestCode then counts as newer.
            return pi.versionCode;
        } catch (Exception e) { return 0; }
    }

    static String currentVersionName(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            // Returns an empty string rather than null, so the dialog text and statusJson never
            // show "null".
            return pi.versionName == null ? "" : pi.versionName;
        } catch (Exception e) { return ""; }
    }

    private static void toast(Activity activity, final String msg) {
        // Posting to the UI thread lets worker threads call this directly.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
        });
    }
}
