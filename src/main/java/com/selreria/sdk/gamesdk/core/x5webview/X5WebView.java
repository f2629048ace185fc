package com.selreria.sdk.gamesdk.core.x5webview;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

/**
 * The game's web view: JavaScript on for the page's AndroidJs and AndroidSysJs calls, file access
 * for the game unpacked under files/game/.
 */
public class X5WebView extends WebView {

	public X5WebView(Context context) {
		super(context);
		initWebViewSettings();
	}

	public X5WebView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initWebViewSettings();
	}

	private void initWebViewSettings() {
		WebSettings settings = this.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		this.setWebViewClient(new SelreriaWebViewClient());
	}
}
