package com.selreria.sdk.gamesdk.core.x5webview;

import android.content.Intent;

import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateModel;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class SelreriaWebViewClient extends WebViewClient {

	/**
	 * True until the first page has finished loading.
	 */
	public boolean isFirstLoaded = true;

	/**
	 * Set while a WeChat Pay page is open in payWebview.
	 */
	public boolean isWxpay = false;
	public WebView payWebview = null;

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (isFirstLoaded) {
			isFirstLoaded = false;
			if (HotupdateConst.getModel().isOpenVConsole) {
				view.loadUrl("javascript: if(!window.apkVConsole)window.apkVConsole = new VConsole();");
			}
		}
	}

	/**
	 * The game page could not be loaded: open the model's load error screen.
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		HotupdateModel mod = HotupdateConst.getModel();
		view.getContext().startActivity(new Intent(view.getContext(), mod.gameLoadErrorActivityClass));
	}
}
