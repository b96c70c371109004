/*
 * Shows every row of the tbl_block table in db_call through Listadapter_blocklist. onCreate binds
 * the views, registers for the "refresh" broadcast (sent by ManageContactList when its picker
 * returns contacts) and starts a fill_listview load, and each broadcast starts another load. A
 * load reads rows off the UI thread into three parallel lists and binds the adapter on the UI
 * thread. The interstitial ad follows the same pattern of loading on resume and showing after a
 * back press.
 */
package ixronix.incomingcalllock;

import ixronix.incomingcalllock.adapter.Listadapter_blocklist;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.ArrayList;
import java.util.List;

public class Manage_block_Activity extends AppCompatActivity {
    ListView lst_manage ;
    /**
     * Parallel lists indexed together, replaced with new lists on every load.
     */
    List<String> name,mobnumber,image;
    Listadapter_blocklist adp_blocklist ;
    Cursor cur;
    /**
     * Opened lazily by fill_listview and kept open, because the adapter receives it.
     */
    SQLiteDatabase db;
    ProgressBar prg;

    private void main() {

        lst_manage = (ListView)findViewById(R.id.list_block_manage);
        prg = (ProgressBar)findViewById(R.id.progressBar_block);
        // Unregistered in onDestroy, so each broadcast while the activity lives triggers one
        // reload.
        registerReceiver(refresh, new IntentFilter("refresh"));
        new fill_listview(0).execute();

    }
    private final BroadcastReceiver refresh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new fill_listview(1).execute();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_block_);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Manage Blocklist");
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        main();
    }
    /**
     * Shows the progress bar before the query and hides it once doInBackground returns.
     */
    public class fill_listview extends AsyncTask<Void,Integer ,Void> {
        int flag;
        public fill_listview(int flag) {
            this.flag = flag;
        }

        @SuppressLint("WrongConstant")
        @Override
        protected Void doInBackground(Void... params) {
            // Opens the database only when there is no handle yet or the previous one was closed.
            if (db == null || !db.isOpen()) {
                db = openOrCreateDatabase("db_call", Context.MODE_APPEND, null);
            }
            cur = db.rawQuery("select * from tbl_block;", null);
            int count = cur.getCount();
            name = new ArrayList<String>();
            mobnumber = new ArrayList<String>();
            image = new ArrayList<String>();
            if (count!=0){
                while (cur.moveToNext()) {
                    // Doubled single quotes in stored names are collapsed, e.g. it''s becomes
                    // it's.
                    name.add(cur.getString(cur.getColumnIndex("b_name")).replace("''","'"));
                    mobnumber.add(cur.getString(cur.getColumnIndex("b_number")));
                    image.add(cur.getString(cur.getColumnIndex("b_image")));
                    Log.i("name", cur.getString(cur.getColumnIndex("b_name")));
                }
            }
            cur.close();
            // Views must be changed on the UI thread, so the adapter is created and attached there
            // with the open db handle.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("", "" + name);
                    adp_blocklist = new Listadapter_blocklist(Manage_block_Activity.this,name, mobnumber, image,db,lst_manage);
                    lst_manage.setAdapter(adp_blocklist);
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

    private InterstitialAd interstitialAdFB;
    /**
     * Creates and loads a new interstitial on each onResume. On dismissal it clears fbshow,
     * preloads another ad and cancels any pending show.
     */
    private void loadFBInterstitialAd() {
        interstitialAdFB = new InterstitialAd(this,getResources().getString(R.string.fb_interstitial));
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
        if (interstitialAdFB != null && interstitialAdFB.isAdLoaded()) {
            interstitialAdFB.show();
        }
    }
    /**
     * Set by onBackPressed; the runnable shows a loaded ad only while it is true.
     */
    boolean fbshow = false;
    @Override
    protected void onDestroy() {
        unregisterReceiver(refresh);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadFBInterstitialAd();
        // This delayed check does nothing unless a back press has set fbshow before it runs.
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
        // Posts a show attempt 4 s out, then lets the default back handling finish the activity.
        fbshow = true;
        handler.postDelayed(runnable, 4000);
        super.onBackPressed();
    }

}
