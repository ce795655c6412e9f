/*
 * Routes a click on the activity's main button by the activity's integer state: 1 starts its task,
 * 3 opens the installed app, 4 restarts the install manager, and 5 prepares, installs or launches
 * the game; every other state ignores the click.
 */
package com.dalmeria.installer;

import android.view.View;

import com.dalmeria.installer.util.InstallHelper;
import com.dalmeria.installer.util.ObbHelper;

class MainButtonClickListener implements View.OnClickListener {
    final ZhuiFengActivity activity;

    MainButtonClickListener(ZhuiFengActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View btn) {
        switch (this.activity.state) {
            case 1:
                this.activity.startTask();
                return;
            case 3:
                InstallHelper.openApp(this.activity.context, this.activity.packageName);
                return;
            case 4:
                // The activity's context is cast to InstallCallback, so it must implement that
                // interface or this click throws ClassCastException.
                InstallManager.getInstance().setCallback((InstallCallback) this.activity.context).start(this.activity.context, this.activity.hasApk());
                return;
            case 5:
                // The first click in state 5 runs prepare; only a later click, once prepared is
                // set, reaches the install-or-launch choice.
                if (!this.activity.prepared) {
                    this.activity.prepare(true, true, true);
                    return;
                } else if (this.activity.forceInstall || !this.activity.hasApk() || !ObbHelper.hasObb(this.activity.context, this.activity.packageName)) {
                    this.activity.install(this.activity.apkPath);
                    return;
                } else {
                    this.activity.showTip(null);
                    this.activity.launchGame();
                    return;
                }
            default:
                return;
        }
    }
}
