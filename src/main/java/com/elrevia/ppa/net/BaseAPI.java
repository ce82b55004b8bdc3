/*
 * Base for the API classes: it builds headers and form parameters, hands requests to the Connector
 * with itself as callback, and turns each answer into an APICallback call. onResponse decodes the
 * bytes into a code plus content or message, then reports codes 200 and 201 as success with the
 * subclass's parseData result and any other code as failure. Transport errors and thrown
 * exceptions report FAILURE with the server_error text.
 */
package com.elrevia.ppa.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elrevia.ppa.AppConfig;
import com.elrevia.ppa.R;
import com.elrevia.ppa.domain.ResponseInfo;
import com.elrevia.ppa.utils.AppUtils;
import com.elrevia.ppa.utils.PrefsUtils;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

public abstract class BaseAPI implements Connector.RequestCallback {

    protected APICallback callback;
    protected Connector connector;
    protected Context context;

    public BaseAPI(Context context, APICallback callback) {
        this.callback = callback;
        // Keeps only the application context, so holding this object does not keep an Activity
        // alive.
        this.context = context.getApplicationContext();
        this.connector = Connector.getInstance(this.context);
    }

    public void setAPICallback(APICallback callback) {
        this.callback = callback;
    }

    protected final void requestData(int apiId, String url) {
        // Sends a GET with headers but no form parameters.
        connector.get(apiId, url, buildHeaders(), this);
    }

    protected final <T> void requestData(final int apiId, T body, String url, HashMap<String, String> params) {
        connector.postForm(apiId, body, url, buildHeaders(), params, this);
    }

    /**
     * A pair is added only when both key and value are non-empty; keys or values past the shorter
     * array are ignored. The common fields dvcType, uid,
     * token and dvc are put afterwards and replace any caller key of the same name.
     */
    protected HashMap<String, String> getParams(String[] keys, String[] values) {
        HashMap<String, String> params = new HashMap<>();
        if (keys != null && values != null) {
            int maxLength = keys.length;
            if (maxLength > values.length) {
                maxLength = values.length;
            }
            for (int i = 0; i < maxLength; i++) {
                if (!TextUtils.isEmpty(keys[i]) && !TextUtils.isEmpty(values[i])) {
                    params.put(keys[i], values[i]);
                }
            }
        }
        params.put("dvcType", "2");
        // The stored login fields are read again on each call, so a new uid or token applies from
        // the next request onwards.
        long uid = PrefsUtils.getValue(context, Long.class, "uid");
        if (uid != -1) {
            params.put("uid", String.valueOf(uid));
        }
        String token = PrefsUtils.getValue(context, String.class, "token");
        if (!TextUtils.isEmpty(token)) {
            params.put("token", token);
        }
        // The push client id is stored under the key AppConfig.pushClientIdKey.
        String dvc = PrefsUtils.getValue(context, String.class, AppConfig.pushClientIdKey);
        if (!TextUtils.isEmpty(dvc)) {
            params.put("dvc", dvc);
        }
        return params;
    }

    protected final void requestData(int apiId, String url, byte[] data) {
        connector.postBytes(apiId, url, buildHeaders(), 3, data, this);
    }

    protected final void uploadFile(int apiId, String url, File file) {
        connector.uploadFile(apiId, url, buildHeaders(), file, this);
    }

    /**
     * Headers are rebuilt for every request, so a device_token saved later is picked up by the
     * next call. Empty values are omitted rather than sent blank.
     */
    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("ChannelId", "1");
        String apiVersion = AppUtils.getAppVersion(context);
        if (!TextUtils.isEmpty(apiVersion)) {
            headers.put("AppVersion", apiVersion);
        }
        headers.put("Platform", "8");
        String deviceToken = PrefsUtils.getValue(context, String.class, "device_token");
        if (!TextUtils.isEmpty(deviceToken)) {
            headers.put("DeviceToken", deviceToken);
        }
        return headers;
    }

    public final void cancelRequest() {
        // The tag is the runtime class's simple name, for example "AccountAPI" for an AccountAPI
        // instance.
        connector.cancelByTag(getClass().getSimpleName());
    }

    @Override
    public final void onResponse(ResponseInfo resp) {
        boolean encrypt = resp.isEncrypt;
        APICallback callback = this.callback;
        try {
            if (callback != null) {
                byte[] dec = encrypt ? decrypt(resp.respData) : resp.respData;
                // Decoding runs only when the bytes are non-null. Otherwise code keeps its initial
                // 0, which is neither 200 nor 201, so onFailure receives code 0 and a null
                // message.
                if (dec != null) {
                    resp.respData = dec;
                    resp = decodeResponse(resp);
                }
                Log.i("TAG", "onResponse code : " + resp.code);
                Log.i("TAG", "onResponse message : " + resp.message);
                // parseData runs inside the try, so an exception thrown while parsing becomes a
                // FAILURE report instead of a crash.
                if (resp.code == 200 || resp.code == 201) {
                    this.callback.onSuccess(resp.apiId, parseData(resp));
                } else {
                    this.callback.onFailure(resp.apiId, resp.code, resp.message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.callback.onFailure(resp.apiId, FAILURE, context.getString(R.string.server_error));
        }
    }

    @Override
    public final void onErrorResponse(int apiId) {
        // Nothing happens when no callback is set.
        if (callback != null) {
            callback.onFailure(apiId, FAILURE, context.getString(R.string.server_error));
        }
    }

    /**
     * Reads the body as UTF-8 JSON and takes its state field as the code. content is kept as an
     * object on 200 or 201 and as the message string otherwise; for example,
     * {"state":400,"content":"bad code"} gives code 400 and message "bad code". Text that is not
     * JSON, or has no state field, leaves code 0, and the exception is only printed.
     */
    private ResponseInfo decodeResponse(ResponseInfo resp) {
        byte[] data = resp.respData;
        if (data != null && data.length > 0) {
            try {
                // data is set before parsing, so the raw text stays available to subclasses even
                // when parsing fails.
                resp.data = new String(data, "UTF-8");
                JSONObject result = JSON.parseObject(resp.data);
                if (result.containsKey("state")) {
                    resp.code = result.getIntValue("state");
                    if (result.containsKey("content")) {
                        if (resp.code == 200 || resp.code == 201) {
                            resp.content = result.getJSONObject("content");
                        } else {
                            resp.message = result.getString("content");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resp;
    }

    protected final byte[] encrypt(byte[] src) {
        return null;
    }

    protected final byte[] decrypt(byte[] src) {
        return null;
    }

    /**
     * Called only for success codes with the decoded response; its return value becomes the data
     * passed to onSuccess.
     */
    protected abstract <T> T parseData(ResponseInfo resp);

    /**
     * Each call carries the apiId the caller chose, so one callback can tell several requests
     * apart.
     */
    public interface APICallback<T> extends Serializable {

        void onSuccess(int apiId, final T data);

        void onFailure(int apiId, final int code, String desc);
    }

    /**
     * FAILURE (-1) is the code passed to onFailure for transport errors and thrown exceptions.
     */
    protected final int FAILURE = -1;
    protected final int SUCCESS = 0;
}
