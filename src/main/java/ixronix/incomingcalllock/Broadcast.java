/*
 * Phone-state receiver that acts on incoming calls. On RINGING it looks up the caller's contact
 * name and id and compares the name with each tbl_block row. On a match it ends the call by
 * reflection and logs it once per call, guarded by the "hangup" preference. Otherwise it may start
 * the Lockscreen service, depending on the "mode" and "onoff" preferences: All covers every
 * caller, Unknown covers callers without a contact, and any other mode covers only names in
 * tbl_contact. On IDLE it stops Lockscreen, resets "hangup" and sends "refresh". Fields carry the
 * caller's data from onReceive into hangup and Notification.
 */
package ixronix.incomingcalllock;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Broadcast extends BroadcastReceiver {
    /**
     * Preferences file "call" holding hangup, mode and onoff; it is assigned only in the RINGING
     * and IDLE branches, so hangup relies on onReceive having set it first.
     */
    SharedPreferences call;
    /**
     * Caller data for the ringing call; name and image are set only when the contact lookup finds
     * a match.
     */
    String phonenumber, name, image, date, time,number;
    int count;
    Cursor cur;
    SQLiteDatabase db;
    /**
     * Only hangup has an initializer; block starts null and is assigned on every RINGING path
     * before the block check reads it.
     */
    Boolean block, hangup = false;
    Intent i;
    Context mcontext = null;

    private void hangup(){
        try {
            // Ends the current call through the hidden ITelephony interface via reflection
            Class c = Class.forName("com.android.internal.telephony.ITelephony");
            Class<?>[] classes = c.getClasses();
            // classes[0] is used as the stub class whose asInterface turns the phone service
            // binder into an object that endCall can be invoked on.
            Class<?> internalStubClass = classes[0];
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Class<?> serviceManagerNativeClass = Class.forName("android.os.ServiceManagerNative");
            Method getService =
                    serviceManagerClass.getMethod("getService", String.class);
            Method tempInterfaceMethod =
                    serviceManagerNativeClass.getMethod("asInterface", IBinder.class);
            Binder tmpBinder = new Binder();
            tmpBinder.attachInterface(null, "fake");
            // getService is looked up on ServiceManager and invoked on the object returned by
            // ServiceManagerNative.asInterface to fetch the "phone" binder.
            Object serviceManagerObject = tempInterfaceMethod.invoke(null, tmpBinder);
            IBinder retbinder = (IBinder) getService.invoke(serviceManagerObject, "phone");
            Method serviceMethod =
                    internalStubClass.getMethod("asInterface", IBinder.class);
            Object telephonyService = serviceMethod.invoke(null, retbinder);
            Method telephonyMethodEnd = c.getMethod("endCall");
            // Any failure in this chain throws before the insert below, so a call that could not
            // be ended is neither logged nor notified.
            telephonyMethodEnd.invoke(telephonyService);

            // Logging happens once per call: the flag is set true here and reset to false only
            // when the state becomes IDLE, so repeated RINGING broadcasts for the same call add no
            // duplicate rows.
            if (call.getBoolean("hangup",false)==false) {
                Log.i("insert",""+call.getBoolean("hangup",false));
                // Quote handling for a name like O'Neil: O''Neil, then O''''Neil, and the insert
                // halves it back to O''Neil. The notification shows O'Neil.
                name=name.replace("'","''");
                name = name.replace("''","''''");
                // Values are passed as bind arguments, so the quotes need no SQL escaping; the
                // doubled form is what gets stored.
                db.execSQL("insert into tbl_block_log values(?,?,?,?,?);",
                        new Object[]{phonenumber, name.replace("''", "'"), image, date, time});
                Notification(mcontext, name.replace("''''", "'"));
                SharedPreferences.Editor edit = call.edit();
                edit.putBoolean("hangup", true);
                // commit writes synchronously, so the flag is saved before a following broadcast
                // reads it.
                edit.commit();
                hangup=true;
                Log.i("insert",""+call.getBoolean("hangup",false));
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("", "FATAL ERROR: could not connect to telephony subsystem");
            Log.i("", "Exception object: " + e);


        }
    }

    public void Notification(Context context, String message) {
        // Tapping the notification opens the block log
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The cast requires the launcher icon to resolve to a BitmapDrawable; any other drawable
        // type throws ClassCastException.
        Bitmap icon = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap();

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_noti_small)
                        .setLargeIcon(icon)
                        .setTicker(message)
                        .setContentTitle("Call blocked by Incoming Call Locker")
                        .setContentText("You have new call from " + message)
                        .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, Block_log_Activity.class), PendingIntent.FLAG_UPDATE_CURRENT))
                        .setAutoCancel(true);
        // Fixed id 0 means each new blocked-call notification replaces the previous one.
        notificationManager.notify(0, mBuilder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Kept for hangup, which needs a context to post the notification.
        mcontext = context;


        // A null intent, as sent by AlaramManager, skips everything, including opening the
        // database.
        if (intent != null) {
            // Opened on every broadcast and closed at the end of this method.
            db = context.openOrCreateDatabase("db_call", Context.MODE_PRIVATE, null);

            try {

                Bundle bundle = intent.getExtras();


                if (bundle != null) {
                    // A bundle without EXTRA_STATE gives null here, and the equalsIgnoreCase call
                    // then throws into the catch below.
                    String state = bundle.getString(TelephonyManager.EXTRA_STATE);


                    if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                        call = context.getSharedPreferences("call", Context.MODE_PRIVATE);
                        phonenumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

                        // Day and month are not zero padded, and the time is 24-hour, such as
                        // 14:05:09.
                        SimpleDateFormat sdf1 = new SimpleDateFormat("d-M-yyyy");
                        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");


                        Calendar c = Calendar.getInstance();

                        date = sdf1.format(c.getTime());
                        time = sdf2.format(c.getTime());
                        Log.i("IncomingCallReceiver", "Incomng Number: " +
                                phonenumber);
                        // PhoneLookup matches the number against stored contact numbers; the first
                        // row supplies the display name and the contact _ID that is kept as image.
                        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                Uri.encode(phonenumber));


                        Cursor contacts = context.getContentResolver().query(uri,
                                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID},
                                null, null, null);
                        // With no match, name stays null in a new receiver, which turns off block
                        // matching and lets Unknown mode apply.
                        if (contacts.moveToFirst()) {
                            name = contacts.getString(contacts
                                    .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                            image = contacts.getString(contacts.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                            Log.i("name", name);
                            Log.i("image", image);
                        }
                        contacts.close();


                        // This cursor is closed before the tbl_contact query replaces it, or after
                        // the try.
                        cur = db.rawQuery("select * from tbl_block;", null);
                        count = cur.getCount();
                        Log.i("", "" + count);
                        // A caller with no contact match has no name to compare, so it is never blocked.
                        if (count != 0 && name != null) {
                            for (int i = 0; i < count; i++) {
                                Log.i("", "local");

                                // The cursor starts before the first row, so iteration k reads row
                                // k.
                                cur.moveToNext();
                                cur.getString(cur.getColumnIndex("b_number"));
                                String db_name = cur.getString(cur.getColumnIndex("b_name"));
                                // image takes the row's b_image only on a match; otherwise it
                                // keeps the caller's contact id.
                                String db_image = cur.getString(cur.getColumnIndex("b_image"));
                                // Both sides drop spaces and are compared ignoring case, and the
                                // caller name also collapses '' to '; for example, contact "Ann
                                // Lee" matches row "annlee".
                                String compact_caller = name.replace(" ", "").replace("''","'");
                                String compact_name = db_name.replace(" ", "");

                                Log.i("block", "" + name);
                                Log.i("block_db", "" + db_name);
                                if (compact_caller.equalsIgnoreCase(compact_name)) {

                                    image = db_image;
                                    block=true;

                                    // hangup uses the phonenumber, name, image, date and time
                                    // fields set above, so they must be assigned before this call.
                                    hangup();

                                    break;
                                }
                                else{
                                    block=false;
                                }


                            }
                        }
                        else {
                            block=false;
                        }

                         // A matched caller skips the lock screen even if ending the call failed,
                         // since block is set before hangup runs.
                         if (block!=true) {
                            // Mode defaults to All and onoff to 0, so with no saved preferences no
                            // service is started.
                            if (call.getString("mode", "All").equalsIgnoreCase("All")) {
                                Log.i("", "all");
                                if (call.getInt("onoff", 0) == 1) {
                                    Log.i("", "all");
                                    // The Lockscreen service receives the caller's number, name
                                    // and image, which is the contact id or null here, as extras.
                                    Intent i = new Intent(context, Lockscreen.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.putExtra("number", phonenumber);
                                    i.putExtra("name", name);
                                    i.putExtra("image", image);
                                    context.startService(i);
                                }
                            } else if (call.getString("mode", "All").equalsIgnoreCase("Unknown")) {


                                // Unknown mode locks only when no contact matched the number.
                                if (call.getInt("onoff", 0) == 1 && name == null) {
                                    Intent i = new Intent(context, Lockscreen.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.putExtra("number", phonenumber);
                                    i.putExtra("name", name);
                                    i.putExtra("image", image);
                                    context.startService(i);
                                }

                            } else {


                                // Any other mode value checks the caller against tbl_contact,
                                // closing the first cursor before replacing it.
                                cur.close();
                                cur = db.rawQuery("select * from tbl_contact;", null);
                                count = cur.getCount();
                                Log.i("", "" + count);
                                if (count != 0) {
                                    // The loop stops at the first matching row.
                                    for (int j = 0; j < count; j++) {
                                        Log.i("", "local");

                                        cur.moveToNext();


                                        String db_name = cur.getString(cur.getColumnIndex("c_name"));
                                        String db_number = cur.getString(cur.getColumnIndex("c_number"));
                                        String db_image = cur.getString(cur.getColumnIndex("c_image"));
                                        Log.i("db_name", db_name);
                                        Log.i("name", "" + name);
                                        // name is stripped in place, so from the second row on it
                                        // is already compact; a null name throws here, is caught
                                        // and logged, and that caller gets no lock screen in this
                                        // mode.
                                        name = name.replace(" ", "");
                                        name=name.replace("''","'");


                                        if (name.equalsIgnoreCase(db_name.replace(" ", ""))) {

                                            Log.i("name", "sucess" + call.getInt("onoff", 0));
                                            if (call.getInt("onoff", 0) == 1) {
                                                Log.i("name", "sucess");
                                                Intent i = new Intent(context, Lockscreen.class);
                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                // These extras come from the matching tbl_contact
                                                // row, not from the incoming call.
                                                i.putExtra("number", db_number);
                                                i.putExtra("name", db_name);
                                                i.putExtra("image", db_image);
                                                context.startService(i);

                                            }
                                            break;
                                        }


                                    }
                                }
                            }

                        }

                    }
                    // This check is separate, not else-if, so a RINGING state reaches it too but
                    // cannot match it.
                    if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                        call = context.getSharedPreferences("call", Context.MODE_PRIVATE);
                        Log.i("", "idle");

                        // Tells listeners for disable_screen that the call ended, then stops the
                        // Lockscreen service.
                        Intent i=new Intent("disable_screen");

                        context.sendBroadcast(i);

                        context.stopService(new Intent(context,Lockscreen.class));
                         SharedPreferences.Editor edit = call.edit();
                        // Resetting hangup re-arms the once-per-call log insert for the next
                        // ringing call.
                        edit.putBoolean("hangup", false);
                        edit.commit();
                        // Makes an open block log screen reload its list.
                        context.sendBroadcast(new Intent("refresh"));

                    } else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        Log.i("", "offhook");


                    }

                }
            } catch (Exception e) {
                Log.e("Phone Receive Error", " " + e);
            }
            // Runs after the try, including after a caught exception, so the last cursor and the
            // database are closed on every non-null intent.
            if (cur != null) { cur.close(); }
            db.close();
        }
    }

}
