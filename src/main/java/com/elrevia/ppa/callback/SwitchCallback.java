package com.elrevia.ppa.callback;

/**
 * Adds a toggle result to the StatusCallback result methods.
 */
public interface SwitchCallback extends StatusCallback {

    void onToggle(boolean isEnabled);

}
