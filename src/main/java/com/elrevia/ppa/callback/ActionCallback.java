package com.elrevia.ppa.callback;

/**
 * Adds start and stop events to the StatusCallback error methods.
 */
public interface ActionCallback extends StatusCallback {

	void onLocalDataFound();

	void onSyncFinished();

}
