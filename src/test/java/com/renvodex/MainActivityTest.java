/*
 * Robolectric tests for a game shell activity that goes full screen with the screen kept on, asks
 * for storage with request code 8, shows a progress dialog while it prepares files, then starts
 * com.game.GameActivity as a new task and finishes. On first start it restores save files into the
 * internal and external data folders; when the obb is missing from the sdcard it empties the obb
 * folder and copies the sdcard assets. Loading ends off the test thread, so each test idles the
 * main looper until the activity finishes.
 */
package com.renvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Relative obb path, joined either with /sdcard/ or with MainActivity.getSdcardPath().
     */
    private static final String OBB = "Android/obb/com.renvodex/main.1.com.renvodex.obb";
    private final File sdcardObb = new File("/sdcard/" + OBB);
    private File obbDir;

    @Before
    public void setUp() throws Exception {
        // Each test starts with no obb on the sdcard, so the missing-obb path runs unless a test
        // writes one.
        sdcardObb.delete();
        sdcardObb.getParentFile().mkdirs();// a device holds its obb folder already
        // Registers external storage so external paths resolve to writable folders.
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        obbDir = RuntimeEnvironment.getApplication().getObbDir();
    }

    @Test
    public void startGoesFullScreenAndAsksForStorageWithCode8() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((params.systemUiVisibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(8, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // A denial shows a toast and keeps the activity open; a later grant lets loading finish.
        activity.onRequestPermissionsResult(8, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("没有获得权限", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onRequestPermissionsResult(8, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitForLaunch(activity);
    }

    @Test
    public void loadShowsProgressThenLaunchesTheEntryActivityAsNewTask() {
        MainActivity activity = start();

        // The dialog is kept in a static field; it must be the latest dialog shown and be
        // dismissed by the time the game starts.
        assertTrue(ShadowDialog.getLatestDialog() == MainActivity.progressDialog);
        assertFalse(MainActivity.progressDialog.isShowing());
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.renvodex", launched.getComponent().getPackageName());
        assertEquals("com.game.GameActivity", launched.getComponent().getClassName());
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void firstStartRestoresSavesAndSkipsMissingOnesSecondRestoresNothing() throws Exception {
        // save.dat is deleted first so the first start's restore can be seen.
        File save = new File("/data/data/com.renvodex/files/save.dat");
        File ext = new File(Environment.getExternalStorageDirectory(), "Android/data/com.renvodex/files/ext.dat");
        save.delete();
        start();
        assertEquals("save\n", read(save));
        assertEquals("ext\n", read(ext));

        // Deleting both and starting again shows the restore writes nothing the second time.
        assertTrue(save.delete() && ext.delete());
        start();
        assertFalse(save.exists() || ext.exists());
    }

    @Test
    public void missingObbClearsTheObbFolderAndCopiesSdcardAssets() throws Exception {
        // A stale obb in the app's obb folder must be removed when the sdcard obb is missing.
        File stale = new File(obbDir, "main.0.com.renvodex.obb");
        Files.write(stale.toPath(), "old".getBytes());

        start();
        assertFalse(stale.exists());
        assertEquals("obb\n", read(sdcardObb));
    }

    @Test
    public void presentObbKeepsTheObbFolderAndExistingSdcardFiles() throws Exception {
        // Writing the obb through getSdcardPath makes it present, so the obb folder is kept; the
        // sdcard file must end as "mine", so start copies nothing over an existing one.
        Files.write(new File(MainActivity.getSdcardPath() + OBB).toPath(), "obb\n".getBytes());
        File other = new File(obbDir, "patch.1.com.renvodex.obb");
        Files.write(other.toPath(), "patch".getBytes());
        Files.write(sdcardObb.toPath(), "mine".getBytes());

        start();
        assertTrue(other.exists());
        assertEquals("mine", read(sdcardObb));
    }

    private static MainActivity start() {
        // Granting storage up front lets setup skip the request and go straight to loading.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitForLaunch(activity);
        return activity;
    }

    private static void waitForLaunch(MainActivity activity) {
        long end = System.currentTimeMillis() + 10000;
        // Idles the main looper until the activity finishes or ten seconds pass, then asserts it
        // finished.
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
