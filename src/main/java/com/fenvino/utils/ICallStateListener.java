/*
 * Receives call state changes from CallListener: ringing, idle and off-hook.
 */
package com.fenvino.utils;

public interface ICallStateListener {
    void onCall();

    void onIdle();

    void onOffHook();
}
