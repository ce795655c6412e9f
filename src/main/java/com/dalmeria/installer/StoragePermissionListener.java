/*
 * On click, asks the activity for its storage permissions only when PermissionUtils.hasPermissions
 * reports false; while they are held, a click does nothing.
 */
package com.dalmeria.installer;

import android.view.View;

import com.dalmeria.common.util.PermissionUtils;

class StoragePermissionListener implements View.OnClickListener {
    final ZhuiFengActivity activity;

    StoragePermissionListener(ZhuiFengActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (!PermissionUtils.hasPermissions(this.activity.context, ZhuiFengActivity.STORAGE_PERMISSIONS)) {
            this.activity.askPermissions(ZhuiFengActivity.STORAGE_PERMISSIONS);
        }
    }
}
