/*
 * Builds a pin request that uses the app's own label and icon, falling back to the package name
 * and the system default icon when either is missing.
 */
package com.ixnozo.common;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.ixnozo.Activity.SplashActivity;

/**
 * Home-screen shortcut that starts the app at SplashActivity.
 */
public class Shortcut {

    /**
     * A fixed id, so repeated requests refer to the same shortcut.
     */
    private static final String SHORTCUT_ID = "splash";

    /**
     * Asks the launcher to add the shortcut; on launchers that cannot pin shortcuts nothing
     * happens.
     */
    public static void addShortcut(Activity activity) {
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(activity)) {
            return;
        }
        Intent launch = new Intent(activity.getApplicationContext(), SplashActivity.class);
        // The MAIN action and the LAUNCHER category make the shortcut start the app the same way
        // its app-list entry does.
        launch.setAction(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);

        CharSequence label = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
        // An empty label would leave the shortcut nameless, so the package name is used instead.
        if (TextUtils.isEmpty(label)) {
            label = activity.getPackageName();
        }
        int icon = activity.getApplicationInfo().icon;
        // An icon of 0 means no icon resource is set.
        if (icon == 0) {
            icon = android.R.drawable.sym_def_app_icon;
        }
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(activity, SHORTCUT_ID)
                .setShortLabel(label)
                .setIcon(IconCompat.createWithResource(activity, icon))
                .setIntent(launch)
                .build();
        // The callback is null, so the app is not told whether the user accepted.
        ShortcutManagerCompat.requestPinShortcut(activity, shortcut, null);
    }
}
