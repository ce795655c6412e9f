/*
 * Prepares a game on first start and then hands off to the game's own activity. Once storage
 * permission is granted, a background thread clears stale OBB files and copies bundled assets
 * under the asset folder "sdcard" to external storage, then posts to a main-thread handler that
 * closes the progress dialog and starts the activity named by the "enter_name" meta-data. The
 * static fields carry the package name, entry activity and dialog from startLoading to that
 * handler, so startLoading must fill them before the thread's final message is handled. Save data
 * is unpacked from assets only on the first launch, tracked by a flag in shared preferences.
 */
package com.renvodex;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.adkiller.AdBlocker;
import com.was.m.RewardManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class MainActivity extends Activity {
    /**
     * Tag used by every log call in this class.
     */
    public static String logTag = "by_WXW";
    public static String enterName;
    public static ProgressDialog progressDialog;
    public static String packageName;
    public static ActivityInfo activityInfo;

    // 获得存储卡路径
    public static String getSdcardPath() {
        String sdcard = Environment.getExternalStorageDirectory().getPath();
        // Ensures a trailing separator so that relative paths can be appended directly, as
        // findObbPath does.
        if (!sdcard.endsWith(File.separator)) {
            sdcard = sdcard + File.separator;
        }
        return sdcard;
    }

    /**
     * Created on the main thread, so both messages run there: 0 shows the dialog and 1 dismisses
     * it and starts the game, which also finishes this activity.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    progressDialog.show();
                    break;
                case 1:
                    progressDialog.dismiss();
                    launchGame(new String[]{packageName, enterName});
                    break;
                default:
                    break;
            }
        }
    };

    // 查找Assets中Obb文件名
    public static String findObbPath(String apkPath) {
        // Scans the APK's zip entries and returns the first one ending in ".obb", remapped from
        // "assets/sdcard/" onto the storage root; for example
        // "assets/sdcard/Android/obb/a/main.obb" becomes "<sdcard>/Android/obb/a/main.obb". It
        // returns null when there is no such entry or when opening or reading the zip fails.
        ZipFile zipFile;
        String obb_path = null;

        try {
            zipFile = new ZipFile(apkPath);
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            ZipEntry zipEntry = null;
            while (e.hasMoreElements()) {
                zipEntry = e.nextElement();
                if (zipEntry.isDirectory()) {
                    continue;
                }
                String entryName = zipEntry.getName();
                if (entryName.endsWith(".obb")) {
                    // Only the first occurrence of the prefix is removed, so an entry outside
                    // assets/sdcard keeps its whole name and is still appended to the storage
                    // root.
                    obb_path = entryName.replaceFirst("assets/sdcard/", "");
                    zipFile.close();
                    obb_path = getSdcardPath() + obb_path;
                    Log.i(logTag, "obb_fullpath=" + obb_path);
                    return obb_path;
                }
            }
            if (zipFile != null) {
                zipFile.close();
            }
        } catch (Exception e) {
            Log.e(logTag, e.toString());
        }
        return obb_path;
    }

    public static void initSaveData(Context context) {
        SharedPreferences sp = context.getSharedPreferences("savegame", Context.MODE_PRIVATE);
        boolean notfirst = sp.getBoolean("notfirst", false);
        // The flag is written before unpacking, so a failed unpack is not retried on the next
        // launch.
        if (!notfirst) {
            sp.edit().putBoolean("notfirst", true).commit();

            // Save archives go to the app's private data directory and the ext archives to its
            // external data directory; each call overwrites existing files because forceCopy is
            // true.
            String internaldir = "/data/data/" + context.getPackageName();
            unzipAsset(context, "ty.save", internaldir, true);
            unzipAsset(context, "data.save", internaldir, true);
            unzipAsset(context, "data.zip", internaldir, true);

            String externaldir = Environment.getExternalStorageDirectory() + "/Android/data/"
                    + context.getPackageName();


            unzipAsset(context, "extdata.save", externaldir, true);
            unzipAsset(context, "extdata.zip", externaldir, true);
        }
    }

    /* 复制assets中的文件 */
    public static void copyAssetFolder(Context context, String fromAssetPath, String toPath, boolean forceCopy) {
        // Copies an asset file or a whole asset tree to toPath + fromAssetPath, keeping the asset
        // path; startLoading passes "sdcard" and "/", so asset sdcard/x lands at /sdcard/x.
        if (!toPath.endsWith(File.separator)) {
            toPath = toPath + File.separator;
        }
        try {
            String[] files = context.getAssets().list(fromAssetPath);

            // AssetManager.list returns an empty array for a file, so a zero-length listing is
            // treated as a file to copy, and each child recurses with the same target root.
            if (files.length > 0) {// 如果是目录
                File file = new File(toPath + fromAssetPath);
                file.mkdirs();
                for (String fileName : files)
                    copyAssetFolder(context, fromAssetPath + "/" + fileName, toPath, forceCopy);
            } else {// 如果是文件
                InputStream is;
                File filefolder = new File(toPath);
                filefolder.mkdirs();
                File file = new File(toPath + fromAssetPath);
                // Without forceCopy an existing file is kept, so a repeat run only copies what is
                // missing.
                if (forceCopy || !file.exists()) {
                    try {
                        is = context.getAssets().open(fromAssetPath);
                    } catch (Exception e) {
                        is = context.getClass().getClassLoader().getResourceAsStream("assets/" + fromAssetPath);
                    }
                    BufferedInputStream bis = new BufferedInputStream(is);
                    FileOutputStream fos = new FileOutputStream(file);
                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                    byte[] temp = new byte[1024 * 1024];
                    int i = 0;
                    while ((i = bis.read(temp)) > 0) {
                        bos.write(temp, 0, i);
                    }
                    bos.flush();
                    bos.close();
                    fos.flush();
                    fos.close();
                    bis.close();
                    is.close();
                    // Only files under a data directory get chmod 777 on the file and its parent
                    // folder; external targets are left as written.
                    if (toPath.startsWith("/data/") || toPath.startsWith("data/")) {
                        Runtime.getRuntime().exec("chmod 777 " + file.getParent());
                        Runtime.getRuntime().exec("chmod 777 " + file.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
            // Each call catches its own failure, so one file that fails to copy does not stop its
            // siblings in the parent loop.
            Log.e(logTag, e.toString());
        }
    }

    // 解压asset文件
    public static void unzipAsset(Context context, String zipName, String toPath, boolean forceCopy) {
        // Extracts every entry of the zip asset zipName under toPath, keeping the entry paths;
        // with forceCopy false, existing files are skipped and their data is passed over by the
        // next getNextEntry.
        if (!toPath.endsWith(File.separator)) {
            toPath = toPath + File.separator;
        }
        File fold = new File(toPath);
        if (!fold.exists()) {
            fold.mkdirs();
        }
        try {
            InputStream is;
            try {
                is = context.getAssets().open(zipName);
            } catch (Exception e) {
                is = context.getClass().getClassLoader().getResourceAsStream("assets/" + zipName);
            }

            ZipInputStream zis = new ZipInputStream(is);
            BufferedInputStream bis = new BufferedInputStream(zis);

            // Each copy loop reads until ZipInputStream signals the end of the current entry, so
            // every file gets only its own bytes.
            ZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                if (ze.isDirectory()) {
                    File file = new File(toPath + ze.getName());
                    if (file.exists()) {
                        // An existing directory is left as it is, because mkdir on it changes
                        // nothing whether or not forceCopy is set.
                        if (forceCopy) {
                            file.mkdir();
                        }
                    } else
                        file.mkdir();
                } else {
                    File file = new File(toPath + ze.getName());
                    if (file.exists()) {
                        if (forceCopy) {
                            File temfile = new File(file.getParent());
                            temfile.mkdirs();

                            FileOutputStream fos = new FileOutputStream(file);
                            BufferedOutputStream bos = new BufferedOutputStream(fos);

                            int i = 0;
                            byte[] temp = new byte[1024 * 1024];
                            while ((i = bis.read(temp)) > 0) {
                                bos.write(temp, 0, i);
                            }

                            bos.flush();
                            bos.close();
                            fos.flush();
                            fos.close();
                        }
                    } else {
                        File temfile = new File(file.getParent());
                        temfile.mkdirs();

                        FileOutputStream fos = new FileOutputStream(file);
                        BufferedOutputStream bos = new BufferedOutputStream(fos);

                        int i = 0;
                        byte[] temp = new byte[1024 * 1024];
                        while ((i = bis.read(temp)) > 0) {
                            bos.write(temp, 0, i);
                        }

                        bos.flush();
                        bos.close();
                        fos.flush();
                        fos.close();
                    }
                }
                ze = zis.getNextEntry();
            }
            bis.close();
            zis.close();
            is.close();
        } catch (Exception e) {
            // A missing asset ends here: open throws, the class-loader fallback yields null, and
            // the ZipInputStream constructor rejects it, so nothing is unpacked.
            e.printStackTrace();
        }
    }

    public void checkStoragePermission(Activity mActivity) {
        // Below Android M storage permission is granted at install time, so loading starts at
        // once; otherwise the request uses code 8, which onRequestPermissionsResult checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 检查是否有存储权限
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                startLoading();
            } else {
                String[] permissions = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                };
                ActivityCompat.requestPermissions(mActivity, permissions, 8);
            }
        } else {
            startLoading();
        }
    }

    public void launchGame(String[] launchPara) {
        Intent intent = new Intent();
        // The package and activity names come from startLoading; if enter_name was not found,
        // enterName is still null here.
        ComponentName cn = new ComponentName(launchPara[0], launchPara[1]);
        intent.setComponent(cn);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // This activity is finished once the game activity is started, so Back does not return to
        // it.
        finish();
    }

    /**
     * Returns true only when the APK contains an OBB entry whose target file already exists; when
     * the file is missing it deletes every file in the app's OBB directory and returns false, and
     * it copies nothing itself.
     */
    public boolean checkAndUnzipObb() {
        String obb_package_path = getPackageResourcePath();
        String obb_path = findObbPath(obb_package_path);

        if (obb_path != null && !"".equals(obb_path)) {
            File file = new File(obb_path);
            if (file.exists()) {
                Log.i(logTag, "obb already exists");
                return true;
            } else {
                File obbdir = getObbDir();
                for (File tmpf : obbdir.listFiles()) {
                    Log.i(logTag, "delete old obb =》" + tmpf);
                    tmpf.delete();
                }
                Log.i(logTag, "obb no exists, and unzip obb");
            }
        }
        return false;
    }

    public void initProgressDialog() {
        // The dialog is not cancelable, so it stays up until message 1 dismisses it.
        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
        progressDialog.setTitle("解压数据包中，请耐心等待...");
        progressDialog.setMessage("1、智能删除旧版数据包，减少空间占用\n" +
                "2、智能检查新版数据包是否被手机管家或玩家误删除\n" +
                "3、高速解压算法，每秒几百MB解压速度\n" +
                "4、直装版形式，一步到位，无需安装器再次安装，我的百倍用心，愿您10分满意");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    public void startLoading() {
        // Save unpacking runs on the main thread before the worker starts.
        initSaveData(this);// 初始化版本存档
        try {
            packageName = getPackageName();
            // If the meta-data lookup fails, the exception is only logged and loading goes on with
            // enterName unset.
            activityInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            enterName = activityInfo.metaData.getString("enter_name");
        } catch (Exception e) {
            Log.e(logTag, e.toString());
        }
        // The worker posts 0 to show the dialog, clears stale OBB files, copies the sdcard asset
        // tree without overwriting, then posts 1 to dismiss the dialog and launch the game.
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
                checkAndUnzipObb();
                copyAssetFolder(MainActivity.this, "sdcard", "/", false);
                handler.sendEmptyMessage(1);
            }
        }).start();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AdBlocker.init(this);// 广告拦截

        RewardManager.onCreate(this);

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 沉浸式全屏并保持屏幕常亮
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        getWindow().setAttributes(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Loading can start here, before initProgressDialog runs, but the handler's messages are
        // handled only after onCreate returns, so the dialog already exists when message 0
        // arrives.
        checkStoragePermission(this);

        initProgressDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result, the write permission, is checked; a denial or any other request
        // code shows a toast and nothing is loaded.
        if (requestCode == 8 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLoading();
        } else {
            Toast.makeText(this, "没有获得权限", Toast.LENGTH_SHORT).show();
        }
    }
}
