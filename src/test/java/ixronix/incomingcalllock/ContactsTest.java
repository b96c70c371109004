package ixronix.incomingcalllock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;

import ixronix.incomingcalllock.Activity.SettingActivity;
import ixronix.incomingcalllock.contactpicker.Add_contact;
import ixronix.incomingcalllock.contactpicker.PeopleObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.ContactsProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Before
    public void phoneWithContacts() {
        // AsyncTasks run inline on the calling thread, so the picker's loading finishes without a
        // background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ContactsProviderStandIn contacts = Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        contacts.addContact("Zoe", null, "555-0003");
        // Ann has two numbers, so the three people give four picker rows.
        contacts.addContact("Ann", null, "555-0001", "555-0002");
        contacts.addContact("Bob", null, "555-0004");
    }

    /** Opens the picker with the intent, waits for its list and returns it. */
    static Add_contact picker(Intent intent) throws InterruptedException {
        Add_contact picker = Robolectric.buildActivity(Add_contact.class, intent).setup().get();
        ListView list = picker.findViewById(R.id.lst_contact_picker);
        // Polls up to 200 times, 10 ms apart, until the list has an adapter with rows; an empty
        // list just returns after the last try.
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(10);
            Ui.idle();
        }
        return picker;
    }

    /** Ticks the rows with these names, then taps OK; returns the result code. */
    static int pick(Add_contact picker, String... names) {
        ListView list = picker.findViewById(R.id.lst_contact_picker);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            for (String name : names) {
                // Every row whose name matches is ticked, so "Ann" selects both of her numbers.
                if (name.equals(((PeopleObject) adapter.getItem(i)).getName())) {
                    list.performItemClick(adapter.getView(i, null, list), i, i);
                }
            }
        }
        // OK is pressed even when nothing matched, which leaves the picker open with a toast.
        shadowOf(picker).clickMenuItem(R.id.action_ok);
        return shadowOf(picker).getResultCode();
    }

    private static int rows(String table) {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("db_call", 0, null);
        // The table name is joined into the SQL, so only the fixed names used here belong in it.
        Cursor cursor = db.rawQuery("select * from " + table, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static SettingActivity settings() {
        // A pin other than "0" keeps the settings screen from sending the user to set one.
        Ui.call().edit().putString("pswd_pin", "1234").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /** Taps the settings row, picks the names in the picker it opens and hands the result back. */
    private static void pickFrom(SettingActivity settings, int row, String type, String... names) throws InterruptedException {
        settings.findViewById(row).performClick();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        // The settings row tells the picker which list it fills through the "type" extra.
        assertEquals(type, request.intent.getStringExtra("type"));
        Add_contact picker = picker(request.intent);
        int result = pick(picker, names);
        shadowOf(settings).receiveResult(request.intent, result, shadowOf(picker).getResultIntent());
    }

    @Test
    public void pickerListsNumbersByNameFiltersAndReturnsThePicks() throws Exception {
        Add_contact picker = picker(new Intent().putExtra("type", "contact"));
        ListView list = picker.findViewById(R.id.lst_contact_picker);
        ListAdapter adapter = list.getAdapter();
        assertEquals(4, adapter.getCount());
        // Rows sort by name, with Ann's two numbers first.
        String[] order = {"Ann", "Ann", "Bob", "Zoe"};
        for (int i = 0; i < 4; i++) {
            assertEquals(order[i], ((PeopleObject) adapter.getItem(i)).getName());
        }
        View row = adapter.getView(0, null, list);
        assertEquals("555-0001", ((TextView) row.findViewById(R.id.contactno)).getText().toString());
        assertTrue(((ImageView) row.findViewById(R.id.contactimage)).getDrawable() instanceof TextDrawable);

        ((EditText) picker.findViewById(R.id.txt_filter)).setText("ZO");
        // The filter matches "ZO" to Zoe regardless of case; clearing it restores all four rows.
        assertEquals(1, list.getAdapter().getCount());
        ((EditText) picker.findViewById(R.id.txt_filter)).setText("");
        assertEquals(4, list.getAdapter().getCount());

        shadowOf(picker).clickMenuItem(R.id.action_ok);
        // With nothing ticked, OK only shows a toast and the picker stays open.
        assertEquals("Select atleast one Contact", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, pick(picker, "Bob"));
        assertTrue(picker.isFinishing());

        picker = picker(new Intent().putExtra("type", "contact"));
        shadowOf(picker).clickMenuItem(R.id.action_cancel);
        // Cancel finishes with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());
    }

    /** A phone book with no one in it, which fails the test once it is read a tenth time. */
    public static class EmptyPhoneBook extends ContactsProviderStandIn {
        /**
         * Counts queries across this provider instance's life.
         */
        int reads;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The tenth read throws, so a picker that kept re-reading an empty book would fail the
            // test.
            if (++reads == 10) {
                throw new AssertionError("the contacts are read again and again");
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Test
    public void emptyPhoneBookEndsTheLoading() throws Exception {
        Robolectric.setupContentProvider(EmptyPhoneBook.class, ContactsContract.AUTHORITY);
        Add_contact picker = picker(new Intent().putExtra("type", "contact"));
        // picker() waits its full two seconds here since the list stays empty. By then the
        // progress container must be hidden and the read count under ten.
        assertEquals(View.GONE, picker.findViewById(R.id.pbcontainer).getVisibility());
        assertEquals(0, ((ListView) picker.findViewById(R.id.lst_contact_picker)).getAdapter().getCount());
    }

    @Test
    public void selectedRowStoresPicksWithoutRepeats() throws Exception {
        SettingActivity settings = settings();
        pickFrom(settings, R.id.layout_selected, "contact", "Bob", "Zoe");
        // Bob and Zoe give two rows and switch the mode to "Selected".
        assertEquals(2, rows("tbl_contact"));
        assertEquals("Selected", Ui.call().getString("mode", ""));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_selected_list).getVisibility());
        pickFrom(settings, R.id.layout_selected, "contact", "Bob", "Zoe", "Ann");
        // Picking Bob, Zoe and Ann again adds only Ann's two numbers: 2 + 2 = 4, with no repeats
        // of Bob or Zoe.
        assertEquals(4, rows("tbl_contact"));
    }

    @Test
    public void cancelledPickSetsTheModeFromTheTable() throws Exception {
        SettingActivity settings = settings();
        settings.findViewById(R.id.layout_selected).performClick();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        // Request code 1010 marks the selected-contacts pick.
        assertEquals(1010, request.requestCode);
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // With tbl_contact empty, a cancelled pick sets the mode to "All" and checks radio0.
        assertEquals("All", Ui.call().getString("mode", ""));
        assertTrue(((RadioButton) settings.findViewById(R.id.radio0)).isChecked());
        assertFalse(((RadioButton) settings.findViewById(R.id.radio1)).isChecked());
    }

    @Test
    public void withoutContactsPermissionTheSelectedRowOnlyAsks() {
        Ui.call().edit().putString("pswd_pin", "1234").commit();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.layout_selected).performClick();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        // The only started activity is the permission request; no picker opens.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(settings).getNextStartedActivity().getAction());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void manageContactsListsDeletesAndAdds() throws Exception {
        SettingActivity settings = settings();
        pickFrom(settings, R.id.layout_selected, "contact", "Bob", "Zoe");
        ManageContactList manage = Robolectric.buildActivity(ManageContactList.class).setup().get();
        ListView list = manage.findViewById(R.id.list_manage);
        Ui.idleFor(100);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        // Bob sorts first of the two saved contacts.
        assertEquals("Bob", ((TextView) row.findViewById(R.id.txt_name)).getText().toString());
        assertEquals("555-0004", ((TextView) row.findViewById(R.id.txt_number)).getText().toString());
        assertTrue(((ImageView) row.findViewById(R.id.img_dp)).getDrawable() instanceof TextDrawable);

        row.findViewById(R.id.img_delete).performClick();
        // The wait spans the row's slide-out before the list shrinks.
        Ui.idleFor(1000);
        assertEquals(1, rows("tbl_contact"));
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(manage).clickMenuItem(R.id.action_ADD);
        ShadowActivity.IntentForResult request = shadowOf(manage).getNextStartedActivityForResult();
        Add_contact picker = picker(request.intent);
        // Ann adds two rows to the one left, giving 3.
        shadowOf(manage).receiveResult(request.intent, pick(picker, "Ann"), null);
        Ui.idleFor(100);
        assertEquals(3, rows("tbl_contact"));
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void blockRowFillsTheBlockListWhichDeletes() throws Exception {
        SettingActivity settings = settings();
        assertEquals(View.GONE, settings.findViewById(R.id.layout_block_list).getVisibility());
        pickFrom(settings, R.id.layout_block, "block", "Ann", "Bob");
        // Ann's two numbers and Bob's one give three block rows, and the block pick leaves
        // tbl_contact empty.
        assertEquals(3, rows("tbl_block"));
        assertEquals(0, rows("tbl_contact"));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_block_list).getVisibility());

        Manage_block_Activity manage = Robolectric.buildActivity(Manage_block_Activity.class).setup().get();
        ListView list = manage.findViewById(R.id.list_block_manage);
        Ui.idleFor(100);
        assertEquals(3, list.getAdapter().getCount());
        // Child 2 is Bob, after Ann's two rows.
        View row = list.getChildAt(2);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.txt_name)).getText().toString());
        assertTrue(((ImageView) row.findViewById(R.id.img_dp)).getDrawable() instanceof TextDrawable);
        // Deleting by Bob's number removes his single row. The list count drops once the delayed
        // removal has run.
        row.findViewById(R.id.img_delete).performClick();
        Ui.idleFor(1000);
        assertEquals(2, rows("tbl_block"));
        assertEquals(2, list.getAdapter().getCount());
    }
}
