/*
 * Abstract presenter for data syncing, built on BasePresenterImpl's callback routing; subclasses
 * implement the sync and the user-data checks.
 */
package com.elrevia.ppa.presenter;

import com.elrevia.ppa.presenter.impl.BasePresenterImpl;

public abstract class DataSyncPresenter extends BasePresenterImpl{

    public abstract void syncData();

    public abstract void checkUserDataNull();

    public abstract void checkSyncFailureData();

    public abstract void checkSyncNoUserData();

    public abstract boolean isSwitchUser();
}
