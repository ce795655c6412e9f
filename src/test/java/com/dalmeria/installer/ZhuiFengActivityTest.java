/*
 * Robolectric tests that drive the installer screen through its main button and check tips, state
 * numbers, files written and intents started. Unpacking runs on a real background thread, so the
 * tests idle the main looper until the state leaves 2, within ten seconds. A game package with a
 * launcher activity is put into the shadow package manager so version checks and launching can be
 * exercised. ApkInfo.APK_PACKAGE_NAME is static and set by prepare, so each test resets it first.
 */
package com.dalmeria.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ZhuiFengActivityTest {
    private static final String GAME = "org.sample.game";
    private ZhuiFengActivity activity;

    @Before
    public void setUp() {
        // Registers external storage so getExternalFilesDir gives a folder the unpack can write
        // to.
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        // Cleared because the static name would otherwise carry over from an earlier test's
        // prepare.
        ApkInfo.APK_PACKAGE_NAME = "";
        activity = Robolectric.setupActivity(ZhuiFengActivity.class);
    }

    @Test
    public void startScreenShowsSizesAndPermissionButtonAsksOnlyWhenMissing() {
        assertEquals("游戏大小：28.5MB，共需空间：273.8MB", tip(activity).getText().toString());
        assertEquals("开始解压", button(activity).getText().toString());
        activity.findViewById(R.id.permission_button).performClick();
        // Without storage permission, the permission button requests both permissions.
        assertEquals(ZhuiFengActivity.STORAGE_PERMISSIONS[1], shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);

        grantStorage();
        ZhuiFengActivity granted = Robolectric.setupActivity(ZhuiFengActivity.class);
        granted.findViewById(R.id.permission_button).performClick();
        // Once both are granted, the button makes no request at all.
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void startAsksForStorageThenUnpacksApkAndObbWhileCounting() {
        button(activity).performClick();
        // The first click only asks, with request code 1, and leaves the state at 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(1, activity.state);

        grantStorage();
        button(activity).performClick();
        assertEquals("正在解压数据包：0%", tip(activity).getText().toString());
        // While the state is 2, a further click starts nothing new.
        button(activity).performClick();// busy: nothing happens
        waitForUnpack(activity);
        assertEquals(5, activity.state);
        assertTrue(new File(activity.apkPath).length() > 0);
        assertTrue(obb(activity).exists());
    }

    @Test
    public void failedUnpackShowsFailureAndTryAgainStartsOver() throws Exception {
        String apkPath = activity.apkPath;
        // A plain file where a folder is needed makes the apk copy throw an IOException, which
        // drives the failure path.
        File notAFolder = new File(activity.getExternalFilesDir(null), "file");
        Files.write(notAFolder.toPath(), new byte[1]);
        activity.apkPath = new File(notAFolder, "game.apk").getPath();
        unpack(activity);
        assertEquals("解压失败，请检查存储空间后重试", tip(activity).getText().toString());
        assertEquals("重试", button(activity).getText().toString());

        // Restoring the real path lets the retry click unpack normally.
        activity.apkPath = apkPath;
        button(activity).performClick();
        waitForUnpack(activity);
        assertTrue(activity.state == 5 && new File(apkPath).exists());
    }

    @Test
    public void installedGameIsReinstalledWhenOlderOrWithoutObbElseOpened() {
        // Installed version 1 is older than the unpacked apk, so the click forces a reinstall
        // through ACTION_VIEW.
        installGame(1);
        unpack(activity);
        button(activity).performClick();
        assertTrue(activity.forceInstall);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // With version 2 installed nothing is older, yet after the obb is deleted the click still
        // starts the installer.
        installGame(2);
        ZhuiFengActivity noObb = Robolectric.setupActivity(ZhuiFengActivity.class);
        unpack(noObb);
        assertTrue(obb(noObb).delete());
        button(noObb).performClick();
        assertFalse(noObb.forceInstall);
        assertEquals(Intent.ACTION_VIEW, shadowOf(noObb).getNextStartedActivity().getAction());

        // With version 2 and the obb in place, the click opens the game, hides the tip and
        // finishes the activity.
        ZhuiFengActivity ready = Robolectric.setupActivity(ZhuiFengActivity.class);
        unpack(ready);
        button(ready).performClick();
        assertEquals(View.GONE, tip(ready).getVisibility());
        assertEquals(GAME, shadowOf(ready).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(ready.isFinishing());
    }

    @Test
    public void unreadableApkShowsTipAndTryAgain() throws Exception {
        unpack(activity);
        // Overwriting the unpacked apk with text makes getPackageArchiveInfo return null inside
        // prepare.
        Files.write(new File(activity.apkPath).toPath(), "not an apk".getBytes());
        button(activity).performClick();
        assertEquals(4, activity.state);
        assertEquals("安装包已损坏，请重新解压", tip(activity).getText().toString());
    }

    @Test
    public void missingGameIsInstalledAndOnlyItsAddedBroadcastOffersToOpenIt() {
        unpack(activity);
        button(activity).performClick();
        // Preparing the unpacked apk copies its package name into both the field and ApkInfo.
        assertEquals(GAME, activity.packageName);
        assertEquals(GAME, ApkInfo.APK_PACKAGE_NAME);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(new File(activity.apkPath)), install.getData());

        // An added broadcast for another package leaves state 5 and the installing flag as they
        // were.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.other");
        assertEquals(5, activity.state);
        assertTrue(activity.installing);

        installGame(2);
        // Only the game's own added broadcast clears installing and switches the screen to its
        // open-game tip and label.
        broadcast(Intent.ACTION_PACKAGE_ADDED, GAME);
        assertFalse(activity.installing);
        assertEquals("您已成功安装游戏，祝您游戏愉快~", tip(activity).getText().toString());
        assertEquals("打开游戏", button(activity).getText().toString());
        button(activity).performClick();
        assertEquals(GAME, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    private static TextView tip(ZhuiFengActivity activity) {
        return activity.findViewById(R.id.tip);
    }

    private static TextView button(ZhuiFengActivity activity) {
        return activity.findViewById(R.id.main_button);
    }

    private static File obb(ZhuiFengActivity activity) {
        // Expected layout: obb parent folder, then the package folder, then main.2.<package>.obb
        // as unpacked from the assets.
        return new File(activity.getObbDir().getParentFile(), GAME + "/main.2." + GAME + ".obb");
    }

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ZhuiFengActivity.STORAGE_PERMISSIONS);
    }

    private static void unpack(ZhuiFengActivity activity) {
        grantStorage();
        button(activity).performClick();
        waitForUnpack(activity);
    }

    private static void waitForUnpack(ZhuiFengActivity activity) {
        // Gives up after ten seconds so a stuck unpack fails the assertions instead of hanging the
        // run.
        long end = System.currentTimeMillis() + 10000;
        while (activity.state == 2 && System.currentTimeMillis() < end) {
            // Idling runs the worker's Handler posts, which is what moves the state on.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Registers the game with a MAIN and LAUNCHER activity so getLaunchIntentForPackage can build
     * an intent for it.
     */
    private void installGame(int versionCode) {
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        game.versionCode = versionCode;
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.installPackage(game);
        ComponentName main = new ComponentName(GAME, GAME + ".Main");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, filter);
    }

    private void broadcast(String action, String packageName) {
        // The package: Uri matches the receiver's data scheme; idling the main looper then
        // delivers the broadcast.
        activity.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
