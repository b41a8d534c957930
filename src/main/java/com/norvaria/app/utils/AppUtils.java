/*
 * Stores two onboarding flags, tutorial seen and terms accepted, as booleans in one private
 * SharedPreferences file, and decides whether firmware needs an update by comparing dotted version
 * strings. Each getter reads the key its setter writes and returns false until that setter has
 * run.
 */
package com.norvaria.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.microsoft.appcenter.crashes.Crashes;

public class AppUtils
{
    /**
     * Name of the preferences file that holds both flags; renaming it makes earlier saved values
     * unreadable.
     */
    private static String APP_PREFERENCES = "APP_PREFERENCES";
    private static String TUTORIAL_SEEN = "TUTORIAL_SEEN";
    private static String TERMS_ACCEPTED = "TERMS_ACCEPTED";
    private static boolean FORCE_UPDATE = true;

    public static boolean isTutorialSeen(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(APP_PREFERENCES,
                Context.MODE_PRIVATE);

        return sharedPreferences.getBoolean(TUTORIAL_SEEN, false);
    }

    public static boolean isTermsAccepted(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(APP_PREFERENCES,
                Context.MODE_PRIVATE);

        return sharedPreferences.getBoolean(TERMS_ACCEPTED, false);
    }

    public static void setTermsAccepted(Context context, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(APP_PREFERENCES,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean(TERMS_ACCEPTED, value);

        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // later getter call already sees the new value.
        editor.apply();
    }

    public static void setTutorialSeen(Context context, boolean value)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(APP_PREFERENCES,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean(TUTORIAL_SEEN, value);

        editor.apply();
    }

    public static boolean isFwUpdatedNeeded(String currentFirmwareId, String recommendedFirmwareId)
    {
        if (!FORCE_UPDATE)
        {
            return false;
        }

        try
        {
            // split takes a regex, so the dot is escaped; an unescaped dot would match every
            // character and leave an empty array.
            String[] currentFw = currentFirmwareId.split("\\.");
            String[] targetFw = recommendedFirmwareId.split("\\.");

            if (Integer.parseInt(currentFw[0]) < Integer.parseInt(targetFw[0]))
            {
                return true;
            }

            // Minor versions are compared only when the majors tie, and any third part is ignored,
            // so "2.3.9" against "2.3.10" gives false while "2.3" against "2.5" gives true.
            if (Integer.parseInt(currentFw[0]) == Integer.parseInt(targetFw[0]))
            {
                if (Integer.parseInt(currentFw[1]) < Integer.parseInt(targetFw[1]))
                {
                    return true;
                }
            }

            // a major version of 1000 always needs an update
            return Integer.parseInt(currentFw[0]) == 1000;
        }
        catch (Exception e)
        {
            // Null or non-numeric input, or a missing minor part when the majors tie (e.g. "2"
            // against "2.1"), is reported here and then treated as needing no update.
            Crashes.trackError(e);
        }

        return false;
    }

}
