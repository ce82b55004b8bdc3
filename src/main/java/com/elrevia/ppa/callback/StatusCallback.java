package com.elrevia.ppa.callback;

/**
 * Error reporting shared by SwitchCallback and ActionCallback.
 */
public interface StatusCallback {
	void onError(int statusCode);

	void onErrorMessage(int statusCode, String errorMessage);
}
