/*
 * Tests the in-app update flow under Robolectric. Setup serves a newer build (versionCode 200,
 * "1.30") through the stub update host, marks the installed package as signed by OURS, and fixes
 * where the downloaded archive is expected. Each test then starts the activity and drives the
 * dialogs, the update bridge or pause/resume cycles. The tests check that the installer receives
 * exactly the served bytes, that install permission is rechecked on resume, and that a
 * foreign-signed archive leaves no file and starts nothing.
 */
package com.brinotro.cdr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** 应用更新：经 stubs/ 的更新站点取 version.json 和安装包。 */
public class UpdateTest extends AppCase {
    /**
     * Written as new.apk in setup; installerGetsDownloadedApk compares the installer's data
     * against this same array.
     */
    private static final byte[] APK = "PK\3\4 new build 1.30".getBytes();
    private static final Signature OURS = new Signature("0a0b0c");
    private ShadowPackageManager pm;
    private File apk;

    @Before
    public void newerBuild() throws Exception {
        File site = Files.createTempDirectory("site").toFile();
        // The url's /download/new.apk is mapped by the stub host to new.apk in this directory.
        file(site, "version.json", ("{\"versionCode\":200,\"versionName\":\"1.30\",\"note\":\"修复\","
                + "\"url\":\"https://www.vendor.example/download/new.apk\"}").getBytes());
        file(site, "new.apk", APK);
        stubs.UpdateHost.serve(site);
        pm = shadowOf(app.getPackageManager());
        // Gives the installed package a signature for the downloaded archive to be compared
        // against.
        pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{OURS};
        // The test expects the download at exactly this path, because archiveSignedBy registers
        // archive info for it.
        apk = new File(app.getCacheDir(), "update/CDRQuickApp-1.30.apk");
    }

    /** 下载得到的安装包当作与已装应用同签名（或另一个签名）。 */
    private void archiveSignedBy(Signature s) {
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.signatures = new Signature[]{s};
        // Robolectric's package manager answers archive queries for this path with this info, so
        // the app's signature check sees s.
        pm.setPackageArchiveInfo(apk.getPath(), info);
    }

    private AlertDialog dialog(String title) throws Exception {
        // Only the latest dialog is checked, so an earlier dialog that is still showing does not
        // satisfy the wait.
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void installerGetsDownloadedApk() throws Exception {
        settle(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The peek above does not consume the intent; this call takes it so it can be inspected.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Reading through the content resolver shows that the intent's URI resolves to the
        // downloaded bytes.
        assertArrayEquals(APK, read(app.getContentResolver().openInputStream(install.getData())));
    }

    @Test
    public void appUpdate() throws Exception {
        // Granting install permission up front skips the permission dialog that
        // installPermissionWaitsForResume exercises.
        pm.setCanRequestPackageInstalls(true);
        archiveSignedBy(OURS);
        start();
        AlertDialog d = dialog("发现新版本");
        assertTrue(shadowOf(d).getMessage().toString().contains("新版本 1.30"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        installerGetsDownloadedApk();
    }

    @Test
    public void manualCheckWhenUpToDate() throws Exception {
        // Switches the served directory, whose version.json is expected to report 1.24, so no
        // update is offered.
        stubs.UpdateHost.serve(new File("stubs/site"));
        start();
        MainActivity.UpdateBridge update = bridge("CDRUpdate");
        update.check();
        awaitToast("已是最新版本");
        assertTrue(page().getLastEvaluatedJavascript().contains("cdr:update"));
        assertTrue(update.status().contains("\"latest\":\"1.24\",\"hasUpdate\":false"));
    }

    @Test
    public void installPermissionWaitsForResume() throws Exception {
        archiveSignedBy(OURS);
        start();
        dialog("发现新版本").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog("需要安装权限");
        // A resume while permission is still denied must not start the download.
        controller.pause().resume();
        assertFalse(apk.exists());
        pm.setCanRequestPackageInstalls(true);
        // Once permission is granted, the next resume is expected to show the confirmation dialog.
        controller.pause().resume();
        dialog("安装权限已开启").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        installerGetsDownloadedApk();
    }

    @Test
    public void foreignSignatureIsRefused() throws Exception {
        pm.setCanRequestPackageInstalls(true);
        archiveSignedBy(new Signature("ffee"));
        start();
        dialog("发现新版本").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast("下载失败：安装包签名校验失败");
        assertFalse(apk.exists());
        // Runs any queued main-thread work so that a pending installer start would be visible
        // before asserting none.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
