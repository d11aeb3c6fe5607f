/*
 * Tests the CDRLan bridge against the loopback server from AppCase, and the WebView's rule for
 * private hosts. Requests go out through req, copyFile and shareFile under ids chosen by the
 * caller, and their JSON results are fetched with poll. A copy should end as a content Uri on the
 * clipboard. A share should end as a chooser intent whose stream reads back the same bytes. A
 * failed fetch should give status 0 and an HTTP error toast.
 */
package com.brinotro.cdr;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** 局域网代理、局域网文件复制 / 分享，以及私有地址的判定。 */
public class LanTest extends AppCase {

    @Test
    public void lanProxy() throws Exception {
        start();
        MainActivity.LanBridge lanBridge = bridge("CDRLan");
        // The ping request has no body; the api request below sends a JSON body that the server
        // echoes back as the text field.
        lanBridge.req("p1", lan + "/w/ping", null);
        JSONObject r = new JSONObject(poll("p1"));
        assertEquals(200, r.getInt("status"));
        assertEquals("pong", r.getString("text"));
        lanBridge.req("p2", lan + "/w/api", "{\"op\":\"list\"}");
        assertEquals("{\"op\":\"list\"}", new JSONObject(poll("p2")).getString("text"));

        // 公网地址和其他路径都不代理
        lanBridge.req("p3", "http://files.example.com/w/api", null);
        lanBridge.req("p4", lan + "/w/file", null);
        // A refused request never produces a result, so after a fixed 300 ms wait poll must still
        // return an empty string for both ids.
        Thread.sleep(300);
        assertEquals("", lanBridge.poll("p3"));
        assertEquals("", lanBridge.poll("p4"));
    }

    @Test
    public void lanCopyAndShare() throws Exception {
        start();
        MainActivity.LanBridge lanBridge = bridge("CDRLan");
        // The id parameter is ignored by the server; the name a.png is what the clip's image/png
        // type is expected to follow.
        lanBridge.copyFile("c1", lan + "/w/file?id=1", "a.png");
        assertEquals(200, new JSONObject(poll("c1")).getInt("status"));
        awaitToast("已复制图片，去微信里粘贴");
        ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("image/png", clip.getDescription().getMimeType(0));
        Uri uri = clip.getItemAt(0).getUri();
        // The clipboard gets a content Uri, not the lan address, and reading it through the
        // resolver must return exactly the served bytes.
        assertEquals("content", uri.getScheme());
        assertArrayEquals(CDR, read(app.getContentResolver().openInputStream(uri)));

        lanBridge.shareFile("s1", lan + "/w/file?id=1", "plan.cdr");
        assertEquals(200, new JSONObject(poll("s1")).getInt("status"));
        // The chooser appears only after the download completes, so the test waits until an
        // activity has been started.
        settle(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("发送到微信", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(CDR, read(app.getContentResolver().openInputStream(shared)));

        lanBridge.copyFile("c2", lan + "/w/file?fail=1", "b.png");
        // A 500 from the server shows up as status 0 in the result, with the HTTP code shown in
        // the toast.
        assertEquals(0, new JSONObject(poll("c2")).getInt("status"));
        awaitToast("获取文件失败：HTTP 500");
    }

    /** 私有地址：10/8、127/8、172.16/12、192.168/16、localhost 留在 WebView，其他交给系统。 */
    @Test
    public void privateHostRules() {
        start();
        String[] inside = {"10.1.2.3", "127.0.0.1", "172.16.0.1", "172.31.255.254", "192.168.0.9", "localhost"};
        String[] outside = {"172.15.0.1", "172.32.0.1", "192.169.0.1", "11.0.0.1", "files.example.com"};
        for (String h : inside) {
            // A false result from shouldOverrideUrlLoading keeps the URL in the WebView; true
            // means the app passed it to another handler.
            assertFalse(h, page().getWebViewClient().shouldOverrideUrlLoading(web, "http://" + h + "/w/"));
        }
        for (String h : outside) {
            assertTrue(h, page().getWebViewClient().shouldOverrideUrlLoading(web, "http://" + h + "/w/"));
        }
    }
}
