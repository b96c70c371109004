/*
 * Stand-in for com.andrognito.pinlockview.PinLockListener (the PinLockView library is not served
 * by any registry reachable here). Written from the app's callers.
 */
package com.andrognito.pinlockview;

/** Told by PinLockView about the digits typed so far. */
public interface PinLockListener {
    void onComplete(String pin);

    void onEmpty();

    void onPinChange(int pinLength, String intermediatePin);
}
