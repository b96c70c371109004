/*
 * Takes the user's first 4-digit PIN, entered twice, and passes it to Security_Question in the
 * "password" extra. onCreate builds and loads an AdMob interstitial, requests the missing runtime
 * permissions and on Android M or higher the draw-over-apps setting, and then main connects the
 * PIN pad to mPinLockListener. The listener moves step from 0 to 1 to 3. A matching confirmation
 * opens Security_Question, shows the interstitial if it has loaded and finishes. A mismatch starts
 * again at step 0.
 */
package ixronix.incomingcalllock;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.andrognito.pinlockview.ResourceUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

public class Set_passwordActivity extends AppCompatActivity {

    private PinLockView mPinLockView;
    TextView txt_name;
    private IndicatorDots mIndicatorDots;
    /**
     * The same code is used for the permission request and for the overlay settings screen.
     */
    private final int REQUEST_CODE = 1;
    // Runtime permissions requested on start.
    public static String[] permissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Below M the check is skipped, since permissions are granted at install time there. On M and
     * higher only the permissions not yet granted are requested, and any exception is swallowed,
     * so a failure leaves the screen running without them.
     */
    private void askOtherPermissions() {
        // Check if Android M or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                ArrayList<String> permissionsNotGranted = new ArrayList<>();
                for (String permission : permissions) {
                    int hasPermission = getApplication().checkSelfPermission(permission);
                    if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                        permissionsNotGranted.add(permission);
                    }
                }

                String permissionsArray[] = new String[permissionsNotGranted.size()];
                requestPermissions(permissionsNotGranted.toArray(permissionsArray),REQUEST_CODE);
            } catch (Exception e) {/*Ignore*/}
        }
    }

    /**
     * Must run after setContentView because it looks up views. With length 4, onComplete fires on
     * the fourth digit.
     */
    private void main() {
        txt_name=(TextView)findViewById(R.id.caller_name);
        lyout_pin=(RelativeLayout)findViewById(R.id.lyout_pin);
        mPinLockView = (PinLockView) findViewById(R.id.pin_lock_view);
        mIndicatorDots = (IndicatorDots) findViewById(R.id.indicator_dots);
        mPinLockView.attachIndicatorDots(mIndicatorDots);
        mPinLockView.setPinLockListener(mPinLockListener);
        mPinLockView.setPinLength(4);
        mPinLockView.setTextColor(ResourceUtils.getColor(this, R.color.white));
        mIndicatorDots.setIndicatorType(IndicatorDots.IndicatorType.FILL_WITH_ANIMATION);
    }

    //draw over other apps popup permission method.
    @TargetApi(Build.VERSION_CODES.M)
    public void checkDrawOverlayPermission() {
        /** check if we already  have permission to draw over other apps */
        if (!Settings.canDrawOverlays(this)) {
            /** if not construct intent to request permission */
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            /** request permission via start activity for result */
            startActivityForResult(intent, REQUEST_CODE);
        }
    }



    /**
     * Adds a slide-out transition to the normal back behaviour.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);

        // createAdmobInterstitial only builds the ad; it has to run before loadAdmobAd, which
        // loads into mInterstitialAdMob.
        mInterstitialAdMob = createAdmobInterstitial();
        loadAdmobAd();

        // The permission dialogs and the overlay settings screen are launched before main connects
        // the pad, so entry starts once the user returns.
        askOtherPermissions();

        //check draw permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkDrawOverlayPermission();
        }

        main();
    }
    private InterstitialAd mInterstitialAdMob;

    /**
     * Only builds the ad and its listener. Each close loads a new ad, so a later show has fresh
     * content.
     */
    private InterstitialAd createAdmobInterstitial() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        // set the ad unit ID
        interstitialAd.setAdUnitId(getString(R.string.AdMob_InterstitialAd));

        // Prepare an Interstitial Ad Listener
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdOpened() {
                // Code to be executed when the interstitial ad is displayed.
            }

            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                loadAdmobAd();
            }

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
            }
        });

        return interstitialAd;
    }

    private void loadAdmobAd() {
        // Load ads into Interstitial Ads
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAdMob.loadAd(adRequest);
    }

    /**
     * Does nothing if the ad has not loaded yet.
     */
    private void showAdmobInterstitial() {
        // Show the ad if it's ready
        if (mInterstitialAdMob != null && mInterstitialAdMob.isLoaded()) {
            mInterstitialAdMob.show();
        }
    }
    RelativeLayout lyout_email;
    RelativeLayout lyout_pin;

    /**
     * Starts at 0 because there is no existing secret to verify, unlike Set_Password_type, which
     * starts at -1.
     */
    int step = 0;
    String PIN;
    String PIN_CONFIRM;
    public static String newpasswd = "";
    private PinLockListener mPinLockListener = new PinLockListener() {
        @Override
        public void onComplete(String pin) {
            Log.i("PIN", "Pin complete");

            final SharedPreferences sharedPreferences = getSharedPreferences("call", Context.MODE_PRIVATE);

            // The first entry is kept and the pad is cleared for the confirmation.
            if (step == 0) {
                PIN = pin;
                txt_name.setText("Confirm PIN");
                step = 1;
                mPinLockView.resetPinLockView();
            }else if (step == 1) {
                PIN_CONFIRM = pin;
                if (PIN.equalsIgnoreCase(PIN_CONFIRM)) {
                    step = 3;

                    Intent intent = new Intent(Set_passwordActivity.this, Security_Question.class);
                    // The PIN travels only in this extra. This activity writes nothing to
                    // preferences.
                    intent.putExtra("password", PIN);
                    startActivity(intent);
                    // Called after the next activity is started and before finish, so the ad
                    // appears only if it loaded during PIN entry.
                    showAdmobInterstitial();
                    finish();

                } else {

                    // A mismatch discards both entries, and the next completed PIN counts as a new
                    // first entry.
                    txt_name.setText("Enter 4 Digit PIN");

                    mPinLockView.resetPinLockView();
                    step = 0;
                    Toast.makeText(Set_passwordActivity.this, "PIN Not Match.", Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onEmpty() {
            Log.d("PIN", "Pin empty");
        }

        @Override
        public void onPinChange(int pinLength, String intermediatePin) {
            Log.d("PIN", "Pin changed, new length " + pinLength);
        }
    };

}
