/*
 * Screen listing logged blocked calls. A background task reads every row of tbl_block_log into
 * parallel name, number, image, date and time lists, then hands them and the open database to a
 * list adapter. A "refresh" broadcast, registered in main and unregistered in onDestroy, reruns
 * that load so the list updates after a call ends. Interstitial ads load on each resume. A handler
 * runnable shows an ad only when fbshow is true, which a back press sets. Dismissing the ad clears
 * the flag and cancels pending runnables.
 */
package ixronix.incomingcalllock;

import ixronix.incomingcalllock.adapter.Listadapter_blocklog;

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

public class Block_log_Activity extends AppCompatActivity {
    ProgressBar prg;
    Listadapter_blocklog adp_blocklog;
    ListView lst_manage_log;
    /**
     * Parallel lists where index k in each belongs to the same log row; every load replaces all
     * five with new lists.
     */
    List<String> name, mobnumber, image,date,time;
    SQLiteDatabase db;
    Cursor cur;
    /**
     * The Broadcast receiver sends "refresh" when a call returns to idle, so a new blocked entry
     * appears without reopening the screen.
     */
    private final BroadcastReceiver refresh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new fill_listview(1).execute();
        }
    };

    private InterstitialAd interstitialAdFB;

    Handler handler = new Handler();
    boolean fbshow=false;
    /**
     * Posted from onResume after 3 s and from onBackPressed after 4 s; the resume post shows
     * nothing unless fbshow was left true by an earlier back press.
     */
    Runnable runnable =  new Runnable() {
        public void run() {
            if(fbshow){
                showFBInterstitial();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_log_);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            toolbar.setTitle("Block Call Log");
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

         main();
    }

    private void main() {

        lst_manage_log=(ListView)findViewById(R.id.list_block_log);
        prg=(ProgressBar)findViewById(R.id.progressBar_block_log);
        registerReceiver(refresh,new IntentFilter("refresh"));
        new fill_listview(0).execute();
    }
    public class fill_listview extends AsyncTask<Void, Integer, Void> {
        int flag;

        public fill_listview(int flag) {
            this.flag=flag;
        }

        @Override
        protected void onPreExecute() {
            prg.setVisibility(View.VISIBLE);
        }

        @SuppressLint("WrongConstant")
        @Override
        protected Void doInBackground(Void... params) {

            // The handle is opened once and kept open after the load, since the adapter is also
            // given db.
            if (db == null || !db.isOpen()) {
                db = openOrCreateDatabase("db_call", Context.MODE_APPEND, null);
            }

            cur = db.rawQuery("select * from tbl_block_log;", null);

            int record_count = cur.getCount();
            name = new ArrayList<>();
            mobnumber = new ArrayList<String>();
            image = new ArrayList<String>();
            date = new ArrayList<String>();
            time = new ArrayList<String>();


            // An empty table leaves all lists empty, so the adapter is built with no rows.
            if (record_count != 0) {
                while (cur.moveToNext()) {

                    // Names can be stored with a doubled quote, so '' is collapsed for display;
                    // for example O''Neil shows as O'Neil.
                    name.add(cur.getString(cur.getColumnIndex("l_name")).replace("''","'"));
                    mobnumber.add(cur.getString(cur.getColumnIndex("l_number")));
                    image.add(cur.getString(cur.getColumnIndex("l_image")));
                    date.add(cur.getString(cur.getColumnIndex("l_date")));
                    time.add(cur.getString(cur.getColumnIndex("l_time")));
                    Log.i("name",cur.getString(cur.getColumnIndex("l_name")));

                }
            }
            cur.close();


            // setAdapter must run on the UI thread, so the lists, complete at this point, are
            // passed over through runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("",""+name);
                    adp_blocklog=new Listadapter_blocklog(Block_log_Activity.this, name,mobnumber,image,db,lst_manage_log,date,time);
                    lst_manage_log.setAdapter(adp_blocklog);

                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The progress bar shown in onPreExecute is hidden here on the UI thread once the
            // background work returns.
            prg.setVisibility(View.GONE);
        }
    }

    private void loadFBInterstitialAd() {
        interstitialAdFB = new InterstitialAd(Block_log_Activity.this, getResources().getString(R.string.fb_interstitial));
        interstitialAdFB.setAdListener(new InterstitialAdListener() {

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Clearing fbshow and removing queued runnables keeps a pending post from showing
                // another ad; a fresh ad is requested for the next time.
                fbshow=false;
                interstitialAdFB.loadAd();
                handler.removeCallbacks(runnable);


            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed

            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        });

        // load the ad
        interstitialAdFB.loadAd();
    }


    private void showFBInterstitial() {
        // If the ad has not finished loading, nothing is shown and there is no retry.
        if (interstitialAdFB != null && interstitialAdFB.isAdLoaded()) {
            interstitialAdFB.show();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(refresh);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new InterstitialAd object is created on every resume, replacing the previous one.
        loadFBInterstitialAd();

        handler.postDelayed(runnable, 3000);




    }

    @Override
    public void onBackPressed() {

        // The flag is set before the delayed post so the runnable, 4 s later, tries to show the ad
        // while the activity is finishing.
        fbshow=true;
        handler.postDelayed(runnable, 4000);

        super.onBackPressed();
    }
}
