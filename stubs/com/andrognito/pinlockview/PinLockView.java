/*
 * Stand-in for com.andrognito.pinlockview.PinLockView (the PinLockView library is not served by
 * any registry reachable here). Written from the app's callers: a digit keypad (1-9, 0 and a
 * delete key) that fills its IndicatorDots and hands the digits to its PinLockListener, with
 * onComplete once the set length is reached.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The keypad is built from rows of Buttons in LinearLayouts, unlike the library's keypad, which is
 * a RecyclerView; the tests' Ui helper finds keys by the Button text set here, and delete is a
 * text key here.
 */
public class PinLockView extends LinearLayout implements View.OnClickListener {

    private static final String DELETE_KEY = "DEL";
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", DELETE_KEY};

    private final StringBuilder pin = new StringBuilder();
    private int pinLength = 4;
    private IndicatorDots indicatorDots;
    private PinLockListener listener;

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            Button key = new Button(context);
            key.setText(KEYS[i]);
            key.setBackgroundColor(Color.TRANSPARENT);
            key.setTextColor(Color.WHITE);
            key.setTextSize(24);
            key.setEnabled(KEYS[i].length() > 0);
            key.setOnClickListener(this);
            row.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void attachIndicatorDots(IndicatorDots dots) {
        indicatorDots = dots;
        dots.setPinLength(pinLength);
        dots.updateDot(pin.length());
    }

    public void setPinLockListener(PinLockListener pinLockListener) {
        listener = pinLockListener;
    }

    public void setPinLength(int length) {
        pinLength = length;
        if (indicatorDots != null) {
            indicatorDots.setPinLength(length);
        }
    }

    public void setTextColor(int color) {
        for (int r = 0; r < getChildCount(); r++) {
            LinearLayout row = (LinearLayout) getChildAt(r);
            for (int k = 0; k < row.getChildCount(); k++) {
                ((Button) row.getChildAt(k)).setTextColor(color);
            }
        }
    }

    public void resetPinLockView() {
        pin.setLength(0);
        if (indicatorDots != null) {
            indicatorDots.updateDot(0);
        }
    }

    @Override
    public void onClick(View key) {
        String text = ((Button) key).getText().toString();
        if (DELETE_KEY.equals(text)) {
            if (pin.length() == 0) {
                return;
            }
            pin.setLength(pin.length() - 1);
        } else if (pin.length() < pinLength) {
            pin.append(text);
        } else {
            return;
        }
        String typed = pin.toString();
        if (indicatorDots != null) {
            indicatorDots.updateDot(typed.length());
        }
        if (listener == null) {
            return;
        }
        if (typed.isEmpty()) {
            listener.onEmpty();
        } else if (typed.length() == pinLength) {
            listener.onComplete(typed);
        } else {
            listener.onPinChange(typed.length(), typed);
        }
    }
}
