package com.elrevia.ppa.callback;

/**
 * Adds a toggle result to the StatusCallback error methods.
 */
public interface SwitchCallback extends StatusCallback {

    void onToggle(boolean isEnabled);

}
