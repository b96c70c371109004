/*
 * Helpers that drive the app's views in Robolectric tests as a user would. Typing clicks the
 * keypad Buttons found by their text, and drawing sends a down, moves and an up touch event at the
 * centres of grid cells. After either input the main looper is drained, so work queued by it runs
 * before the test checks state. call() opens the app's preferences file named "call", so tests can
 * read or reset it.
 */
package ixronix.incomingcalllock;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.pinlockview.PinLockView;

import org.robolectric.RuntimeEnvironment;

/** What a user does on the screens: keys on the keypad, strokes on the pattern grid. */
final class Ui {
    private Ui() {
    }

    static SharedPreferences call() {
        // Mode 0 is Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("call", 0);
    }

    static void idle() {
        // Runs only the tasks that are due now and leaves the clock where it is, unlike idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on, so delayed work (animations, handlers) happens. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Presses the keypad's keys, one a character. */
    static void type(PinLockView keypad, String digits) {
        for (char digit : digits.toCharArray()) {
            // key gives null for a character with no Button of that text, e.g. a letter, and this
            // call then throws NullPointerException; a delete key labelled with several characters
            // can't be reached one character at a time.
            key(keypad, String.valueOf(digit)).performClick();
        }
        idle();
    }

    /**
     * Depth-first search in child order, returning the first Button whose text matches.
     */
    private static Button key(View view, String text) {
        // contentEquals compares against any CharSequence, so text held as spanned or non-String
        // text still matches.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = key(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws a stroke through the dots, each given by its id (row * 3 + column). */
    static void draw(PatternLockView grid, int... dots) {
        // A grid that was never laid out has width 0, so every touch would land at (0,0); a
        // 300x300 layout puts the dot centres at 50, 150 and 250 on each axis.
        if (grid.getWidth() == 0) {
            grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 300, 300);
        }
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            touch(grid, t, action, dots[i]);
        }
        // The up event repeats the last dot's position, so at least one dot must be given; with
        // none, dots[-1] throws ArrayIndexOutOfBoundsException.
        touch(grid, t, MotionEvent.ACTION_UP, dots[dots.length - 1]);
        idle();
    }

    private static void touch(PatternLockView grid, long t, int action, int dot) {
        // Example: dot 5 on a 300x300 grid is column 5 % 3 = 2 and row 5 / 3 = 1, so x = 100 * 2.5
        // = 250 and y = 100 * 1.5 = 150.
        float x = grid.getWidth() / 3f * (dot % 3 + 0.5f);
        float y = grid.getHeight() / 3f * (dot / 3 + 0.5f);
        // Every event of the stroke shares down time t, as the events of one gesture do; meta
        // state 0 means no modifier keys.
        MotionEvent event = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0);
        grid.dispatchTouchEvent(event);
        // The view handles the event during dispatchTouchEvent, so it is returned to the pool
        // right after.
        event.recycle();
    }
}
