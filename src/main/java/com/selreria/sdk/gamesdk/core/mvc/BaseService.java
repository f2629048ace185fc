/*
 * A model that sends HTTP requests through OkHttp. Both methods enqueue their request, so the
 * callback runs on an OkHttp worker thread rather than the caller's thread.
 */
package com.selreria.sdk.gamesdk.core.mvc;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 网络服务类: sends its requests with OkHttp and answers through the caller's callback.
 */
public class BaseService extends BaseModel {

	protected OkHttpClient client = new OkHttpClient();

	/**
	 * Goes through the controller, so setController must have been called first.
	 */
	public BaseModel getModel() {
		return _controller.getModel();
	}

	public void requestGET(String url, Callback callback) {
		Request request = new Request.Builder().url(url).get().build();
		client.newCall(request).enqueue(callback);
	}

	public void requestPOST(String url, HashMap<String, String> params, Callback callback) {
		FormBody.Builder body = new FormBody.Builder();
		// Each entry becomes one form field, and an empty map sends an empty form body.
		for (Map.Entry<String, String> param : params.entrySet()) {
			body.add(param.getKey(), param.getValue());
		}
		Request request = new Request.Builder().url(url).post(body.build()).build();
		client.newCall(request).enqueue(callback);
	}
}
