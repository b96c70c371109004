/*
 * Stand-in for com.andrognito.patternlockview.utils.ResourceUtils (the PatternLockView library is
 * not served by any registry reachable here). Written from the app's callers.
 */
package com.andrognito.patternlockview.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class ResourceUtils {
    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    public static float getDimensionInPx(Context context, int id) {
        return context.getResources().getDimension(id);
    }
}
