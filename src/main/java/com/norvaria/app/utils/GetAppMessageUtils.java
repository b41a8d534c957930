/*
 * Reads the app's version name from the package manager and shows it in a short toast before
 * returning it.
 */
package com.norvaria.app.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

public class GetAppMessageUtils {

    /**
     * Returns an empty string if the package lookup throws, and the toast appears only when the
     * lookup succeeds.
     */
    public static String getVersionName(Context ctx)
    {
        PackageInfo pInfo;
        String verName = "";
        try {
            pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            verName = pInfo.versionName;
            Toast.makeText(ctx, verName, Toast.LENGTH_SHORT).show();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }
}
