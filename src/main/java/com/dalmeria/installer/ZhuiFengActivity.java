/*
 * Drives the installer screen as a small state machine whose number picks the main button's label,
 * moving from start through unpacking to install or launch. It receives InstallManager's callbacks
 * to show progress and the final result, and listens for package added, removed and replaced
 * broadcasts while it exists. prepare reads the unpacked apk to learn its package name and whether
 * the installed copy is older, and can press the main button again to carry on. Package-private
 * fields hold the state shared with the click listeners and the receiver.
 */
package com.dalmeria.installer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalmeria.common.util.PermissionUtils;
import com.dalmeria.installer.util.InstallHelper;

import java.io.File;

public class ZhuiFengActivity extends Activity implements InstallCallback {
    /**
     * Both storage permissions are checked and requested together before any unpacking.
     */
    static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    int state;
    Context context;
    /**
     * Starts from the value in ApkInfo and is replaced by the unpacked apk's own name when prepare
     * is asked to read it.
     */
    String packageName = ApkInfo.APK_PACKAGE_NAME;
    String apkPath;
    boolean prepared;
    boolean forceInstall;
    boolean installing;
    private TextView tipView;
    private Button mainButton;
    private PackageInstallReceiver packageInstallReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installer);
        context = this;
        tipView = findViewById(R.id.tip);
        mainButton = findViewById(R.id.main_button);
        mainButton.setOnClickListener(new MainButtonClickListener(this));
        findViewById(R.id.permission_button).setOnClickListener(new StoragePermissionListener(this));

        packageInstallReceiver = new PackageInstallReceiver(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        // Registered here and unregistered in onDestroy, so broadcasts reach the activity only
        // while it exists.
        registerReceiver(packageInstallReceiver, filter);

        // InstallManager writes the apk to this path and install later opens it from the same
        // place.
        apkPath = new File(getExternalFilesDir(null), "game.apk").getPath();
        // Byte sizes are turned into MB by dividing by 1048576.
        showTip(getString(R.string.tip_size, Long.parseLong(ApkInfo.getIApkSize()) / 1048576f,
                Long.parseLong(ApkInfo.getITotalSize()) / 1048576f));
        setState(1);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(packageInstallReceiver);
        super.onDestroy();
    }

    // 1 开始, 2 进行中, 3 打开游戏, 4 重试, 5 安装或进入游戏
    void setState(int state) {
        this.state = state;
        // The state is a 1-based index into state_words, so states 1 to 5 need five entries in
        // that array.
        mainButton.setText(getResources().getStringArray(R.array.state_words)[state - 1]);
    }

    void showTip(String tip) {
        // A null tip hides the view rather than showing empty text.
        tipView.setVisibility(tip == null ? View.GONE : View.VISIBLE);
        tipView.setText(tip);
    }

    void askPermissions(String[] permissions) {
        requestPermissions(permissions, 1);
    }

    void startTask() {
        // Without both permissions this only asks and returns; the user has to press again after
        // granting.
        if (!PermissionUtils.hasPermissions(this, STORAGE_PERMISSIONS)) {
            askPermissions(STORAGE_PERMISSIONS);
            return;
        }
        // Here hasApk means the game package is installed, which makes InstallManager skip copying
        // the apk.
        InstallManager.getInstance().setCallback(this).start(this, hasApk());
    }

    boolean hasApk() {
        try {
            // Only presence is tested; the lookup throws NameNotFoundException when the package is
            // absent.
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // 读取解压出的安装包：包名、是否需要更新，然后继续按钮的操作
    void prepare(boolean readPackageName, boolean checkUpdate, boolean proceed) {
        // A missing file or one that is not a readable apk gives null, which sends the screen to
        // the retry state.
        PackageInfo apk = getPackageManager().getPackageArchiveInfo(apkPath, 0);
        if (apk == null) {
            showTip(getString(R.string.tip_bad_apk));
            setState(4);
            return;
        }
        if (readPackageName) {
            packageName = apk.packageName;
            ApkInfo.APK_PACKAGE_NAME = packageName;
        }
        if (checkUpdate) {
            try {
                // True only when an installed copy has a lower versionCode than the unpacked apk,
                // e.g. installed 1 against unpacked 2; no installed copy gives false.
                forceInstall = getPackageManager().getPackageInfo(packageName, 0).versionCode < apk.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                forceInstall = false;
            }
        }
        prepared = true;
        if (proceed) {
            // Runs the main button's listener again, now with prepared set, so the button's action
            // continues from where it stopped.
            mainButton.performClick();
        }
    }

    void install(String apkPath) {
        // Marks that the system installer has been started for the unpacked apk.
        installing = true;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    void launchGame() {
        InstallHelper.openApp(this, packageName);
        finish();
    }

    @Override
    public void onProgress(int percent) {
        showTip(getString(R.string.tip_progress, percent));
        // Every progress report also puts the screen in state 2.
        setState(2);
    }

    @Override
    public void onFinish(boolean success) {
        if (success) {
            showTip(getString(R.string.tip_ready));
            setState(5);
        } else {
            showTip(getString(R.string.tip_failed));
            setState(4);
        }
    }
}
