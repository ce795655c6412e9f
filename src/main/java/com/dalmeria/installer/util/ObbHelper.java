/*
 * Tells whether a package has any .obb file in its folder beside this app's obb folder; a missing
 * folder makes listFiles return null, which counts as no obb.
 */
package com.dalmeria.installer.util;

import android.content.Context;

import java.io.File;

public class ObbHelper {

    public static boolean hasObb(Context context, String packageName) {
        File[] files = new File(context.getObbDir().getParentFile(), packageName).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".obb")) {
                    return true;
                }
            }
        }
        return false;
    }
}
