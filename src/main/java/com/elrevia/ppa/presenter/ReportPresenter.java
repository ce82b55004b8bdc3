/*
 * Contract for submitting report text, with request cancellation inherited.
 */
package com.elrevia.ppa.presenter;

public interface ReportPresenter extends CancelablePresenter{

    void doReport(String content);
}
