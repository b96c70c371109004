/*
 * Tests the call-lock flow under Robolectric. Each test sends a phone-state broadcast through the
 * receiver the manifest declares and checks which service it starts. It then drives the lock
 * screen, the block and contact tables, the block log, the alarm chain or the background picture.
 * Setup seeds three contacts through a registered contacts provider, stores a four-digit PIN with
 * the lock switched on, and runs the setting screen once. Tests write table rows with raw SQL into
 * the database the app opens. They change stored settings before ringing, so each ring sees the
 * state as it stands at that moment.
 */
package ixronix.incomingcalllock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;

import ixronix.incomingcalllock.Activity.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import standin.ContactsProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    /**
     * The Robolectric application for the current test: the context the receiver runs in, and the
     * place started and stopped services and sent broadcasts are read from.
     */
    private Application app;

    @Before
    public void phoneWithTheAppSetUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs AsyncTask work on the calling thread, so its results are in place before the next
        // assertion instead of waiting on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Lookups by number resolve against these rows. The third contact has two numbers, which
        // the selected-mode test uses to show that either number maps to the same name.
        ContactsProviderStandIn contacts = Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        contacts.addContact("Ann", null, "555-0001");
        contacts.addContact("Bob", null, "555-0002");
        contacts.addContact("Clara Mendes", null, "555-0003", "555-0004");
        // commit() writes synchronously, so the values are already stored when the receiver reads
        // them on the next broadcast.
        Ui.call().edit().putString("pswd_pin", "1234").putInt("onoff", 1).commit();
        Robolectric.buildActivity(SettingActivity.class).setup();
        // Drops services the setting screen started, so getNextStartedService in phone() returns
        // only what the test's own broadcast started.
        shadowOf(app).clearStartedServices();
    }

    /**
     * Opens the app's database by name for one statement. The inserts in the tests give no column
     * list, so their value order must match the table's column order.
     */
    private void sql(String statement) {
        SQLiteDatabase db = app.openOrCreateDatabase("db_call", 0, null);
        db.execSQL(statement);
        db.close();
    }

    /**
     * Sends the phone-state broadcast to the receivers the manifest declares for it, each a new
     * instance, as Android delivers it to a manifest receiver; returns the service it started.
     */
    private Intent phone(String state, String number) throws Exception {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        // Resolves receivers from the manifest instead of registering one. The test fails if the
        // manifest stops declaring exactly one receiver for this action.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        for (ResolveInfo receiver : receivers) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
        }
        Ui.idle();
        // Null when the broadcast started no service; tests use that to assert a caller was let
        // through with no lock.
        return shadowOf(app).getNextStartedService();
    }

    /** Rings with the number and starts the lock screen the broadcast asked for, as Android would. */
    private Lockscreen ring(String number) throws Exception {
        Intent started = phone(TelephonyManager.EXTRA_STATE_RINGING, number);
        assertNotNull(started);
        assertEquals(Lockscreen.class.getName(), started.getComponent().getClassName());
        // Builds the service from the same intent the receiver sent, then runs create and
        // startCommand, so the lock sees the caller extras exactly as the receiver put them.
        return Robolectric.buildService(Lockscreen.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void everyCallerGetsTheLockScreenWhichTheRightPinRemoves() throws Exception {
        Lockscreen lock = ring("555-0001");
        assertTrue(lock.root.isAttachedToWindow());
        assertEquals("Ann", lock.txt_caller_name.getText().toString());
        assertEquals("1", lock.image);
        assertEquals("Enter Your 4 Digit PIN", lock.txt_lock.getText().toString());

        // A wrong PIN only shows a toast and keeps the overlay. The right one removes it after the
        // one-second idle and the service stops itself; asserting straight after typing would
        // still find the overlay attached.
        Ui.type(lock.root.findViewById(R.id.pin_lock_view), "4321");
        assertEquals("Password Not Match.", ShadowToast.getTextOfLatestToast());
        assertTrue(lock.root.isAttachedToWindow());
        Ui.type(lock.root.findViewById(R.id.pin_lock_view), "1234");
        Ui.idleFor(1000);
        assertFalse(lock.root.isAttachedToWindow());
        assertTrue(shadowOf(lock).isStoppedBySelf());
    }

    @Test
    public void lockScreenShowsNumberOrUnknownAndThePatternGrid() throws Exception {
        // A number with no matching contact is shown as the number itself.
        assertEquals("555-0009", ring("555-0009").txt_caller_name.getText().toString());
        // Turning on onoff_display shows Unknown even for a saved contact. The pattern type swaps
        // the PIN pad for the grid. The stored 0125 is the dot order 0, 1, 2, 5, so the three-dot
        // drawing is rejected and the four-dot one unlocks.
        Ui.call().edit().putInt("onoff_display", 1).putString("pswd_type", "pattern").putString("pswd_pin", "0125").commit();
        Lockscreen lock = ring("555-0001");
        assertEquals("Unknown", lock.txt_caller_name.getText().toString());
        assertEquals(View.VISIBLE, lock.root.findViewById(R.id.lyout_pattern).getVisibility());
        assertEquals(View.GONE, lock.root.findViewById(R.id.lyout_pin).getVisibility());
        Ui.draw(lock.root.findViewById(R.id.patter_lock_view), 0, 1, 2);
        assertEquals("Pattern Not Match.", ShadowToast.getTextOfLatestToast());
        Ui.draw(lock.root.findViewById(R.id.patter_lock_view), 0, 1, 2, 5);
        Ui.idleFor(1000);
        assertFalse(lock.root.isAttachedToWindow());

        // With pswd_type set to 6 the prompt asks for six digits; with onoff at 0 the ringing
        // broadcast starts no service at all.
        Ui.call().edit().putString("pswd_type", "6").commit();
        assertEquals("Enter Your 6 Digit PIN", ring("555-0001").txt_lock.getText().toString());
        Ui.call().edit().putInt("onoff", 0).commit();
        assertNull(phone(TelephonyManager.EXTRA_STATE_RINGING, "555-0001"));
    }

    @Test
    public void unknownModeLocksOnlyUnknownCallersEvenWithABlockList() throws Exception {
        // Unknown mode lets a saved contact ring through and locks a number with no contact. A
        // block row for a different contact does not change that.
        Ui.call().edit().putString("mode", "Unknown").commit();
        sql("insert into tbl_block values('555-0002','Bob','2')");
        assertNull(phone(TelephonyManager.EXTRA_STATE_RINGING, "555-0001"));
        assertEquals("555-0009", ring("555-0009").txt_caller_name.getText().toString());
    }

    @Test
    public void selectedModeLocksOnlyStoredContactsWithTheStoredName() throws Exception {
        // Selected mode locks only numbers in tbl_contact, so both an unlisted contact and an
        // unknown number pass. The stored number is written with a country code and spaces yet
        // matches the dashed incoming number; the lock shows the stored name and keeps the stored
        // number text.
        Ui.call().edit().putString("mode", "Selected").commit();
        sql("insert into tbl_contact values('+1 555 0002','bob','2')");
        assertNull(phone(TelephonyManager.EXTRA_STATE_RINGING, "555-0001"));
        assertNull(phone(TelephonyManager.EXTRA_STATE_RINGING, "555-0009"));
        Lockscreen lock = ring("555-0002");
        assertEquals("bob", lock.txt_caller_name.getText().toString());
        assertEquals("+1 555 0002", lock.number);

        // Both numbers of the third contact are stored. Ringing on the second one locks with the
        // shared name and starts exactly one service.
        sql("insert into tbl_contact values('555-0003','Clara Mendes','3')");
        sql("insert into tbl_contact values('555-0004','Clara Mendes','3')");
        assertEquals("Clara Mendes", ring("555-0004").txt_caller_name.getText().toString());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void blockedCallerGetsNoLockScreenAndTheCallIsEnded() throws Exception {
        // The stored name differs from the contact's, so the block matches on number. With no
        // telephony service under Robolectric, the hang-up attempt only logs the connection
        // message, and the test takes that line as proof the call was ended.
        sql("insert into tbl_block values('555-0002','B O B','2')");
        // Clears earlier output so only lines from this broadcast are searched.
        ShadowLog.clear();
        assertNull(phone(TelephonyManager.EXTRA_STATE_RINGING, "555-0002"));
        boolean tried = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            tried |= item.msg.contains("could not connect to telephony subsystem");
        }
        assertTrue(tried);
        // A contact with no block row still gets the lock with its own name.
        Lockscreen lock = ring("555-0003");
        assertEquals("Clara Mendes", lock.txt_caller_name.getText().toString());
        assertEquals("3", lock.image);
    }

    @Test
    public void idleRemovesTheLockScreenAndResetsTheCall() throws Exception {
        Lockscreen lock = ring("555-0001");
        // The IDLE broadcast must detach the overlay, stop the Lockscreen service, write hangup
        // back to false and send a refresh broadcast. Reading hangup with a default of true proves
        // false was actually written.
        Ui.call().edit().putBoolean("hangup", true).commit();
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertFalse(lock.root.isAttachedToWindow());
        assertEquals(Lockscreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(Ui.call().getBoolean("hangup", true));
        boolean refreshed = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            refreshed |= "refresh".equals(sent.getAction());
        }
        assertTrue(refreshed);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void blockLogListsDeletesAndReloads() throws Exception {
        // Two log rows for one caller that differ only in time; the second list row must show the
        // later time.
        sql("insert into tbl_block_log values('555-0002','Bob','2','3-1-2026','10:00:00')");
        sql("insert into tbl_block_log values('555-0002','Bob','2','3-1-2026','11:30:00')");
        Block_log_Activity log = Robolectric.buildActivity(Block_log_Activity.class).setup().get();
        ListView list = log.findViewById(R.id.list_block_log);
        // Lets the list load and lay out its rows before they are counted and read.
        Ui.idleFor(100);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getChildAt(1);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.txt_name)).getText().toString());
        assertEquals("555-0002", ((TextView) row.findViewById(R.id.txt_number)).getText().toString());
        assertEquals("3-1-2026", ((TextView) row.findViewById(R.id.txt_date)).getText().toString());
        assertEquals("11:30:00", ((TextView) row.findViewById(R.id.txt_time)).getText().toString());
        ImageView letter = row.findViewById(R.id.img_dp);
        assertTrue(letter.getDrawable() instanceof TextDrawable);
        // Draws the tile into a bitmap of the view's size. An opaque pixel near the corner shows
        // the tile paints a solid background there.
        Bitmap drawn = Bitmap.createBitmap(letter.getWidth(), letter.getHeight(), Bitmap.Config.ARGB_8888);
        letter.draw(new Canvas(drawn));
        assertEquals(255, Color.alpha(drawn.getPixel(2, 2)));

        // Delete, then a one-second idle: the adapter drops to one row, and the query at the end
        // checks the row is gone from the table too.
        row.findViewById(R.id.img_delete).performClick();
        Ui.idleFor(1000);
        assertEquals(1, list.getAdapter().getCount());
        sql("insert into tbl_block_log values('555-0001','Ann','1','4-1-2026','09:00:00')");
        // A row whose third column is not a number still gets a letter drawable.
        sql("insert into tbl_block_log values('555-0005','Cleo','new','4-1-2026','09:10:00')");
        // The refresh broadcast makes the open screen reload. One remaining row plus two new ones
        // gives three.
        app.sendBroadcast(new Intent("refresh"));
        Ui.idle();
        assertEquals(3, list.getAdapter().getCount());
        ImageView tile = list.getAdapter().getView(2, null, list).findViewById(R.id.img_dp);
        assertTrue(tile.getDrawable() instanceof TextDrawable);
        SQLiteDatabase db = app.openOrCreateDatabase("db_call", 0, null);
        Cursor left = db.rawQuery("select * from tbl_block_log where l_time='11:30:00'", null);
        assertEquals(0, left.getCount());
        left.close();
    }

    @Test
    public void alarmChainReschedulesTenSecondsOn() throws Exception {
        // The first alarm comes from setup. It is an elapsed-realtime wakeup due within the next
        // ten seconds and later than 10000 ms after boot.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm first = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, first.type);
        assertTrue(first.triggerAtTime > 10000 && first.triggerAtTime <= SystemClock.elapsedRealtime() + 10000);
        // Emptying the list makes the next alarm found the rescheduled one.
        alarms.getScheduledAlarms().clear();

        // Advances the clock ten seconds, then delivers the saved intent as the alarm would. The
        // next alarm must target the same receiver at exactly now plus 10000; for example, with
        // the clock at 20000 it is due at 30000.
        Ui.idleFor(10000);
        app.sendBroadcast(shadowOf(first.operation).getSavedIntent());
        Ui.idle();
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertEquals(AlaramManager.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(SystemClock.elapsedRealtime() + 10000, next.triggerAtTime);
    }

    @Test
    public void overlayShowsTheChosenBackground() throws Exception {
        // The path value names a drawable resource here. Later it is a file path, and then the
        // overlay shows the decoded JPEG, checked by its 40-pixel width.
        app.getSharedPreferences("back", 0).edit().putString("path", "gradient_3").commit();
        ImageView shown = ring("555-0001").img_gal;
        assertEquals(R.drawable.gradient_3, shadowOf(shown.getDrawable()).getCreatedFromResId());

        File jpg = new File(app.getFilesDir(), "IMG_1.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        app.getSharedPreferences("back", 0).edit().putString("path", jpg.getAbsolutePath()).commit();
        shown = ring("555-0001").img_gal;
        assertEquals(40, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }
}
