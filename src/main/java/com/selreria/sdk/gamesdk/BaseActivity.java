package com.selreria.sdk.gamesdk;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Every activity of the SDK: it is held by ActivityCollector while it lives.
 */
public class BaseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityCollector.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityCollector.removeActivity(this);
	}
}
