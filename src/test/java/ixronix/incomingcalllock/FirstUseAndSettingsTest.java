/*
 * Robolectric tests of first use and the settings screen: setting a PIN, answering the security
 * question that stores it, and the switches, lock-mode rows and navigation rows of
 * SettingActivity. Stored values are read back after each step. A stored pin of "0" counts as no
 * pin, so tests that open settings first write "1234". Set_passwordActivity hands the confirmed
 * PIN to Security_Question as the "password" extra, and only that second screen writes it to
 * "pswd_pin".
 */
package ixronix.incomingcalllock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.andrognito.pinlockview.PinLockView;

import ixronix.incomingcalllock.Activity.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirstUseAndSettingsTest {

    private static SettingActivity settings() {
        Ui.call().edit().putString("pswd_pin", "1234").commit();
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private static void click(SettingActivity activity, int row) {
        activity.findViewById(row).performClick();
    }

    private static Intent next(SettingActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void setPinAsksPermissionsAndPassesTheConfirmedPinOn() {
        Set_passwordActivity activity = Robolectric.buildActivity(Set_passwordActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Opening the PIN screen requests five permissions and opens the overlay permission
        // settings; the started intent is cleared before typing.
        assertTrue(shadow.getLastRequestedPermission().requestedPermissions.length == 5);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadow.getNextStartedActivity().getAction());
        shadow.clearNextStartedActivities();

        PinLockView keypad = activity.findViewById(R.id.pin_lock_view);
        TextView prompt = activity.findViewById(R.id.caller_name);
        Ui.type(keypad, "1234");
        // The first four digits switch the prompt to confirmation.
        assertEquals("Confirm PIN", prompt.getText().toString());
        Ui.type(keypad, "4321");
        // A mismatch shows a toast, resets the prompt to the first step and starts nothing.
        assertEquals("PIN Not Match.", ShadowToast.getTextOfLatestToast());
        assertEquals("Enter 4 Digit PIN", prompt.getText().toString());
        assertNull(shadow.getNextStartedActivity());

        Ui.type(keypad, "5678");
        Ui.type(keypad, "5678");
        // Two matching entries start Security_Question with the PIN and finish this screen,
        // without storing the PIN yet.
        Intent next = shadow.getNextStartedActivity();
        assertEquals(Security_Question.class.getName(), next.getComponent().getClassName());
        assertEquals("5678", next.getStringExtra("password"));
        assertTrue(activity.isFinishing());
        assertEquals("0", Ui.call().getString("pswd_pin", "0"));
    }

    private static Security_Question question(String... accounts) {
        for (String name : accounts) {
            // Each account is added with the same type, and Security_Question receives "2468" as
            // the PIN to store.
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.example"));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Security_Question.class).putExtra("password", "2468");
        return Robolectric.buildActivity(Security_Question.class, intent).setup().get();
    }

    @Test
    public void securityQuestionStoresThePinAndOpensSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        Security_Question activity = question("owner@mail.example", "not an email");
        EditText email = activity.findViewById(R.id.edit_email);
        // Of the two accounts, only the one shaped like an email address qualifies, and that
        // single match is filled in directly.
        assertEquals("owner@mail.example", email.getText().toString());

        activity.findViewById(R.id.btn_submit).performClick();
        // Submitting checks the question first, then the answer; neither failure stores the PIN.
        assertEquals("Select Valid Security Question.", ShadowToast.getTextOfLatestToast());
        ((android.widget.Spinner) activity.findViewById(R.id.spn_que1)).setSelection(2);
        // Spinner item 2 is the question stored below as "que".
        Ui.idle();
        activity.findViewById(R.id.btn_submit).performClick();
        assertEquals("Enter Valid Answer..", ShadowToast.getTextOfLatestToast());
        assertEquals("0", Ui.call().getString("pswd_pin", "0"));
        ((EditText) activity.findViewById(R.id.edit_ans1)).setText("Bob's");
        activity.findViewById(R.id.btn_submit).performClick();

        assertEquals("2468", Ui.call().getString("pswd_pin", "0"));
        // A successful submit also turns the lock on.
        assertEquals(1, Ui.call().getInt("onoff", 0));
        assertEquals("Whats your nick name?", Ui.call().getString("que", ""));
        // The stored answer has its apostrophe doubled: "Bob's" becomes "Bob''s".
        assertEquals("Bob''s", Ui.call().getString("ans", ""));
        assertEquals("owner@mail.example", Ui.call().getString("email", ""));
        assertEquals("Password Set Successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void severalAccountsOpenAChooser() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        Security_Question activity = question("a@mail.example", "b@mail.example");
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Two address-shaped accounts open a chooser listing both; tapping item 1 fills in the
        // second.
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        chooser.getListView().performItemClick(null, 1, 1);
        assertEquals("b@mail.example", ((EditText) activity.findViewById(R.id.edit_email)).getText().toString());
    }

    @Test
    public void withoutAccountsPermissionTheExplanationAsksForIt() {
        Security_Question activity = question("a@mail.example");
        // Without GET_ACCOUNTS the email stays empty and an explanation dialog shows; its positive
        // button requests exactly that permission.
        assertEquals("", ((EditText) activity.findViewById(R.id.edit_email)).getText().toString());
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertArrayEquals(new String[]{Manifest.permission.GET_ACCOUNTS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void lockSwitchesFlipTheirSettings() {
        Ui.call().edit().putInt("onoff", 1).putInt("onoff_display", 5).commit();
        SettingActivity activity = settings();
        SwitchCompat lock = activity.findViewById(R.id.check_calllockscreen);
        SwitchCompat hide = activity.findViewById(R.id.check_hidecontactname);
        assertTrue(lock.isChecked());
        assertTrue(hide.isChecked());
        // Opening settings stores an "onoff_display" of 5 back as 1, with the switch on.
        assertEquals(1, Ui.call().getInt("onoff_display", 0));

        // Each row click flips its setting between 1 and 0, and the switch with it.
        click(activity, R.id.lyout_onoff);
        assertEquals(0, Ui.call().getInt("onoff", 1));
        assertFalse(lock.isChecked());
        click(activity, R.id.lyout_onoff_displayname);
        assertEquals(0, Ui.call().getInt("onoff_display", 1));
        assertFalse(hide.isChecked());
        click(activity, R.id.lyout_onoff_displayname);
        assertEquals(1, Ui.call().getInt("onoff_display", 0));
        assertTrue(hide.isChecked());
        // Turning the name hiding on shows this toast.
        assertEquals("Contact Name OR Number Will Replace With Unknown text", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lockModeRowsStoreTheModeAndShowTheirRows() {
        SettingActivity activity = settings();
        RadioButton all = activity.findViewById(R.id.radio0);
        RadioButton unknown = activity.findViewById(R.id.radio_unknown);
        RadioButton selected = activity.findViewById(R.id.radio1);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_selected_list).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_block_list).getVisibility());
        // With empty tables and no mode, the selected, block and block-log rows stay hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_block_log).getVisibility());

        // Each mode row stores its mode and checks only its own radio button.
        click(activity, R.id.layout_unknowncalls);
        assertEquals("Unknown", Ui.call().getString("mode", ""));
        assertTrue(unknown.isChecked() && !all.isChecked() && !selected.isChecked());
        click(activity, R.id.layout_allcalls);
        assertEquals("All", Ui.call().getString("mode", ""));
        assertTrue(all.isChecked() && !unknown.isChecked() && !selected.isChecked());

        SQLiteDatabase db = activity.openOrCreateDatabase("db_call", 0, null);
        // Puts one row in each table, three values for the contact and block rows and five for the
        // log row. With mode "Selected", a fresh screen then shows all three rows and checks
        // radio1.
        db.execSQL("insert into tbl_contact values('555','Ann','1')");
        db.execSQL("insert into tbl_block values('556','Bob','2')");
        db.execSQL("insert into tbl_block_log values('556','Bob','2','1-2-2026','10:00:00')");
        db.close();
        Ui.call().edit().putString("mode", "Selected").commit();
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((RadioButton) activity.findViewById(R.id.radio1)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_selected_list).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_block_list).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_block_log).getVisibility());
    }

    @Test
    public void rowsOpenTheirScreens() {
        Ui.call().edit().putString("pswd_type", "6").commit();
        SettingActivity activity = settings();
        // rows and screens are parallel: index i of one opens the class at index i of the other.
        int[] rows = {R.id.layout_change_back, R.id.layout_change_email, R.id.layout_change_password,
                R.id.layout_change_password_type, R.id.layout_selected_list, R.id.layout_block_list, R.id.layout_block_log};
        Class<?>[] screens = {LockbackchangeActivity.class, Change_Email.class, Set_Password_type.class,
                Change_Password_Type.class, ManageContactList.class, Manage_block_Activity.class, Block_log_Activity.class};
        for (int i = 0; i < rows.length; i++) {
            click(activity, rows[i]);
            Intent opened = next(activity);
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            // The password row opens Set_Password_type with the stored "pswd_type" and flag 1.
            if (screens[i] == Set_Password_type.class) {
                assertEquals("6", opened.getStringExtra("type"));
                assertEquals(1, opened.getIntExtra("flag", 0));
            }
        }
    }

    @Test
    public void clearedPinSendsTheUserToSetOneAgain() {
        // The controller is built before the pin is written; setup then creates the screen with
        // pin "1234", which starts nothing.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class);
        Ui.call().edit().putString("pswd_pin", "1234").commit();
        SettingActivity activity = controller.setup().get();
        assertNull(next(activity));
        controller.pause();
        // Clearing the pin to "0" while paused makes the next resume send the user to
        // Set_passwordActivity and finish settings.
        Ui.call().edit().putString("pswd_pin", "0").commit();
        controller.resume().postResume();
        Intent opened = next(activity);
        assertNotNull(opened);
        assertEquals(Set_passwordActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // After destroy, no receiver for "stop_progress" is left registered.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("stop_progress")));
    }
}
