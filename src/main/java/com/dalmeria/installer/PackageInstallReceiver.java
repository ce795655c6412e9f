/*
 * Watches package broadcasts and, when the activity's own target package is added, clears its
 * installing flag, shows a success tip and moves it to state 3, the state in which the main button
 * opens the app.
 */
package com.dalmeria.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalmeria.common.util.Logger;

public class PackageInstallReceiver extends BroadcastReceiver {
    final ZhuiFengActivity activity;

    public PackageInstallReceiver(ZhuiFengActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.log("InstallerActivity", "PackageReceiver action:" + action);
        // For package broadcasts the data URI has the form package:<name>, so its scheme-specific
        // part is the package name; a broadcast with no data would throw here.
        String packageName = intent.getData().getSchemeSpecificPart();
        Logger.log("InstallerActivity", "PackageReceiver packageName:" + packageName);
        // Broadcasts about other packages fall through, and the removed and replaced actions
        // change nothing.
        if (packageName.equals(this.activity.packageName)) {
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                this.activity.installing = false;
                this.activity.showTip("\u60a8\u5df2\u6210\u529f\u5b89\u88c5\u6e38\u620f\uff0c\u795d\u60a8\u6e38\u620f\u6109\u5feb~");
                this.activity.setState(3);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            }
        }
    }
}
