package com.selmerex.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class DeviceHelper {

    /**
     * Check whether the requested array of permissions are granted from the user
     * @param context on which the check should be performing
     * @param permissions array to be checked
     * @return boolean
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context, a null list or an empty list all count as granted.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * performs the permission check method for only a specific requested one!
     * @param context on which the check should be performing
     * @param activity on which the permission is requested
     * @param permission string to be checked
     * @param requestCode code passed with the permission request
     */
    public static void checkPermission(Context context, Activity activity, String permission, int requestCode) {
        // Requests only when not yet granted; the outcome arrives later at the activity, tagged
        // with requestCode.
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
        }
    }
}
