/*
 * Application subclass that installs the crash handler once at process start and holds an X5 core
 * flag.
 */
package com.selreria.sdk.gamesdk;

import android.app.Application;

import com.selreria.sdk.gamesdk.core.crash.CrashHandler;

public class SelreriaAppApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();

		// 接入崩溃处理器
		CrashHandler.getInstance().init(getApplicationContext());
	}

	public Boolean isX5Core = false;

}
