package com.elrevia.ppa.callback;

/**
 * Adds start and stop events to the StatusCallback result methods.
 */
public interface ActionCallback extends StatusCallback {

	void onLocalDataFound();

	void onSyncFinished();

}
