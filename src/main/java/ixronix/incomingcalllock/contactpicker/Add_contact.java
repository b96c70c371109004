/*
 * Lets the user pick contacts from the phone book, listing each distinct phone number once, sorted
 * by name and narrowed by a search box. On create, a LoadContact task fills the shared
 * PeopleListClass.phoneList from the contacts provider and binds it to a PeopleListAdapter. While
 * the task runs, a progress container is shown and the search box is hidden. Row clicks and
 * checkboxes flip each entry's selected flag, and the OK menu item needs at least one selected
 * entry before it returns RESULT_OK. Leaving the screen arms a delayed Facebook interstitial,
 * which is loaded again on each resume.
 */
package ixronix.incomingcalllock.contactpicker;

import ixronix.incomingcalllock.Activity.SettingActivity;
import ixronix.incomingcalllock.R;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class Add_contact extends AppCompatActivity {
    Context context = null;
    EditText edtSearch = null;
    LinearLayout llContainer = null;
    ListView lv = null;
    /**
     * Trimmed numbers already listed, used to drop repeat numbers so that the first row carrying a
     * number wins; this class never clears it.
     */
    private ArrayList<String> phno = new ArrayList<>();
    // Progressbar on screen display while data is loading
    RelativeLayout rlPBContainer = null;
    PeopleListAdapter objAdapter;
    String type;

    String[] name, mobnumber, image;
    SQLiteDatabase db;
    private InterstitialAd interstitialAdFB;
    Handler handler = new Handler();
    // Shows the interstitial only after the user has pressed back
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (fbshow) {
                showFBInterstitial();
            }
        }
    };
    /**
     * Set only by onBackPressed and cleared when the ad is dismissed, so the 3000 ms post from
     * onResume does nothing while it is false.
     */
    boolean fbshow = false;

    TextView txt_ok, txt_cancel;
    @SuppressLint("WrongConstant")
    private boolean checkalreadyselect(String number) {
        db = context.openOrCreateDatabase("db_call", Context.MODE_APPEND, null);

        Cursor cursor;
        if (type.equalsIgnoreCase("contact")) {

            cursor = db.rawQuery("select * from tbl_contact where c_number=?", new String[]{String.valueOf(number)});

        } else {
            cursor = db.rawQuery("select * from tbl_block where b_number=?", new String[]{String.valueOf(number)});
        }
        if (cursor.getCount() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Joins the names of selected entries, each followed by a comma: Ann and Bob give "Ann,Bob,",
     * which is logged as "Ann,Bob". With nothing selected it shows a toast and the screen stays
     * open. The result Intent carries no names; the selection stays in the shared
     * PeopleListClass.phoneList.
     */
    private void getSelectedContacts() {
        StringBuffer sb = new StringBuffer();
        ArrayList<PeopleObject> list = PeopleListClass.phoneList;
        for (PeopleObject people : list) {
            if (people.isSelected()) {
                sb.append(people.getName());
                sb.append(",");
            }
        }
        String names = sb.toString().trim();
        if (TextUtils.isEmpty(names)) {
            Toast.makeText(this.context, "Select atleast one Contact", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.i("", names.substring(0, names.length() - 1));
        setResult(RESULT_OK, new Intent(this, SettingActivity.class));
        onBackPressed();
    }

    /**
     * Queries every phone-number row of the contacts provider with all columns, so a contact with
     * two numbers yields two rows.
     */
    private Cursor getcontact() {
        ContentResolver cr = getContentResolver();
        return cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, null, null, null);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        setContentView(R.layout.activity_add_contact);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_cntct);
        if (toolbar != null) {
            toolbar.setTitle("Pick Contact");
            setSupportActionBar(toolbar);
        }


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.rlPBContainer = (RelativeLayout) findViewById(R.id.pbcontainer);
        this.edtSearch = (EditText) findViewById(R.id.txt_filter);
        this.llContainer = (LinearLayout) findViewById(R.id.data_container);
        this.lv = (ListView) findViewById(R.id.lst_contact_picker);

        Intent i = getIntent();
        // Chooses which table checkalreadyselect reads.
        type = i.getStringExtra("type");

        // The task is started from a plain thread, so onPreExecute runs on that thread; showPB and
        // hidePB post their view changes to the UI thread for this reason.
        Thread thread = new Thread() {
            public void run() {
                new LoadContact().execute();
            }
        };
        thread.start();
        this.edtSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable arg0) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The search box stays hidden until hidePB shows it, so filtering starts only after
            // loading has set objAdapter.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Add_contact.this.objAdapter.filter(Add_contact.this.edtSearch.getText().toString().toLowerCase(Locale.getDefault()));
            }
        });


        this.lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckBox cb = (CheckBox) view.findViewById(R.id.contactcheck);
                // Indexes the shared list by row position. This matches the visible rows even
                // after filtering, because the adapter filters that same list in place.
                PeopleObject gencontact = PeopleListClass.phoneList.get(position);
                if (gencontact.isSelected()) {
                    gencontact.setSelected(false);
                    cb.setChecked(false);
                    return;
                }
                gencontact.setSelected(true);
                cb.setChecked(true);
            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_picker, menu);
        return true;
    }

    /**
     * android.R.id.home has no return, so after going back it also reaches the superclass call.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_ok:
                getSelectedContacts();
                return true;
            case R.id.action_cancel:
                setResult(RESULT_CANCELED, null);
                onBackPressed();
                return true;
            case android.R.id.home:
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    private class LoadContact extends AsyncTask<Void, Void, Void> {
        private LoadContact() {
        }

        /**
         * The whole load is posted to the UI thread, so the provider query, de-duplication and
         * sort run on the main thread rather than on the task's worker thread.
         */
        protected Void doInBackground(Void... params) {
            Add_contact.this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Cursor cursor = Add_contact.this.getcontact();
                        Log.i("cursor", "" + cursor);
                        try {
                            // Clears the shared list and binds an adapter to the empty list first,
                            // so entries left from an earlier opening are not shown.
                            PeopleListClass.phoneList.clear();
                            Add_contact.this.objAdapter = new PeopleListAdapter(Add_contact.this, PeopleListClass.phoneList);
                            Add_contact.this.lv.setAdapter(Add_contact.this.objAdapter);
                            Log.i("", "clear");
                        } catch (Exception e) {
                        }
                        while (cursor.moveToNext()) {
                            String name = cursor.getString(cursor.getColumnIndex("display_name"));
                            String phNum = cursor.getString(cursor.getColumnIndex("data1"));
                            String image = cursor.getString(cursor.getColumnIndex("contact_id"));
                            PeopleObject pe = new PeopleObject();
                            pe.setName(name);
                            pe.setNumber(phNum);
                            pe.setImage(image);
                            Log.i("cp", "" + pe);
                            // De-duplicates on the trimmed number: for rows "555 1" and " 555 1 ",
                            // only the first is added.
                            if (!Add_contact.this.phno.contains(phNum.trim())) {
                                Add_contact.this.phno.add(phNum.trim());
                                PeopleListClass.phoneList.add(pe);
                            }
                        }
                        cursor.close();
                        // Sorts with String.compareTo, which is case-sensitive: "Bob" comes before
                        // "alice" because uppercase letters have lower codes. A null name throws
                        // here, and the outer catch then leaves the list unsorted.
                        Collections.sort(PeopleListClass.phoneList, new Comparator<PeopleObject>() {
                            @Override
                            public int compare(final PeopleObject object1, final PeopleObject object2) {
                                return object1.getName().compareTo(object2.getName());
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return null;
        }

        protected void onPostExecute(Void result) {
            // Replaces the adapter made during loading, whose filter snapshot was copied from the
            // still-empty list, so that filtering now works on the loaded and sorted entries.
            Add_contact.this.objAdapter = new PeopleListAdapter(Add_contact.this, PeopleListClass.phoneList);
            Add_contact.this.runOnUiThread(new Runnable() {
                public void run() {
                    Add_contact.this.lv.setAdapter(Add_contact.this.objAdapter);
                    Add_contact.this.sendBroadcast(new Intent("stop_progress"));
                }
            });
            Add_contact.this.hidePB();
            super.onPostExecute(result);
        }

        protected void onPreExecute() {
            Add_contact.this.showPB();
            super.onPreExecute();
        }
    }

    /**
     * Limits the automatic retry in hidePB to one run.
     */
    boolean reloaded = false;

    // Hide the Progressbar when data loading is complete
    void hidePB() {
        runOnUiThread(new Runnable() {
            public void run() {
                Add_contact.this.rlPBContainer.setVisibility(View.GONE);
                Add_contact.this.edtSearch.setVisibility(View.VISIBLE);
                // When no rows were loaded, one more load starts; a phone book that is still
                // empty then stays empty.
                if (PeopleListClass.phoneList.size() == 0 && !reloaded) {
                    reloaded = true;
                    new LoadContact().execute();
                }
            }
        });
    }

    // Show the Progressbar while data is loading
    void showPB() {
        runOnUiThread(new Runnable() {
            public void run() {
                Add_contact.this.rlPBContainer.setVisibility(View.VISIBLE);
                Add_contact.this.edtSearch.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Arms the runnable to show the interstitial 4000 ms later if an ad has loaded by then;
        // the activity still goes back at once.
        fbshow = true;
        handler.postDelayed(runnable, 4000);
        super.onBackPressed();
    }

    /**
     * Creates a new interstitial on every call, replacing the previous one, and starts loading it.
     */
    private void loadFBInterstitialAd() {
        interstitialAdFB = new InterstitialAd(this,
                getResources().getString(R.string.fb_interstitial));

        interstitialAdFB.setAdListener(new InterstitialAdListener() {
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

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // After dismissal, clears the flag, starts loading the next ad and cancels any
                // pending show.
                fbshow = false;
                interstitialAdFB.loadAd();
                handler.removeCallbacks(runnable);
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

        });
        interstitialAdFB.loadAd();
    }

    private void showFBInterstitial() {
        // Shows nothing when no ad exists yet or it has not finished loading.
        if (interstitialAdFB != null && interstitialAdFB.isAdLoaded()) {
            interstitialAdFB.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadFBInterstitialAd();
        handler.postDelayed(runnable, 3000);
    }
}
