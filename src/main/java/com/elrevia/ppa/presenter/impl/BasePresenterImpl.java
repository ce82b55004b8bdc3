/*
 * Common presenter base that receives results from the network API and DAO layers and forwards
 * them to the ActivityCallback view in mBaseIView. Subclasses fill mContext, mBaseIView and
 * mBaseApi in their constructors. A successful API result first triggers table creation for
 * apicode 1, then the onSaveCache hook, then the view; DAO results go straight to the view.
 */
package com.elrevia.ppa.presenter.impl;

import android.content.Context;
import android.text.TextUtils;

import com.elrevia.ppa.dao.BaseDao;
import com.elrevia.ppa.dao.PpaDatabaseHelper;
import com.elrevia.ppa.net.BaseAPI;
import com.elrevia.ppa.presenter.CancelablePresenter;
import com.elrevia.ppa.ui.activity.ActivityCallback;
import com.elrevia.ppa.utils.AppUtils;

public abstract class BasePresenterImpl<T> implements BaseDao.DaoCallback, BaseAPI.APICallback<T>, CancelablePresenter {
    protected Context mContext;
    protected ActivityCallback mBaseIView;
    protected BaseAPI mBaseApi;

    public BasePresenterImpl() {
        super();
    }

    /**
     * 保存需缓存到本地的服务端数据
     *
     * @param apicode
     * @param result
     */
    public void onSaveCache(int apicode, Object result) {
    }

    /**
     * 正常回调。apicode表示哪一个接口的调用结果
     */
    @Override
    public void onSuccess(int apicode, Object result) {
        if (apicode == 1) {
            PpaDatabaseHelper.getInstance(mContext).createTables();
        }
        // A null result skips onSaveCache but still reaches the view.
        if (null != result) {
            onSaveCache(apicode, result);
        }
        if (null != mBaseIView) {
            mBaseIView.onResult(apicode, result);
        }
    }

    /**
     * 异常回调。apicode表示哪一个接口的调用结果，statusCode表示服务端针对处理结果所定义的状态码值
     */
    @Override
    public void onFailure(int apicode, int statusCode, String errorMsg) {
        // Failures of apicode 21 never reach the view. Statuses 406 and 407 show a non-empty
        // errorMsg and call onFinish instead of onFailure.
        if (null != mBaseIView && 21 != apicode) {
            if (statusCode == 406 || statusCode == 407) {
                if (!TextUtils.isEmpty(errorMsg)) {
                    AppUtils.showMessage(mContext, errorMsg);
                }
                mBaseIView.onFinish();
            } else {
                mBaseIView.onFailure(apicode, errorMsg);
            }
        }
    }

    /**
     * 取消接口请求
     */
    @Override
    public void cancelRequest() {
        // If a subclass never set mBaseApi, this does nothing.
        if (null != mBaseApi) {
            mBaseApi.cancelRequest();
        }
    }

    @Override
    public void onDaoSuccess(int code, Object result) {
        if (null != mBaseIView) {
            mBaseIView.onResult(code, result);
        }
    }


}
