/*
 * Reports whether device location is switched on by reading the secure LOCATION_MODE setting.
 */
package com.norvaria.app.utils;

import android.content.Context;
import android.provider.Settings;

public class LocationUtils
{
    public static boolean isLocationEnabled(Context context)
    {
        int locationMode = 0;
        try
        {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            // A missing setting is treated as location being off.
            return false;
        }

        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }
}
