/*
 * Stand-in for com.andrognito.rxpatternlockview.RxPatternLockView (the RxPatternLockView library
 * is not served by any registry reachable here). Written from the app's callers: RxJava 2
 * Observables fed by a listener on the view, removed again on dispose.
 */
package com.andrognito.rxpatternlockview;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.rxpatternlockview.events.PatternLockCompoundEvent;
import com.andrognito.rxpatternlockview.events.PatternLockProgressEvent;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;

import java.util.List;

/**
 * Offers only patternProgress and patternChanges; the library's class also has patternComplete,
 * which this stub lacks.
 */
public class RxPatternLockView {

    /** Emits the pattern each time a dot is added. */
    public static Observable<PatternLockProgressEvent> patternProgress(final PatternLockView view) {
        return Observable.create(new ObservableOnSubscribe<PatternLockProgressEvent>() {
            @Override
            public void subscribe(final ObservableEmitter<PatternLockProgressEvent> emitter) {
                listen(view, emitter, new Listener() {
                    @Override
                    public void onProgress(List<PatternLockView.Dot> pattern) {
                        emitter.onNext(new PatternLockProgressEvent(pattern));
                    }
                });
            }
        });
    }

    /** Emits a compound event for each start, progress, completion and clearing. */
    public static Observable<PatternLockCompoundEvent> patternChanges(final PatternLockView view) {
        return Observable.create(new ObservableOnSubscribe<PatternLockCompoundEvent>() {
            @Override
            public void subscribe(final ObservableEmitter<PatternLockCompoundEvent> emitter) {
                listen(view, emitter, new Listener() {
                    @Override
                    public void onStarted() {
                        emitter.onNext(new PatternLockCompoundEvent(PatternLockCompoundEvent.EVENT_PATTERN_STARTED, null));
                    }

                    @Override
                    public void onProgress(List<PatternLockView.Dot> pattern) {
                        emitter.onNext(new PatternLockCompoundEvent(PatternLockCompoundEvent.EVENT_PATTERN_PROGRESS, pattern));
                    }

                    @Override
                    public void onComplete(List<PatternLockView.Dot> pattern) {
                        emitter.onNext(new PatternLockCompoundEvent(PatternLockCompoundEvent.EVENT_PATTERN_COMPLETE, pattern));
                    }

                    @Override
                    public void onCleared() {
                        emitter.onNext(new PatternLockCompoundEvent(PatternLockCompoundEvent.EVENT_PATTERN_CLEARED, null));
                    }
                });
            }
        });
    }

    private static void listen(final PatternLockView view, ObservableEmitter<?> emitter, final Listener listener) {
        view.addPatternLockListener(listener);
        emitter.setCancellable(new Cancellable() {
            @Override
            public void cancel() {
                view.removePatternLockListener(listener);
            }
        });
    }

    private static class Listener implements PatternLockViewListener {
        @Override
        public void onStarted() {
        }

        @Override
        public void onProgress(List<PatternLockView.Dot> progressPattern) {
        }

        @Override
        public void onComplete(List<PatternLockView.Dot> pattern) {
        }

        @Override
        public void onCleared() {
        }
    }
}
