/*
 * Stand-in for com.andrognito.patternlockview.utils.PatternLockUtils (the PatternLockView library
 * is not served by any registry reachable here). Written from the app's callers.
 */
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public class PatternLockUtils {
    /** One character per dot: its id, row * dot count + column, so "0" to "8" on a 3x3 grid. */
    public static String patternToString(PatternLockView view, List<PatternLockView.Dot> pattern) {
        StringBuilder text = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) {
            text.append(dot.getRow() * view.getDotCount() + dot.getColumn());
        }
        return text.toString();
    }
}
