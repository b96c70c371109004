/*
 * Lets the user replace the app's lock secret, a 4-digit PIN, a 6-digit PIN or a pattern, after
 * first proving the current one. onCreate reads the stored kind from the "call" preferences and
 * shows the PIN pad or the pattern grid to match it, while the intent's "type" extra picks the
 * kind of the new secret. Both input listeners move the shared step counter from verify to enter
 * to confirm. On a match they write the new value to "pswd_pin", set RESULT_OK and finish. A
 * Facebook interstitial is loaded on every resume and shown from a delayed runnable only after
 * back is pressed.
 */
package ixronix.incomingcalllock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.andrognito.patternlockview.utils.ResourceUtils;
import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.andrognito.rxpatternlockview.RxPatternLockView;
import com.andrognito.rxpatternlockview.events.PatternLockCompoundEvent;
import com.andrognito.rxpatternlockview.events.PatternLockProgressEvent;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import io.reactivex.functions.Consumer;

import java.util.List;

public class Set_Password_type extends AppCompatActivity {
    String type;
    int flag=0;
    /**
     * One handler instance is shared by onResume, onBackPressed and the dismissal callback, so
     * removeCallbacks there can cancel the runnable those methods queued.
     */
    Handler handler=new Handler();
    /**
     * Gate for the runnable. It becomes true only in onBackPressed, so the 3-second post from
     * onResume shows nothing by itself, and the dismissal callback sets it back to false.
     */
    boolean fbshow=false;
    Runnable runnable= new Runnable() {
        @Override
        public void run() {
           if (fbshow)
           {
               showFBInterstitial();
           }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_set__password_type);

        // "4" or "6" asks for a new PIN of that length, and any other value asks for a pattern.
        // Callers must supply the extra: if it is null, the type.equalsIgnoreCase calls in both
        // listeners throw once the current secret is verified.
        type=getIntent().getStringExtra("type");
        // Defaults to 0. Only the pattern listener reads it: a nonzero value skips re-running
        // setpattern after verification and skips resetting the PIN pad at step 0.
        flag=getIntent().getIntExtra("flag",0);

        Log.i("type",""+type);
        txt_name=(TextView)findViewById(R.id.caller_name);
        txt_forget=(TextView)findViewById(R.id.txt_forget);
        lyout_pattern=(RelativeLayout)findViewById(R.id.lyout_pattern);
        lyout_pin=(RelativeLayout)findViewById(R.id.lyout_pin);
        mPinLockView = (PinLockView) findViewById(R.id.pin_lock_view);
        mIndicatorDots = (IndicatorDots) findViewById(R.id.indicator_dots);
        mPatternLockView = (PatternLockView) findViewById(R.id.patter_lock_view);

        // "pswd_type" decides how the current secret is checked and defaults to "4" when the key
        // is absent. The secret itself is always read from and written to "pswd_pin"; this
        // activity never writes "pswd_type".
        SharedPreferences sharedPreferences=getSharedPreferences("call",Context.MODE_PRIVATE);
        Log.i("pswd_type", sharedPreferences.getString("pswd_type", "4"));


        // Any stored value other than "4" or "6" falls through to the pattern branch.
        if(sharedPreferences.getString("pswd_type", "4").equalsIgnoreCase("4"))
        {
            txt_name.setText("Enter Your 4 Digit PIN");
            lyout_pin.setVisibility(View.VISIBLE);
            settPIN(4);
        }
        else if(sharedPreferences.getString("pswd_type", "4").equalsIgnoreCase("6"))
        {
            txt_name.setText("Enter Your 6 Digit PIN");
            lyout_pin.setVisibility(View.VISIBLE);
            settPIN(6);
        }
        else {
            txt_name.setText("Draw Your Pattern");
            lyout_pattern.setVisibility(View.VISIBLE);
            lyout_pin.setVisibility(View.GONE);
            setpattern();
        }

        // Opens ForgetPassword and finishes, so pressing back there does not return to this
        // screen.
        txt_forget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Set_Password_type.this,ForgetPassword.class));
                finish();
            }
        });

    }

    private PatternLockView mPatternLockView;
    /**
     * -1 checks the current PIN or pattern, 0 takes the new one, 1 confirms it, and 3 is final.
     */
    int step=-1;
    String PIN;
    String PIN_CONFIRM;
    TextView txt_name;
    TextView txt_forget;

    RelativeLayout lyout_pattern;
    RelativeLayout lyout_pin;
    /**
     * Sets up a 3x3 grid and registers mPatternLockViewListener, whose onComplete carries the
     * whole verify, enter and confirm logic. The two Rx subscriptions only log events and never
     * touch step.
     */
    private void setpattern() {



        // With three dots per side the dot ids run 0 to 8, and patternToString appends one digit
        // per dot. The length of a pattern string therefore equals its dot count.
        mPatternLockView.setDotCount(3);
        mPatternLockView.setDotNormalSize((int) ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_dot_size));
        mPatternLockView.setDotSelectedSize((int) ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_dot_selected_size));
        mPatternLockView.setPathWidth((int) ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_path_width));
        mPatternLockView.setAspectRatioEnabled(true);
        mPatternLockView.setAspectRatio(PatternLockView.AspectRatio.ASPECT_RATIO_HEIGHT_BIAS);
        // CORRECT draws the path in white. The error branches switch to WRONG, which uses the
        // pomegranate colour set below, for a short flash.
        mPatternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
        mPatternLockView.setDotAnimationDuration(150);
        mPatternLockView.setPathEndAnimationDuration(100);
        mPatternLockView.setCorrectStateColor(ResourceUtils.getColor(this, R.color.white));
        mPatternLockView.setWrongStateColor(ResourceUtils.getColor(this, R.color.pomegranate));
        mPatternLockView.setInStealthMode(false);
        mPatternLockView.setTactileFeedbackEnabled(true);
        mPatternLockView.setInputEnabled(true);
        mPatternLockView.addPatternLockListener(mPatternLockViewListener);

        RxPatternLockView.patternProgress(mPatternLockView)
                .subscribe(new Consumer<PatternLockProgressEvent>() {
                    @Override
                    public void accept(PatternLockProgressEvent event) throws Exception {

                        Log.d(getClass().getName(), "patternComplete, dots: " + event.getPattern().size());

                    }
                });

        RxPatternLockView.patternChanges(mPatternLockView)
                .subscribe(new Consumer<PatternLockCompoundEvent>() {
                    @Override
                    public void accept(PatternLockCompoundEvent event) throws Exception {

                        if (event.getEventType() == PatternLockCompoundEvent.EventType.PATTERN_STARTED) {
                            Log.d(getClass().getName(), "Pattern drawing started");
                        } else if (event.getEventType() == PatternLockCompoundEvent.EventType.PATTERN_PROGRESS) {
                            Log.d(getClass().getName(), "Pattern progress");
                        } else if (event.getEventType() == PatternLockCompoundEvent.EventType.PATTERN_COMPLETE) {
                            Log.d(getClass().getName(), "Pattern complete_Rx");
                        } else if (event.getEventType() == PatternLockCompoundEvent.EventType.PATTERN_CLEARED) {
                            Log.d(getClass().getName(), "Pattern has been cleared");
                        }

                    }
                });
    }

    private PatternLockViewListener mPatternLockViewListener = new PatternLockViewListener() {
        @Override
        public void onStarted() {
            Log.d(getClass().getName(), "Pattern drawing started");
        }

        @Override
        public void onProgress(List<PatternLockView.Dot> progressPattern) {
            Log.d(getClass().getName(), "Pattern progress");
        }

        @Override
        public void onComplete(List<PatternLockView.Dot> pattern) {
            Log.i(getClass().getName(), "Pattern complete_mPatt");

            // This is the same "call" preference file that onCreate reads.
            final SharedPreferences sharedPreferences=getSharedPreferences("call",Context.MODE_PRIVATE);

            if(step==-1)
            {
                // The drawn pattern becomes a digit string and is compared with "pswd_pin". For
                // example, the top row followed by the centre dot gives "0124". The default "0"
                // has one digit, and a completed pattern has at least two dots, so an absent key
                // never matches.
                if(sharedPreferences.getString("pswd_pin", "0").equalsIgnoreCase(PatternLockUtils.patternToString(mPatternLockView, pattern)))
                {
                    step=0;

                    mPatternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
                    // Verification has passed. From here "type" decides whether the new secret is
                    // entered on the PIN pad or as a pattern.
                    if(type.equalsIgnoreCase("4"))
                    {
                        mPinLockView.resetPinLockView();
                        txt_name.setText("Create 4 Digit PIN");
                        lyout_pattern.setVisibility(View.GONE);
                        lyout_pin.setVisibility(View.VISIBLE);
                        settPIN(4);
                    }else if(type.equalsIgnoreCase("6"))
                    {
                        mPinLockView.resetPinLockView();
                        txt_name.setText("Create 6 Digit PIN");

                        lyout_pattern.setVisibility(View.GONE);
                        lyout_pin.setVisibility(View.VISIBLE);
                        settPIN(6);
                    }
                    else
                    {
                        mPatternLockView.clearPattern();
                        txt_name.setText("Draw New Pattern");
                        lyout_pattern.setVisibility(View.VISIBLE);
                        lyout_pin.setVisibility(View.GONE);
                        Toast.makeText(Set_Password_type.this,"Draw New Pattern",Toast.LENGTH_SHORT).show();

                        // With flag 0 the grid is configured again before the new pattern is
                        // drawn.
                        if(flag==0)
                        {
                            setpattern();
                        }
                    }
                }
                else
                {
                    mPatternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
                    // The wrong-colour path stays visible for 1000 ms before it is cleared. Step
                    // stays at -1, so the next pattern drawn is checked against the stored secret
                    // again.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPatternLockView.clearPattern();
                        }
                    }, 1000) ;
                    step=-1;
                    Toast.makeText(Set_Password_type.this,"Pattern Not Match.",Toast.LENGTH_LONG).show();
                }
            } else if(step==0)
            {
                // Because each dot is one digit, a length above 3 means at least four dots. "0124"
                // is accepted and moves on to confirmation, while "012" is rejected and step stays
                // at 0.
                if(PatternLockUtils.patternToString(mPatternLockView, pattern).length()>3)
                {
                    // The first entry is held in PIN until the step 1 comparison.
                    PIN=PatternLockUtils.patternToString(mPatternLockView, pattern);
                    mPatternLockView.clearPattern();
                    txt_name.setText("Confirm Pattern");
                    step=1;
                    if(flag==0)
                    {
                        mPinLockView.resetPinLockView();
                    }

                    Log.i("PIN", "nnn");
                }
                else
                {
                    mPatternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            txt_name.setText("Draw New Pattern");
                            mPatternLockView.clearPattern();
                        }
                    }, 1000) ;
                    step=0;
                    Toast.makeText(Set_Password_type.this,"Pattern Must Contain 4 Dots.",Toast.LENGTH_LONG).show();
                }
            }
            else if(step==1)
            {
                Log.i("PIN", "nnn");

                PIN_CONFIRM=PatternLockUtils.patternToString(mPatternLockView, pattern);

                // Both strings hold only digits, so ignoring case makes no difference here.
                if(PIN.equalsIgnoreCase(PIN_CONFIRM))
                {
                    mPatternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
                    step=3;
                    SharedPreferences.Editor editor=sharedPreferences.edit();
                    // Overwrites whatever "pswd_pin" held before. commit writes synchronously, so
                    // the value is stored before finish runs.
                    editor.putString("pswd_pin", PatternLockUtils.patternToString(mPatternLockView, pattern));
                    editor.commit();

                    mPatternLockView.clearPattern();
                    // RESULT_OK tells the starting activity that the secret changed. Leaving with
                    // back keeps the default RESULT_CANCELED.
                    setResult(RESULT_OK);
                    Toast.makeText(Set_Password_type.this,"Pattern Set Successfully.",Toast.LENGTH_SHORT).show();
                    finish();

                }
                else
                {
                    mPatternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            txt_name.setText("Draw New Pattern");
                            mPatternLockView.clearPattern();
                        }
                    }, 1000) ;
                    // A failed confirmation drops the first entry, so the new pattern has to be
                    // drawn twice again.
                    step=0;
                    Toast.makeText(Set_Password_type.this,"Pattern Not Match.",Toast.LENGTH_SHORT).show();
                }
            }

        }

        @Override
        public void onCleared() {
            Log.d(getClass().getName(), "Pattern has been cleared");
        }
    };




    /**
     * Both branches are the same apart from the length. The pad calls onComplete as soon as that
     * many digits are entered, so with length 6 it fires on the sixth digit.
     */
    private void settPIN(int length) {

        if(length==4)
        {
            mPinLockView.attachIndicatorDots(mIndicatorDots);
            mPinLockView.setPinLockListener(mPinLockListener);
            mPinLockView.setPinLength(4);
            mPinLockView.setTextColor(ContextCompat.getColor(this, R.color.white));
            mIndicatorDots.setIndicatorType(IndicatorDots.IndicatorType.FILL_WITH_ANIMATION);
        }
        else
        {
            mPinLockView.attachIndicatorDots(mIndicatorDots);
            mPinLockView.setPinLockListener(mPinLockListener);
            mPinLockView.setPinLength(6);
            mPinLockView.setTextColor(ContextCompat.getColor(this, R.color.white));
            mIndicatorDots.setIndicatorType(IndicatorDots.IndicatorType.FILL_WITH_ANIMATION);
        }

    }

    private PinLockView mPinLockView;

    private IndicatorDots mIndicatorDots;

    /**
     * Follows the same step sequence as the pattern listener, but the input is the finished PIN
     * string.
     */
    private PinLockListener mPinLockListener = new PinLockListener() {
        @Override
        public void onComplete(String pin) {
            Log.i("PIN", "Pin complete");

            final SharedPreferences sharedPreferences=getSharedPreferences("call",Context.MODE_PRIVATE);


            if(step==-1)
            {
                // The pad completes only at 4 or 6 digits, so the one-digit default "0" for an
                // absent key can never match.
                if(sharedPreferences.getString("pswd_pin", "0").equalsIgnoreCase(pin))
                {
                    step=0;
                    // settPIN sets the pad to the new length. For example, a verified 4-digit PIN
                    // with type "6" leaves a 6-digit pad for the new entry.
                    if(type.equalsIgnoreCase("4"))
                    {
                        mPinLockView.resetPinLockView();
                        txt_name.setText("Create 4 Digit PIN");
                        lyout_pin.setVisibility(View.VISIBLE);
                        settPIN(4);
                    }else if(type.equalsIgnoreCase("6"))
                    {
                        mPinLockView.resetPinLockView();
                        txt_name.setText("Create 6 Digit PIN");
                        lyout_pin.setVisibility(View.VISIBLE);
                        settPIN(6);
                    }
                    else
                    {
                        // When the new secret is a pattern, the pad is hidden and the grid is
                        // configured. From then on the pattern listener continues at step 0.
                        txt_name.setText("Draw New Pattern");
                        lyout_pattern.setVisibility(View.VISIBLE);
                        lyout_pin.setVisibility(View.GONE);

                        setpattern();
                    }


                }
                else
                {
                    // Clears the pad and keeps step at -1, so the next entry is checked against
                    // the stored secret again.
                    mPinLockView.resetPinLockView();
                    step=-1;
                    Toast.makeText(Set_Password_type.this,"PIN Not Match.",Toast.LENGTH_SHORT).show();
                }
            }

            else if(step==0)
            {
                // Accepted without any content check. The pad has already enforced the length.
                PIN=pin;
                txt_name.setText("Confirm PIN");
                step=1;
                mPinLockView.resetPinLockView();
            }
            else if(step==1)
            {
                PIN_CONFIRM=pin;
                if(PIN.equalsIgnoreCase(PIN_CONFIRM))
                {
                    step=3;

                    SharedPreferences.Editor editor=sharedPreferences.edit();
                    editor.putString("pswd_pin", pin);
                    editor.commit();

                    setResult(RESULT_OK);
                    Toast.makeText(Set_Password_type.this,"Password Set Successfully.",Toast.LENGTH_SHORT).show();
                    finish();

                }
                else
                {
                    // The prompt goes back to entry. For a pattern type neither branch runs, so
                    // the text is left unchanged.
                    if(type.equalsIgnoreCase("4"))
                    {
                        txt_name.setText("Enter 4 Digit PIN");
                    }else if(type.equalsIgnoreCase("6"))
                    {
                        txt_name.setText("Enter 6 Digit PIN");
                    }
                    mPinLockView.resetPinLockView();
                    step=0;
                    Toast.makeText(Set_Password_type.this,"PIN Not Match.",Toast.LENGTH_SHORT).show();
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


    /**
     * Replaced with a new instance each time onResume calls loadFBInterstitialAd.
     */
    private InterstitialAd interstitialAdFB;


    /**
     * Builds the ad from the resource unit id, attaches the listener and starts loading. Showing
     * is left to showFBInterstitial.
     */
    private void loadFBInterstitialAd() {
        interstitialAdFB = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial));

        // Set listeners for the Interstitial Ad
        interstitialAdFB.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            // Resetting fbshow and removing queued callbacks stops a second pending run from
            // showing the ad again. The reload prepares the next one.
            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Load a new interstitial after the previous one is dismissed
                fbshow=false;
                interstitialAdFB.loadAd();
                handler.removeCallbacks(runnable);
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Interstitial failed to load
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

        // Load ads into Interstitial Ads
        interstitialAdFB.loadAd();
    }

    private void showFBInterstitial() {
        // If the ad has not finished loading when the runnable fires, nothing is shown and nothing
        // retries.
        if (interstitialAdFB != null && interstitialAdFB.isAdLoaded()) {
            interstitialAdFB.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadFBInterstitialAd();
        // Fires 3000 ms after each resume but shows nothing unless back has already set fbshow.
        handler.postDelayed(runnable,3000);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity, so the runnable queued for 4000 ms runs after
        // the screen has been left and shows the ad only if it has loaded by then.
        fbshow=true;
        handler.postDelayed(runnable,4000);
        super.onBackPressed();
    }
}
