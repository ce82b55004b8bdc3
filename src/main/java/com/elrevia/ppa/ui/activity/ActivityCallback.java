package com.elrevia.ppa.ui.activity;

/**
 * What a presenter reports back to its view.
 */
public interface ActivityCallback {

    /**
     * The session has ended (status 406 or 407).
     */
    void onFinish();

    void onFailure(int status, String message);

    <T> void onResult(int status, T result);
}
