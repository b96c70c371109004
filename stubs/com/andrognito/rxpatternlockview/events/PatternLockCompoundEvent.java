/*
 * Stand-in for com.andrognito.rxpatternlockview.events.PatternLockCompoundEvent (the
 * RxPatternLockView library is not served by any registry reachable here). Written from the
 * app's callers, which name the event types both as EVENT_PATTERN_* and as EventType.PATTERN_*.
 */
package com.andrognito.rxpatternlockview.events;

import com.andrognito.patternlockview.PatternLockView;

import java.util.Collections;
import java.util.List;

public class PatternLockCompoundEvent {
    public static final int EVENT_PATTERN_STARTED = 0;
    public static final int EVENT_PATTERN_PROGRESS = 1;
    public static final int EVENT_PATTERN_COMPLETE = 2;
    public static final int EVENT_PATTERN_CLEARED = 3;

    public static final class EventType {
        public static final int PATTERN_STARTED = EVENT_PATTERN_STARTED;
        public static final int PATTERN_PROGRESS = EVENT_PATTERN_PROGRESS;
        public static final int PATTERN_COMPLETE = EVENT_PATTERN_COMPLETE;
        public static final int PATTERN_CLEARED = EVENT_PATTERN_CLEARED;
    }

    private final int eventType;
    private final List<PatternLockView.Dot> pattern;

    public PatternLockCompoundEvent(int eventType, List<PatternLockView.Dot> pattern) {
        this.eventType = eventType;
        this.pattern = pattern == null ? Collections.<PatternLockView.Dot>emptyList() : pattern;
    }

    public int getEventType() {
        return eventType;
    }

    public List<PatternLockView.Dot> getPattern() {
        return pattern;
    }
}
