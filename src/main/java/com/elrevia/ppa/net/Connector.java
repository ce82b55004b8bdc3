/*
 * Sends HTTP requests through one shared OkHttpClient and hands each result back on the main
 * thread. The client gets TLS parameters from SslUtils, a 10 s connect timeout and a 10 MiB disk
 * cache. Every request method tags its request with the callback's simple class name, adds
 * headers, and enqueues it with a ResponseCallback that carries the request code. OkHttp runs
 * those callbacks off the main thread, so they post Messages to mainHandler, which unpacks them
 * and calls RequestCallback. cancelByTag cancels queued and running calls with a given tag, and a
 * cancelled call delivers no callback at all.
 */
package com.elrevia.ppa.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.elrevia.ppa.domain.ResponseInfo;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 网络请求
 */
public class Connector {
	
	/**
	 * Bound to the main looper, so RequestCallback methods run on the UI thread whatever thread
	 * OkHttp used.
	 */
	private Handler mainHandler;
	
	/**
	 * Created by the first getInstance call; later calls ignore their Context and return this same
	 * object.
	 */
	private static Connector instance;

	/**
	 * Assigned only inside the constructor's try block.
	 */
	private OkHttpClient httpClient;

	/**
	 * Chosen by getMediaType: code 1 gives JSON, 2 gives XML, and any other code gives
	 * octet-stream.
	 */
	private final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
	private final MediaType xmlMediaType = MediaType.parse("text/xml; charset=utf-8");
	private final MediaType octetStreamMediaType = MediaType.parse("application/octet-stream; charset=utf-8");

	/**
	 * Message.what values that tell mainHandler how to unpack a message: the error form carries
	 * only the callback and the request code, the response form a Bundle.
	 */
	private final int MSG_ERROR_RESPONSE = -1;
	private final int MSG_RESPONSE = 0;

	/**
	 * Content-Type：secure/protobuf
	 */
	private final String secureContentType = "secure/protobuf";
	
	/**
	 * Passed to the client builder together with TimeUnit.MILLISECONDS: 10 s.
	 */
	private final int timeout = 10000;
	/**
	 * 10 * 1024 * 1024 = 10485760 bytes, the maximum size given to the OkHttp Cache.
	 */
	private final int cacheSize = 10 * 1024 * 1024;
	
	/**
	 * 获取单例对象
	 *
	 * @param context
	 * @return
	 */
	public static Connector getInstance(Context context) {
		if (instance == null) {
			instance = new Connector(context);
		}
		return instance;
	}

	/**
	 * 私有
	 */
	private Connector(Context context) {
		this.mainHandler = new Handler(Looper.getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case MSG_ERROR_RESPONSE:
						// 错误响应
						RequestCallback requestCallback = (RequestCallback) msg.obj;
						// The error form keeps the callback in obj and the request code in arg1,
						// as ResponseCallback.onFailure sets them.
						int requestCode = msg.arg1;
						requestCallback.onErrorResponse(requestCode);
						break;
					case MSG_RESPONSE:
						// 响应
						Bundle data = msg.getData();
						// The keys "listener" and "responseInfo" must match those written in
						// ResponseCallback.onResponse; both values travel as Serializable, which
						// is why RequestCallback extends Serializable.
						RequestCallback listener = (RequestCallback) data.getSerializable("listener");
						ResponseInfo responseInfo = (ResponseInfo) data.getSerializable("responseInfo");
						listener.onResponse(responseInfo);
						break;
				}
			}
		};


		try {
			// One-element arrays serve as out-parameters; their first elements are read back after
			// initSslParams returns and passed together to the builder.
			SSLSocketFactory[] sslSocketFactory = new SSLSocketFactory[1];
			X509TrustManager[] x509TrustManager = new X509TrustManager[1];
			SslUtils.initSslParams(sslSocketFactory, x509TrustManager);
			Cache cache = new Cache(getCacheDirectory(context), cacheSize);
			httpClient = new OkHttpClient.Builder().connectTimeout(timeout, TimeUnit.MILLISECONDS)
					.sslSocketFactory(sslSocketFactory[0], x509TrustManager[0])
					.cache(cache)
					.build();
		} catch (Exception e) {
			// A failure in SSL setup or cache creation is only printed, and httpClient is left
			// unassigned.
			e.printStackTrace();
		}
	}

	/**
	 * 获取缓存路径
	 *
	 * @param context 上下文
	 * @return 缓存路径
	 */
	private File getCacheDirectory(Context context) {
		String cachePath;
		// Uses the external cache dir when external storage is mounted, otherwise the internal
		// cache dir.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cachePath = context.getExternalCacheDir().getPath();
		} else {
			cachePath = context.getCacheDir().getPath();
		}
		return new File(cachePath);
	}
	
	/**
	 * 发送get请求
	 *
	 * @param requestCode     请求码
	 * @param requestUrl      请求URL
	 * @param headers         请求头
	 * @param requestCallback 请求结果的回调
	 */
	public synchronized void get(int requestCode, String requestUrl, HashMap<String, String> headers, RequestCallback requestCallback) {
		Request.Builder builder = new Request.Builder();
		// cancelByTag matches this tag case-insensitively. An anonymous callback class has an
		// empty simple name, and cancelByTag ignores empty tags, so such requests cannot be
		// cancelled through it.
		builder.tag(requestCallback.getClass().getSimpleName());
		builder.url(requestUrl);
		addHeaders(builder, headers);
		Call call = httpClient.newCall(builder.build());
		call.enqueue(new ResponseCallback(requestCode, requestCallback));
	}
	
	/**
	 * 发送post请求
	 *
	 * @param requestCode     请求码
	 * @param requestUrl      请求URL
	 * @param headers         请求头
	 * @param mediaType       请求内容类型
	 * @param requestBody     请求内容
	 * @param requestCallback 请求结果的回调
	 */
	public synchronized <T> void postBytes(final int requestCode, String requestUrl, HashMap<String, String> headers, int mediaType, byte[] requestBody, RequestCallback requestCallback) {
		Request.Builder builder = new Request.Builder();
		builder.tag(requestCallback.getClass().getSimpleName());
		builder.url(requestUrl);
		addHeaders(builder, headers);
		// With a null body post() is never called, so the request goes out with the builder's
		// default GET method.
		if (requestBody != null) {
			MediaType currentMediaType = getMediaType(mediaType);
			RequestBody requestBodyInstance = RequestBody.create(currentMediaType, requestBody);
			builder.post(requestBodyInstance);
		}
		Call call = httpClient.newCall(builder.build());
		call.enqueue(new ResponseCallback(requestCode, requestCallback));
	}

	/**
	 * 发送post请求
	 *
	 * @param requestCode     请求码
	 * @param data            额外参数对象
	 * @param requestUrl      请求URL
	 * @param headers         请求头
	 * @param requestBody     请求内容
	 * @param requestCallback 请求结果的回调
	 * @param <T>             额外参数对象的类型
	 */
	public synchronized <T> void postForm(final int requestCode, T data, String requestUrl, HashMap<String, String> headers, HashMap<String, String> requestBody, RequestCallback requestCallback) {
		Request.Builder builder = new Request.Builder();
		builder.tag(requestCallback.getClass().getSimpleName());
		builder.url(requestUrl);
		addHeaders(builder, headers);

		// requestBody must be non-null; an empty map posts an empty form, and pairs are added in
		// HashMap iteration order.
		Iterator<String> iterator = requestBody.keySet().iterator();
		String key;

		FormBody.Builder formBuilder = new FormBody.Builder();
		while (iterator.hasNext()) {
			key = iterator.next().toString();
			formBuilder.add(key, requestBody.get(key));
		}

		builder.post(formBuilder.build());
		Call call = httpClient.newCall(builder.build());
		// The data object passes unchanged through ResponseCallback into the ResponseInfo.
		call.enqueue(new ResponseCallback<T>(requestCode, data, requestCallback));
	}
	
	/**
	 * 上传文件请求
	 *
	 * @param requestCode     请求编号
	 * @param requestUrl      请求URL
	 * @param headers         请求头
	 * @param file            要上传的文件
	 * @param requestCallback 请求结果回调
	 */
	public synchronized void uploadFile(final int requestCode, String requestUrl, HashMap<String, String> headers, File file, RequestCallback requestCallback) {
		Request.Builder builder = new Request.Builder();
		builder.tag(requestCallback.getClass().getSimpleName());
		builder.url(requestUrl);
		addHeaders(builder, headers);

		// Code 3 has no case in getMediaType, so the file is sent as a raw
		// application/octet-stream body, not as multipart.
		MediaType subMediaType = getMediaType(3);
		RequestBody fileBody = RequestBody.create(subMediaType, file);
		builder.post(fileBody);
		Call call = httpClient.newCall(builder.build());
		call.enqueue(new ResponseCallback( requestCode, requestCallback));
	}
	
	/**
	 * 更新请求头
	 *
	 * @param builder 请求对象
	 * @param headers 请求头
	 */
	private void addHeaders(Request.Builder builder, HashMap<String, String> headers) {
		// A null or empty map adds nothing. addHeader appends, so a header name already on the
		// builder keeps its earlier value as well.
		if (headers != null && !headers.isEmpty()) {
			String key;
			Iterator<String> iterator = headers.keySet().iterator();
			while (iterator.hasNext()) {
				key = iterator.next().toString();
				builder.addHeader(key, headers.get(key));
			}
		}
	}
	
	/**
	 * 获取消息内容类型
	 *
	 * @param mediaType
	 * @return
	 */
	private MediaType getMediaType(int mediaType) {
		MediaType subMediaType;
		switch (mediaType) {
			case 1:
				subMediaType = jsonMediaType;
				break;
			case 2:
				subMediaType = xmlMediaType;
				break;
			default:
				subMediaType = octetStreamMediaType;
		}
		return subMediaType;
	}

	/**
	 * 取消指定标签的请求
	 *
	 * @param tag
	 */
	public synchronized void cancelByTag(String tag) {
		// Both queued and running calls are checked, so a request is cancelled whichever stage it
		// has reached.
		if (!TextUtils.isEmpty(tag)) {
			cancelCallsWithTag(httpClient.dispatcher().queuedCalls(), tag);
			cancelCallsWithTag(httpClient.dispatcher().runningCalls(), tag);
		}
	}

	/**
	 * 取消指定标签的请求
	 *
	 * @param callList
	 * @param tag
	 */
	private void cancelCallsWithTag(List<Call> callList, String tag) {
		if (callList.size() > 0) {
			for (Call call : callList) {
				// Untagged calls are skipped before toString is called on the tag.
				if (call.request().tag() == null) {
					continue;
				}
				if (call.request().tag().toString().equalsIgnoreCase(tag)) {
					call.cancel();
				}
			}
		}
	}

	/**
	 * 请求结果回调接口
	 */
	public interface RequestCallback extends Serializable {
		/**
		 * 请求错误响应
		 *
		 * @param requestCode 请求码
		 */
		void onErrorResponse(int requestCode);

		/**
		 * 请求结果
		 *
		 * @param body 响应实体
		 */
		void onResponse(ResponseInfo body);
	}
	
	/**
	 * Okhttp响应结果回调
	 */
	private class ResponseCallback<T> implements Callback {

		private int requestCode;
		/**
		 * Null when the two-argument constructor is used.
		 */
		private T data;
		private RequestCallback callback;

		public ResponseCallback(int requestCode, RequestCallback callback) {
			this.requestCode = requestCode;
			this.callback = callback;
		}

		public ResponseCallback(int requestCode, T data, RequestCallback callback) {
			this.requestCode = requestCode;
			this.data = data;
			this.callback = callback;
		}

		/**
		 * 判断是否是安全数据内容类型，即protobuf序列化格式
		 *
		 * @return
		 */
		private boolean isSecureContentType(String contentType) {
			boolean isSecureData = false;
			// Compares the whole header value: "Secure/Protobuf" matches, but a value with
			// parameters appended after a semicolon does not.
			if (contentType != null && secureContentType.equalsIgnoreCase(contentType)) {
				isSecureData = true;
			}
			return isSecureData;
		}

		@Override
		public void onFailure(Call call, IOException e) {
			// A cancelled call reports nothing, so cancelByTag silences both outcomes.
			if (call.isCanceled()) {
				return;
			}
			if (callback != null) {
				Message msg = mainHandler.obtainMessage();
				msg.what = MSG_ERROR_RESPONSE;
				msg.obj = callback;
				msg.arg1 = requestCode;
				mainHandler.sendMessage(msg);
			}
		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			if (call.isCanceled()) {
				return;
			}
			if (callback != null) {
				String contentType = response.headers().get("Content-Type");
				boolean isSecureData = isSecureContentType(contentType);
				Message msg = mainHandler.obtainMessage();
				msg.what = MSG_RESPONSE;
				Bundle data = new Bundle();
				data.putSerializable("listener", callback);
				// The body is read into bytes here on the OkHttp thread, so the main thread
				// receives data already in memory. OkHttp calls onResponse for any HTTP status, so
				// error statuses also arrive through RequestCallback.onResponse.
				data.putSerializable("responseInfo", new ResponseInfo(requestCode, this.data, isSecureData, response.body().bytes()));
				msg.setData(data);
				mainHandler.sendMessage(msg);
			}
		}
	}
}
