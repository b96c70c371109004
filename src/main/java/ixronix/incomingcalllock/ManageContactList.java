/*
 * Shows the contacts stored in the tbl_contact table of the db_call database and lets the user add
 * more. The add menu item starts Add_contact with request code 1010. When it returns OK, addnew
 * copies the selected entries of PeopleListClass.phoneList into the table, skipping numbers that
 * checkdb already finds. A fill_listview task then reloads every row into the parallel name,
 * mobnumber and image lists and binds them to the list view on the UI thread. The same reload runs
 * on create and whenever a "refresh_contact" broadcast arrives, and pressing back arms a delayed
 * interstitial ad.
 */
package ixronix.incomingcalllock;

import ixronix.incomingcalllock.adapter.Listadapter_people;
import ixronix.incomingcalllock.contactpicker.Add_contact;
import ixronix.incomingcalllock.contactpicker.Contact;
import ixronix.incomingcalllock.contactpicker.PeopleListClass;
import ixronix.incomingcalllock.contactpicker.PeopleObject;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.ArrayList;
import java.util.List;

public class ManageContactList extends AppCompatActivity {
ListView lst_manage ;
/**
 * Parallel lists where index i of each describes one contact; addnew and every fill_listview run
 * replace them with new lists.
 */
List<String> name,mobnumber,image;
Listadapter_people adp_contact ;
Cursor cur;
/**
 * Shared by addnew, checkdb and fill_listview. checkdb closes and reopens it and leaves it closed,
 * so fill_listview reopens it whenever it finds it null or closed.
 */
SQLiteDatabase db;
ProgressBar prg,pdialog;
/**
 * Request code for a picker that returns a "SelectedContacts" parcelable list; onActivityResult
 * routes it apart from 1010.
 */
final int CONTACT_PICK_REQUEST = 1000;
/**
 * Set to 1010 before Add_contact is started from the menu, so its result reaches addnew.
 */
int request_code;
ArrayList<Contact> selectedContacts;
@SuppressLint("WrongConstant")
private void addnew() {
    StringBuffer contactnamebuffer = new StringBuffer();
    name = new ArrayList<String>();
    mobnumber = new ArrayList<String>();
    image = new ArrayList<String>();
    for (PeopleObject c: PeopleListClass.phoneList){
        if (c.isSelected()) {
            contactnamebuffer.append(c.getName());
            contactnamebuffer.append(",");
            name.add(c.getName());
            mobnumber.add(c.getNumber());
            image.add(c.getImage());

            db = openOrCreateDatabase("db_call", Context.MODE_APPEND, null);
            cur = db.rawQuery("select * from tbl_contact", null);
            // An empty table needs no duplicate check, and the first insert makes it non-empty, so
            // later selected entries in the same pass take the else branch.
            if (cur.getCount() == 0) {
                cur.close();
                db.close();
                db = openOrCreateDatabase("db_call", Context.MODE_APPEND, null);
                db.execSQL("insert into tbl_contact values(?,?,?);", new Object[]{String.valueOf(c.getNumber()), c.getName(), String.valueOf(c.getImage())});
                SharedPreferences.Editor editit = getSharedPreferences("call", Context.MODE_PRIVATE).edit();
                editit.putString("mode", "Selected");
                editit.commit();
                db.close();
            } else{
                cur.close();
                int chk;
                // The loop checks every number collected so far in this pass but always inserts
                // the current contact c. Example with a non-empty table and selections A then B:
                // on A, mobnumber is [A], checkdb(A) is 0 and A is inserted; on B, mobnumber is
                // [A, B], checkdb(A) is now 1 and checkdb(B) is 0, so B is inserted once.
                for (int j = 0; j < mobnumber.size(); j++) {
                    Log.i("", "" + j);
                    chk = checkdb(mobnumber.get(j));
                    Log.i("check", "" + chk);
                    if (chk == 0) {
                        db = openOrCreateDatabase("db_call", Context.MODE_APPEND, null);
                        db.execSQL("insert into tbl_contact values(?,?,?);", new Object[]{String.valueOf(c.getNumber()), c.getName(), String.valueOf(c.getImage())});
                        SharedPreferences.Editor editit = getSharedPreferences("call", Context.MODE_PRIVATE).edit();
                        editit.putString("mode", "Selected");
                        editit.commit();
                        db.close();
                    }
                }
            }
        }


    }
    db.close();
    // Hides the progress bar and reloads the list so the newly inserted rows appear.
    prg.setVisibility(View.GONE);
    new fill_listview(1).execute();

}
    @SuppressLint("WrongConstant")
    private int checkdb(String number) {
        if (db != null) {
            db.close();
        }
        db = openOrCreateDatabase("db_call", Context.MODE_APPEND, null);
        cur = db.rawQuery("select * from tbl_contact where c_number=?", new String[]{String.valueOf(number)});
        if (cur.getCount() > 0) {
            cur.close();
            db.close();
            return 1;
        }
        cur.close();
        db.close();

        return 0;
    }

private void main() {

    lst_manage = (ListView)findViewById(R.id.list_manage);
    prg = (ProgressBar)findViewById(R.id.progressBar1);
    // Unregistered in onDestroy; each "refresh_contact" broadcast starts a fresh reload.
    registerReceiver(refresh_contact, new IntentFilter("refresh_contact"));
    new fill_listview(0).execute();

}
private final BroadcastReceiver refresh_contact = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        new fill_listview(1).execute();
    }
};



/**
 * Reloads all of tbl_contact off the UI thread; onPreExecute shows the progress bar and
 * onPostExecute hides it.
 */
public class fill_listview extends AsyncTask<Void,Integer ,Void> {
    int flag;
    public fill_listview(int flag) {
        this.flag = flag;
    }

    @SuppressLint("WrongConstant")
    @Override
    protected Void doInBackground(Void... params) {
        // Reuses the shared handle only while it is still open, because addnew and checkdb can
        // leave it closed.
        if (db == null || !db.isOpen()) {
            db = openOrCreateDatabase("db_call", Context.MODE_APPEND, null);
        }
        cur = db.rawQuery("select * from tbl_contact;", null);
        int count = cur.getCount();
        name = new ArrayList<String>();
        mobnumber = new ArrayList<String>();
        image = new ArrayList<String>();
        if (count!=0){
            while (cur.moveToNext()) {
                // Doubled single quotes in stored names are collapsed, e.g. it''s becomes it's.
                name.add(cur.getString(cur.getColumnIndex("c_name")).replace("''","'"));
                mobnumber.add(cur.getString(cur.getColumnIndex("c_number")));
                image.add(cur.getString(cur.getColumnIndex("c_image")));
                Log.i("name", cur.getString(cur.getColumnIndex("c_name")));
            }
        }
        cur.close();
        // Views may only be changed on the UI thread, so the adapter is built and attached there;
        // the still-open db is handed to the adapter along with the three lists.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("", "" + name);
                adp_contact = new Listadapter_people(ManageContactList.this,name, mobnumber, image,db,lst_manage);
                lst_manage.setAdapter(adp_contact);
            }

        });

        return null;
    }

    @Override
    protected void onPreExecute() {
        prg.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        prg.setVisibility(View.GONE);
    }
}

/**
 * Starts Add_contact from a plain thread spawned in doInBackground, using whatever value
 * request_code currently holds.
 */
public class backpro extends AsyncTask<Void, Integer, Void> {


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }


    @Override
    protected Void doInBackground(Void... params) {

        Thread t = new Thread() {

            public void run() {
                startActivityForResult(new Intent(ManageContactList.this, Add_contact.class),request_code);
            }
        };
        t.start();
        return null;
    }


    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

    }
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {

    if (requestCode == 1010){
        if (resultCode == RESULT_OK) {
            addnew();

        } else {

            prg.setVisibility(View.GONE);
        }
    }else if (requestCode == CONTACT_PICK_REQUEST) {
        if (resultCode == RESULT_OK) {
            selectedContacts = data.getParcelableArrayListExtra("SelectedContacts");
            if (selectedContacts.size()>0){
                SharedPreferences.Editor editit = getSharedPreferences("call", Context.MODE_PRIVATE).edit();
                editit.putString("mode", "Selected");
                editit.commit();
                sendBroadcast(new Intent("refresh"));
            }

        } else {

            prg.setVisibility(View.GONE);
        }
    } else {

        prg.setVisibility(View.GONE);
    }
}



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_contact);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Manage Contact");
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        main();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.manage_contact, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_ADD) {
            // Without READ_CONTACTS the permission is requested with code 0 and the picker is not
            // opened on this tap, so the user must choose the item again after granting.
            if (ContextCompat.checkSelfPermission(ManageContactList.this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_CONTACTS}, 0);
            } else {
                request_code = 1010;
                startActivityForResult(new Intent(ManageContactList.this, Add_contact.class), request_code);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
            return true;
        }else if (id == android.R.id.home){
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    private com.facebook.ads.InterstitialAd interstitialAdFB;
    /**
     * Builds a new interstitial from the placement id in R.string.fb_interstitial and starts
     * loading it. Only the dismissed callback acts: it clears fbshow, loads the next ad and
     * cancels any pending show attempt.
     */
    private void loadFBInterstitialAd() {
        interstitialAdFB = new com.facebook.ads.InterstitialAd(this,getResources().getString(R.string.fb_interstitial));
        // Set listeners for the Interstitial Ad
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

    private void showFBInterstitial() {
        // An ad that has not finished loading is skipped without notice.
        if (interstitialAdFB != null && interstitialAdFB.isAdLoaded()) {
            interstitialAdFB.show();
        }
    }
    /**
     * True only between a back press and the ad's dismissal; the runnable shows the ad only while
     * it is set.
     */
    boolean fbshow = false;
    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in main().
        unregisterReceiver(refresh_contact);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadFBInterstitialAd();
        // This check normally runs with fbshow false and shows nothing, unless back was pressed in
        // the meantime.
        handler.postDelayed(runnable, 3000);
    }
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            if (fbshow) {
                showFBInterstitial();
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Arms the show: 4 s later the runnable calls showFBInterstitial, after
        // super.onBackPressed has already begun finishing the activity.
        fbshow = true;
        handler.postDelayed(runnable, 4000);
        super.onBackPressed();


    }

}
