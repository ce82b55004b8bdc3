package com.elrevia.ppa.callback;

/**
 * Result reporting shared by SwitchCallback and ActionCallback: onSuccess after a finished
 * request, onErrorMessage after a failed one.
 */
public interface StatusCallback {
	void onSuccess(int statusCode);

	void onErrorMessage(int statusCode, String errorMessage);
}
