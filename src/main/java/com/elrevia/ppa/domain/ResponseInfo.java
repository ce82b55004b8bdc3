/*
 * Carries one request through the network layer: the constructor fills the id, body, encrypt flag
 * and raw bytes, and BaseAPI.decodeResponse later fills code, data, message and content.
 */
package com.elrevia.ppa.domain;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class ResponseInfo<T> implements Serializable {
    public int apiId;
    public int code;
    public T returnData;
    public String data;
    public String message;
    public JSONObject content;
    public byte[] respData;
    public boolean isEncrypt;

    public ResponseInfo(int requestCode, T data, boolean encrypt, byte[] resp) {
        this.apiId = requestCode;
        this.returnData = data;
        this.isEncrypt = encrypt;
        this.respData = resp;
    }
}
