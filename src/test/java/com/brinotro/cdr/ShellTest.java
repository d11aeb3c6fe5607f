/*
 * Tests the shell features that MainActivity exposes beyond the lan bridge. Home-screen shortcuts
 * are pinned through CDRShell and then relaunched from their own intents. WeChat results are
 * replayed by building the intents the SDK expects, starting the entry activities and reading the
 * callback script the page receives. Navigation covers which URLs stay in the WebView, when the JS
 * bridges are withheld, window.open through a temporary WebView, and the back key. The file
 * chooser, helped by the PickerResult shadow, and the injected top-bar script come last.
 */
package com.brinotro.cdr;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.brinotro.cdr.wxapi.WXEntryActivity;
import com.brinotro.cdr.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** 快捷方式、微信、导航、文件选择、页面顶栏。 */
public class ShellTest extends AppCase {

    @Test
    public void homeScreenShortcut() throws Exception {
        start();
        MainActivity.ShellBridge shell = bridge("CDRShell");
        // Pinning is allowed while the app's own page is loaded, right after start.
        assertTrue(shell.canPinShortcut());
        // An absolute URL on another host is refused, while a path such as /app/x is accepted and
        // resolved against the app's site, as the later load shows.
        assertFalse(shell.pinShortcut("x", "/icon.png", "https://other.example/app/x", "a1"));
        // The label has twelve characters, and the pinned short label keeps only the first ten.
        assertTrue(shell.pinShortcut("一二三四五六七八九十十一", "/icon.png", "/app/x", "a1"));
        ShortcutManager sm = app.getSystemService(ShortcutManager.class);
        // The test waits until the shortcut manager lists exactly one pinned shortcut before
        // reading it.
        settle(() -> sm.getPinnedShortcuts().size() == 1);
        ShortcutInfo info = sm.getPinnedShortcuts().get(0);
        assertEquals("一二三四五六七八九十", info.getShortLabel().toString());

        // Starting from the shortcut's own intent opens the resolved URL instead of the home page.
        start(new Intent(info.getIntent()));
        assertEquals("https://cdr.studio.example/app/x", page().getLastLoadedUrl());
        // After the WebView is sent back home, delivering the same intent to the running activity
        // through newIntent must load the shortcut URL again.
        web.loadUrl(HOME);
        controller.newIntent(new Intent(info.getIntent()));
        assertEquals("https://cdr.studio.example/app/x", page().getLastLoadedUrl());
    }

    /** 微信按 SDK 的约定带回结果的 Intent。 */
    private Intent wxResult(Class<?> entry, BaseResp resp, int command) {
        // toBundle writes the response fields into the bundle, and the SDK reads them back when
        // handleIntent parses the intent.
        Bundle b = new Bundle();
        resp.toBundle(b);
        String content = "weixin://result";
        int sdk = 0x28000000;
        // The command type comes from the caller: 1 for the login result and 5 for the payment
        // result below.
        return new Intent().setClassName(app, entry.getName()).putExtras(b)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdk)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, sdk, "com.tencent.mm"))
                .putExtra("_wxapi_command_type", command);
    }

    @Test
    public void weChat() throws Exception {
        start();
        MainActivity.WxBridge wx = bridge("CDRWx");
        // WeChat is not installed in this host, so isInstalled and login both report false and a
        // toast explains why.
        assertFalse(wx.isInstalled());
        assertFalse(wx.login("st"));
        awaitToast("未安装微信或微信版本过低");

        SendAuth.Resp login = new SendAuth.Resp();
        login.code = "CODE1";
        login.state = "st";
        // Starting WXEntryActivity with the result runs handleIntent. The page must then receive
        // onLogin with error code 0, which is the default since errCode was never set, and the
        // code and state unchanged.
        Robolectric.buildActivity(WXEntryActivity.class, wxResult(WXEntryActivity.class, login, 1)).setup();
        settle(() -> "window.CDRWx&&window.CDRWx.onLogin&&window.CDRWx.onLogin(0,\"CODE1\",\"st\")"
                .equals(page().getLastEvaluatedJavascript()));

        PayResp pay = new PayResp();
        pay.errCode = -2;
        pay.prepayId = "wx77";
        // WXPayEntryActivity inherits the same handling; only the script prefix up to prepayId is
        // compared, leaving the later arguments unchecked.
        Robolectric.buildActivity(WXPayEntryActivity.class, wxResult(WXPayEntryActivity.class, pay, 5)).setup();
        settle(() -> String.valueOf(page().getLastEvaluatedJavascript()).startsWith("window.CDRWx&&window.CDRWx.onPay&&window.CDRWx.onPay(-2,\"wx77\""));
    }

    @Test
    public void navigation() throws Exception {
        start();
        ShadowActivity sa = shadowOf(activity);
        // A subdomain of the app's site stays in the WebView, while a foreign host returns true
        // and is opened through an external view intent.
        assertFalse(page().getWebViewClient().shouldOverrideUrlLoading(web, "https://3d.studio.example/a"));
        assertTrue(page().getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/a"));
        assertEquals(Uri.parse("https://other.example/a"), sa.getNextStartedActivity().getData());

        // 局域网页面留在 WebView 里，但从主框架请求起就拿不到 JS 桥，回到自有页面才恢复
        MainActivity.ShellBridge shell = bridge("CDRShell");
        assertFalse(page().getWebViewClient().shouldOverrideUrlLoading(web, lan + "/"));
        // Only the intercepted main-frame request is needed, not a real load, to withhold the
        // bridges. onPageStarted for HOME then restores them, and onPageStarted for the lan page
        // withholds them again.
        page().getWebViewClient().shouldInterceptRequest(web, request(lan + "/", true));
        assertFalse(shell.canPinShortcut());
        page().getWebViewClient().onPageStarted(web, HOME, null);
        assertTrue(shell.canPinShortcut());
        page().getWebViewClient().onPageStarted(web, lan + "/", null); // 历史记录里回到局域网页面
        assertFalse(shell.pinShortcut("x", "/icon.png", "/app/x", "a1"));

        // window.open：先用临时 WebView 接住，站内地址回到主 WebView
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
        // The transport carries the temporary WebView back to the test; onCreateWindow returning
        // true means the new window was accepted.
        msg.obj = web.new WebViewTransport();
        assertTrue(page().getWebChromeClient().onCreateWindow(web, false, true, msg));
        WebView tmp = ((WebView.WebViewTransport) msg.obj).getWebView();
        // A same-site link opened in the temporary WebView is loaded in the main WebView instead.
        shadowOf(tmp).getWebViewClient().shouldOverrideUrlLoading(tmp, "https://cdr.studio.example/app/p");
        assertEquals("https://cdr.studio.example/app/p", page().getLastLoadedUrl());
        msg = Message.obtain(new Handler(Looper.getMainLooper()));
        msg.obj = web.new WebViewTransport();
        page().getWebChromeClient().onCreateWindow(web, false, true, msg);
        tmp = ((WebView.WebViewTransport) msg.obj).getWebView();
        // A foreign link from a second temporary window goes to an external activity; each window
        // needs a new message and transport.
        shadowOf(tmp).getWebViewClient().shouldOverrideUrlLoading(tmp, "https://other.example/b");
        assertEquals(Uri.parse("https://other.example/b"), sa.getNextStartedActivity().getData());

        // Pending main-thread work is drained before a two-entry history is built, so the back key
        // has a page to return to.
        shadowOf(Looper.getMainLooper()).idle();
        page().pushEntryToHistory(HOME);
        page().pushEntryToHistory("https://cdr.studio.example/app/p");
        // With history present, back is consumed and calls goBack exactly once instead of closing
        // the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, page().getGoBackInvocations());
    }

    /**
     * Minimal params where only the mode varies; createIntent returns null, so the picker intent
     * checked below is one that MainActivity builds itself.
     */
    private static WebChromeClient.FileChooserParams chooser(int mode) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /** 宿主里 WebView 的实现给不出选择结果，这里按系统的做法从返回的 Intent 取 Uri。 */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class PickerResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Only a single data Uri becomes a result here; a cancel, missing data or a result
            // that has only ClipData gives null, so the two-file case below depends on
            // MainActivity reading ClipData itself.
            return resultCode == android.app.Activity.RESULT_OK && data != null && data.getData() != null
                    ? new Uri[]{data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = PickerResult.class)
    public void fileChooser() throws Exception {
        start();
        Uri[][] got = new Uri[1][];
        boolean[] called = {false};
        ValueCallback<Uri[]> cb = v -> { got[0] = v; called[0] = true; };
        // Returning true tells the WebView the chooser request was taken over; the callback is
        // then held until a result arrives.
        assertTrue(page().getWebChromeClient().onShowFileChooser(web, cb,
                chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)));
        // The started intent is a chooser that wraps the GET_CONTENT picker in EXTRA_INTENT.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent pick = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri picked = Uri.parse("content://media/external/file/9");
        shadowOf(activity).receiveResult(started, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, got[0]);
        // 选了多个文件：系统把它们放在 ClipData 里
        page().getWebChromeClient().onShowFileChooser(web, cb,
                chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
        started = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri second = Uri.parse("content://media/external/file/10");
        // A multi-select result has no data Uri, only ClipData items, and both Uris must reach the
        // callback in their original order.
        ClipData several = ClipData.newRawUri("", picked);
        several.addItem(new ClipData.Item(second));
        Intent multi = new Intent();
        multi.setClipData(several);
        shadowOf(activity).receiveResult(started, android.app.Activity.RESULT_OK, multi);
        assertArrayEquals(new Uri[]{picked, second}, got[0]);

        page().getWebChromeClient().onShowFileChooser(web, cb,
                chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Single-file mode leaves out the allow-multiple extra entirely instead of setting it to
        // false.
        assertFalse(((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        // called is reset so the assertions prove that a cancel still invokes the callback, with
        // null, rather than leaving the page waiting.
        called[0] = false;
        shadowOf(activity).receiveResult(started, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(called[0]);
        assertNull(got[0]);
    }

    @Test
    public void pageTopBar() {
        start();
        // The guard script is injected only for the app's own site; a foreign host with the same
        // path gets none.
        page().getWebViewClient().onPageFinished(web, "https://other.example/app/webview");
        assertFalse(String.valueOf(page().getLastEvaluatedJavascript()).contains("__cdrChromeGuard"));
        page().getWebViewClient().onPageFinished(web, "https://cdr.studio.example/app/webview?appId=a1");
        // The app's webview page receives the guard script, whose opening check returns early if
        // the script has already run on that page.
        assertTrue(page().getLastEvaluatedJavascript().startsWith("(function(){ if(window.__cdrChromeGuard)return;"));
    }
}
