/*
 * Abstract calendar-page presenter that inherits BasePresenterImpl's callback routing; subclasses
 * supply the descriptions and the handling of changed data.
 */
package com.elrevia.ppa.presenter;

import com.elrevia.ppa.presenter.impl.BasePresenterImpl;

public abstract class CalendarPagePresenter extends BasePresenterImpl {

    public abstract void start();

    public abstract String getSexualLifeWayDesc(int index);

    public abstract String getColicDesc(int index);

    public abstract void periodDataChanged(int dateTime, int flowLevel, int colicLevel, int sexLifeType);
}
