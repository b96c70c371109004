/*
 * A service that, on each start command, covers the screen with a full-screen system overlay. The
 * overlay shows the caller's name or number, the saved background, and either a PIN pad or a
 * pattern grid. The extras "number", "name" and "image" come from the starting intent. The "call"
 * preferences decide whether the caller is shown as "Unknown", which lock type is used and which
 * secret to compare against, and the "back" preferences give the background written by
 * LockbackchangeActivity. A correct PIN or pattern removes the overlay after 700 ms, stops the
 * service and kills the process. A "disable_screen" broadcast or a tap on the caller name removes
 * the overlay at once, and the end-call button hangs up through reflection.
 */
package ixronix.incomingcalllock;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.andrognito.pinlockview.ResourceUtils;
import com.andrognito.rxpatternlockview.RxPatternLockView;
import com.andrognito.rxpatternlockview.events.PatternLockCompoundEvent;
import com.andrognito.rxpatternlockview.events.PatternLockProgressEvent;

import io.reactivex.functions.Consumer;

import java.lang.reflect.Method;
import java.util.List;

public class Lockscreen extends Service {
    ImageView img_gal, profile_image;
    RelativeLayout img_background, lyout_end, lyout_back, lyout_pin, lyout_pattern;
    TextView txt_lock, txt_caller_name;
    String number,name,image;
    private long interval;
    private boolean stopped;
    private PatternLockView mPatternLockView;
    private IndicatorDots mIndicatorDots;
    private PinLockView mPinLockView;
    View root;
    private WindowManager.LayoutParams mLayoutParams;
    private WindowManager wm;
    int count=1;

    @SuppressLint("NewApi")
    private void init() {
        Log.i("", "start");
        // MATCH_PARENT in both directions makes the window cover the whole screen. The flags show
        // it over the keyguard and dismiss the keyguard, turn the screen on and keep it on.
        mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, PixelFormat.TRANSLUCENT);

        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        root = LayoutInflater.from(this).inflate(R.layout.lock, null);

        // Focus lets the overlay take key and touch input ahead of the window beneath it.
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);

        wm.addView(root, mLayoutParams);

        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(disable_screen, new IntentFilter("disable_screen"));

        txt_caller_name = root.findViewById(R.id.txt_caller_name);
        txt_lock = root.findViewById(R.id.txt_lock);
        img_background = root.findViewById(R.id.img_background);
        lyout_end = root.findViewById(R.id.lyout_endcall);
        img_gal = root.findViewById(R.id.img_main_large);
        profile_image = root.findViewById(R.id.profile_image);
        lyout_back = root.findViewById(R.id.lyout_back);
        lyout_pin = root.findViewById(R.id.lyout_pin);
        lyout_pattern = root.findViewById(R.id.lyout_pattern);


        SharedPreferences sp_token = getSharedPreferences("call", Context.MODE_PRIVATE);

        // Any non-zero "onoff_display" hides the caller. The default 0 shows the name, falling
        // back to the number when the intent gave no name.
        if(sp_token.getInt("onoff_display",0) != 0)
        {
            txt_caller_name.setText("Unknown");
        }
        else
        {
            if(name==null){ txt_caller_name.setText(number); } else { txt_caller_name.setText(name); }
        }

        profile_image.setImageResource(R.drawable.img_no_avatar);
        profile_image.setVisibility(View.VISIBLE);

        // A "pswd_type" of "4" (also the default) gives a 4-digit PIN, "6" gives a 6-digit PIN,
        // and any other value gives the pattern grid.
        if (sp_token.getString("pswd_type", "4").equalsIgnoreCase("4")) {
            txt_lock.setText("Enter Your 4 Digit PIN");
            lyout_pin.setVisibility(View.VISIBLE);
            settPIN(4);
        } else if (sp_token.getString("pswd_type", "4").equalsIgnoreCase("6")) {
            txt_lock.setText("Enter Your 6 Digit PIN");
            lyout_pin.setVisibility(View.VISIBLE);
            settPIN(6);
        } else {
            txt_lock.setText("Draw Your Pattern");
            lyout_pattern.setVisibility(View.VISIBLE);
            setpattern();
        }


        SharedPreferences sp_back = getSharedPreferences("back", Context.MODE_PRIVATE);
        // Same key and default as the ones LockbackchangeActivity writes.
        String path = sp_back.getString("path", "gradient_1");

        Log.i("", ""+path);

        // ".jpg" paths are decoded from the file. Any other value is treated as a drawable name in
        // this package, so "gradient_3" resolves to the id of drawable gradient_3.
        if (path.contains(".jpg")){
            Bitmap myBitmap = BitmapFactory.decodeFile(path);

            img_gal.setImageBitmap(myBitmap);
        }
        else
        { int resID = getResources().getIdentifier(getPackageName()+":drawable/" + path, null, null);
            img_gal.setImageResource(resID);}

        // Removes the overlay and stops the service without checking any secret.
        txt_caller_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wm.removeView(root);
                stopSelf();
            }
        });

        lyout_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ends the current call through the hidden ITelephony interface, reached by reflection
                try {
                    // The phone service binder comes from the hidden ServiceManager, reached
                    // through ServiceManagerNative.asInterface on a local Binder. The first nested
                    // class of ITelephony then wraps that binder through its asInterface, and
                    // endCall is invoked on the result.
                    Class<?> telephonyClass = Class.forName("com.android.internal.telephony.ITelephony");
                    Class<?> telephonyStubClass = telephonyClass.getClasses()[0];
                    Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
                    Class<?> serviceManagerNativeClass = Class.forName("android.os.ServiceManagerNative");
                    Method getService = serviceManagerClass.getMethod("getService", String.class);
                    Method tempInterfaceMethod = serviceManagerNativeClass.getMethod("asInterface", IBinder.class);
                    Binder tmpBinder = new Binder();
                    tmpBinder.attachInterface(null, "fake");
                    IBinder retbinder = (IBinder) getService.invoke(tempInterfaceMethod.invoke(null, tmpBinder), "phone");
                    telephonyClass.getMethod("endCall").invoke(telephonyStubClass.getMethod("asInterface", IBinder.class).invoke(null, retbinder));

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("", "FATAL ERROR: could not connect to telephony subsystem");
                    Log.i("", "Exception object: " + e);
                }
            }
        });

        setInterval(500);
    }


    /**
     * Sets up a 3 by 3 grid that is white while drawing and pomegranate when wrong. Checking
     * happens only in mPatternLockViewListener, attached here.
     */
    private void setpattern() {
        mPatternLockView = root.findViewById(R.id.patter_lock_view);
        mPatternLockView.setDotCount(3);
        mPatternLockView.setDotNormalSize((int) ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_dot_size));
        mPatternLockView.setDotSelectedSize((int) ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_dot_selected_size));
        mPatternLockView.setPathWidth((int) ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_path_width));
        mPatternLockView.setAspectRatioEnabled(true);
        mPatternLockView.setAspectRatio(PatternLockView.AspectRatio.ASPECT_RATIO_HEIGHT_BIAS);
        mPatternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
        mPatternLockView.setDotAnimationDuration(150);
        mPatternLockView.setPathEndAnimationDuration(100);
        mPatternLockView.setCorrectStateColor(ResourceUtils.getColor(this, R.color.white));
        mPatternLockView.setWrongStateColor(ResourceUtils.getColor(this, R.color.pomegranate));
        mPatternLockView.setInStealthMode(false);
        mPatternLockView.setTactileFeedbackEnabled(true);
        mPatternLockView.setInputEnabled(true);
        mPatternLockView.addPatternLockListener(mPatternLockViewListener);

        RxPatternLockView.patternProgress(mPatternLockView).subscribe(new Consumer<PatternLockProgressEvent>() {
            @Override
            public void accept(PatternLockProgressEvent patternProgressEvent) throws Exception {

            }
        });

        RxPatternLockView.patternChanges(mPatternLockView).subscribe(new Consumer<PatternLockCompoundEvent>() {
            @Override
            public void accept(PatternLockCompoundEvent event) throws Exception {
                if (event.getEventType() == PatternLockCompoundEvent.EventType.PATTERN_STARTED) { } else if (event.getEventType() == PatternLockCompoundEvent.EventType.PATTERN_PROGRESS) { } else if (event.getEventType() == PatternLockCompoundEvent.EventType.PATTERN_COMPLETE) {

                }
                else {
                    event.getEventType();
                }
            }
        });
    }

    private PatternLockViewListener mPatternLockViewListener = new PatternLockViewListener() {
        @Override
        public void onStarted() {

        }

        @Override
        public void onProgress(List<PatternLockView.Dot> progressPattern) {

        }

        @Override
        public void onComplete(List<PatternLockView.Dot> pattern) {

            SharedPreferences sp_pwed = getSharedPreferences("call", Context.MODE_PRIVATE);
            // The pattern and the PIN share the key "pswd_pin", with default "0".
            String password = sp_pwed.getString("pswd_pin", "0");

            // patternToString turns the dots into their ids, row times dot count plus column, so
            // on a 3 by 3 grid the top row drawn left to right becomes "012".
            if(PatternLockUtils.patternToString(mPatternLockView, pattern).equalsIgnoreCase(password)) {

                // The 700 ms delay keeps the correct state on screen before the overlay goes. The
                // stopService below runs first, so onDestroy has already unregistered the receiver
                // when this runnable removes the view.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(root);
                        stopSelf();
                        // Ends the whole app process, not just this service.
                        Process.killProcess(Process.myPid());

                    }
                },700);
                stopService(new Intent(Lockscreen.this, Lockscreen.class));

            }
            else {
                // The wrong state shows for 1 second before the pattern is cleared for another
                // try.
                mPatternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPatternLockView.clearPattern();
                    }
                }, 1000);

                Toast.makeText(getApplicationContext(), "Pattern Not Match.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCleared() { }
    };


    /**
     * Any type other than 4 gives a 6-digit pad. The library calls onComplete once the entered
     * digits reach the set length.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void settPIN(int type) {


        if (type == 4) {
            mPinLockView = root.findViewById(R.id.pin_lock_view);
            mIndicatorDots = root.findViewById(R.id.indicator_dots);
            mPinLockView.attachIndicatorDots(mIndicatorDots);
            mPinLockView.setPinLockListener(mPinLockListener);
            mPinLockView.setPinLength(4);
            mPinLockView.setTextColor(ContextCompat.getColor(this, R.color.white));
            mIndicatorDots.setIndicatorType(IndicatorDots.IndicatorType.FILL_WITH_ANIMATION);

        } else {

            mPinLockView = root.findViewById(R.id.pin_lock_view);
            mIndicatorDots = root.findViewById(R.id.indicator_dots);
            mPinLockView.attachIndicatorDots(mIndicatorDots);
            mPinLockView.setPinLockListener(mPinLockListener);
            mPinLockView.setPinLength(6);
            mPinLockView.setTextColor(ContextCompat.getColor(this, R.color.white));
            mIndicatorDots.setIndicatorType(IndicatorDots.IndicatorType.FILL_WITH_ANIMATION);
        }
    }

    private PinLockListener mPinLockListener = new PinLockListener() {
        @Override
        public void onComplete(String pin) {
            SharedPreferences sp_pwed = getSharedPreferences("call", Context.MODE_PRIVATE);
            String password = sp_pwed.getString("pswd_pin", "0");

            // PINs are digits only, so ignoring case changes nothing.
            if(password.equalsIgnoreCase(pin)) {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(root);
                        stopSelf();
                        Process.killProcess(Process.myPid());

                    }
                },700);

                stopService(new Intent(Lockscreen.this, Lockscreen.class));

            }
            else {
                // A wrong PIN clears the entered digits so the user can start again.
                mPinLockView.resetPinLockView();
                Toast.makeText(getApplicationContext(), "Password Not Match.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onEmpty() { }

        @Override
        public void onPinChange(int pinLength, String intermediatePin) { }
    };


    protected Point getInitPosition() {
        return new Point(0, 0);
    }

    /**
     * Listens for the action "disable_screen". Exceptions, such as removeView on a view that is
     * already gone, are swallowed.
     */
    private final BroadcastReceiver disable_screen = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                wm.removeView(root);
                stopSelf();

                stopService(new Intent(Lockscreen.this,Lockscreen.class));

            } catch (Exception e) {

            }
        }
    };

    public void onBackPressed() { }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (disable_screen != null)
            unregisterReceiver(disable_screen);

        setStopped(true);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            // After a restart, intent can be null. The call then throws, the catch keeps the
            // previous values (null at first), and the overlay opens anyway.
            number=intent.getStringExtra("number");
            name=intent.getStringExtra("name");
            image=intent.getStringExtra("image");
        }catch (Exception e){
        }

        Log.i("", "" + image);

        // Every start command adds another overlay view, and root and wm then point at the newest
        // one.
        init();
        return super.onStartCommand(intent, flags, startId);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setStopped(boolean b) {
        this.stopped = b;
    }
}
