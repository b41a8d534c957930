/*
 * Checks each requested runtime permission against the context and returns false at the first one
 * not granted, true when all are.
 */
package com.norvaria.app.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionsUtils {

    /**
     * @return true only if every permission is granted.
     */
    public static boolean hasPermissions(final Context context, final String... permissions) {
        // With no permissions passed, the loop never runs and the result is true.
        for (final String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
