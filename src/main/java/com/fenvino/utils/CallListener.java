/*
 * Maps telephony call states to ICallStateListener callbacks: ringing to onCall, off-hook to
 * onOffHook and idle to onIdle.
 */
package com.fenvino.utils;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class CallListener extends PhoneStateListener {
    private final ICallStateListener listener;

    public CallListener(ICallStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // Any other state value is ignored, and the incoming number is never passed on.
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                listener.onCall();
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                listener.onOffHook();
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                listener.onIdle();
                break;
        }
    }
}
