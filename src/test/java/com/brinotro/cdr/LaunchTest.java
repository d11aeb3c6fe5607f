/*
 * Tests what starting MainActivity sets up and how it behaves when the WebView fails. launch
 * checks the home page, the six JS bridges, the update state pushed at startup and the transparent
 * status bar. The crash test makes WebView settings throw through a shadow. It then expects the
 * diagnostic screen, a saved crash record, a button that opens the home page in another app, a
 * crash dialog on the next start and nothing on the start after that. The remaining tests check
 * that the installed uncaught handler saves a record and that CDRShell can set and reset the
 * status bar.
 */
package com.brinotro.cdr;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** 启动、崩溃兜底、状态栏。 */
public class LaunchTest extends AppCase {

    @Test
    public void launch() throws Exception {
        start();
        assertEquals(HOME, page().getLastLoadedUrl());
        for (String b : new String[]{"CDRBridge", "CDRShell", "CDRUpdate", "CDRWx", "CDRNative", "CDRLan"}) {
            assertNotNull(b, page().getJavascriptInterface(b));
        }
        // 启动时检查更新：站点版本与已装版本相同，只推送状态，不弹窗
        settle(() -> String.valueOf(page().getLastEvaluatedJavascript()).contains("cdr:update"));
        // The settle call waits for any script that mentions cdr:update; here only the last
        // evaluated script is inspected.
        assertTrue(page().getLastEvaluatedJavascript().contains("\"hasUpdate\":false"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        int ui = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Both flags come from Fullscreen.show: layout under the status bar and dark icons.
        assertTrue((ui & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
        assertTrue((ui & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    }

    /** 宿主给不出 WebView 时的替身：broken 为 true 时取设置就抛错。 */
    @Implements(WebView.class)
    public static class BrokenWebView extends ShadowWebView {
        /**
         * Static so the test can turn it on around the first start only; it has to be switched off
         * before later starts in the same test, or they would fail too.
         */
        static boolean broken;

        @Implementation
        protected WebSettings getSettings() {
            // Throwing from getSettings imitates a host without a usable WebView while
            // MainActivity is being set up.
            if (broken) throw new IllegalStateException("WebView 不可用");
            return super.getSettings();
        }
    }

    @Test
    @Config(shadows = BrokenWebView.class)
    public void crashSafety() throws Exception {
        BrokenWebView.broken = true;
        // An empty intent with no action; start still sets the component.
        start(new android.content.Intent());
        BrokenWebView.broken = false;
        String screen = texts(activity.findViewById(android.R.id.content));
        assertTrue(screen.contains("CDR快应用启动失败"));
        // The screen contains the describe text from CrashGuard, so the version line reported by
        // this build appears alongside the exception message.
        assertTrue(screen.contains("应用版本：1.24"));
        assertTrue(screen.contains("WebView 不可用"));
        assertTrue(CrashGuard.readLast(app).contains("WebView 不可用"));
        android.view.ViewGroup screenRoot = (android.view.ViewGroup)
                ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Every Button on the diagnostic screen is clicked; the next started activity must carry
        // HOME as its data.
        for (int i = 0; i < screenRoot.getChildCount(); i++) {
            if (screenRoot.getChildAt(i) instanceof android.widget.Button) screenRoot.getChildAt(i).performClick();
        }
        assertEquals(android.net.Uri.parse(HOME), shadowOf(activity).getNextStartedActivity().getData());

        // The second start, with a working WebView, finds the saved record and shows it in a
        // dialog.
        start();
        assertEquals("上次启动崩溃记录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("WebView 不可用"));
        // reset clears the recorded dialogs, so the check below sees only the third start. No
        // dialog there and a null record show that the record was gone after it had been shown
        // once.
        ShadowAlertDialog.reset();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(CrashGuard.readLast(app));
    }

    @Test
    public void uncaughtCrashIsSaved() {
        start();
        // The default handler is invoked directly with a thread that never ran; readLast sees the
        // record at once because save writes it within this call.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(new Thread(), new IllegalStateException("later"));
        assertTrue(CrashGuard.readLast(app).contains("later"));
    }

    /**
     * Collects TextView texts depth first, one per line, so a single contains check can search the
     * whole screen.
     */
    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    @Test
    public void statusBar() {
        start();
        MainActivity.ShellBridge shell = bridge("CDRShell");
        View decor = activity.getWindow().getDecorView();
        shell.setStatusBar("#1677ff", false);
        // Asserting after onWindowFocusChanged checks that the colour and icon choice survive a
        // focus change.
        activity.onWindowFocusChanged(true);
        assertEquals(0xFF1677FF, activity.getWindow().getStatusBarColor());
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // An unparsable colour is ignored entirely: neither the colour nor the icon flag changes,
        // even though dark icons were requested.
        shell.setStatusBar("not-a-colour", true);
        assertEquals(0xFF1677FF, activity.getWindow().getStatusBarColor());
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // resetStatusBar returns to the default look: a transparent bar with dark icons.
        shell.resetStatusBar();
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    }
}
