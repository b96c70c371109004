/*
 * Stand-in for com.andrognito.patternlockview.listener.PatternLockViewListener (the
 * PatternLockView library is not served by any registry reachable here). Written from the app's
 * callers.
 */
package com.andrognito.patternlockview.listener;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public interface PatternLockViewListener {
    void onStarted();

    void onProgress(List<PatternLockView.Dot> progressPattern);

    void onComplete(List<PatternLockView.Dot> pattern);

    void onCleared();
}
