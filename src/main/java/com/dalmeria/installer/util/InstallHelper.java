/*
 * Starts the launcher activity of another installed package, using the package manager's launch
 * intent for it.
 */
package com.dalmeria.installer.util;

import android.content.Context;

public class InstallHelper {

    public static void openApp(Context context, String packageName) {
        context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));
    }
}
