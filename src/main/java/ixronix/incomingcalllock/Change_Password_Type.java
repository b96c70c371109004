/*
 * Lets the user switch the lock between a four-digit code, a six-digit code and a pattern, stored
 * as "4", "6" or "pattern" under "pswd_type" in the "call" preferences. Tapping a row other than
 * the stored type checks its radio at once and starts Set_Password_type for a result. The stored
 * type changes only when that activity returns RESULT_OK; otherwise setdef resets the radios to
 * the stored type. On resume and on back press, a delayed handler task shows an interstitial ad if
 * the fbshow flag allows it.
 */
package ixronix.incomingcalllock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class Change_Password_Type extends AppCompatActivity {

    Handler handler = new Handler();

    /**
     * Set by onBackPressed, cleared when the ad is dismissed; the runnable shows nothing while it
     * is false.
     */
    boolean fbshow = false;

    RelativeLayout lyout_four, lyout_six, lyout_pattern;
    RadioButton rdr_four, rdr_six, rdr_pattern;
    SharedPreferences call;

    /**
     * Checks exactly one radio from the stored type and writes the value back. A missing key
     * counts as "4", and any value other than "4" or "6" becomes "pattern". For example, an absent
     * key checks the four-digit row and stores "4".
     */
    private void setdef(){
        if (call.getString("pswd_type","4").equalsIgnoreCase("4"))
        {
            rdr_four.setChecked(true);
            rdr_six.setChecked(false);
            rdr_pattern.setChecked(false);
            SharedPreferences.Editor editor = call.edit();
            editor.putString("pswd_type", "4");
            editor.commit();

        }
        else if (call.getString("pswd_type","4").equalsIgnoreCase("6"))
        {
            rdr_four.setChecked(false);
            rdr_six.setChecked(true);
            rdr_pattern.setChecked(false);
            SharedPreferences.Editor editor = call.edit();
            editor.putString("pswd_type", "6");
            editor.commit();

        }
        else
        {
            rdr_four.setChecked(false);
            rdr_six.setChecked(false);
            rdr_pattern.setChecked(true);
            SharedPreferences.Editor editor = call.edit();
            editor.putString("pswd_type", "pattern");
            editor.commit();
        }
    }

    /**
     * Request codes map to rows: 4 for four digits, 6 for six digits, 8 for pattern. Success
     * records that type; any other result reverts the radios, which were checked before launch.
     * Unknown codes go only to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode){
            case 4:
                if (resultCode == RESULT_OK)
                {
                    SharedPreferences.Editor editor = call.edit();
                    editor.putString("pswd_type", "4");
                    editor.commit();

                }
                else
                {
                    setdef();
                }
                break;

            case 6:
                if (resultCode == RESULT_OK)
                {
                    SharedPreferences.Editor editor = call.edit();
                    editor.putString("pswd_type", "6");
                    editor.commit();
                }
                else
                {
                    setdef();
                }
                break;

            case 8:
                if (resultCode == RESULT_OK)
                {
                    SharedPreferences.Editor editor = call.edit();
                    editor.putString("pswd_type", "pattern");
                    editor.commit();
                }
                else
                {
                    setdef();
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change__password__type);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Change Password Type");
            setSupportActionBar(toolbar);

        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must be set before setdef and the click handlers, which all read pswd_type.
        call = getSharedPreferences("call", MODE_PRIVATE);

        lyout_four = (RelativeLayout) findViewById(R.id.lyout_four);
        lyout_six = (RelativeLayout) findViewById(R.id.lyout_six);
        lyout_pattern = (RelativeLayout) findViewById(R.id.lyout_pattern);

        rdr_four = (RadioButton) findViewById(R.id.radio_four);
        rdr_six = (RadioButton) findViewById(R.id.radio_six);
        rdr_pattern = (RadioButton) findViewById(R.id.radio_pattern);

        setdef();

        lyout_four.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row already stored does nothing; otherwise the radio is checked
                // ahead of the result, and setdef undoes it if the result is not RESULT_OK.
                if (!call.getString("pswd_type","4").equalsIgnoreCase("4"))
                {
                    rdr_four.setChecked(true);
                    rdr_six.setChecked(false);
                    rdr_pattern.setChecked(false);

                    Intent i = new Intent(Change_Password_Type.this, Set_Password_type.class);
                    i.putExtra("type", "4");
                    i.putExtra("flag", 0);
                    // Request code 4 is how onActivityResult knows to store "4".
                    startActivityForResult(i, 4);
                }
            }
        });

        lyout_six.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!call.getString("pswd_type","4").equalsIgnoreCase("6"))
                {
                    rdr_four.setChecked(false);
                    rdr_six.setChecked(true);
                    rdr_pattern.setChecked(false);

                    Intent i = new Intent(Change_Password_Type.this, Set_Password_type.class);
                    i.putExtra("type", "6");
                    i.putExtra("flag", 0);
                    startActivityForResult(i, 6);
                }
            }
        });

        lyout_pattern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!call.getString("pswd_type","4").equalsIgnoreCase("pattern"))
                {
                    rdr_four.setChecked(false);
                    rdr_six.setChecked(false);
                    rdr_pattern.setChecked(true);

                    Intent i = new Intent(Change_Password_Type.this, Set_Password_type.class);
                    i.putExtra("flag", 0);
                    i.putExtra("type", "pattern");
                    // The pattern row uses request code 8, which onActivityResult maps to
                    // "pattern".
                    startActivityForResult(i, 8);
                }
            }
        });



    }

    @Override
    public void onBackPressed() {
        // The flag and the 4000 ms post are set before super finishes the activity; the ad appears
        // only if it has loaded by then.
        fbshow = true;
        handler.postDelayed(runnable, 4000);
        super.onBackPressed();

    }

    private InterstitialAd interstitialAdFB;

    /**
     * Creates a new ad object on every call, replacing the one from the previous resume. Only
     * dismissal is handled: it clears the flag, loads the next ad and cancels any pending show.
     */
    private void loadFBInterstitialAd() {
        interstitialAdFB = new InterstitialAd(Change_Password_Type.this, getResources().getString(R.string.fb_interstitial));
        interstitialAdFB.setAdListener(new InterstitialAdListener() {
                                           @Override
                                           public void onError(Ad ad, AdError adError) {
                                               // Interstitial failed to load
                                           }

                                           @Override
                                           public void onAdLoaded(Ad ad) {
                                               // Interstitial is available to show
                                           }

                                           @Override
                                           public void onAdClicked(Ad ad) {
                                               // Ad clicked callback

                                           }

                                           @Override
                                           public void onLoggingImpression(Ad ad) {
                                               // Ad impression logged callback
                                           }

                                           @Override
                                           public void onInterstitialDisplayed(Ad ad) {
                                               // Interstitial displayed callback

                                           }

                                           @Override
                                           public void onInterstitialDismissed(Ad ad) {
                                               // Interstitial dismissed callback
                                               fbshow = false;
                                               interstitialAdFB.loadAd();
                                               handler.removeCallbacks(runnable);
                                           }
                                       }
        );

        interstitialAdFB.loadAd();
    }

    /**
     * Posted from onResume after 3000 ms and from onBackPressed after 4000 ms. It shows the ad
     * only while fbshow is true, so the onResume post matters only if back was pressed first.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (fbshow) {
                showFBInterstitial();
            }
        }
    };

    private void showFBInterstitial() {

        // Shows nothing if called before the first onResume or while the ad is still loading, and
        // nothing retries later.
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
