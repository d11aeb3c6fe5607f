/*
 * Shared base for the Robolectric tests that start MainActivity the way the system would. host
 * runs before each test: it takes the Application, starts the stub update site and, while lan is
 * still null, starts a loopback HTTP server whose base URL goes into lan. start builds and sets up
 * the activity from an intent and keeps its WebView when that is the first child of the content
 * view. page, bridge and poll all read that WebView, so they need start first. settle runs the
 * main looper until a condition holds.
 */
package com.brinotro.cdr;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 测试共用：像系统那样启动 MainActivity，拿到它的 WebView 和 JS 桥；局域网文件服务。 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    static final String HOME = "https://cdr.studio.example/app/";
    static final String DESIGN = "https://cdr.studio.example/app/webview?appId=app_092";
    /**
     * Fixed file body returned by the lan server for /w/file; tests compare copied and shared
     * content against exactly these bytes.
     */
    static final byte[] CDR = "RIFF\0\0\0\0CDR9vrsn-body".getBytes();

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    Application app;
    /**
     * Static, so the server started for the first test is reused by later tests that see the same
     * field.
     */
    static String lan;

    @Before
    public void host() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before every test, so each test has the update site serving from stubs/site.
        stubs.UpdateHost.serve(new File("stubs/site"));
        if (lan == null) lan = startLan();
    }

    MainActivity start(Intent intent) {
        // The explicit component makes any intent, even one with no action, land on MainActivity.
        intent.setClassName(app, MainActivity.class.getName());
        // setup takes the activity through create, start and resume before the test looks at it.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        android.view.View v = ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // web stays null when the activity showed its fallback screen; page and bridge cannot be
        // used then.
        web = v instanceof WebView ? (WebView) v : null;
        return activity;
    }

    MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    ShadowWebView page() {
        return shadowOf(web);
    }

    @SuppressWarnings("unchecked")
    <T> T bridge(String name) {
        // Returns the object registered under that name with addJavascriptInterface, cast to
        // whatever type the caller expects.
        return (T) page().getJavascriptInterface(name);
    }

    /** 让主线程和后台线程跑，直到条件成立（最多 8 秒）。 */
    static void settle(BooleanSupplier done) throws InterruptedException {
        // 160 rounds of 50 ms cap the wait at about 8 seconds. The condition is checked after each
        // idle, so one that already holds returns after the first idle.
        for (int i = 0; i < 160; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        // The condition is evaluated once more, so a success that arrives during the last sleep
        // still passes; otherwise the test fails with "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    /** WebView 为 url 发出的请求。 */
    static WebResourceRequest request(String url, boolean mainFrame) {
        // A minimal request for feeding shouldInterceptRequest by hand: always GET, no gesture, no
        // redirect and an empty header map.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    /** 等到最近一条提示是 text。 */
    static void awaitToast(String text) throws InterruptedException {
        // Only the latest toast is compared, so a matching toast counts only while no later toast
        // has replaced it.
        settle(() -> text.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    /** 轮询 CDRLan 的结果。 */
    String poll(String id) throws InterruptedException {
        MainActivity.LanBridge lanBridge = bridge("CDRLan");
        String[] got = {""};
        // poll answers with an empty string while the request is pending; the assignment inside
        // the lambda keeps the first non-empty answer so it can be returned.
        settle(() -> !(got[0] = lanBridge.poll(id)).isEmpty());
        return got[0];
    }

    static File file(File dir, String name, byte[] bytes) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    static Uri fileUri(String name, byte[] bytes) throws Exception {
        // Each call writes into a new temporary directory, so names never collide between calls.
        return Uri.fromFile(file(Files.createTempDirectory("ext").toFile(), name, bytes));
    }

    static byte[] read(InputStream in) throws java.io.IOException {
        try (InputStream i = in) { return i.readAllBytes(); }
    }

    /** 127.0.0.1 上的局域网服务：/w/file（?fail 时 500）、/w/ping、/w/api（回显请求体）。 */
    private static String startLan() throws Exception {
        // Binding to port 0 on loopback gives each run a free port.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
        s.createContext("/w/", ex -> {
            String p = ex.getRequestURI().getPath();
            String q = ex.getRequestURI().getQuery();
            // /w/file returns the fixed bytes, /w/ping returns pong, and any other path echoes the
            // request body.
            byte[] body = p.equals("/w/file") ? CDR
                    : p.equals("/w/ping") ? "pong".getBytes() : read(ex.getRequestBody());
            // A query containing fail turns /w/file into a 500, and paths other than file, ping
            // and api get 404. A length of -1 means no body, so non-200 answers write nothing.
            int code = p.equals("/w/file") && q != null && q.contains("fail") ? 500
                    : p.matches("/w/(file|ping|api)") ? 200 : 404;
            ex.sendResponseHeaders(code, code == 200 ? body.length : -1);
            if (code == 200) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
            ex.close();
        });
        s.start();
        return "http://127.0.0.1:" + s.getAddress().getPort();
    }
}
