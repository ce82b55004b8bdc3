/*
 * Single-method contract that lets a view cancel a presenter's network requests.
 */
package com.elrevia.ppa.presenter;

public interface CancelablePresenter {

    void cancelRequest();
}
