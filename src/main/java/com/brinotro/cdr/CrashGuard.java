/*
 * Keeps one crash report in the app's private files directory so a later launch can show it and
 * then discard it. install chains a default uncaught-exception handler that calls save before
 * passing the throwable on. save writes the text built by describe, readLast returns that text or
 * null, and clear deletes the file. describe can also be called directly to build the same report
 * for a caught exception.
 */
package com.brinotro.cdr;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 崩溃兜底：把崩溃诊断信息存到应用私有目录，下次启动时由 MainActivity 弹窗显示。
 */
public class CrashGuard {
    private static final String FILE_NAME = "last_crash.txt";

    /** 未捕获异常处理器每个进程只装一次；记录写到最近一次 install 的应用目录。 */
    private static volatile boolean installed;
    private static volatile Context appContext;

    /** 安装未捕获异常处理器：先保存崩溃记录，再交给原来的处理器。 */
    public static void install(Activity activity) {
        // Assigned before the installed check, so repeat calls still refresh it; the handler reads
        // the field when a crash happens instead of capturing a context once.
        appContext = activity.getApplicationContext();
        if (installed) return;
        installed = true;
        // The handler present at install time is captured so it still runs after the record is
        // saved; without this chain the throwable would stop here.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, t) -> {
            // Any failure while saving is ignored so that it cannot prevent the previous handler
            // from being called.
            try { save(appContext, t); } catch (Throwable ignored) { }
            if (previous != null) previous.uncaughtException(thread, t);
        });
    }

    /** 保存崩溃记录（覆盖上一条）。 */
    public static void save(Context ctx, Throwable t) {
        // An IOException is only logged, so save never throws to its caller; this matters because
        // the crash handler calls it.
        try (OutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), FILE_NAME))) {
            out.write(describe(ctx, t).getBytes("UTF-8"));
        } catch (IOException e) {
            android.util.Log.w("CDRQuickApp", "save crash failed", e);
        }
    }

    /** 上次的崩溃记录；没有时返回 null。 */
    public static String readLast(Context ctx) {
        File f = new File(ctx.getFilesDir(), FILE_NAME);
        if (!f.isFile()) return null;
        try (InputStream in = new FileInputStream(f)) {
            // The buffer is sized from the file length at this moment. The loop stops when the
            // buffer is full or read reaches end of stream, and only the n bytes actually read are
            // decoded, so an empty file gives an empty string, not null.
            byte[] buf = new byte[(int) f.length()];
            int n = 0, r;
            while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) n += r;
            return new String(buf, 0, n, "UTF-8");
        } catch (IOException e) {
            // A read failure is reported the same way as a missing record.
            return null;
        }
    }

    /**
     * The delete result is ignored, so clearing when no record exists is not an error.
     */
    public static void clear(Context ctx) {
        //noinspection ResultOfMethodCallIgnored
        new File(ctx.getFilesDir(), FILE_NAME).delete();
    }

    /** 给开发者看的诊断信息：应用版本、系统版本、机型和异常堆栈。 */
    public static String describe(Context ctx, Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The version line comes from UpdateChecker.currentVersionName, followed by the Android
        // release, API level and device maker and model.
        pw.println("应用版本：" + UpdateChecker.currentVersionName(ctx));
        pw.println("Android " + Build.VERSION.RELEASE + "（API " + Build.VERSION.SDK_INT + "）");
        pw.println("设备：" + Build.MANUFACTURER + " " + Build.MODEL);
        pw.println();
        // A null throwable still gives the header lines and the blank line, just without a stack
        // trace.
        if (t != null) t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
