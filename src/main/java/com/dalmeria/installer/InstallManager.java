/*
 * One shared instance copies asset trees to storage on a background thread and reports through a
 * Handler on the main looper, so the callback only ever runs on the UI thread. start resets the
 * counters, works out the byte total and spawns the worker; copy walks asset folders recursively
 * and updates the shared copied and percent fields as bytes go by. setCallback must come before
 * start, because start calls the callback at once and the worker uses it at the end.
 */
package com.dalmeria.installer;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;

import com.dalmeria.common.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Unpacks the game's apk and obb from the assets onto storage, telling the callback on the main thread
public class InstallManager {
    private static final InstallManager instance = new InstallManager();
    private InstallCallback callback;
    private Handler handler;
    private long copied;
    private long total;
    private int percent;

    public static InstallManager getInstance() {
        return instance;
    }

    public InstallManager setCallback(InstallCallback callback) {
        this.callback = callback;
        return this;
    }

    public void start(final Context context, final boolean hasApk) {
        handler = new Handler(context.getMainLooper());
        copied = 0;
        percent = 0;
        // When the game package is already installed, the apk is not copied, so its size is left
        // out of the total; e.g. a 200 MB total with a 30 MB apk counts progress against 170 MB. A
        // non-numeric size string throws here, on the caller's thread, before any copying starts.
        total = Long.parseLong(ApkInfo.getITotalSize()) - (hasApk ? Long.parseLong(ApkInfo.getIApkSize()) : 0);
        callback.onProgress(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = true;
                try {
                    AssetManager assets = context.getAssets();
                    if (!hasApk) {
                        // The apk goes to the activity's apkPath, so context must be a
                        // ZhuiFengActivity or this cast fails.
                        copy(assets, "game.apk", new File(((ZhuiFengActivity) context).apkPath));
                    }
                    // The obb asset folder is copied into the parent of this app's own obb folder,
                    // so each package folder inside it lands beside this app's.
                    copy(assets, "obb", context.getObbDir().getParentFile());
                } catch (IOException e) {
                    Logger.log("InstallManager", e.toString());
                    success = false;
                }
                final boolean result = success;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinish(result);
                    }
                });
            }
        }).start();
    }

    private void copy(AssetManager assets, String assetPath, File to) throws IOException {
        String[] files = assets.list(assetPath);
        // A non-empty list means a folder, so each child is copied with its asset path and target
        // file extended by the same name; otherwise the path is opened as a file.
        if (files.length > 0) {// 目录
            for (String fileName : files) {
                copy(assets, assetPath + "/" + fileName, new File(to, fileName));
            }
            return;
        }
        to.getParentFile().mkdirs();
        InputStream is = assets.open(assetPath);
        OutputStream os = new FileOutputStream(to);
        byte[] temp = new byte[1024 * 1024];
        int i;
        while ((i = is.read(temp)) > 0) {
            os.write(temp, 0, i);
            copied += i;
            // Progress is cumulative across all files and computed in long, e.g. 50 MB copied of
            // 200 MB gives 25; a post is queued only when the whole percent changes, so at most
            // about one per percent.
            final int now = (int) (copied * 100 / total);
            if (now != percent) {
                percent = now;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onProgress(now);
                    }
                });
            }
        }
        os.close();
        is.close();
    }
}
