/*
 * Launches MainActivity inside Robolectric from a plain main method and prints what a user would
 * see. main runs the single method launch through JUnitCore and exits with 0 or 1. launch starts
 * the stub update host and builds the launching intent from system properties. It then runs the
 * main looper for about four seconds while echoing each new toast. Finally it prints the loaded
 * page URL or the diagnostic screen's texts, plus any dialog still showing with its title, message
 * and visible buttons.
 */
package com.brinotro.cdr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * 启动器（不是测试）：在 Robolectric 宿主里代替 Android 启动 MainActivity，并打印用户会看到的内容。
 * 系统属性 start.target：文件路径或快捷方式 URL；start.updates：更新站点目录。文件用 ACTION_VIEW 打开，URL 按桌面快捷方式打开，
 * 都没有时按启动器图标打开。更新站点由 stubs/UpdateHost 提供，默认目录是 stubs/site。
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result r = new JUnitCore().run(Start.class);
        // Failures are only printed as stack traces, and the exit code tells a calling script
        // whether the launch threw.
        r.getFailures().forEach(f -> f.getException().printStackTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        String target = System.getProperty("start.target", "").trim();
        String updates = System.getProperty("start.updates", "").trim();
        // When start.updates is empty, the site directory comes from the stub.root system
        // property.
        stubs.UpdateHost.serve(new File(updates.isEmpty() ? System.getProperty("stub.root") : updates));

        // The launcher intent is the default. A target that is an existing file becomes
        // ACTION_VIEW on an absolute file Uri. Any other non-empty value, including a path that
        // does not exist, is sent as a shortcut URL through the shortcut action and extra.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (new File(target).isFile()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(target).getAbsoluteFile()));
        } else if (!target.isEmpty()) {
            intent = new Intent("com.brinotro.cdr.SHORTCUT").putExtra("cdr_shortcut_url", target);
        }
        // The explicit class name makes the intent resolve to MainActivity whatever action it
        // carries.
        intent.setClassName("com.brinotro.cdr", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        // 让主线程和应用自己的后台线程跑几秒
        int toasts = 0;
        // 40 rounds of 100 ms give about four seconds. Each round idles the main looper so posted
        // work runs, and the sleep gives the app's own background threads time to finish.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the toast count is compared, so when several toasts arrive in one round only
            // the latest is printed.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("提示：" + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(100);
        }

        // The first child of the content view is either the WebView or the fallback diagnostic
        // layout.
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        if (content instanceof WebView) {
            System.out.println("页面：" + shadowOf((WebView) content).getLastLoadedUrl());
        } else {
            System.out.println("诊断界面：");
            printTexts(content);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog can return a dialog that was already dismissed, so isShowing is
        // checked as well.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("弹窗：" + shadowOf(dialog).getTitle());
            System.out.println(shadowOf(dialog).getMessage());
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                // AlertDialog hides buttons that were never set, so only the ones the dialog
                // actually offers are printed.
                if (dialog.getButton(which).getVisibility() == View.VISIBLE) {
                    System.out.println("[" + dialog.getButton(which).getText() + "]");
                }
            }
        }
    }

    /**
     * Walks the view tree depth first and prints the text of every TextView, which includes
     * Buttons because they extend TextView.
     */
    private static void printTexts(View v) {
        if (v instanceof TextView) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
