/*
 * Runs the settings screen of the call-lock feature, keeping the switches and radio buttons in
 * step with the "call" shared preferences and the "db_call" SQLite tables. onCreate creates the
 * tables first, then main() binds the views, normalises the stored flags, sets which rows are
 * shown from table row counts, and attaches click listeners that either flip a preference or open
 * another screen. Contact picks come back through onActivityResult, which copies the selected
 * entries of the static PeopleListClass.phoneList into tbl_contact or tbl_block. The database
 * helpers share the db and cur fields, and each helper closes both before returning, so every
 * caller reopens "db_call" itself. After most navigation clicks, and a few seconds after each
 * resume, an AdMob or Facebook interstitial is shown if one has finished loading.
 */
package ixronix.incomingcalllock.Activity;

import ixronix.incomingcalllock.AlaramManager;
import ixronix.incomingcalllock.Block_log_Activity;
import ixronix.incomingcalllock.Change_Email;
import ixronix.incomingcalllock.Change_Password_Type;
import ixronix.incomingcalllock.LockbackchangeActivity;
import ixronix.incomingcalllock.ManageContactList;
import ixronix.incomingcalllock.Manage_block_Activity;
import ixronix.incomingcalllock.R;
import ixronix.incomingcalllock.Set_Password_type;
import ixronix.incomingcalllock.Set_passwordActivity;
import ixronix.incomingcalllock.contactpicker.Add_contact;
import ixronix.incomingcalllock.contactpicker.Contact;
import ixronix.incomingcalllock.contactpicker.PeopleListClass;
import ixronix.incomingcalllock.contactpicker.PeopleObject;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends AppCompatActivity {

    private static final int TIME_DELAY = 2000;
    /**
     * Mirror the "onoff" and "onoff_display" ints in the "call" preferences; the stored value is
     * the source of truth and each switch is set after every commit.
     */
    SwitchCompat Check_calllockscreen, Check_hide_contactname;
    /**
     * The "call" preferences file, opened in main(); checkcontactlist, addnew and onActivityResult
     * open the same file again into locals.
     */
    SharedPreferences call;
    RadioButton Radio_all, Radio_selected, Radio_unknown;
    /**
     * Rebuilt empty on each addnew or addnew_block call; during the loop, _Mobnumber holds the
     * numbers of every selected entry visited so far, in list order.
     */
    List<String> _Mobnumber, _Name, _Image;
    /**
     * Shared query cursor and database handle; every helper below leaves them closed when it
     * returns.
     */
    Cursor cur;
    SQLiteDatabase db;
    /**
     * Request code that onActivityResult reads as a result carrying a "SelectedContacts"
     * parcelable list.
     */
    final int CONTACT_PICK_REQUEST = 1000;
    RelativeLayout RelLyout_lock_all_calls, RelLyout_lock_unknown, RelLyout_lock_selected;
    RelativeLayout RelLyout_calllockscreen, RelLyout_manage, RelLyout_change_paswd, RelLyout_change_background, RelLyout_blocklog, RelLyout_change_email, RelLyout_hide_contactname, RelLyout_addto_block, RelLyout_manage_block, RelLyout_change_password_type, RelLyout_policy;
    ArrayList<Contact> selectedContacts;
    List<String> temp_num, temp_image;
    /**
     * Hidden by the stop_progress receiver when a "stop_progress" broadcast arrives.
     */
    ProgressBar pdialog;
    /**
     * Set to 1010 before the lock-selected picker starts and 1011 before the block-list picker, so
     * onActivityResult can tell which table the picks belong in.
     */
    int request_code;
    private final int REQUEST_CODE = 1;
    public static String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static long back_pressed;
    /**
     * Recreated by loadFBInterstitialAd on every resume.
     */
    private InterstitialAd interstitialAdFB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // The AdMob interstitial must exist before loadAdmobAd runs, because loadAdmobAd calls
        // loadAd on this field without a null check.
        mInterstitialAdMob = createAdmobInterstitial();
        loadAdmobAd();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
        }
        // Arms a broadcast to AlaramManager about ten seconds from now each time the screen is
        // created.
        scheduleNotification(getNotification("10 sec"));
        // The tables must exist before main(), because checkcontactlist, checkblocklist and
        // checkblocklog query tbl_contact, tbl_block and tbl_block_log.
        create_database();
        main();
    }

    /**
     * Registered in main() and unregistered in onDestroy, so its lifetime matches the activity's;
     * it only hides the progress bar.
     */
    private final BroadcastReceiver stop_progress = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pdialog.setVisibility(View.GONE);
        }
    };

    /**
     * Uses request code 0 with FLAG_UPDATE_CURRENT, so each call reuses one PendingIntent and
     * swaps in the new extras. Because AlarmManager.set replaces an alarm holding an equal
     * PendingIntent, at most one such alarm is pending at a time.
     */
    private void scheduleNotification(Notification notification) {

        Intent notificationIntent = new Intent(this, AlaramManager.class);
        // The notification id is the current wall-clock time in milliseconds, so each scheduled
        // alarm carries a different id.
        notificationIntent.putExtra(AlaramManager.NOTIFICATION_ID, System.currentTimeMillis());
        notificationIntent.putExtra(AlaramManager.NOTIFICATION, notification);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Counts on the elapsed-realtime clock, which is unaffected by changes to the wall clock;
        // 10000 ms is the ten seconds matching the "10 sec" text passed in by onCreate.
        long futureInMillis = android.os.SystemClock.elapsedRealtime() + 10000;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);

    }

    private Notification getNotification(String content) {

        return null;
    }

    @SuppressLint("WrongConstant")
    private void create_database() {
        // MODE_APPEND is not one of the database modes, so the lint annotation on this method
        // silences the check. Every later method opens "db_call" again with the same mode,
        // because this method closes the handle.
        db = openOrCreateDatabase("db_call", Context.MODE_APPEND, null);
        // "if not exists" lets this run on every onCreate without error or data loss. tbl_contact
        // holds the numbers for the "Selected" mode, tbl_block the block list, and tbl_block_log
        // the entries whose presence reveals the block-log row.
        db.execSQL("create table if not exists tbl_contact(c_number STRING ,c_name STRING, c_image STRING);");
        db.execSQL("create table if not exists tbl_pasword(password STRING,question STRING,answer STRING,email STRING);");
        db.execSQL("create table if not exists tbl_background(path STRING,flag STRING);");
        db.execSQL("create table if not exists tbl_block(b_number STRING ,b_name STRING, b_image STRING);");
        db.execSQL("create table if not exists tbl_block_log(l_number STRING ,l_name STRING, l_image STRING,l_date,l_time);");
        db.close();
    }

    /**
     * Binds every view, registers the progress receiver, and rewrites each stored preference into
     * one of its accepted values before any listener can read it.
     */
    private void main() {
        call = getSharedPreferences("call", Context.MODE_PRIVATE);
        Radio_all = (RadioButton) findViewById(R.id.radio0);
        Radio_selected = (RadioButton) findViewById(R.id.radio1);
        Radio_unknown = (RadioButton) findViewById(R.id.radio_unknown);
        Check_calllockscreen = (SwitchCompat) findViewById(R.id.check_calllockscreen);
        Check_hide_contactname = (SwitchCompat) findViewById(R.id.check_hidecontactname);
        RelLyout_lock_all_calls = (RelativeLayout) findViewById(R.id.layout_allcalls);
        RelLyout_calllockscreen = (RelativeLayout) findViewById(R.id.lyout_onoff);
        RelLyout_hide_contactname = (RelativeLayout) findViewById(R.id.lyout_onoff_displayname);
        RelLyout_lock_selected = (RelativeLayout) findViewById(R.id.layout_selected);
        RelLyout_lock_unknown = (RelativeLayout) findViewById(R.id.layout_unknowncalls);
        RelLyout_manage = (RelativeLayout) findViewById(R.id.layout_selected_list);
        RelLyout_change_background = (RelativeLayout) findViewById(R.id.layout_change_back);
        RelLyout_change_paswd = (RelativeLayout) findViewById(R.id.layout_change_password);
        RelLyout_addto_block = (RelativeLayout) findViewById(R.id.layout_block);
        RelLyout_manage_block = (RelativeLayout) findViewById(R.id.layout_block_list);
        RelLyout_blocklog = (RelativeLayout) findViewById(R.id.layout_block_log);
        RelLyout_change_email = (RelativeLayout) findViewById(R.id.layout_change_email);
        RelLyout_change_password_type = (RelativeLayout) findViewById(R.id.layout_change_password_type);
        RelLyout_policy = (RelativeLayout) findViewById(R.id.layout_privacy);
        pdialog = (ProgressBar) findViewById(R.id.prog_main);
        // main() runs once per onCreate, so this registration pairs with the single
        // unregisterReceiver call in onDestroy.
        registerReceiver(stop_progress, new IntentFilter("stop_progress"));

        // The value just read is written back normalised: any stored value other than 1, for
        // example 2, becomes 0 and leaves the switch off.
        if (call.getInt("onoff", 0) == 1) {
            Check_calllockscreen.setChecked(true);
            SharedPreferences.Editor edit = call.edit();
            edit.putInt("onoff", 1);
            edit.commit();
        } else {
            Check_calllockscreen.setChecked(false);
            SharedPreferences.Editor edit = call.edit();
            edit.putInt("onoff", 0);
            edit.commit();
        }
        // The opposite normalisation from "onoff": any value other than 0, for example 5, is
        // stored as 1 and turns the switch on.
        if (call.getInt("onoff_display", 0) == 0) {
            Check_hide_contactname.setChecked(false);
            SharedPreferences.Editor edit = call.edit();
            edit.putInt("onoff_display", 0);
            edit.commit();
        } else {
            Check_hide_contactname.setChecked(true);
            SharedPreferences.Editor edit = call.edit();
            edit.putInt("onoff_display", 1);
            edit.commit();
        }
        // radio mode selection
        if (call.getString("mode", "All").equalsIgnoreCase("Selected")) {
            // Queries tbl_contact and sets the radios and "mode" from whether it has rows; the
            // lines after it then set the Selected state again.
            checkcontactlist();
            RelLyout_manage.setVisibility(View.VISIBLE);
            Radio_selected.setChecked(true);
            Radio_all.setChecked(false);
            Radio_unknown.setChecked(false);

            SharedPreferences.Editor edit = call.edit();
            edit.putString("mode", "Selected");
            edit.commit();

        } else if (call.getString("mode", "All").equalsIgnoreCase("All")) {
            RelLyout_manage.setVisibility(View.GONE);
            Radio_selected.setChecked(false);
            Radio_all.setChecked(true);
            Radio_unknown.setChecked(false);

            SharedPreferences.Editor edit = call.edit();
            edit.putString("mode", "All");
            edit.commit();
        } else {
            RelLyout_manage.setVisibility(View.GONE);
            Radio_selected.setChecked(false);
            Radio_all.setChecked(false);
            Radio_unknown.setChecked(true);

            SharedPreferences.Editor edit = call.edit();
            edit.putString("mode", "Unknown");
            edit.commit();
        }
        // checkpaswd may already have started the set-PIN screen and called finish(); the two
        // block checks below still run and set row visibility from the tables.
        checkpaswd();
        checkblocklist();
        checkblocklog();
        //click listeners
        RelLyout_calllockscreen.setOnClickListener(new View.OnClickListener() {
            SharedPreferences.Editor edit;

            @Override
            public void onClick(View view) {
                if (checkpaswd() != 1) {
                    return;
                }
                // Flips on the stored value rather than on the switch's checked state, then sets
                // the switch to match what was committed.
                if (call.getInt("onoff", 0) == 1) {
                    edit = call.edit();
                    edit.putInt("onoff", 0);
                    edit.commit();
                    Check_calllockscreen.setChecked(false);
                } else {
                    edit = call.edit();
                    edit.putInt("onoff", 1);
                    edit.commit();
                    Check_calllockscreen.setChecked(true);
                }
            }
        });
        RelLyout_hide_contactname.setOnClickListener(new View.OnClickListener() {
            SharedPreferences.Editor edit;

            @Override
            public void onClick(View view) {
                if (checkpaswd() != 1) {
                    return;
                }
                if (call.getInt("onoff_display", 0) == 0) {
                    edit = call.edit();
                    edit.putInt("onoff_display", 1);
                    edit.commit();
                    Check_hide_contactname.setChecked(true);
                    Toast.makeText(getApplicationContext(), "Contact Name OR Number Will Replace With Unknown text", Toast.LENGTH_LONG).show();
                } else {
                    edit = call.edit();
                    edit.putInt("onoff_display", 0);
                    edit.commit();
                    Check_hide_contactname.setChecked(false);
                }
            }
        });
        // Stores "All" directly without reading tbl_contact, and hides the manage-contacts row
        // since it only applies to "Selected".
        RelLyout_lock_all_calls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor edit;
                edit = call.edit();
                edit.putString("mode", "All");
                edit.commit();
                Radio_all.setChecked(true);
                Radio_selected.setChecked(false);
                Radio_unknown.setChecked(false);
                RelLyout_manage.setVisibility(View.GONE);
            }

        });

        RelLyout_lock_unknown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor edit;
                edit = call.edit();
                edit.putString("mode", "Unknown");
                edit.commit();
                Radio_unknown.setChecked(true);
                Radio_all.setChecked(false);
                Radio_selected.setChecked(false);
                RelLyout_manage.setVisibility(View.GONE);
            }

        });

        // Without READ_CONTACTS this only requests the permission with request code 0; the picker
        // opens only on a tap made once the permission is granted.
        RelLyout_lock_selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(SettingActivity.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(SettingActivity.this,
                            new String[]{Manifest.permission.READ_CONTACTS}, 0);
                } else {
                    // The radios switch to Selected before any pick returns; if the picker is
                    // cancelled, onActivityResult calls checkcontactlist, which resets them from
                    // tbl_contact.
                    Radio_all.setChecked(false);
                    Radio_unknown.setChecked(false);
                    Radio_selected.setChecked(true);
                    // 1010 sends the result to addnew, which writes into tbl_contact.
                    request_code = 1010;
                    Intent intent = new Intent(SettingActivity.this, Add_contact.class);
                    intent.putExtra("type", "contact");
                    startActivityForResult(intent, request_code);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    showAdmobInterstitial();
                }
            }

        });
        RelLyout_addto_block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(SettingActivity.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(SettingActivity.this,
                            new String[]{Manifest.permission.READ_CONTACTS}, 0);
                } else {
                    // 1011 sends the result to addnew_block, which writes into tbl_block; the mode
                    // radios are left as they are.
                    request_code = 1011;
                    Intent intent = new Intent(SettingActivity.this, Add_contact.class);
                    intent.putExtra("type", "block");
                    startActivityForResult(intent, request_code);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    showAdmobInterstitial();
                }
            }

        });
        RelLyout_change_background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, LockbackchangeActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                showAdmobInterstitial();
            }

        });
        RelLyout_change_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, Change_Email.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                showAdmobInterstitial();
            }

        });

        RelLyout_manage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, ManageContactList.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                showAdmobInterstitial();
            }
        });
        RelLyout_manage_block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, Manage_block_Activity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                showAdmobInterstitial();
            }
        });
        RelLyout_change_paswd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, Set_Password_type.class);
                // Passes the stored PIN type, "4" when none is stored, together with flag 1.
                intent.putExtra("type", call.getString("pswd_type", "4"));
                intent.putExtra("flag", 1);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                showAdmobInterstitial();
            }
        });
        RelLyout_blocklog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, Block_log_Activity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                showAdmobInterstitial();
            }
        });
        RelLyout_change_password_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, Change_Password_Type.class);
                // Passes the same stored PIN type, defaulting to "4", without the flag extra.
                intent.putExtra("type", call.getString("pswd_type", "4"));
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                showAdmobInterstitial();
            }
        });
        RelLyout_policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    /**
     * Closes any handle left open, counts the rows of tbl_contact, and chooses between two
     * outcomes. With one or more rows the mode becomes "Selected" and the manage row is shown;
     * with none it falls back to "All". Both outcomes commit "mode" so the preference matches the
     * radios.
     */
    @SuppressLint("WrongConstant")
    private void checkcontactlist() {
        SharedPreferences call = getSharedPreferences("call", Context.MODE_PRIVATE);
        if (db != null) {
            db.close();
        }
        db = openOrCreateDatabase("db_call", Context.MODE_APPEND, null);
        cur = db.rawQuery("select * from tbl_contact", null);
        if (cur.getCount() > 0) {
            RelLyout_manage.setVisibility(View.VISIBLE);
            Radio_selected.setChecked(true);
            Radio_all.setChecked(false);
            Radio_unknown.setChecked(false);

            SharedPreferences.Editor edit = call.edit();
            edit.putString("mode", "Selected");
            edit.commit();
        } else {
            RelLyout_manage.setVisibility(View.GONE);
            Radio_selected.setChecked(false);
            Radio_all.setChecked(true);
            Radio_unknown.setChecked(false);

            SharedPreferences.Editor edit = call.edit();
            edit.putString("mode", "All");
            edit.commit();
        }
        cur.close();
        db.close();
    }

    /**
     * A "pswd_pin" still at its default "0" counts as unset. The method then opens
     * Set_passwordActivity with title "set", finishes this screen and returns 0; otherwise it
     * returns 1. A stored PIN of exactly "0" is therefore treated as no PIN.
     */
    private int checkpaswd() {
        if (call.getString("pswd_pin", "0").equalsIgnoreCase("0")) {
            Intent intent = new Intent(this, Set_passwordActivity.class);
            intent.putExtra("title", "set");
            startActivity(intent);
            finish();
            return 0;
        }
        return 1;
    }

    /**
     * Returns 1 and shows the manage-block row when tbl_block has any row, otherwise returns 0 and
     * hides it; the cursor and handle are closed on both paths.
     */
    @SuppressLint("WrongConstant")
    private int checkblocklist() {
        if (db != null) {
            db.close();
        }
        db = openOrCreateDatabase("db_call", Context.MODE_APPEND, null);
        cur = db.rawQuery("select * from tbl_block", null);
        if (cur.getCount() > 0) {
            RelLyout_manage_block.setVisibility(View.VISIBLE);
            cur.close();
            db.close();
            return 1;
        } else {
            RelLyout_manage_block.setVisibility(View.GONE);
            cur.close();
            db.close();
            return 0;
        }
    }

    /**
     * Same pattern as checkblocklist, but for tbl_block_log and the block-log row.
     */
    @SuppressLint("WrongConstant")
    private int checkblocklog() {
        if (db != null) {
            db.close();
        }
        db = openOrCreateDatabase("db_call", Context.MODE_APPEND, null);
        cur = db.rawQuery("select * from tbl_block_log", null);
        if (cur.getCount() > 0) {
            RelLyout_blocklog.setVisibility(View.VISIBLE);
            cur.close();
            db.close();
            return 1;
        } else {
            RelLyout_blocklog.setVisibility(View.GONE);
            cur.close();
            db.close();
            return 0;
        }
    }

    /**
     * Repeats the PIN check on every resume, so whenever "pswd_pin" is back at "0" the screen
     * finishes and the set-PIN screen opens.
     */
    @Override
    protected void onPostResume() {
        checkpaswd();
        super.onPostResume();
    }


    /**
     * Sends each result on by request code. With code 1010, success copies the picks into
     * tbl_contact and any other result resyncs the radios from that table. With 1011, success
     * fills tbl_block and any other result refreshes the manage-block row. With 1000, only a
     * success with a non-empty list sets "Selected".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1010) {
            if (resultCode == RESULT_OK) {
                addnew();
            } else {
                checkcontactlist();
            }
        } else if (requestCode == CONTACT_PICK_REQUEST) {
            if (resultCode == RESULT_OK) {
                selectedContacts = intent.getParcelableArrayListExtra("SelectedContacts");
                // An empty list hides the manage row but leaves the stored "mode" unchanged.
                if (selectedContacts.size() > 0) {
                    SharedPreferences call = getSharedPreferences("call", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = call.edit();
                    edit.putString("mode", "Selected");
                    edit.commit();
                    RelLyout_manage.setVisibility(View.VISIBLE);
                } else {
                    RelLyout_manage.setVisibility(View.GONE);
                }
            }
        } else if (requestCode == 1011) {
            if (resultCode == RESULT_OK) {
                addnew_block();
            } else {
                checkblocklist();
            }
        }
    }

    /**
     * Walks the static phoneList filled by the picker, and only entries marked selected are
     * considered. When tbl_contact is empty the current entry is inserted straight away. Otherwise
     * every number collected so far is checked with checkdb, and the current entry is inserted
     * whenever a checked number is absent. Example: with X already stored and A then B selected,
     * A's pass checks [A] and inserts A; B's pass checks [A, B], finds A, misses B and inserts B.
     */
    @SuppressLint("WrongConstant")
    private void addnew() {

        StringBuffer sb = new StringBuffer();
        _Name = new ArrayList<String>();
        _Mobnumber = new ArrayList<String>();
        _Image = new ArrayList<String>();
        for (PeopleObject obj : PeopleListClass.phoneList) {
            if (obj.isSelected()) {
                sb.append(obj.getName());
                sb.append(",");
                _Name.add(obj.getName());
                _Mobnumber.add(obj.getNumber());
                _Image.add(obj.getImage());

                // Each selected entry reopens the database, because the inserts and checkdb below
                // close the shared handle.
                db = openOrCreateDatabase("db_call", Context.MODE_APPEND, null);
                cur = db.rawQuery("select * from tbl_contact", null);
                if (cur.getCount() == 0) {
                    cur.close();
                    db.close();
                    db = openOrCreateDatabase("db_call", Context.MODE_APPEND, null);
                    db.execSQL("insert into tbl_contact values(?,?,?);", new Object[]{String.valueOf(obj.getNumber()), obj.getName(), String.valueOf(obj.getImage())});
                    // Every insertion commits "mode" as "Selected", so adding any contact moves
                    // the lock to that mode.
                    SharedPreferences call = getSharedPreferences("call", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = call.edit();
                    edit.putString("mode", "Selected");
                    edit.commit();
                    db.close();
                } else {
                    cur.close();
                    for (int i = 0; i < _Mobnumber.size(); i++) {
                        Log.i("", "" + i);
                        int check = checkdb(_Mobnumber.get(i));
                        Log.i("check", "" + check);

                        if (check == 0) {
                            db = openOrCreateDatabase("db_call", Context.MODE_APPEND, null);
                            db.execSQL("insert into tbl_contact values(?,?,?);", new Object[]{String.valueOf(obj.getNumber()), obj.getName(), String.valueOf(obj.getImage())});
                            SharedPreferences call = getSharedPreferences("call", Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = call.edit();
                            edit.putString("mode", "Selected");
                            edit.commit();
                            db.close();
                        }
                    }
                }
            }
        }
        db.close();
        // Shows the manage row whenever phoneList has any entry, whether or not it was selected.
        if (PeopleListClass.phoneList.size() > 0) {
            RelLyout_manage.setVisibility(View.VISIBLE);
        } else {
            RelLyout_manage.setVisibility(View.GONE);

        }

    }

    /**
     * Same copying loop as addnew, but into tbl_block, with duplicates checked by checkdb_block.
     * It does not touch "mode", and it always shows the manage-block row at the end.
     */
    @SuppressLint("WrongConstant")
    private void addnew_block() {
        StringBuffer sb = new StringBuffer();
        _Name = new ArrayList<String>();
        _Mobnumber = new ArrayList<String>();
        _Image = new ArrayList<String>();
        for (PeopleObject obj : PeopleListClass.phoneList) {
            if (obj.isSelected()) {
                sb.append(obj.getName());
                sb.append(",");
                _Name.add(obj.getName());
                _Mobnumber.add(obj.getNumber());
                _Image.add(obj.getImage());

                db = openOrCreateDatabase("db_call", Context.MODE_APPEND, null);
                cur = db.rawQuery("select * from tbl_block", null);
                if (cur.getCount() == 0) {
                    cur.close();
                    db.close();
                    db = openOrCreateDatabase("db_call", Context.MODE_APPEND, null);
                    db.execSQL("insert into tbl_block values(?,?,?);", new Object[]{String.valueOf(obj.getNumber()), obj.getName(), String.valueOf(obj.getImage())});
                    db.close();
                } else {
                    cur.close();
                    for (int i = 0; i < _Mobnumber.size(); i++) {
                        Log.i("", "" + i);
                        int check = checkdb_block(_Mobnumber.get(i));
                        Log.i("check", "" + check);

                        if (check == 0) {
                            db = openOrCreateDatabase("db_call", Context.MODE_APPEND, null);
                            db.execSQL("insert into tbl_block values(?,?,?);", new Object[]{String.valueOf(obj.getNumber()), obj.getName(), String.valueOf(obj.getImage())});
                            db.close();

                        }
                    }
                }
            }
        }
        db.close();
        RelLyout_manage_block.setVisibility(View.VISIBLE);
    }

    /**
     * Scans every row of tbl_block in Java instead of filtering in SQL, and compares b_number
     * ignoring case. It returns 1 at the first match, and 0 for an empty table or when no row
     * matches. A null b_number never matches, because equalsIgnoreCase returns false for null.
     */
    @SuppressLint("WrongConstant")
    private int checkdb_block(String number) {

        int found = 0;
        if (db != null) {
            db.close();
        }
        db = openOrCreateDatabase("db_call", Context.MODE_APPEND, null);
        cur = db.rawQuery("select * from tbl_block;", null);
        if (cur.getCount() == 0) {
            found = 0;
        } else {
            // The break keeps found at 1; without it, a later non-matching row would reset found
            // to 0.
            while (cur.moveToNext()) {
                if (number.equalsIgnoreCase(cur.getString(cur.getColumnIndex("b_number")))) {
                    Log.i("", "if");
                    found = 1;
                    break;
                } else {
                    Log.i("", "else");
                    found = 0;
                }
            }
        }

        cur.close();
        db.close();
        return found;
    }

    /**
     * Filters with a bound parameter, so the number is matched by SQLite's "=" and no SQL is built
     * from the text. It returns 1 if any tbl_contact row has that exact c_number, else 0, and
     * closes the cursor and handle on both paths.
     */
    @SuppressLint("WrongConstant")
    private int checkdb(String number) {
        if (db != null) {
            db.close();
        }
        db = openOrCreateDatabase("db_call", Context.MODE_APPEND, null);
        cur = db.rawQuery("select * from tbl_contact where c_number=?", new String[]{number});
        if (cur.getCount() > 0) {
            cur.close();
            db.close();
            return 1;
        }
        cur.close();
        db.close();
        return 0;

    }


    // ----------------------FB interstitial ad---------------------------------
    boolean fbshow = true;

    /**
     * Builds a fresh Facebook interstitial on each resume and starts loading it. On dismissal the
     * listener starts another load and removes every pending post of runnable.
     */
    private void loadFBInterstitialAd() {
        interstitialAdFB = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial));
        interstitialAdFB.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                fbshow = false;
                interstitialAdFB.loadAd();
                handler.removeCallbacks(runnable);
            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        interstitialAdFB.loadAd();
    }

    /**
     * Created during field initialisation on the main thread, so it posts to the main looper and
     * runnable runs on the UI thread.
     */
    Handler handler = new Handler();
    /**
     * Posted three seconds after each resume; it shows the Facebook ad only while fbshow is still
     * true.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (fbshow) {
                showFBInterstitial();
            }
        }
    };

    /**
     * If the ad has not finished loading within those three seconds, nothing is shown for that
     * resume.
     */
    private void showFBInterstitial() {
        if (interstitialAdFB != null && interstitialAdFB.isAdLoaded()) {
            interstitialAdFB.show();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in main().
        unregisterReceiver(stop_progress);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new ad object is built and the show attempt is queued on every resume, so the ad gets
        // three seconds to load before it is tried.
        loadFBInterstitialAd();
        handler.postDelayed(runnable, 3000);
    }

    // --------------------------------AdMob full Ad-----------------------------------------

    private com.google.android.gms.ads.InterstitialAd mInterstitialAdMob;

    /**
     * Only builds and configures the AdMob interstitial. Loading happens in loadAdmobAd, and
     * showing happens in showAdmobInterstitial.
     */
    private com.google.android.gms.ads.InterstitialAd createAdmobInterstitial() {
        com.google.android.gms.ads.InterstitialAd adMobInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        adMobInterstitialAd.setAdUnitId(getString(R.string.AdMob_InterstitialAd));
        // Reloading on close means the next showAdmobInterstitial call finds a fresh ad once it
        // has loaded.
        adMobInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadAdmobAd();
            }



            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdOpened() {

            }
        });
        return adMobInterstitialAd;
    }

    /**
     * Requires mInterstitialAdMob to be set, which onCreate guarantees by calling
     * createAdmobInterstitial first.
     */
    private void loadAdmobAd() {
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        mInterstitialAdMob.loadAd(adRequest);
    }
    /**
     * Called after each navigation click; when no ad is loaded yet, it does nothing and the
     * navigation goes ahead without an ad.
     */
    private void showAdmobInterstitial() {
        if (mInterstitialAdMob != null) {
            if (mInterstitialAdMob.isLoaded()) mInterstitialAdMob.show();
        }
    }


}
