/*
 * Stand-in for com.andrognito.rxpatternlockview.events.PatternLockProgressEvent (the
 * RxPatternLockView library is not served by any registry reachable here). Written from the
 * app's callers.
 */
package com.andrognito.rxpatternlockview.events;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

/** The dots drawn so far, sent each time the pattern grows. */
public class PatternLockProgressEvent {
    private final List<PatternLockView.Dot> pattern;

    public PatternLockProgressEvent(List<PatternLockView.Dot> pattern) {
        this.pattern = pattern;
    }

    public List<PatternLockView.Dot> getPattern() {
        return pattern;
    }
}
