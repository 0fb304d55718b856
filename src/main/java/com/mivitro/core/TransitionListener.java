package com.mivitro.core;

/*
 * Listener called back by the native GL renderer
 */
public interface TransitionListener {

    /**
     * Polled by native_cb_apply_transition; a true result leads to onTransitionStart.
     */
    boolean isTransitionReady();
    void onTransitionStart();
    boolean onTransitionDone();
    void onGlSetup();

}
