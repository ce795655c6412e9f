/*
 * Holds fixed APK and total size figures as decimal strings, plus a package-name field that starts
 * empty and can be reassigned.
 */
package com.dalmeria.installer;

public class ApkInfo {

    public static String APK_PACKAGE_NAME = "";

    public final static String getIApkSize() {
        return "29906425";
    }

    public final static String getITotalSize() {
        return "287127200";
    }

}
