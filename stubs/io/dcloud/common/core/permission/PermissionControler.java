package io.dcloud.common.core.permission;

import android.app.Activity;

/** Stand-in for DCloud's uni-app runtime: asks the Activity for the permissions. */
public class PermissionControler {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
