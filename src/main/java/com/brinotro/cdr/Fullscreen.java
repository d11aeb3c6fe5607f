/*
 * Sets up the activity window so that content draws under a transparent status bar that stays
 * visible. show applies the whole default look and ends by calling setLightStatusBar.
 * setLightStatusBar can also be called alone later to switch the icon colour while keeping the
 * other visibility flags.
 */
package com.brinotro.cdr;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 窗口外观：页面铺满全屏、画在透明状态栏下面（页面自己按安全区留白），状态栏保持可见。
 */
public class Fullscreen {

    /** 默认外观：透明状态栏，深色图标。 */
    public static void show(Activity activity) {
        Window w = activity.getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(Color.TRANSPARENT);
        // LAYOUT_FULLSCREEN lays the content out under the status bar without hiding the bar. This
        // call replaces all earlier visibility flags, so the light-bar flag has to be added
        // afterwards.
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setLightStatusBar(activity, true);
    }

    /** 状态栏图标深色（darkIcons）或浅色；不改状态栏颜色。 */
    public static void setLightStatusBar(Activity activity, boolean darkIcons) {
        // The light status bar flag exists only from API 23 (M), so older versions keep their
        // current icon colour.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        View decor = activity.getWindow().getDecorView();
        // The current flags are read back and only the light-bar bit is changed, so the layout
        // flags set by show survive.
        int flags = decor.getSystemUiVisibility();
        if (darkIcons) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decor.setSystemUiVisibility(flags);
    }
}
