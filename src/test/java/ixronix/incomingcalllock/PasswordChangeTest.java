/*
 * Tests the screens that change the lock secret. Set_Password_type is opened with a type extra for
 * the new kind (4, 6 or pattern) and a flag extra. It checks the current secret against the stored
 * type, then takes the new secret twice before storing it. Change_Password_Type opens it for a
 * result and stores the new type only when RESULT_OK comes back. Patterns are stored as the drawn
 * dot indexes in order, so drawing 6, 4, 2, 5 stores 6425.
 */
package ixronix.incomingcalllock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.pinlockview.PinLockView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordChangeTest {

    /**
     * Builds the screen through its full lifecycle with the given type and flag extras.
     */
    private static Set_Password_type open(String type, int flag) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Set_Password_type.class)
                .putExtra("type", type).putExtra("flag", flag);
        return open(intent);
    }

    /**
     * Lets a test open the exact intent the chooser sent, with its extras unchanged.
     */
    private static Set_Password_type open(Intent intent) {
        return Robolectric.buildActivity(Set_Password_type.class, intent).setup().get();
    }

    private static PinLockView keypad(Activity a) {
        return a.findViewById(R.id.pin_lock_view);
    }

    private static PatternLockView grid(Activity a) {
        return a.findViewById(R.id.patter_lock_view);
    }

    /**
     * The heading that changes at each step is read from the view whose id is caller_name.
     */
    private static String prompt(Activity a) {
        return ((TextView) a.findViewById(R.id.caller_name)).getText().toString();
    }

    @Test
    public void changePinChecksTheCurrentOneThenTakesTheNewOneTwice() {
        // A wrong current PIN shows a toast and keeps the first prompt. A confirm that differs
        // from the new PIN restarts at entering a new PIN, not at the current-PIN check. Only a
        // matching pair is stored, after which the screen finishes.
        Ui.call().edit().putString("pswd_pin", "1234").commit();
        Set_Password_type activity = open("4", 1);
        assertEquals("Enter Your 4 Digit PIN", prompt(activity));
        Ui.type(keypad(activity), "0000");
        assertEquals("PIN Not Match.", ShadowToast.getTextOfLatestToast());
        assertEquals("Enter Your 4 Digit PIN", prompt(activity));
        Ui.type(keypad(activity), "1234");
        assertEquals("Create 4 Digit PIN", prompt(activity));
        Ui.type(keypad(activity), "5678");
        assertEquals("Confirm PIN", prompt(activity));
        Ui.type(keypad(activity), "5679");
        assertEquals("PIN Not Match.", ShadowToast.getTextOfLatestToast());
        assertEquals("Enter 4 Digit PIN", prompt(activity));
        Ui.type(keypad(activity), "5679");
        assertEquals("Confirm PIN", prompt(activity));
        Ui.type(keypad(activity), "5679");
        assertEquals("5679", Ui.call().getString("pswd_pin", ""));
        assertEquals("Password Set Successfully.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changeTypeStoresTheNewTypeOnlyAfterTheNewSecretIsSet() {
        Ui.call().edit().putString("pswd_pin", "1234").commit();
        Change_Password_Type chooser = Robolectric.buildActivity(Change_Password_Type.class).setup().get();
        ShadowActivity shadow = shadowOf(chooser);
        RadioButton four = chooser.findViewById(R.id.radio_four);
        RadioButton six = chooser.findViewById(R.id.radio_six);
        RadioButton pattern = chooser.findViewById(R.id.radio_pattern);
        // With pswd_type not yet set, the four-digit choice starts checked.
        assertTrue(four.isChecked());

        // Tapping the six-digit row asks for a result with request code 6, type 6 and flag 0.
        chooser.findViewById(R.id.lyout_six).performClick();
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(6, request.requestCode);
        assertEquals("6", request.intent.getStringExtra("type"));
        assertEquals(0, request.intent.getIntExtra("flag", 1));
        Set_Password_type setter = open(request.intent);
        Ui.type(keypad(setter), "1234");
        assertEquals("Create 6 Digit PIN", prompt(setter));
        Ui.type(keypad(setter), "654321");
        Ui.type(keypad(setter), "654321");
        // The setter has already written the new PIN and returned RESULT_OK, but pswd_type stays 4
        // until the chooser receives that result.
        assertEquals(Activity.RESULT_OK, shadowOf(setter).getResultCode());
        assertEquals("4", Ui.call().getString("pswd_type", ""));
        shadow.receiveResult(request.intent, shadowOf(setter).getResultCode(), null);
        assertEquals("6", Ui.call().getString("pswd_type", ""));
        assertEquals("654321", Ui.call().getString("pswd_pin", ""));

        // The pattern row uses request code 8. A cancelled result leaves the type at 6 and moves
        // the check back to the six-digit row.
        chooser.findViewById(R.id.lyout_pattern).performClick();
        assertTrue(pattern.isChecked() && !six.isChecked());
        request = shadow.getNextStartedActivityForResult();
        assertEquals(8, request.requestCode);
        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("6", Ui.call().getString("pswd_type", ""));
        assertTrue(six.isChecked() && !pattern.isChecked() && !four.isChecked());
    }

    @Test
    public void newPatternNeedsFourDotsAndTheSameSecondDrawing() {
        Ui.call().edit().putString("pswd_pin", "1234").commit();
        Set_Password_type activity = open("pattern", 0);
        // The current PIN is checked on the keypad first; then the pattern layout replaces the PIN
        // layout.
        Ui.type(keypad(activity), "1234");
        assertEquals("Draw New Pattern", prompt(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyout_pattern).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lyout_pin).getVisibility());

        // Three dots are rejected. After a confirm that differs, the old PIN is still stored and
        // the next drawing counts as a new first pattern; two matching drawings store it and
        // finish with RESULT_OK.
        Ui.draw(grid(activity), 0, 1, 2);
        assertEquals("Pattern Must Contain 4 Dots.", ShadowToast.getTextOfLatestToast());
        Ui.draw(grid(activity), 0, 1, 2, 5);
        assertEquals("Confirm Pattern", prompt(activity));
        Ui.draw(grid(activity), 0, 1, 2, 4);
        assertEquals("Pattern Not Match.", ShadowToast.getTextOfLatestToast());
        assertEquals("1234", Ui.call().getString("pswd_pin", ""));
        Ui.draw(grid(activity), 6, 4, 2, 5);
        Ui.draw(grid(activity), 6, 4, 2, 5);
        assertEquals("6425", Ui.call().getString("pswd_pin", ""));
        assertEquals("Pattern Set Successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedPatternIsDrawnFirstBeforeANewPin() {
        // With a stored pattern, the current secret is drawn even when a PIN is being set. A wrong
        // drawing keeps the prompt; 0, 1, 2, 5 matches 0125 and switches to the PIN layout.
        Ui.call().edit().putString("pswd_pin", "0125").putString("pswd_type", "pattern").commit();
        Set_Password_type activity = open("4", 0);
        assertEquals("Draw Your Pattern", prompt(activity));
        Ui.draw(grid(activity), 0, 3, 6, 7);
        assertEquals("Pattern Not Match.", ShadowToast.getTextOfLatestToast());
        assertEquals("Draw Your Pattern", prompt(activity));
        Ui.draw(grid(activity), 0, 1, 2, 5);
        assertEquals("Create 4 Digit PIN", prompt(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyout_pin).getVisibility());
        Ui.type(keypad(activity), "4321");
        Ui.type(keypad(activity), "4321");
        assertEquals("4321", Ui.call().getString("pswd_pin", ""));
        assertFalse(activity.findViewById(R.id.lyout_pattern).getVisibility() == View.VISIBLE);
    }

    @Test
    public void forgetTextOpensRecoveryAndClosesThisScreen() {
        // The forget text opens ForgetPassword and finishes this screen.
        Set_Password_type activity = open("4", 1);
        activity.findViewById(R.id.txt_forget).performClick();
        assertEquals(ForgetPassword.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
