/*
 * Hosts the app's web front end in a single WebView and adds native services that pages reach
 * through six JavaScript interfaces; every exposed bridge method returns early or a neutral value
 * while ownedPage is false. Files from view or share intents are copied into the cache and checked
 * by name, MIME type or file header. They are then moved into a token-named file, which the
 * WebViewClient serves back under a token path once the design page learns the URL from
 * getPendingFile. A second path, started by beginImport, serves a file on the 3D hosts, probes the
 * page's login state and injects a drag-and-drop script that reports back through onImportStatus.
 * Other parts proxy LAN requests for later polling, pin launcher shortcuts, route window.open and
 * external links, and forward WeChat SDK results through a static weak reference to the current
 * instance.
 */
package com.brinotro.cdr;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Only one instance is reachable from static code at a time: onCreate overwrites sInstance, and
 * the static WeChat notifiers post into whichever instance it still refers to.
 */
public class MainActivity extends Activity {
    /**
     * Registered with the WeChat SDK in onCreate, and also used by WxBridge.pay as the appId when
     * the page passes none.
     */
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";

    private static final String TAG = "CDRQuickApp";
    private static final String BASE_URL = "https://cdr.studio.example";
    private static final String HOME_URL = BASE_URL + "/app/";
    private static final String DESIGN_URL = BASE_URL + "/App/DESIGN/";
    private static final String DESIGN_SHELL_URL = BASE_URL + "/app/webview?appId=app_092";
    /**
     * Prefix that servePendingDesign matches; the full path is this prefix plus designToken plus a
     * slash, and anything after that slash (getPendingFile uses "f.bin") is not checked.
     */
    private static final String DESIGN_PENDING_PATH = "/App/DESIGN/__cdr_pending__/";
    private static final String APP3D_LOGIN_URL = "https://3d.studio.example/login.html";
    private static final String APP3D_URL = "https://3d.studio.example/";
    /**
     * Matched only on the 3D hosts by servePendingImport; the drop script builds the same prefix
     * plus importToken plus the URL-encoded file name.
     */
    private static final String IMPORT_PATH = "/__cdr_import__/";
    /**
     * Ten minutes (600,000 ms) from handoffAt; the limit is checked only when a page finishes
     * loading in onShellPageFinished, so an idle page never times out on its own.
     */
    private static final long HANDOFF_TIMEOUT_MS = 10 * 60 * 1000L;
    /**
     * Five minutes (300,000 ms); results older than this are dropped by pruneLanResults, which
     * only runs once the map holds 40 or more entries.
     */
    private static final long LAN_RESULT_TTL = 5 * 60 * 1000L;
    /**
     * Request codes that tell onRequestPermissionsResult and onActivityResult which native flow a
     * callback belongs to.
     */
    private static final int REQ_READ_STORAGE = 1001;
    private static final int REQ_FILE_CHOOSER = 1002;

    /**
     * 在 /app/webview 内嵌应用页上，若页面自身没有顶栏，延迟后在顶部补一个带应用名和
     * “退出应用”按钮的栏，并把 iframe 下移让出位置。
     */
    private static final String CHROME_GUARD_JS = "(function(){ if(window.__cdrChromeGuard)return; window.__cdrChromeGuard=1; var BAR_ID='__cdr_guard_bar'; var TITLE_ID='__cdr_guard_title'; var pending=0,shownFrame=null,shownKey='',padPx=0,safePx=-1; var nameCache={}; function safeTop(){try{var d=document.createElement('div');d.style.cssText='position:fixed;top:0;left:0;width:0;height:0;padding-top:env(safe-area-inset-top,0px);visibility:hidden;';(document.body||document.documentElement).appendChild(d);var v=parseFloat(getComputedStyle(d).paddingTop)||0;d.parentNode.removeChild(d);return v;}catch(e){return 0;}} function agentFrame(){var l=document.querySelectorAll('iframe');for(var i=0;i<l.length;i++){var s=l[i].getAttribute('src')||'';if(/\\/agents\\/[^\\/?#]+\\/agent(?:\\.staging)?(?:\\/index\\.html)?\\/?(?:[?#]|$)/i.test(s))return l[i];}return null;} function appIdNow(){try{var m=(location.search+'&'+location.hash).match(/[?&#]appId=([^&]+)/);if(m&&m[1])return decodeURIComponent(m[1]);}catch(e){}try{var f=agentFrame();var s=f?(f.getAttribute('src')||''):'';var n=s.match(/\\/agents\\/([^\\/?#]+)\\/agent/i);if(n)return decodeURIComponent(n[1]);}catch(e){}return '';} function nativeBar(){if(document.querySelector('[data-yi-chrome-bar=\"1\"]'))return true;var b=document.querySelectorAll('button[aria-label]');for(var i=0;i<b.length;i++){var a=b[i].getAttribute('aria-label')||'';if((a==='\u9000\u51fa\u5e94\u7528'||a==='\u66f4\u591a\u64cd\u4f5c')&&!(b[i].closest&&b[i].closest('#'+BAR_ID)))return true;}return false;} function restoreFrame(f){if(!f)return;try{f.style.marginTop=f.getAttribute('data-cdr-guard-mt')||'';f.style.height=f.getAttribute('data-cdr-guard-h')||'';f.removeAttribute('data-cdr-guard-frame');f.removeAttribute('data-cdr-guard-mt');f.removeAttribute('data-cdr-guard-h');}catch(e){}} function removeBar(){var bar=document.getElementById(BAR_ID);if(bar&&bar.parentNode)bar.parentNode.removeChild(bar);restoreFrame(shownFrame);shownFrame=null;shownKey='';} function closeApp(){try{history.back();}catch(e){}window.setTimeout(function(){try{if(location.pathname.indexOf('/app/webview')===0)location.replace('/app/market/owned');}catch(e){}},700);} function setTitle(f,key){ var t=document.getElementById(TITLE_ID); if(!t)return; var key2=key||''; if(key2&&nameCache[key2]){t.textContent=nameCache[key2];return;} var title=(f&&f.getAttribute('title')||'').trim(); t.textContent=title||'\u5e94\u7528'; if(key2){try{fetch('/api/apps/'+encodeURIComponent(key2)).then(function(r){return r.json();}).then(function(d){var n=d&&d.data&&d.data.name;if(!n)return;nameCache[key2]=n;if(key2!==appIdNow())return;var tt=document.getElementById(TITLE_ID);if(tt)tt.textContent=n;}).catch(function(){});}catch(e){}} } function ensureBar(f){ if(safePx<0)safePx=safeTop(); padPx=safePx+42; var bar=document.getElementById(BAR_ID); if(!bar){ var st=padPx-42,bh=42; bar=document.createElement('div');bar.id=BAR_ID; bar.style.cssText='position:fixed;left:0;right:0;top:0;z-index:2147483000;background:#fff;box-shadow:0 1px 0 rgba(0,0,0,.06),0 2px 6px rgba(0,0,0,.06);font-family:system-ui,-apple-system,sans-serif;padding-top:'+st+'px;'; var row=document.createElement('div'); row.style.cssText='height:'+bh+'px;display:flex;align-items:center;padding:0 10px 0 16px;'; var t=document.createElement('div');t.id=TITLE_ID; t.style.cssText='flex:1;min-width:0;overflow:hidden;text-overflow:ellipsis;white-space:nowrap;font-size:15px;font-weight:600;color:#1f2329;'; var c=document.createElement('button');c.type='button';c.textContent='\u9000\u51fa\u5e94\u7528';c.setAttribute('aria-label','\u9000\u51fa\u5e94\u7528'); c.style.cssText='flex:none;margin-left:10px;border:0;height:30px;padding:0 14px;border-radius:15px;background:#f2f3f5;color:#1f2329;font-size:13px;font-weight:500;'; c.onclick=closeApp; row.appendChild(t);row.appendChild(c);bar.appendChild(row); document.documentElement.appendChild(bar); } if(f&&f!==shownFrame){restoreFrame(shownFrame);shownFrame=f;f.setAttribute('data-cdr-guard-frame','1');f.setAttribute('data-cdr-guard-mt',f.style.marginTop||'');f.setAttribute('data-cdr-guard-h',f.style.height||'');f.style.marginTop=padPx+'px';f.style.height='calc(100% - '+padPx+'px)';} var key=appIdNow(); if(key!==shownKey){shownKey=key;setTitle(f,key);} } function tick(){try{ var inWv=location.pathname.indexOf('/app/webview')===0; var f=inWv?agentFrame():null; var bar=document.getElementById(BAR_ID); if(!inWv||!f){if(bar)removeBar();pending=0;return;} if(nativeBar()){if(bar)removeBar();pending=0;return;} if(bar){ensureBar(f);return;} if(!pending){pending=Date.now();return;} if(Date.now()-pending<1800)return; ensureBar(f); }catch(e){}} window.setInterval(tick,600); })();";

    /**
     * The main WebView; onDestroy sets it to null, so deferred callbacks check it before use.
     */
    private WebView web;
    /**
     * Most recent temporary window from onCreateWindow; its 1.5 s fallback compares identity with
     * this field to learn whether that window was already closed or replaced.
     */
    private WebView popup;
    /**
     * Main-thread handler: bridge methods and download threads post here for toasts, page loads
     * and script evaluation.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Source for importToken and designToken, which make the intercepted file paths unguessable
     * from page content alone.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * Created and started in beginImport and stopped in clearHandoff; when start fails it stays
     * null and the drop script gets an empty fallback URL.
     */
    private LocalFileServer server;
    /**
     * Non-null while a 3D import is in progress; onShellPageFinished, probeLoginThenImport,
     * injectImport and handleImportStatus all return at once when it is null. Volatile because
     * servePendingImport reads it on a WebView request thread.
     */
    private volatile File pendingFile;
    /**
     * File name shown in toasts and given to the drop script; it is reset to empty by
     * clearHandoff.
     */
    private String pendingName = "";
    /** 本次导入的随机 token，拼在导入端点路径里。 */
    private volatile String importToken = "";
    /**
     * Ensures the "please log in" toast is shown at most once per handoff, across the probe loop,
     * page-finished events and a NOAUTH status.
     */
    private boolean loginPrompted;
    /**
     * Set by injectImport so that only one drop script runs per handoff; only beginImport and
     * clearHandoff reset it.
     */
    private boolean importDispatched;

    /** 待在设计页打开的文件，页面通过 CDRNative.getPendingFile() 取走。 */
    private volatile File pendingDesignFile;
    /**
     * Label returned with the pending design file by getPendingFile; it is set alongside
     * pendingDesignFile and cleared with it.
     */
    private volatile String pendingDesignName = "";
    /** pendingDesignFile 的随机 token，拼在 /App/DESIGN/__cdr_pending__/ 端点路径里。 */
    private volatile String designToken = "";
    /** 正在后台拉取设计文件（防重复点击）。 */
    private volatile boolean designFetching;
    /** 设计文件本地暂存目录。 */
    private File designImportDir;

    /** 局域网代理结果暂存：requestId -> ts(ms)+'\n'+json。 */
    private final ConcurrentHashMap<String, String> lanResults = new ConcurrentHashMap<>();
    /** 主框架显示自有域名页面时才响应 JS 桥；局域网等其他页面的调用一律忽略。 */
    private volatile boolean ownedPage = true;

    /**
     * Start time of the current import, in epoch milliseconds; zero when no import runs.
     */
    private long handoffAt;
    /**
     * Holds the intent's URI while the storage permission dialog is open;
     * onRequestPermissionsResult takes it and clears it.
     */
    private Uri pendingUri;
    private String pendingUriName = "";

    /**
     * At most one chooser request is outstanding: a new request answers the previous callback with
     * null first, because WebView expects every callback to be answered.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Action and extras stamped on pinned-shortcut intents; consumeShortcutUrl reads back only the
     * URL extra.
     */
    private static final String ACTION_SHORTCUT = "com.brinotro.cdr.SHORTCUT";
    private static final String EXTRA_SHORTCUT_URL = "cdr_shortcut_url";
    private static final String EXTRA_SHORTCUT_APP = "cdr_shortcut_app";

    /**
     * When statusBarCustom is true, applyStatusBar uses the stored color and icon shade; otherwise
     * it defers to Fullscreen.show.
     */
    private boolean statusBarCustom;
    private int statusBarColor;
    private boolean statusBarDarkIcons = true;
    /**
     * Lower-case path names matched by isBlockedStoreUrl, either directly under the root or under
     * /app.
     */
    private static final String[] STORE_BLOCKED_PATHS = {
        "recharge", "withdraw", "ledger", "invite"
    };

    private static final boolean WEBVIEW_DEBUG = false;

    /**
     * Order matters: the crash handler is installed first, sInstance is set before any WeChat
     * callback can arrive, and WeChat registration failure is only logged so the UI still starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashGuard.install(this);
        sInstance = new WeakReference<>(this);
        try {
            // If this throws, wxApi stays null; isInstalled checks for null, while login and pay
            // rely on their own catch blocks.
            wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
            wxApi.registerApp(WX_APP_ID);
        } catch (Throwable t) {
            android.util.Log.w(TAG, "wx sdk init failed", t);
        }
        // 建 WebView 等步骤出错时显示诊断界面，而不是直接闪退
        try {
            // Any Throwable from WebView creation, for example when the system WebView cannot
            // load, lands in the catch below and replaces the UI with the native diagnostic
            // screen.
            Fullscreen.show(this);
            buildWebView();
            setContentView(web);
            startApp();
        } catch (Throwable t) {
            CrashGuard.save(this, t);
            showCrashScreen(t);
        }
    }

    /**
     * 启动后续流程；出错时显示 showCrashScreen 的诊断界面。
     */
    private void startApp() {
        // A shortcut URL takes priority over a file intent; the home page loads only when neither
        // applies. UpdateChecker.checkOnLaunch is skipped when an external file intent was taken
        // over.
        if (isFinishing()) return;
        try {
            String shortcutUrl = consumeShortcutUrl(getIntent());
            if (shortcutUrl != null) {
                web.loadUrl(shortcutUrl);
                UpdateChecker.checkOnLaunch(this);
            } else if (!handleExternalIntent(getIntent())) {
                web.loadUrl(HOME_URL);
                UpdateChecker.checkOnLaunch(this);
            }
        } catch (Throwable t) {
            CrashGuard.save(this, t);
            showCrashScreen(t);
            return;
        }
        // 启动成功后再查上次崩溃记录：有则弹窗显示并清掉
        maybeShowLastCrash();
    }

    /** 用系统原生弹窗，不依赖 WebView。 */
    private void maybeShowLastCrash() {
        // The record is cleared before the dialog is built, so it appears at most once even if
        // showing the dialog fails.
        String last = CrashGuard.readLast(this);
        if (last == null) return;
        CrashGuard.clear(this);
        try {
            android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(this)
                    .setTitle("上次启动崩溃记录")
                    .setMessage(last)
                    .setPositiveButton("知道了", null)
                    .show();
            // The message view is looked up after show(), because the dialog's views exist only
            // then; making it selectable lets the user copy the crash text.
            TextView msg = dlg.findViewById(android.R.id.message);
            if (msg != null) msg.setTextIsSelectable(true);
        } catch (Throwable ignored) { /* 弹窗也崩就算了 */ }
    }

    /**
     * 启动阶段出错时的兜底诊断界面。纯原生 View（不依赖 WebView），
     * 显示诊断信息和在浏览器打开首页的按钮。
     */
    private void showCrashScreen(Throwable t) {
        String diag = CrashGuard.describe(this, t);
        // Converts 16 dp to pixels; at a density of 3.0 this gives 48 px of padding, and the hint
        // row uses half and a third of that.
        int p = (int) (16 * getResources().getDisplayMetrics().density);
        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        root.setPadding(p, p, p, p);
        root.setBackgroundColor(Color.WHITE);

        TextView title = new TextView(this);
        title.setText("CDR快应用启动失败");
        title.setTextSize(18);
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        title.setTextColor(0xFF1F2329);
        root.addView(title);

        TextView hint = new TextView(this);
        hint.setText("请把下面的信息截图发给开发者。也可以先在浏览器里使用：");
        hint.setTextSize(13);
        hint.setTextColor(0xFF8A8F99);
        hint.setPadding(0, p / 2, 0, p / 3);
        root.addView(hint);

        Button browserBtn = new Button(this);
        browserBtn.setText("在浏览器打开应用首页");
        browserBtn.setOnClickListener(v -> {
            try {
                startActivity(new Intent(
                        Intent.ACTION_VIEW, Uri.parse(HOME_URL)));
            } catch (Throwable ignored) { }
        });
        root.addView(browserBtn);

        TextView body = new TextView(this);
        body.setText(diag);
        body.setTextSize(12);
        body.setTextColor(0xFF3F444D);
        body.setTextIsSelectable(true);
        ScrollView sv = new ScrollView(this);
        sv.addView(body);
        // A height of 0 with weight 1 makes the scroll view take all the vertical space left after
        // the title, hint and button.
        root.addView(sv, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on every focus gain so that a color set through setStatusBar is restored after
        // dialogs or after returning from another app.
        if (!hasFocus) return;
        applyStatusBar();
    }

    private void applyStatusBar() {
        // Without a page-supplied color, the status bar is left to Fullscreen.show, the same call
        // made in onCreate.
        if (!statusBarCustom) {
            Fullscreen.show(this);
            return;
        }
        try {
            getWindow().setStatusBarColor(statusBarColor);
        } catch (Throwable ignored) { }
        Fullscreen.setLightStatusBar(this, statusBarDarkIcons);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent; consumeShortcutUrl then strips
        // the URL extra so the same intent cannot trigger a second load.
        setIntent(intent);
        String shortcutUrl = consumeShortcutUrl(intent);
        if (shortcutUrl != null) {
            if (web != null) web.loadUrl(shortcutUrl);
            return;
        }
        handleExternalIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UpdateChecker.onActivityResume(this);
    }

    // —— WebView ———————————————————————————————————————————————

    /** 自有站点页面加载完成后注入 CHROME_GUARD_JS。 */
    private void maybeInjectChromeGuard(WebView view, String url) {
        // A plain substring test on the URL, so any URL containing that domain text gets the
        // script; the script sets a window flag and returns early when injected twice into the
        // same document.
        try {
            if (url == null || !url.contains("studio.example")) return;
            view.evaluateJavascript(CHROME_GUARD_JS, null);
        } catch (Throwable ignored) { }
    }

    /**
     * Settings, bridges and clients are all in place before startApp issues the first loadUrl, so
     * the first page already sees the injected interfaces.
     */
    private void buildWebView() {
        web = new WebView(this);
        web.setBackgroundColor(Color.WHITE);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);     // localStorage
        s.setDatabaseEnabled(true);

        // 不允许 file: 与 content: 访问
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        // 允许混合内容（兼容模式）
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // 允许 window.open，由 onCreateWindow 处理
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        // 设计文件暂存目录
        designImportDir = new File(getCacheDir(), "design_import");
        if (!designImportDir.isDirectory()) //noinspection ResultOfMethodCallIgnored
            designImportDir.mkdirs();

        String ua = s.getUserAgentString();
        // The app-name suffix is appended to the stock user agent so server pages can tell they
        // run inside this shell.
        s.setUserAgentString(ua + " CDRQuickApp/1.24");

        // Each object becomes a window global of the given name in every frame; the shared
        // ownedPage flag, not the frame's origin, decides whether a call is served.
        web.addJavascriptInterface(new Bridge(), "CDRBridge");
        web.addJavascriptInterface(new ShellBridge(), "CDRShell");
        web.addJavascriptInterface(new UpdateBridge(), "CDRUpdate");
        web.addJavascriptInterface(new WxBridge(), "CDRWx");
        web.addJavascriptInterface(new DesignBridge(), "CDRNative");
        web.addJavascriptInterface(new LanBridge(), "CDRLan");

        // Both overloads funnel into routeLink, which returns false for owned and private hosts so
        // the WebView loads them, and true after sending any other URL to the system.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return routeLink(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return routeLink(request.getUrl().toString());
            }

            // shouldInterceptRequest runs on a WebView worker thread: a main-frame request to a
            // host outside the owned domains clears ownedPage before the page commits, and
            // onPageStarted recomputes it afterwards.
            @Override
            public android.webkit.WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest req) {
                // 主框架要加载非自有页面：在它提交前就停用 JS 桥
                if (req.isForMainFrame() && !isOwnedHost(req.getUrl().getHost())) ownedPage = false;
                // 先试导入端点；再试待打开设计文件端点。
                android.webkit.WebResourceResponse r = servePendingImport(req.getUrl());
                // The import endpoint is tried first, then the design endpoint; when both return
                // null the request goes to the network as usual.
                if (r == null) r = servePendingDesign(req.getUrl());
                return r != null ? r : super.shouldInterceptRequest(view, req);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A null URL is parsed as an empty string, whose host is null, so the bridges stay
                // off until a page on an owned domain starts.
                ownedPage = isOwnedHost(Uri.parse(url == null ? "" : url).getHost());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // onShellPageFinished may continue a pending 3D import, the chrome guard is
                // injected, and a pending design file is dropped when the page is not a design
                // page.
                onShellPageFinished(url);
                maybeInjectChromeGuard(view, url);
                clearDesignPendingOffPage(url);
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            // 网页的文件选择交给系统选择器
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
                                             FileChooserParams params) {
                // Returning true hands the callback to onActivityResult; on failure the callback
                // is answered with null here and false is returned, so nothing is left waiting.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = cb;
                try {
                    Intent it = new Intent(Intent.ACTION_GET_CONTENT);
                    it.addCategory(Intent.CATEGORY_OPENABLE);
                    // Any MIME type is offered; the chooser title only suggests CDR files.
                    it.setType("*/*");
                    if (params != null && params.getMode() ==
                            FileChooserParams.MODE_OPEN_MULTIPLE) {
                        it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }
                    startActivityForResult(Intent.createChooser(it, "选择 CDR 文件"),
                            REQ_FILE_CHOOSER);
                    return true;
                } catch (Throwable t) {
                    filePathCallback = null;
                    cb.onReceiveValue(null);
                    toast("没有可用的文件选择器");
                    return false;
                }
            }

            // window.open()：用临时 WebView 接住首个跳转，再按站内/站外分流
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // The temporary WebView is never added to a layout; it exists only to receive the
                // first navigation of window.open, which is passed to handlePopup, after which the
                // view is destroyed.
                WebView tmp = new WebView(view.getContext());
                WebSettings s = tmp.getSettings();
                s.setJavaScriptEnabled(true);
                tmp.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView v,
                            WebResourceRequest r) {
                        handlePopup(r.getUrl().toString());
                        closePopup(v);
                        return true;
                    }
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView v, String url) {
                        handlePopup(url);
                        closePopup(v);
                        return true;
                    }
                });
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(tmp);
                // The transport message must be sent, or the opener's window.open never gets its
                // new window and the first navigation never reaches the client above.
                resultMsg.sendToTarget();
                popup = tmp;
                // 超时兜底：子页面迟迟不跳转时按当前 URL 处理并关闭
                ui.postDelayed(() -> {
                    if (popup != tmp) return;
                    String u = tmp.getUrl();
                    if (u != null) handlePopup(u);
                    closePopup(tmp);
                }, 1500);
                return true;
            }
        });

        // 下载交给系统下载管理器，完成后在通知栏打开
        web.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // 下载不换页：按仍在显示的页面恢复 JS 桥
            ownedPage = web != null && isOwnedHost(Uri.parse(String.valueOf(web.getUrl())).getHost());
            // A download does not start a new page, so onPageStarted never restores ownedPage
            // after shouldInterceptRequest cleared it; the line above recomputes it from the
            // visible page. Only http and https downloads are handled.
            if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) return;
            try {
                String name = URLUtil.guessFileName(url, contentDisposition, mimeType);

                // /w/file 且没有 dl 参数、扩展名可在设计页打开时，改为下载后在设计页打开
                Uri pu = Uri.parse(url);
                // Example: a /w/file URL with no dl parameter whose guessed name is "logo.svg" is
                // fetched and opened in the design page; the same URL with dl=1, or a name ending
                // in .ai, goes to the system download manager.
                if ("/w/file".equals(pu.getPath())
                        && pu.getQueryParameter("dl") == null
                        && isDesignOpenable(name)) {
                    beginDesignOpen(url, name);
                    return;
                }

                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                if (mimeType != null && mimeType.length() > 0) req.setMimeType(mimeType);
                req.setTitle(name);
                req.setDescription("来自 CDR快应用");
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file lands in the public Downloads folder under the guessed name; the
                // completion notification lets the user open it.
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                if (dm == null) { toast("系统下载服务不可用"); return; }
                dm.enqueue(req);
                toast("已开始下载 " + name + "，完成后在通知栏打开");
            } catch (Throwable t) {
                android.util.Log.w(TAG, "download failed", t);
                toast("下载失败，请重试");
            }
        });
    }

    /** 站内链接由 WebView 自己加载；站外交给系统打开。
     *  返回 true 表示已接管。 */
    private boolean routeLink(String url) {
        // True is returned even when no app can open the URL, so the WebView never loads an
        // external link itself.
        if (isInternal(url)) return false; // WebView 自己加载
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            // 没有可处理的应用时忽略
        }
        return true;
    }

    /**
     * Case-insensitive path check after removing a leading "/app". Example: "/app/recharge/list"
     * becomes "/recharge/list" and matches; "/rechargeable" does not, because a match needs the
     * exact name or the name followed by a slash.
     */
    private static boolean isBlockedStoreUrl(String url) {
        try {
            String path = Uri.parse(url).getPath();
            if (path == null) return false;
            String lower = path.toLowerCase(Locale.US);
            if (lower.startsWith("/app")) lower = lower.substring("/app".length());
            for (String blocked : STORE_BLOCKED_PATHS) {
                if (lower.equals("/" + blocked)
                        || lower.startsWith("/" + blocked + "/")) {
                    return true;
                }
            }
        } catch (Throwable ignored) { }
        return false;
    }

    /** 自有域名：两个根域及其全部子域。 */
    private static boolean isOwnedHost(String host) {
        // Exact or dot-suffix match, so a host like "xstudio.example" does not qualify; unlike
        // is3dHost the comparison is case-sensitive.
        return host != null && (host.equals("atelier.example") || host.endsWith(".atelier.example")
                || host.equals("studio.example") || host.endsWith(".studio.example"));
    }

    /**
     * Exactly the two 3D hosts, ignoring case; subdomains of them do not match.
     */
    private static boolean is3dHost(String host) {
        return "3d.atelier.example".equalsIgnoreCase(host) || "3d.studio.example".equalsIgnoreCase(host);
    }


    // —— 导入注入 ——————————————————————————————————————————————

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The field is cleared before the callback runs so a late second result cannot reuse it. A
        // cancelled or empty result passes null, which WebView treats as no selection.
        if (requestCode == REQ_FILE_CHOOSER) {
            ValueCallback<Uri[]> cb = filePathCallback;
            filePathCallback = null;
            if (cb != null) {
                Uri[] results = (resultCode == RESULT_OK && data != null)
                        ? WebChromeClient.FileChooserParams.parseResult(resultCode, data)
                        : null;
                // 多选时所选文件在 ClipData 里，parseResult 只读 getData()
                ClipData clip = resultCode == RESULT_OK && data != null ? data.getClipData() : null;
                // When ClipData holds any items it replaces the single parseResult answer, so a
                // multi-select returns every chosen URI in order.
                if (clip != null && clip.getItemCount() > 0) {
                    results = new Uri[clip.getItemCount()];
                    for (int i = 0; i < results.length; i++) results[i] = clip.getItemAt(i).getUri();
                }
                cb.onReceiveValue(results);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** 3D 站点上 /__cdr_import__/<importToken>/ 的请求直接返回待导入文件；
     *  其余情况返回 null，走正常网络请求。 */
    private android.webkit.WebResourceResponse servePendingImport(Uri u) {
        // Volatile fields are copied to locals first, because this runs on a request thread while
        // clearHandoff may reset them. An empty token disables the endpoint. Example: with token
        // "ab12", a request to "/__cdr_import__/ab12/x.cdr" on a 3D host is served; the trailing
        // name is not checked.
        File f = pendingFile;
        String tok = importToken;
        if (u == null || f == null || tok.isEmpty()) return null;
        try {
            if (!is3dHost(u.getHost())) return null;
            String path = u.getPath();
            if (path == null || !path.startsWith(IMPORT_PATH + tok + "/")) return null;
            if (!f.isFile()) return null;
            java.util.Map<String, String> h = new java.util.HashMap<>();
            h.put("Content-Type", "application/octet-stream");
            h.put("Content-Length", String.valueOf(f.length()));
            h.put("Cache-Control", "no-store");
            h.put("X-CDR-Import", "1");
            h.put("Access-Control-Allow-Origin", "*");
            // The X-CDR-Import header is what the drop script's load() requires; a response
            // without it fails with NOROUTE and the script moves to the fallback URL.
            return new android.webkit.WebResourceResponse(
                    "application/octet-stream", null, 200, "OK", h,
                    new FileInputStream(f));
        } catch (Throwable t) {
            android.util.Log.w(TAG, "serve import failed", t);
            return null;
        }
    }

    /** 自有域名上 /App/DESIGN/__cdr_pending__/<designToken>/ 的请求直接返回
     *  本地缓存的待打开设计文件；其余情况返回 null。 */
    private android.webkit.WebResourceResponse servePendingDesign(Uri u) {
        // Same pattern as servePendingImport, but only on the owned domains and without a CORS
        // header. getPendingFile hands out the URL this method answers.
        File f = pendingDesignFile;
        String tok = designToken;
        if (u == null || f == null || tok.isEmpty()) return null;
        try {
            String h = u.getHost();
            String p = u.getPath();
            if (!isOwnedHost(h) || p == null) return null;
            if (!p.startsWith(DESIGN_PENDING_PATH + tok + "/")) return null;
            if (!f.isFile()) return null;
            java.util.Map<String, String> m = new java.util.HashMap<>();
            m.put("Content-Type", "application/octet-stream");
            m.put("Content-Length", String.valueOf(f.length()));
            m.put("Cache-Control", "no-store");
            m.put("X-CDR-Import", "1");
            return new android.webkit.WebResourceResponse(
                    "application/octet-stream", null, 200, "OK", m,
                    new FileInputStream(f));
        } catch (Throwable t) {
            android.util.Log.w(TAG, "serve design pending failed", t);
            return null;
        }
    }

    /** 设计页能打开的扩展名。 */
    private static final String[] DESIGN_OPEN_EXT = {
        ".cdr",".cdt",".cdx",".cmx",".svg",".plt",".hpgl",".dxf",".eps",
        ".psd",".jpg",".jpeg",".png",".gif",".bmp",".webp"
    };

    /**
     * Suffix test on the lower-cased name, so "Photo.JPG" qualifies. The list differs from
     * isDesignExt, which accepts .ai and .pdf but not images.
     */
    private static boolean isDesignOpenable(String name) {
        if (name == null || name.isEmpty()) return false;
        String lower = name.toLowerCase(Locale.US);
        for (String e : DESIGN_OPEN_EXT) if (lower.endsWith(e)) return true;
        return false;
    }

    /** 后台把 URL 下载到缓存，登记为待打开的设计文件，再加载设计应用页；
     *  页面通过 CDRNative.getPendingFile() 取走。 */
    private void beginDesignOpen(final String srcUrl, final String suggestedName) {
        // While a fetch is running, a second request returns immediately; every outcome of the
        // worker thread clears the flag again.
        if (designFetching) return;
        designFetching = true;
        final String display = (suggestedName == null || suggestedName.trim().isEmpty())
                ? "未命名.cdr" : suggestedName.trim();
        toast("正在用示例设计器打开 " + display + "…");
        new Thread(() -> {
            File dir = designImportDir != null
                    ? designImportDir : getCacheDir();
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            // Downloads go to a fixed temporary name and are renamed to a token-based name only
            // after success, so a failed fetch never replaces the current pending file.
            File tmp = new File(dir, "design_dl.tmp");
            String errMsg = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new java.net.URL(srcUrl).openConnection();
                c.setConnectTimeout(12000);
                c.setReadTimeout(120000);
                c.setInstanceFollowRedirects(true);
                int code = c.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    c.disconnect();
                    throw new IOException("HTTP " + code);
                }
                InputStream in = c.getInputStream();
                FileOutputStream out = new FileOutputStream(tmp);
                try {
                    byte[] buf = new byte[65536]; long total = 0; int n;
                    while ((n = in.read(buf)) > 0) {
                        total += n;
                        // The limit is 512 MiB (512 << 20 = 536,870,912 bytes); passing it throws,
                        // the partial file is abandoned, and the message is shown in the failure
                        // toast.
                        if (total > (512L << 20)) throw new IOException("文件超过 512MB");
                        out.write(buf, 0, n);
                    }
                    out.flush();
                } finally {
                    try { out.close(); } catch (IOException ignored) {}
                    try { in.close(); } catch (IOException ignored) {}
                    c.disconnect();
                }
                // A 200 response with no body counts as a failure, so the design page is never
                // opened on an empty file.
                if (tmp.length() == 0) throw new IOException("文件为空");
            } catch (Exception e) {
                errMsg = (e.getMessage() == null) ? "局域网连接中断" : e.getMessage();
                android.util.Log.w(TAG, "design fetch failed", e);
            }
            final String err = errMsg;
            if (err != null) {
                designFetching = false;
                ui.post(() -> toast("打开失败：" + err));
                return;
            }
            // Each new file gets a fresh token, so URLs handed out for an earlier file stop
            // matching in servePendingDesign.
            String tok = newImportToken();
            File dest = new File(dir, "design_" + tok + ".bin");
            // If the rename fails, the temporary file itself becomes the pending file and keeps
            // its fixed name.
            if (!tmp.renameTo(dest)) dest = tmp;
            File prev = pendingDesignFile;
            pendingDesignFile = dest;
            pendingDesignName = display;
            designToken = tok;
            designFetching = false;
            // The previous pending file is deleted only after the new one is registered, and never
            // when both refer to the same object.
            if (prev != null && prev != dest) try { prev.delete(); } catch (Throwable ignored) {}
            android.util.Log.i(TAG, "design open " + display + " bytes=" + dest.length());
            ui.post(() -> {
                if (web != null) web.loadUrl(DESIGN_SHELL_URL);
            });
        }, "cdr-design-fetch").start();
    }

    /** 离开设计相关页面时清掉待打开的设计文件。 */
    private void clearDesignPendingOffPage(String url) {
        // Called from onPageFinished, so the pending file survives the load of the design shell
        // and is deleted on the first finished load of any other page. Example:
        // "/app/webview?appId=app_092" keeps it; "/app/market/owned" deletes it.
        if (pendingDesignFile == null) return;
        Uri u = Uri.parse(url == null ? "" : url);
        String h = u.getHost();
        String p = u.getPath() == null ? "" : u.getPath();
        boolean onDesignPage = isOwnedHost(h) && (p.startsWith("/App/DESIGN/")
                || (p.equals("/app/webview") && "app_092".equals(u.getQueryParameter("appId"))));
        if (onDesignPage) return; // 停留在 /App/DESIGN/ 或 /app/webview?appId=app_092，保留
        File f = pendingDesignFile; pendingDesignFile = null; pendingDesignName = ""; designToken = "";
        if (f != null) try { f.delete(); } catch (Throwable ignored) {}
    }

    /**
     * Owned domains and private LAN addresses load inside the WebView; a URL without a host is
     * treated as external.
     */
    private boolean isInternal(String url) {
        Uri u = Uri.parse(url);
        String host = u.getHost();
        if (host == null) return false;
        return isOwnedHost(host) || isPrivateHost(host);
    }

    /** localhost，或回环 / RFC1918 私有 IPv4 地址。 */
    private static boolean isPrivateHost(String host) {
        if (host == null) return false;
        if ("localhost".equalsIgnoreCase(host)) return true;
        if (!host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return false;
        String[] p = host.split("\\.");
        int a, b;
        try { a = Integer.parseInt(p[0]); b = Integer.parseInt(p[1]); }
        catch (NumberFormatException e) { return false; }
        if (a == 10 || a == 127) return true;                  // 10/8、127/8
        if (a == 192 && b == 168) return true;                 // 192.168/16
        return a == 172 && b >= 16 && b <= 31;                 // 172.16/12
    }

    private void handlePopup(String url) {
        // Empty URLs and about:blank, the usual first URL of a fresh window, are ignored so the
        // main page is not replaced by a blank one.
        if (url == null || url.isEmpty() || url.equals("about:blank")) return;
        if (isInternal(url)) {
            if (web != null) web.loadUrl(url);
        } else {
            routeLink(url);
        }
    }

    /**
     * The field is cleared only when it still refers to this window; removal and destroy are
     * posted so they run after the current client callback returns.
     */
    private void closePopup(WebView p) {
        if (popup == p) popup = null;
        ui.post(() -> {
            try {
                ViewGroup parent = (ViewGroup) p.getParent();
                if (parent != null) parent.removeView(p);
            } catch (Throwable ignored) { }
            try { p.destroy(); } catch (Throwable ignored) { }
        });
    }

    // —— 外部文件交接 ——————————————————————————————————————————————

    private boolean handleExternalIntent(Intent intent) {
        // Returns true once the intent is taken over (copy started or permission requested); false
        // tells startApp to load the home page.
        if (intent == null) return false;
        String action = intent.getAction();
        Uri uri = null;
        if (Intent.ACTION_VIEW.equals(action)) {
            uri = intent.getData();
        } else if (Intent.ACTION_SEND.equals(action)) {
            // Some senders put the stream only in ClipData; in that case the first item is used
            // and the rest are ignored.
            Parcelable extra = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (extra instanceof Uri) uri = (Uri) extra;
            if (uri == null && intent.getClipData() != null
                    && intent.getClipData().getItemCount() > 0) {
                uri = intent.getClipData().getItemAt(0).getUri();
            }
        }
        if (uri == null) return false;

        String name = resolveDisplayName(uri);
        String mime = "";
        try { mime = getContentResolver().getType(uri); } catch (Throwable ignored) { }
        boolean looksLikeDesign = isDesignExt(name);
        // 名称或类型无法判断时先放行，复制后再按文件头检查
        boolean ambiguous = name.isEmpty()
                || "application/octet-stream".equalsIgnoreCase(mime)
                || "application/zip".equalsIgnoreCase(mime)
                || "application/x-zip-compressed".equalsIgnoreCase(mime)
                || "content".equalsIgnoreCase(uri.getScheme());
        // A content URI always counts as ambiguous, so it passes here and is checked by file
        // header after copying. Example: a content URI named "x.zip" is copied, then kept if it
        // starts with a ZIP-style signature and deleted otherwise.
        if (!looksLikeDesign && !isDesignMime(mime) && !ambiguous) {
            toast("CDR快应用 只支持 CDR / AI / PDF 文件");
            return false;
        }

        // The URI and name are parked in fields; onRequestPermissionsResult resumes the handoff
        // once the user answers.
        if (needsStoragePermission(uri)) {
            pendingUri = uri;
            pendingUriName = name;
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQ_READ_STORAGE);
            return true;
        }

        startHandoff(uri, name, looksLikeDesign);
        return true;
    }

    /**
     * Exact matches against known CDR MIME variants, plus any type ending in ".cdr" or starting
     * with the Corel ZCF draw document prefix.
     */
    private static boolean isCdrMime(String mime) {
        if (mime == null) return false;
        String m = mime.trim().toLowerCase(Locale.US);
        return m.endsWith(".cdr")
                || m.equals("application/x-cdr")
                || m.equals("application/cdr")
                || m.equals("application/vnd.corel-draw")
                || m.equals("application/x-coreldraw")
                || m.equals("application/coreldraw")
                || m.equals("application/x-cdr-file")
                || m.equals("application/cdr-file")
                || m.equals("application/x-cdr-drawing")
                || m.equals("image/x-cdr")
                || m.startsWith("application/x-vnd.corel.zcf.draw.document");
    }

    /**
     * Name-based test that decides whether startHandoff may skip the file-header check.
     */
    private static boolean isDesignExt(String name) {
        if (name == null) return false;
        String n = name.toLowerCase(Locale.US);
        return n.endsWith(".cdr") || n.endsWith(".ai") || n.endsWith(".pdf");
    }

    /**
     * Accepts the CDR types plus PDF, PostScript and Illustrator types; the input is trimmed and
     * lower-cased before comparing.
     */
    private static boolean isDesignMime(String mime) {
        if (mime == null) return false;
        String m = mime.trim().toLowerCase(Locale.US);
        return isCdrMime(m)
                || m.equals("application/pdf")
                || m.equals("application/x-pdf")
                || m.equals("application/postscript")
                || m.equals("application/illustrator")
                || m.equals("application/x-illustrator");
    }

    private boolean needsStoragePermission(Uri uri) {
        if (!"file".equalsIgnoreCase(uri.getScheme())) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) return false;
        return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        // The parked URI is cleared before acting so a repeated result cannot start a second copy.
        // On a cold start with no page loaded yet, a denial loads the home page so the screen is
        // not left empty.
        super.onRequestPermissionsResult(req, perms, results);
        if (req != REQ_READ_STORAGE) return;
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        Uri uri = pendingUri;
        String name = pendingUriName;
        pendingUri = null;
        pendingUriName = "";
        if (!granted) {
            toast("没有文件读取权限，无法打开该 CDR 文件");
            if (web != null && web.getUrl() == null) web.loadUrl(HOME_URL); // 冷启动时还没有页面
            return;
        }
        // The name-based flag is recomputed because it was not saved with the parked URI.
        if (uri != null) startHandoff(uri, name, isDesignExt(name));
    }

    private void startHandoff(Uri uri, String name, boolean allowUntypedExternal) {
        // Any 3D import in progress is cancelled first, which also stops its local file server.
        clearHandoff();
        android.util.Log.i(TAG, "handoff " + name + " scheme=" + uri.getScheme());
        toast("正在读取 " + name + "…");
        new Thread(() -> {
            File dest = null;
            String error = null;
            try {
                // The copy runs on its own thread into cache/import under the sanitized name; a
                // file with the same name is overwritten.
                InputStream in = getContentResolver().openInputStream(uri);
                if (in == null) throw new IllegalStateException("无法打开文件");
                File dir = new File(getCacheDir(), "import");
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new IllegalStateException("缓存目录不可用");
                }
                File target = new File(dir, sanitizeName(name));
                try (OutputStream out = new FileOutputStream(target)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                } finally {
                    in.close();
                }
                dest = target;
            } catch (Exception e) {
                error = e.getMessage();
                android.util.Log.w(TAG, "copy failed", e);
            }
            final File finalDest = dest;
            final String finalError = error;
            final String finalName = displayName(name, dest);
            ui.post(() -> {
                if (finalDest == null) {
                    toast("读取失败：" + (finalError == null ? "未知错误" : finalError));
                    web.loadUrl(HOME_URL);
                } else if (!allowUntypedExternal && !looksLikeDesignFile(finalDest)) {
                    finalDest.delete();
                    toast("该文件不是 CDR / AI / PDF，已取消导入");
                    web.loadUrl(HOME_URL);
                } else {
                    openLocalInDesign(finalDest, finalName);
                }
            });
        }, "cdr-file-copy").start();
    }

    /**
     * Resets every per-import field, draws a new token, tries to start the local file server (a
     * failure only leaves the fallback empty), then navigates or probes via open3dOrInject.
     */
    private void beginImport(File file, String name) {
        pendingFile = file;
        pendingName = name;
        handoffAt = System.currentTimeMillis();
        loginPrompted = false;
        importDispatched = false;
        importToken = newImportToken();
        try {
            server = new LocalFileServer(file);
            server.start();
        } catch (Exception e) {
            server = null;
            android.util.Log.w(TAG, "local file server failed", e);
        }
        open3dOrInject();
        android.util.Log.i(TAG, "import " + name);
    }

    /**
     * Hex of the low 48 bits of a random long followed by hex of a random int, without zero
     * padding, so lengths vary. Example: 0x1a2b3c4d5e6f and -1 give "1a2b3c4d5e6fffffffff" (20
     * characters).
     */
    private String newImportToken() {
        return Long.toHexString(random.nextLong() & 0xFFFFFFFFFFFFL)
                + Integer.toHexString(random.nextInt());
    }

    /** 已在 3D 站点（非登录页）则延迟探测登录态；在登录页则提示登录；否则加载 3D 站点。 */
    private void open3dOrInject() {
        // On a 3D page other than the login page, a probe starts after 800 ms; on the login page
        // only a toast appears; anywhere else the 3D site is loaded and onShellPageFinished takes
        // over.
        String cur = web.getUrl() == null ? "" : web.getUrl();
        Uri u = Uri.parse(cur);
        String host = u.getHost();
        String path = u.getPath() == null ? "" : u.getPath();
        if (is3dHost(host) && !path.contains("login")) {
            ui.postDelayed(this::probeLoginThenImport, 800);
        } else if (is3dHost(host)) {
            toast("请先登录 3D 建模，登录成功后会自动导入");
        } else {
            web.loadUrl(APP3D_URL);
        }
    }

    /**
     * Entry point with a fresh retry count; onShellPageFinished starts a new chain on every
     * finished 3D page.
     */
    private void probeLoginThenImport() { probeLoginThenImport(0); }

    private void probeLoginThenImport(int tries) {
        // The script returns token, hostname and pathname joined by '|'; evaluateJavascript hands
        // back that string JSON-encoded, which is why the value is unquoted below.
        if (pendingFile == null || web == null) return;
        // 读取登录 token、hostname、pathname，以 '|' 分隔
        web.evaluateJavascript(
            "(function(){try{var t=localStorage.getItem('ade_token')||sessionStorage.getItem('ade_token')||'';return t+'|'+location.hostname+'|'+location.pathname;}catch(e){return '||'}})()",
            val -> {
                if (pendingFile == null) return;
                String t = val == null ? "" : val;
                // Wrapping the quoted value in brackets lets JSONArray parse the JSON string
                // literal. Example: the raw value "\"t0k|3d.host|/home\"" becomes
                // t0k|3d.host|/home.
                if (t.length() >= 2 && t.charAt(0) == '"') {
                    try { t = new org.json.JSONArray("[" + t + "]").getString(0); } catch (Exception e) { t = ""; }
                }
                // 分割：token|hostname|pathname
                String[] parts = t.split("\\|", 3);
                // The split limit of 3 keeps any '|' in the path inside pathname. A token must be
                // longer than two characters and not the text "null" to count as logged in.
                String token = parts.length > 0 ? parts[0] : "";
                String hostname = parts.length > 1 ? parts[1] : "";
                String pathname = parts.length > 2 ? parts[2] : "";
                if (token.length() > 2 && !"null".equals(token)) {
                    injectImport();
                } else if (pathname.contains("login")) {
                    if (!loginPrompted) {
                        loginPrompted = true;
                        toast("请先登录 3D 建模，登录成功后会自动导入");
                    }
                } else if (!is3dHost(hostname)) {
                    // 还不在 3D 站点：继续轮询
                    if (tries < 15) {
                        ui.postDelayed(() -> probeLoginThenImport(tries + 1), 800);
                    } else {
                        // 超时仍未到 3D 站点，直接跳登录页
                        web.loadUrl(APP3D_LOGIN_URL);
                    }
                } else if (tries < 10) {
                    ui.postDelayed(() -> probeLoginThenImport(tries + 1), 800);
                } else {
                    if (!loginPrompted) {
                        loginPrompted = true;
                        toast("请先登录 3D 建模，登录成功后会自动导入");
                    }
                    web.loadUrl(APP3D_LOGIN_URL);
                }
            }
        );
    }

    /** 导入进行中时，页面加载完成后检查超时；在 3D 登录页提示登录，其余 3D 页面延迟探测后注入。 */
    private void onShellPageFinished(String url) {
        // Runs on every finished page while an import is pending; the timeout is measured from
        // handoffAt, and a timed-out handoff is cleared before any other check.
        if (pendingFile == null) return;
        if (url == null) url = "";
        android.util.Log.i(TAG, "page finished host="
                + Uri.parse(url).getHost() + " path=" + Uri.parse(url).getPath());
        if (System.currentTimeMillis() - handoffAt > HANDOFF_TIMEOUT_MS) {
            toast("导入超时，请重新打开 CDR 文件");
            clearHandoff();
            return;
        }
        Uri u = Uri.parse(url);
        String host = u.getHost();
        if (host != null && is3dHost(host)) {
            String path = u.getPath() == null ? "" : u.getPath();
            if (path.contains("login")) {
                if (!loginPrompted) {
                    loginPrompted = true;
                    toast("请先登录 3D 建模，登录成功后会自动导入");
                }
                return;
            }
            // Login pages only get the one-time toast; other 3D pages are probed after 1.5 s.
            ui.postDelayed(() -> probeLoginThenImport(), 1500);
        }
    }

    /**
     * At most one drop script per handoff; the local server URL is passed as a fallback, or an
     * empty string when the server did not start.
     */
    private void injectImport() {
        if (pendingFile == null || web == null || importDispatched) return;
        importDispatched = true;
        String fallback = server == null ? "" : server.getUrl();
        web.evaluateJavascript(buildDropScript(importToken, fallback, pendingName), null);
    }

    /**
     * 导入脚本：先从当前站点的导入端点取文件，失败再从本地文件服务取；
     * 然后模拟拖放，扫描页面文字判断是否被接收，最多尝试 8 次，
     * 结果经 CDRBridge.onImportStatus 回报。
     */
    private String buildDropScript(String token, String fallbackFileUrl, String fileName) {
        // JSONObject.quote turns each value into a quoted, escaped string that is inserted
        // directly as a JavaScript string literal.
        String tok = JSONObject.quote(token);
        String fb = JSONObject.quote(fallbackFileUrl == null ? "" : fallbackFileUrl);
        // The script guards against running twice, fetches the file from the intercepted
        // same-origin path and then the fallback, and fires dragenter/dragover/drop on window. The
        // first attempt comes 600 ms after the fetch, then one every 2.5 s, up to 8; after each,
        // page text is scanned for marker phrases or the file name. It reports OK, NOAUTH,
        // NO_MARKER or ERR:<message>.
        return "(function(){"
            + "if(window.__cdrImportRunning)return;"
            + "window.__cdrImportRunning=true;"
            + "var fileName=" + JSONObject.quote(fileName) + ";"
            + "var token=" + tok + ";"
            + "var fallbackUrl=" + fb + ";"
            + "var seenFlag=false;"
            + "var noauth=false;"
            + "function report(s){try{CDRBridge.onImportStatus(s);}catch(e){}}"
            + "function text(){try{return(document.body&&document.body.innerText)||'';}catch(e){return '';}}"
            + "function scan(){if(seenFlag)return;"
            + "var t=text();"
            + "if(t.indexOf('请先登录')>=0){noauth=true;seenFlag=true;return;}"
            + "if(t.indexOf('正在上传')>=0||t.indexOf('转换中')>=0||t.indexOf('CDR 导入失败')>=0"
            + "||t.indexOf('导不进来')>=0||t.indexOf('上一个文件还在转换')>=0"
            + "||t.indexOf('积分')>=0||t.indexOf(fileName)>=0)seenFlag=true;}"
            + "try{var mo=new MutationObserver(scan);mo.observe(document.body,{childList:true,subtree:true,characterData:true});}catch(e){}"
            + "function done(s){window.__cdrImportRunning=false;report(s);}"
            + "function fire(file){try{var dt=new DataTransfer();dt.items.add(file);"
            + "window.dispatchEvent(new DragEvent('dragenter',{bubbles:true,cancelable:true,dataTransfer:dt}));"
            + "window.dispatchEvent(new DragEvent('dragover',{bubbles:true,cancelable:true,dataTransfer:dt}));"
            + "window.dispatchEvent(new DragEvent('drop',{bubbles:true,cancelable:true,dataTransfer:dt}));"
            + "return true;}catch(e){return false;}}"
            + "function load(url){return fetch(url,{cache:'no-store'}).then(function(r){"
            + "if(!r.ok)throw new Error('HTTP '+r.status);"
            + "if(!r.headers.get('X-CDR-Import'))throw new Error('NOROUTE');"
            + "return r.arrayBuffer();});}"
            + "var primary=location.origin+'/__cdr_import__/'+token+'/'+encodeURIComponent(fileName);"
            + "load(primary)"
            + ".catch(function(){if(!fallbackUrl)throw new Error('NOFILE');return load(fallbackUrl);})"
            + ".then(function(buf){"
            + "var file;try{file=new File([buf],fileName,{type:'application/octet-stream'});}"
            + "catch(e){done('ERR:当前浏览器不支持导入');return;}"
            + "var tries=0;"
            + "function tick(){tries++;if(!fire(file)){done('ERR:当前浏览器不支持拖放导入');return;}"
            + "setTimeout(function(){scan();"
            + "if(seenFlag){done(noauth?'NOAUTH':'OK');return;}"
            + "if(tries>=8){done('NO_MARKER');return;}"
            + "tick();},2500);}"
            + "setTimeout(tick,600);"
            + "}).catch(function(e){done('ERR:'+(e&&e.message?e.message:e));});"
            + "})();";
    }

    /** 处理导入脚本回报的状态（主线程）。 */
    private void handleImportStatus(String status) {
        // Called on the main thread via Bridge.onImportStatus; a status arriving after the handoff
        // was cleared is ignored.
        if (pendingFile == null) return;
        android.util.Log.i(TAG, "import status " + status);
        if ("OK".equals(status)) {
            toast(pendingName + " 已交给 3D 建模导入");
            clearHandoff();
        } else if ("BUSY".equals(status)) {
            clearHandoff();
        } else if ("NOAUTH".equals(status)) {
            // NOAUTH keeps the pending file and sends the user to the login page unless the
            // current URL already contains "login"; importDispatched stays set.
            toast("登录已过期，请重新登录，登录成功后会自动导入");
            loginPrompted = true;
            // 不在登录页时跳转到登录页
            String cur = web != null && web.getUrl() != null ? web.getUrl() : "";
            if (web != null && !cur.contains("login")) web.loadUrl(APP3D_LOGIN_URL);
        } else if ("NO_MARKER".equals(status)) {
            toast("3D 建模没有响应导入，请确认已登录后重新打开文件");
            clearHandoff();
        } else if (status != null && status.startsWith("ERR:")) {
            // Everything after the "ERR:" prefix is shown to the user; other unrecognised statuses
            // are ignored and leave the handoff in place.
            toast("导入失败：" + status.substring(4));
            clearHandoff();
        }
    }

    /**
     * Called when a handoff starts, on final statuses, on timeout and in onDestroy; after it, both
     * servePendingImport and injectImport do nothing.
     */
    private void clearHandoff() {
        pendingFile = null;
        pendingName = "";
        handoffAt = 0;
        loginPrompted = false;
        importDispatched = false;
        importToken = "";
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * The provider's display name is preferred; otherwise the last path segment is cut after its
     * last '/' and then after its last ':'. Example: "primary:Download/a.cdr" gives "a.cdr".
     */
    private String resolveDisplayName(Uri uri) {
        String name = "";
        try {
            Cursor c = getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (idx >= 0) name = c.getString(idx);
                }
                c.close();
            }
        } catch (Exception ignored) { }
        String n = name == null ? "" : name.trim();
        if (n.isEmpty()) {
            String seg = uri.getLastPathSegment();
            if (seg == null) seg = "";
            int slash = seg.lastIndexOf('/');
            if (slash >= 0) seg = seg.substring(slash + 1);
            int colon = seg.lastIndexOf(':');
            if (colon >= 0) seg = seg.substring(colon + 1);
            n = seg;
        }
        return n;
    }

    /**
     * Path separators, reserved characters and line breaks become '_', and only the last 80
     * characters are kept so the extension survives. Example: "a/b:c.cdr" becomes "a_b_c.cdr"; an
     * empty result becomes "import.cdr".
     */
    private String sanitizeName(String name) {
        String s = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\r\\n]", "_").trim();
        if (s.length() > 80) s = s.substring(s.length() - 80);
        if (s.isEmpty()) s = "import.cdr";
        return s;
    }

    /**
     * Ensures the name ends in .cdr, .ai or .pdf by appending ".cdr" otherwise. Example:
     * "drawing.zip" becomes "drawing.zip.cdr".
     */
    private static String displayName(String raw, File file) {
        String n = raw == null ? "" : raw.trim();
        if (n.isEmpty()) n = file == null ? "import.cdr" : file.getName();
        String lower = n.toLowerCase(Locale.US);
        if (!lower.endsWith(".cdr") && !lower.endsWith(".ai") && !lower.endsWith(".pdf")) {
            n += ".cdr";
        }
        return n;
    }

    /**
     * Accepts a RIFF header whose form type at offset 8 starts with "CDR", or a ZIP-style "PK"
     * header whose third byte is 3, 5 or 7 and fourth is 4, 6 or 8. A single read that returns
     * fewer bytes fails the checks that need them.
     */
    private static boolean looksLikeCdr(File file) {
        if (file == null) return false;
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] head = new byte[12];
            int n = in.read(head);
            if (n >= 12
                    && head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F'
                    && head[8] == 'C' && head[9] == 'D' && head[10] == 'R') {
                return true;
            }
            if (n >= 4 && head[0] == 'P' && head[1] == 'K'
                    && (head[2] == 3 || head[2] == 5 || head[2] == 7)
                    && (head[3] == 4 || head[3] == 6 || head[3] == 8)) {
                return true;
            }
            return false;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Falls back to checking for a PDF ("%PDF") or PostScript ("%!PS") header when looksLikeCdr
     * fails; only the first four of the five bytes read are used.
     */
    private static boolean looksLikeDesignFile(File file) {
        if (looksLikeCdr(file)) return true;
        if (file == null) return false;
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] head = new byte[5];
            int n = in.read(head);
            if (n >= 4 && head[0] == '%' && head[1] == 'P' && head[2] == 'D' && head[3] == 'F') {
                return true;
            }
            return n >= 4 && head[0] == '%' && head[1] == '!'
                    && head[2] == 'P' && head[3] == 'S';
        } catch (IOException ignored) {
            return false;
        }
    }

    /** 把外部传入的本地文件移入设计暂存目录并登记为待打开的设计文件，
     *  然后加载设计应用页。 */
    private void openLocalInDesign(File srcFile, String displayName) {
        // The copied file is moved under a fresh token name; if rename fails it is copied and the
        // source deleted. If the copy fails, the method returns before registering anything, and
        // the source stays in the import directory.
        String tok = newImportToken();
        File dir = designImportDir != null ? designImportDir : new File(getCacheDir(), "design_import");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        File dest = new File(dir, "design_" + tok + ".bin");
        boolean moved = srcFile.renameTo(dest);
        if (!moved) {
            // 重命名失败时改为复制
            try (InputStream in = new FileInputStream(srcFile);
                 OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } catch (Exception e) {
                android.util.Log.w(TAG, "design handoff copy failed", e);
                toast("打开失败：" + (e.getMessage() == null ? "复制文件失败" : e.getMessage()));
                return;
            }
            try { srcFile.delete(); } catch (Throwable ignored) {}
        }
        File prev = pendingDesignFile;
        pendingDesignFile = dest;
        pendingDesignName = displayName;
        designToken = tok;
        // Registration mirrors beginDesignOpen: file, name and token are replaced and the earlier
        // file is deleted before the design shell loads.
        if (prev != null && prev != dest) try { prev.delete(); } catch (Throwable ignored) {}
        android.util.Log.i(TAG, "external design open " + displayName + " bytes=" + dest.length());
        if (web != null) web.loadUrl(DESIGN_SHELL_URL);
    }

    // —— 其他 ——————————————————————————————————————————————————

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; the activity handles it only when there is no page
        // to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && web != null && web.canGoBack()) {
            web.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Stops any import server, answers a waiting file chooser with null, then destroys the
        // WebView and nulls it so posted work and evalInWeb skip it.
        clearHandoff();
        if (filePathCallback != null) { filePathCallback.onReceiveValue(null); filePathCallback = null; }
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }

    /**
     * Always posted to the main looper, so it is safe to call from bridge and worker threads.
     */
    private void toast(final String s) {
        ui.post(() -> Toast.makeText(this, s, Toast.LENGTH_LONG).show());
    }

    /**
     * The extra is removed after reading, so a later look at the same intent yields null.
     */
    private String consumeShortcutUrl(Intent intent) {
        if (intent == null) return null;
        String url = intent.getStringExtra(EXTRA_SHORTCUT_URL);
        intent.removeExtra(EXTRA_SHORTCUT_URL);
        return normalizeShortcutUrl(url);
    }

    /**
     * A path starting with "/" is resolved against BASE_URL; any absolute URL must have an owned
     * host. Example: "/app/market" becomes BASE_URL + "/app/market", while a URL on another host
     * returns null.
     */
    private String normalizeShortcutUrl(String url) {
        String s = url == null ? "" : url.trim();
        if (s.isEmpty()) return null;
        Uri uri = Uri.parse(s.startsWith("/") ? BASE_URL + s : s);
        String host = uri.getHost();
        if (host == null) return null;
        if (!isOwnedHost(host)) return null;
        return uri.toString();
    }

    /**
     * Whitespace runs collapse to one space and the label is cut by code points, so surrogate
     * pairs are not split; an empty name becomes the default label.
     */
    private String shortcutLabel(String name, int maxLength) {
        String s = name == null ? "" : name.trim().replaceAll("\\s+", " ");
        if (s.isEmpty()) s = "应用";
        if (s.codePointCount(0, s.length()) <= maxLength) return s;
        return s.substring(0, s.offsetByCodePoints(0, maxLength));
    }

    /**
     * Uses appId when present, otherwise the URL, hashed to hex, so pinning the same app again
     * reuses its ID; distinct keys can share a 32-bit hash.
     */
    private static String shortcutId(String appId, String url) {
        String key = appId == null ? "" : appId.trim();
        if (key.isEmpty()) key = url == null ? "" : url;
        return "app_" + Integer.toHexString(key.hashCode());
    }

    /**
     * Targets this activity with the shortcut action; only the URL extra is read back, by
     * consumeShortcutUrl from startApp or onNewIntent.
     */
    private Intent buildShortcutIntent(String url, String appId) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(ACTION_SHORTCUT);
        intent.putExtra(EXTRA_SHORTCUT_URL, url);
        intent.putExtra(EXTRA_SHORTCUT_APP, appId == null ? "" : appId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Runs on a background thread. Only https is fetched, after relative paths are resolved
     * against BASE_URL, and bodies over 3 MiB are dropped. Example: a 2000×1500 image gets
     * inSampleSize 4 (2000→1000→500 ≤ 512), decodes to 500×375, and is center-cropped to 375×375
     * at x offset 62.
     */
    private Bitmap downloadShortcutBitmap(String iconUrl) {
        String url = iconUrl == null ? "" : iconUrl.trim();
        if (url.isEmpty()) return null;
        if (url.startsWith("/")) url = BASE_URL + url;
        if (!url.toLowerCase(Locale.US).startsWith("https://")) return null;

        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new java.net.URL(url).openConnection();
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(6000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Accept", "image/*");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            in = conn.getInputStream();
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) {
                bout.write(buf, 0, n);
                if (bout.size() > 3 * 1024 * 1024) return null;
            }
            byte[] data = bout.toByteArray();

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            int sample = 1;
            // When bounds decoding fails the dimensions are negative, the sample stays 1, and the
            // full decode below returns null.
            int largest = Math.max(bounds.outWidth, bounds.outHeight);
            while (largest / sample > 512) sample *= 2;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap src = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            if (src == null) return null;
            int edge = Math.min(src.getWidth(), src.getHeight());
            if (edge <= 0) return null;
            Bitmap square = Bitmap.createBitmap(src,
                    (src.getWidth() - edge) / 2,
                    (src.getHeight() - edge) / 2,
                    edge,
                    edge);
            // createBitmap may return the source itself; the source is recycled only when a new
            // cropped bitmap was made.
            if (square != src) src.recycle();
            return adaptiveShortcutIcon(square);
        } catch (Throwable t) {
            android.util.Log.w(TAG, "shortcut icon failed", t);
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Throwable ignored) {}
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * 把图标缩放到 384px 画布的中央区域；背景取左上角像素颜色，
     * 该像素不完全不透明时用白色。
     */
    private static Bitmap adaptiveShortcutIcon(Bitmap source) {
        // The icon fills the central 58% of a 384 px canvas: inner = round(222.72) = 223 and left
        // = (384 − 223) / 2 = 80. A corner pixel that is not fully opaque gives a white
        // background. The source bitmap is recycled.
        int size = 384;
        int inner = Math.round(size * 0.58f);
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        int bg = source.getPixel(0, 0);
        if (Color.alpha(bg) != 255) bg = Color.WHITE;
        canvas.drawColor(bg);
        int left = (size - inner) / 2;
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, null,
                new Rect(left, left, left + inner, left + inner),
                paint);
        source.recycle();
        return out;
    }

    /**
     * Launcher broadcast used below API 26; "duplicate" false asks the launcher not to add a
     * second copy, and a missing bitmap leaves the icon choice to the launcher.
     */
    @SuppressWarnings("deprecation")
    private void pinLegacyShortcut(String label, Bitmap bitmap, String url, String appId) {
        try {
            Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            install.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
            install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, buildShortcutIntent(url, appId));
            install.putExtra("duplicate", false);
            if (bitmap != null) {
                install.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
            }
            sendBroadcast(install);
        } catch (Throwable t) {
            android.util.Log.w(TAG, "legacy shortcut failed", t);
            toast("当前桌面不支持添加快捷方式");
        }
    }

    /** 导入脚本回报状态用的 JS 桥。 */
    public class Bridge {
        /**
         * Runs on a binder thread, so the status is handed to the main thread; calls while
         * ownedPage is false are dropped.
         */
        @JavascriptInterface
        public void onImportStatus(final String status) {
            if (!ownedPage) return;
            ui.post(() -> handleImportStatus(status));
        }
    }

    /** 微信 SDK 实例（onCreate 里创建）。 */
    private IWXAPI wxApi;

    /** 微信登录 / 支付的 JS 桥；结果经 notifyWxLogin / notifyWxPay 回传页面。 */
    public class WxBridge {
        /**
         * Results of login and pay arrive later through notifyWxLogin and notifyWxPay; these
         * methods return only whether the request was sent.
         */
        @JavascriptInterface
        public boolean isInstalled() {
            if (!ownedPage) return false;
            try { return wxApi != null && wxApi.isWXAppInstalled(); }
            catch (Throwable t) { return false; }
        }

        @JavascriptInterface
        public boolean login(String state) {
            if (!ownedPage) return false;
            try {
                com.tencent.mm.opensdk.modelmsg.SendAuth.Req req =
                        new com.tencent.mm.opensdk.modelmsg.SendAuth.Req();
                // The page's state is passed through unchanged (null becomes empty), so the page
                // can match it against the state echoed back in notifyWxLogin.
                req.scope = "snsapi_userinfo";
                req.state = state == null ? "" : state;
                boolean ok = wxApi.sendReq(req);
                if (!ok) toast("未安装微信或微信版本过低");
                return ok;
            } catch (Throwable t) {
                android.util.Log.w(TAG, "wx login failed", t);
                return false;
            }
        }

        @JavascriptInterface
        public boolean pay(String appId, String partnerId, String prepayId,
                           String packageValue, String nonceStr, String timeStamp, String sign) {
            if (!ownedPage) return false;
            try {
                com.tencent.mm.opensdk.modelpay.PayReq req =
                        new com.tencent.mm.opensdk.modelpay.PayReq();
                // Missing appId and packageValue fall back to WX_APP_ID and "Sign=WXPay"; the
                // other payment fields are passed unchanged.
                req.appId = (appId == null || appId.length() == 0) ? WX_APP_ID : appId;
                req.partnerId = partnerId;
                req.prepayId = prepayId;
                req.packageValue = (packageValue == null || packageValue.length() == 0)
                        ? "Sign=WXPay" : packageValue;
                req.nonceStr = nonceStr;
                req.timeStamp = timeStamp;
                req.sign = sign;
                boolean ok = wxApi.sendReq(req);
                if (!ok) toast("未安装微信或微信版本过低");
                return ok;
            } catch (Throwable t) {
                android.util.Log.w(TAG, "wx pay failed", t);
                return false;
            }
        }
    }

    /** 在主线程对当前实例的 WebView 执行脚本。 */
    private static void evalInWeb(final String js) {
        // Static so SDK callbacks outside this activity can reach the page; the weak reference
        // lets a destroyed activity be collected, and the posted block skips it when finishing or
        // its WebView is null.
        MainActivity a = (sInstance == null) ? null : sInstance.get();
        if (a == null) return;
        a.ui.post(() -> {
            if (a.web == null || a.isFinishing()) return;
            try { a.web.evaluateJavascript(js, null); }
            catch (Throwable t) { android.util.Log.w(TAG, "evalInWeb failed", t); }
        });
    }

    /**
     * Set in onCreate; read only by evalInWeb.
     */
    private static WeakReference<MainActivity> sInstance;

    /** 登录结果回传页面的 window.CDRWx.onLogin。*/
    public static void notifyWxLogin(int errCode, String code, String state) {
        // Values are inserted as quoted JS strings, and the call runs only if the page defines the
        // handler. Example: errCode 0, code "c1", state "s" run onLogin(0,"c1","s").
        evalInWeb("window.CDRWx&&window.CDRWx.onLogin&&window.CDRWx.onLogin("
                + errCode + "," + JSONObject.quote(code == null ? "" : code)
                + "," + JSONObject.quote(state == null ? "" : state) + ")");
    }

    /** 支付结果回传页面的 window.CDRWx.onPay。*/
    public static void notifyWxPay(int errCode, String prepayId, String returnCode, String returnMsg) {
        // Same pattern as notifyWxLogin with four values; null strings are sent as empty strings.
        evalInWeb("window.CDRWx&&window.CDRWx.onPay&&window.CDRWx.onPay("
                + errCode + "," + JSONObject.quote(prepayId == null ? "" : prepayId)
                + "," + JSONObject.quote(returnCode == null ? "" : returnCode)
                + "," + JSONObject.quote(returnMsg == null ? "" : returnMsg) + ")");
    }

    /** 设计页用的 JS 桥（CDRNative）。 */
    public class DesignBridge {
        /** 返回待打开设计文件的 {url,name} JSON；没有时返回 "null"。 */
        @JavascriptInterface
        public String getPendingFile() {
            // Returns a JSON object with the pending file's URL and name, or the text "null".
            // Nothing is cleared, so repeated calls return the same file until
            // clearDesignPendingOffPage or a new file replaces it.
            if (!ownedPage) return "null";
            File f = pendingDesignFile;
            String tok = designToken;
            if (f == null || tok.isEmpty() || !f.isFile()) return "null";
            try {
                JSONObject o = new JSONObject();
                o.put("url", BASE_URL + DESIGN_PENDING_PATH + tok + "/f.bin");
                o.put("name", pendingDesignName);
                return o.toString();
            } catch (Throwable t) {
                return "null";
            }
        }

        /** 下载 http(s) 链接并在设计页打开。 */
        @JavascriptInterface
        public void openInDesign(String url, String name) {
            // Only http and https URLs are accepted; beginDesignOpen ignores the call while
            // another fetch runs.
            if (!ownedPage) return;
            if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) return;
            beginDesignOpen(url, name);
        }
    }

    /** 结果超过 40 条时，清理超过 5 分钟未取走的结果。 */
    private void pruneLanResults() {
        // Nothing is pruned below 40 entries. Values without a parseable timestamp get ts 0 and
        // are removed; iterator removal is supported by ConcurrentHashMap.
        if (lanResults.size() < 40) return;
        long now = System.currentTimeMillis();
        java.util.Iterator<java.util.Map.Entry<String, String>> it = lanResults.entrySet().iterator();
        while (it.hasNext()) {
            String v = it.next().getValue();
            int nl = v == null ? -1 : v.indexOf('\n');
            long ts = 0;
            try { if (nl > 0) ts = Long.parseLong(v.substring(0, nl)); } catch (Throwable ignored) { }
            if (now - ts > LAN_RESULT_TTL) it.remove();
        }
    }

    /**
     * Builds a fixed status object: the current version from UpdateChecker, no latest version, no
     * update, not checking, and store set to true.
     */
    private String storeStatusJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("current", UpdateChecker.currentVersionName(this));
            o.put("latest", "");
            o.put("hasUpdate", false);
            o.put("checking", false);
            o.put("store", true);
        } catch (Throwable ignored) { }
        return o.toString();
    }

    /** 局域网代理：用原生 HTTP 请求私有地址，结果由页面经 poll(requestId) 轮询取回（status/text）。 */
    public class LanBridge {
        /**
         * The request ID must be 1–64 characters, and the URL must be plain http to a private host
         * with path exactly /w/api or /w/ping. A non-null body, even an empty one, makes it a JSON
         * POST; redirects are not followed.
         */
        @JavascriptInterface
        public void req(final String id, final String url, final String body) {
            if (!ownedPage) return;
            if (id == null || id.length() == 0 || id.length() > 64 || url == null) return;
            // 只代理私有地址 host 的 /w/api、/w/ping
            Uri lu;
            try { lu = Uri.parse(url); } catch (Throwable t) { return; }
            String ls = lu.getScheme() == null ? "" : lu.getScheme().toLowerCase(Locale.US);
            String lh = lu.getHost();
            String lp = lu.getPath();
            if (!"http".equals(ls) || lh == null || lp == null || !isPrivateHost(lh)) return;
            if (!(lp.equals("/w/api") || lp.equals("/w/ping"))) return;
            pruneLanResults();
            // Each accepted request gets its own thread; the result is stored under the page's ID,
            // and a repeated ID overwrites an unread result.
            final boolean post = body != null;
            new Thread(() -> {
                int status = 0; String text = "";
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new java.net.URL(url).openConnection();
                    c.setConnectTimeout(5000);
                    c.setReadTimeout(165000);
                    c.setInstanceFollowRedirects(false);
                    if (post) {
                        c.setRequestMethod("POST");
                        c.setDoOutput(true);
                        c.setRequestProperty("Content-Type", "application/json");
                        OutputStream os = c.getOutputStream();
                        os.write(body.getBytes("UTF-8"));
                        os.close();
                    }
                    status = c.getResponseCode();
                    // For status 400 and above the error stream is read, so the page still gets
                    // the body. If the body passes 16 MiB, the exception leaves the status as read
                    // and the text empty, e.g. {"status":200,"text":""}.
                    InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
                    if (in != null) {
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        byte[] buf = new byte[65536]; int n; long total = 0;
                        while ((n = in.read(buf)) > 0) {
                            total += n;
                            if (total > (16 << 20)) throw new IOException("响应过大");
                            bo.write(buf, 0, n);
                        }
                        in.close();
                        text = new String(bo.toByteArray(), "UTF-8");
                    }
                } catch (Throwable t) {
                    android.util.Log.w(TAG, "lan req failed: " + t.getClass().getSimpleName());
                } finally {
                    if (c != null) try { c.disconnect(); } catch (Throwable ignored) { }
                }
                try {
                    JSONObject res = new JSONObject();
                    res.put("status", status);
                    res.put("text", text);
                    lanResults.put(id, System.currentTimeMillis() + "\n" + res.toString());
                } catch (Throwable ignored) { }
            }).start();
        }

        /**
         * Returns "" while the request is unfinished or unknown; a result is removed on first
         * read, and the timestamp prefix is stripped.
         */
        @JavascriptInterface
        public String poll(String id) {
            if (!ownedPage) return "";
            if (id == null) return "";
            String v = lanResults.remove(id);
            if (v == null) return "";
            int nl = v.indexOf('\n');
            return nl >= 0 ? v.substring(nl + 1) : "";
        }

        /** 下载私有地址上的 /w/file 到缓存并复制到剪贴板；结果经 poll(id) 取回。 */
        @JavascriptInterface
        public void copyFile(final String id, final String url, final String suggestedName) {
            // Shares fetchClip with shareFile; the flag picks clipboard over the share sheet.
            if (!ownedPage) return;
            fetchClip(id, url, suggestedName, true);
        }

        /** 下载私有地址上的 /w/file 到缓存并调用系统分享；结果经 poll(id) 取回。 */
        @JavascriptInterface
        public void shareFile(final String id, final String url, final String suggestedName) {
            if (!ownedPage) return;
            fetchClip(id, url, suggestedName, false);
        }

        /**
         * Checked like req, but the path must be exactly /w/file. The name is sanitized, defaults
         * to "wxfile" and keeps its first 120 characters; files in cache/wxcopy older than ten
         * minutes are deleted before each fetch.
         */
        private void fetchClip(final String id, final String url, final String suggestedName, final boolean clip) {
            if (url == null) return;
            Uri u;
            try { u = Uri.parse(url); } catch (Throwable t) { return; }
            String s = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.US);
            String h = u.getHost();
            if (!"http".equals(s) || h == null || !isPrivateHost(h)) return;
            if (!"/w/file".equals(u.getPath())) return;
            String name = suggestedName == null ? "" : suggestedName.replaceAll("[\\\\/:*?\"<>|\\r\\n]", "_").trim();
            if (name.length() == 0) name = "wxfile";
            if (name.length() > 120) name = name.substring(0, 120);
            final String fname = name;
            new Thread(() -> {
                File out = null;
                try {
                    File dir = new File(getCacheDir(), "wxcopy");
                    if (!dir.exists()) dir.mkdirs();
                    File[] left = dir.listFiles(); // 清理超过 10 分钟的旧文件
                    long nowMs = System.currentTimeMillis();
                    if (left != null) for (File f : left) {
                        if (nowMs - f.lastModified() > 10 * 60 * 1000L) f.delete();
                    }
                    out = new File(dir, fname);
                    HttpURLConnection c = (HttpURLConnection) new java.net.URL(url).openConnection();
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(60000);
                    c.setInstanceFollowRedirects(false);
                    InputStream in = null;
                    FileOutputStream fo = null;
                    try {
                        int sc = c.getResponseCode();
                        if (sc != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + sc);
                        in = c.getInputStream();
                        fo = new FileOutputStream(out);
                        byte[] buf = new byte[65536]; int n; long total = 0;
                        while ((n = in.read(buf)) > 0) {
                            total += n;
                            // Downloads over 200 MiB (200L << 20 bytes) are aborted; the catch
                            // below deletes the partial file and records status 0 with "err:" and
                            // the message.
                            if (total > (200L << 20)) throw new IOException("文件过大");
                            fo.write(buf, 0, n);
                        }
                        fo.close(); in.close();
                    } finally {
                        if (fo != null) try { fo.close(); } catch (IOException ignored) {}
                        if (in != null) try { in.close(); } catch (IOException ignored) {}
                        c.disconnect();
                    }
                    final File f0 = out;
                    ui.post(() -> {
                        try {
                            // MIME type and content URI come from ApkProvider; the clipboard item
                            // and the share intent both carry that URI, and the share grants read
                            // access to the receiver.
                            String mime = ApkProvider.mimeOf(f0.getName());
                            Uri uri = ApkProvider.uriForCopy(f0);
                            if (clip) {
                                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                if (cm == null) { toast("系统剪贴板不可用"); return; }
                                cm.setPrimaryClip(new ClipData(
                                        new ClipDescription(f0.getName(), new String[]{mime}),
                                        new ClipData.Item(uri)));
                                if (mime.startsWith("image/")) toast("已复制图片，去微信里粘贴");
                                else toast("已复制 " + f0.getName() + "，去微信里粘贴");
                            } else {
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType(mime);
                                share.putExtra(Intent.EXTRA_STREAM, uri);
                                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(Intent.createChooser(share, "发送到微信"));
                            }
                        } catch (Throwable t) {
                            android.util.Log.w(TAG, "clip ui failed", t);
                            toast("操作失败，请重试");
                        }
                    });
                    // Recorded as soon as the file is saved, before the posted clipboard or share
                    // step runs, so a failure there shows only a toast.
                    clipResult(id, 200, "ok");
                } catch (Throwable t) {
                    android.util.Log.w(TAG, "clip fetch failed", t);
                    if (out != null) try { out.delete(); } catch (Throwable ig) { }
                    final String m = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
                    ui.post(() -> toast("获取文件失败：" + m));
                    clipResult(id, 0, "err:" + m);
                }
            }).start();
        }

        /** 记录 copy/share 结果，供 poll 取回。 */
        private void clipResult(String id, int status, String text) {
            // Same storage format as req, so poll returns copy and share results the same way.
            if (id == null) return;
            try {
                pruneLanResults();
                JSONObject res = new JSONObject();
                res.put("status", status);
                res.put("text", text);
                lanResults.put(id, System.currentTimeMillis() + "\n" + res.toString());
            } catch (Throwable ignored) { }
        }

        /** 把私有地址上的 /w/file 交给系统下载管理器。 */
        @JavascriptInterface
        public void download(final String url, final String suggestedName) {
            // Same URL and name checks as fetchClip, but the system download manager performs the
            // transfer into public Downloads with a generic binary MIME type.
            if (!ownedPage) return;
            if (url == null) return;
            Uri u;
            try { u = Uri.parse(url); } catch (Throwable t) { return; }
            String s = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.US);
            String h = u.getHost();
            if (!"http".equals(s) || h == null || !isPrivateHost(h)) return;
            if (!"/w/file".equals(u.getPath())) return;
            String name = suggestedName == null ? "" : suggestedName.replaceAll("[\\\\/:*?\"<>|\\r\\n]", "_").trim();
            if (name.length() == 0) name = "wxfile";
            if (name.length() > 120) name = name.substring(0, 120);
            final String fname = name;
            ui.post(() -> {
                try {
                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                    req.setTitle(fname);
                    req.setDescription("来自 CDR快应用");
                    req.setMimeType("application/octet-stream");
                    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fname);
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    if (dm == null) { toast("系统下载服务不可用"); return; }
                    dm.enqueue(req);
                    toast("已开始下载 " + fname + "，完成后在通知栏打开");
                } catch (Throwable t) {
                    android.util.Log.w(TAG, "lan download failed", t);
                    toast("下载失败，请重试");
                }
            });
        }
    }

    /** 页面读取更新状态、触发检查与升级用的 JS 桥。 */
    public class UpdateBridge {
        /**
         * Returns UpdateChecker's status JSON as a string, or "" when the bridge is off.
         */
        @JavascriptInterface
        public String status() {
            if (!ownedPage) return "";
            return UpdateChecker.statusJson(MainActivity.this);
        }

        /** 手动检查更新，完成后把状态推给页面。 */
        @JavascriptInterface
        public void check() {
            // Runs on the main thread; when the check completes, pushUpdateStatus delivers the new
            // status to the page as an event.
            if (!ownedPage) return;
            runOnUiThread(() -> UpdateChecker.checkNow(MainActivity.this, () -> pushUpdateStatus()));
        }

        /** 立即升级。 */
        @JavascriptInterface
        public void upgrade() {
            if (!ownedPage) return;
            runOnUiThread(() -> UpdateChecker.upgradeNow(MainActivity.this));
        }
    }

    /** 把最新更新状态以 cdr:update 事件推给当前页面。 */
    void pushUpdateStatus() {
        // statusJson is inserted as raw script text for detail, so it must be a valid object
        // literal; pages listen for the "cdr:update" window event.
        if (web == null) return;
        String js = UpdateChecker.statusJson(this);
        web.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('cdr:update',{detail:" + js + "}))", null);
    }

    public class ShellBridge {
        /**
         * Below API 26 this reports true because pinning uses the legacy launcher broadcast, whose
         * support cannot be queried.
         */
        @JavascriptInterface
        public boolean canPinShortcut() {
            if (!ownedPage) return false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
            try {
                ShortcutManager sm = (ShortcutManager) getSystemService(SHORTCUT_SERVICE);
                return sm != null && sm.isRequestPinShortcutSupported();
            } catch (Throwable t) {
                return false;
            }
        }

        /**
         * Returns true once the icon download thread starts, not once the shortcut is pinned;
         * labels are cut to 10 and 40 code points and the target must pass normalizeShortcutUrl.
         */
        @JavascriptInterface
        public boolean pinShortcut(final String name, final String iconUrl,
                                   String url, final String appId) {
            if (!ownedPage) return false;
            final String target = normalizeShortcutUrl(url);
            if (target == null) return false;
            final String label = shortcutLabel(name, 10);
            final String longLabel = shortcutLabel(name, 40);
            final String id = shortcutId(appId, target);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                new Thread(() -> {
                    Bitmap bitmap = downloadShortcutBitmap(iconUrl);
                    ui.post(() -> pinLegacyShortcut(label, bitmap, target, appId));
                }, "cdr-shortcut-legacy").start();
                return true;
            }
            ShortcutManager sm = (ShortcutManager) getSystemService(SHORTCUT_SERVICE);
            if (sm == null || !sm.isRequestPinShortcutSupported()) return false;
            new Thread(() -> {
                Bitmap bitmap = downloadShortcutBitmap(iconUrl);
                ui.post(() -> {
                    if (isFinishing()) return;
                    try {
                        ShortcutInfo.Builder b = new ShortcutInfo.Builder(MainActivity.this, id)
                                .setShortLabel(label)
                                .setLongLabel(longLabel)
                                .setIcon(bitmap != null
                                        ? Icon.createWithAdaptiveBitmap(bitmap)
                                        : Icon.createWithResource(MainActivity.this,
                                        getApplicationInfo().icon))
                                .setIntent(buildShortcutIntent(target, appId));
                        ShortcutInfo info = b.build();
                        sm.requestPinShortcut(info, null);
                    } catch (Throwable t) {
                        android.util.Log.w(TAG, "pin shortcut failed", t);
                        toast("添加快捷方式失败");
                    }
                });
            }, "cdr-shortcut-pin").start();
            return true;
        }

        /**
         * Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" and some color names; an
         * unparseable value leaves the stored state and the status bar unchanged.
         */
        @JavascriptInterface
        public void setStatusBar(final String color, final boolean darkIcons) {
            if (!ownedPage) return;
            runOnUiThread(() -> {
                int c;
                try {
                    c = Color.parseColor(color);
                } catch (Throwable e) {
                    return;
                }
                statusBarCustom = true;
                statusBarColor = c;
                statusBarDarkIcons = darkIcons;
                applyStatusBar();
            });
        }

        /**
         * Drops the page color so applyStatusBar falls back to Fullscreen.show on this and every
         * later focus gain.
         */
        @JavascriptInterface
        public void resetStatusBar() {
            if (!ownedPage) return;
            runOnUiThread(() -> {
                statusBarCustom = false;
                applyStatusBar();
            });
        }
    }

}
