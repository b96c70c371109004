/*
 * Shows a full-screen overlay over other apps when started with a true PREF_DEMO or PREF_READLY
 * extra. Touches on the overlay go to a GestureDetector. A double tap removes the overlay and,
 * unless in demo mode and only if "PREF_TURN_LOCK_BUTTON" is on, adds a small floating lock button
 * that brings the overlay back when tapped. view and imageView track what is on screen, and
 * removeMyViews clears both before each new view is added and when the service is destroyed.
 */
package ixronix.incomingcalllock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

public class LockScreenService extends Service implements View.OnTouchListener {
    private ImageView imageView;
    private View view;
    /**
     * Intent extra keys read in onStartCommand; either one being true shows the overlay.
     */
    public static String PREF_DEMO = "PREF_DEMO";
    public static String PREF_READLY = "PREF_READLY";
    /**
     * In demo mode a double tap removes the overlay without offering the lock button.
     */
    private boolean isDemo;
    private boolean isRealy;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Assigned only in addLockScreen; addLockButton relies on it because the button is added only
     * from a double tap on an overlay that addLockScreen created.
     */
    private WindowManager windowManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a restart by the system, throws here and is treated as false.
        try {
            isDemo = intent.getBooleanExtra(PREF_DEMO, false);
        } catch (Exception e) {
            isDemo = false;
        }

        try {
            isRealy = intent.getBooleanExtra(PREF_READLY, false);
        } catch (Exception e) {
            isRealy = false;
        }
        if (isDemo || isRealy) {
            addLockScreen();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeMyViews();
    }

    /**
     * Each removal has its own try, so a failure on one view still lets the other be removed;
     * fields are nulled so a repeated call does nothing.
     */
    private void removeMyViews() {
        try {
            if (view != null) {
                windowManager.removeView(view);
                view = null;
            }
        } catch (Exception e) {
        }
        try {
            if (imageView != null) {
                windowManager.removeView(imageView);
                imageView = null;
            }
        } catch (Exception e) {
        }
    }

    private GestureDetector gestureDetector;

    @Override
    public boolean onTouch(View touchedView, MotionEvent event) {
        // Both the overlay root and its ivTouch image route here, so a double tap anywhere on the
        // overlay is detected.
        return gestureDetector.onTouchEvent(event);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the gesture, so the detector receives the following events it
            // needs to recognise a double tap.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            if (view != null) {
                windowManager.removeView(view);
                view = null;
            }
            // The preference defaults to true, so the button appears unless it has been turned
            // off.
            if (getSharedPreferences("LOCK WHEN CALL", Context.MODE_PRIVATE).getBoolean("PREF_TURN_LOCK_BUTTON", true)) {
                if (!isDemo) {
                    addLockButton();
                }
            }
            return true;
        }

    }

    private void addLockButton() {
        removeMyViews();
        imageView = new ImageView(this);
        imageView.setImageResource(R.mipmap.ic_lock_icon);
        Resources r = getResources();
        // Converts dp to pixels: at a density of 2.0 the button is 140 px square, placed 20 px
        // from the left and 140 px from the top.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, r.getDisplayMetrics());
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(px, px,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        localLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        localLayoutParams.x = margin;
        localLayoutParams.y = px;
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilding the overlay calls removeMyViews, which also removes this button.
                addLockScreen();
            }
        });
        windowManager.addView(imageView, localLayoutParams);
    }

    /**
     * Inflates a new overlay and detector on every call, after removing any existing views so only
     * one is ever shown.
     */
    private void addLockScreen() {

        removeMyViews();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = layoutInflater.inflate(
                R.layout.dialog_lock_screen, null);
        gestureDetector = new GestureDetector(this, new GestureListener());
        view.setOnTouchListener(this);
        ImageView ivRemoteControl = (ImageView) view.findViewById(R.id.ivTouch);
        SharedPreferences sharedPreferences = getSharedPreferences("LOCK WHEN CALL", Context.MODE_PRIVATE);
        // Style 0, the default, and 1 pick an image; any other value keeps the one set in the
        // layout.
        int pref_style = sharedPreferences.getInt("PREF_STYLE", 0);
        switch (pref_style) {
            case 0:
                ivRemoteControl.setImageResource(R.mipmap.pic_lock);
                break;
            case 1:
                ivRemoteControl.setImageResource(R.mipmap.pic_lock_2);
                break;
        }
        ivRemoteControl.setOnTouchListener(this);
        LayoutParams localLayoutParams;
        // With this preference on, FLAG_LAYOUT_IN_SCREEN sizes the overlay to the whole screen
        // including the status bar area; both branches keep FLAG_NOT_FOCUSABLE, so key input still
        // goes to the window underneath.
        if (sharedPreferences.getBoolean("PREF_TURN_LOCK_NOTIFICATION_BAR", false))
            localLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                    LayoutParams.TYPE_SYSTEM_ERROR, LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        else
            localLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                    LayoutParams.TYPE_PHONE, LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        localLayoutParams.gravity = Gravity.CENTER;
        windowManager.addView(view, localLayoutParams);
    }

}
