package com.renvodex.v4_minify.b;

import android.content.Context;
import android.os.Process;

// checkSelfPermission: PERMISSION_GRANTED or PERMISSION_DENIED for this process
public class a_2 {

    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
