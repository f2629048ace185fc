/*
 * Hosts the game in an X5 WebView. onCreate builds the debug menu labels, attaches the JS bridges
 * and an alert handler, and adds a hidden long-press debug menu. loadGame builds the local
 * index.html URL from the hot-update model's package, channel and pay fields. Subclasses must
 * override defaultAndroidJSSet, because the base version throws an Error that initWebView catches.
 * The debug menu can reload, reset the local resource version and restart through the splash
 * class, open an in-page console, or lay an X5 debug page over the layout.
 */
package com.selreria.sdk.gamesdk;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.selreria.sdk.gamesdk.core.mvc.Factory;
import com.selreria.sdk.gamesdk.core.x5webview.SelreriaWebViewClient;
import com.selreria.sdk.gamesdk.core.x5webview.X5WebView;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateModel;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.util.Timer;
import java.util.TimerTask;

public class SelreriaGameCanvansActivity extends BaseActivity{
	protected static String[] menuItems;

	/**
	 * Hold time in milliseconds: 15000 is 15 seconds. It is static, so changing it affects every
	 * instance.
	 */
	public static long DEBUG_TOUCH_LONG_CLICK_TIME = 15000;       // 长按15秒打开debug功能

	// region 变量
	public X5WebView webView;
	/**
	 * Time of the last ACTION_DOWN in ms, reset to 0 on ACTION_UP; moves are measured against it.
	 */
	protected long debugTouchDownFlag = 0;
	protected AlertDialog.Builder debugToolAlert;
	/**
	 * Keeps each further ACTION_MOVE from showing the menu again once the hold has passed;
	 * ACTION_UP clears it.
	 */
	protected boolean isAlertOpenning = false;

	public ImageView splashImage;
	public ConstraintLayout mainLayout;

	/**
	 * Query suffix kept across loadGame calls; an empty argument reuses the one stored before.
	 */
	private String excess = "";
	protected X5WebView debugX5 = null;
	protected Button debugX5BackBtn = null;

	// endregion

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selreria_game_activity_canvans);

		this.splashImage = this.findViewById(R.id.splashImg);
		this.mainLayout  = this.findViewById(R.id.mainLayout);

		// The order matters: the menu's onClick switches on the index, so 0 reloads, 1 resets the
		// version, 2 and 3 open the console, and 4 opens the X5 debug page.
		SelreriaGameCanvansActivity.menuItems = new String[]{
				getResources().getString(R.string.reload_page),
				getResources().getString(R.string.fix_game_version),
				getResources().getString(R.string.open_the_console),
				getResources().getString(R.string.open_console_restart),
				"X5Core"
		};

		this.initWebView();
		// Must follow initWebView, which assigns the webView this listener is attached to.
		setDebugTool(webView);
	}


	// region debugTool部分

	protected void setDebugTool(View targetView) {
		targetView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int eventAction = event.getAction();
				switch (eventAction) {
					case MotionEvent.ACTION_DOWN:
						// Example: a down at 1000 ms and a move at 17000 ms gives 16000 > 15000,
						// so the menu opens. Only a move event can open it, so a hold with no
						// movement reported shows nothing.
						debugTouchDownFlag = System.currentTimeMillis();
						break;
					case MotionEvent.ACTION_MOVE:
						if (isAlertOpenning) break;
						if (System.currentTimeMillis() - debugTouchDownFlag > DEBUG_TOUCH_LONG_CLICK_TIME) {
							// 打开debugTool
							isAlertOpenning = true;
							Log.d("", "打开调试器");
							// debugToolAlert is assigned further down in this method; that works
							// because touches arrive only after setup has returned.
							debugToolAlert.show();

						}
						break;
					case MotionEvent.ACTION_UP:
						isAlertOpenning = false;
						debugTouchDownFlag = 0;
						break;
					default:
						break;
				}
				// Returning false leaves the event unconsumed, so the WebView still gets every
				// touch for the game.
				return false;
			}
		});

		/**
		 * 创建debug工具
		 */
		debugToolAlert = new AlertDialog.Builder(this);
		// Reads the static menuItems filled in onCreate, so that assignment must run first.
		debugToolAlert.setItems(this.menuItems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int position) {
				switch (position) {
					// Case 0 passes an empty excess, which keeps the stored suffix, so a reload
					// repeats the last query.
					case 0:
						// 重新加载
						SelreriaGameCanvansActivity.this.loadGame("");
						break;
					// Sets the stored local version to 0, then restarts through the model's splash
					// activity class, where startup runs the hot update again.
					case 1:
						// 更新资源文件
						HotupdateConst.getModel().setLocalVersion(SelreriaGameCanvansActivity.this, 0);
						SelreriaGameCanvansActivity.this.appRestart();
						break;
					case 2:      // 打开控制台
						webView.loadUrl("javascript: if(!window.apkVConsole)window.apkVConsole = new VConsole();");
						break;
					// Both flags are set before appRestart, whose 300 ms delay passes before this
					// activity is finished.
					case 3:      // 打开控制台并重启程序
						((SelreriaWebViewClient) SelreriaGameCanvansActivity.this.webView.getWebViewClient()).isFirstLoaded = true;
						HotupdateConst.getModel().isOpenVConsole = true;
						SelreriaGameCanvansActivity.this.appRestart();
						break;
					case 4:   // 打开远程debug
						SelreriaGameCanvansActivity.this.openDebugX5Page();
					default:
						break;
				}
			}
		});
	}

	protected void appRestart() {
		// The delayed task runs on the Timer's own thread, not the UI thread. It starts the splash
		// class, then finishes this activity.
		final Timer timer = new Timer();
		final TimerTask task = new TimerTask() {
			public void run() {
				Intent intent = new Intent(SelreriaGameCanvansActivity.this, HotupdateConst.getModel().gameSplashActivityClass);
				SelreriaGameCanvansActivity.this.startActivity(intent);
				SelreriaGameCanvansActivity.this.finish();
				// The only task, so its thread ends with it.
				timer.cancel();
			}
		};
		timer.schedule(task, 300);
	}

	protected void initWebView() {
		this.webView = this.findViewById(R.id.webview);

		// If defaultAndroidJSSet throws, the Error also skips the AndroidSysJs line, so neither
		// bridge is added; the catch only lets setup continue.
		try{
			this.webView.addJavascriptInterface(this.defaultAndroidJSSet(), "AndroidJs");
			this.webView.addJavascriptInterface(new AndroidSysJs(this), "AndroidSysJs");
		}catch (Error err){
			err.printStackTrace();
		}

		// Returning true marks the alert as handled. The page waits until OK calls result.confirm,
		// and because the dialog can't be cancelled, OK is the only way to close it.
		this.webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView webView, String url, String message, final JsResult result) {
				AlertDialog.Builder b = new AlertDialog.Builder(SelreriaGameCanvansActivity.this);
				b.setTitle("Alert");
				b.setMessage(message);
				b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				});
				b.setCancelable(false);
				b.create().show();

				return true;
			}
		});
	}

	public void loadUrl(String url){
		this.webView.loadUrl(url);
	}

	protected void loadGame(String excess){
		if(!TextUtils.isEmpty(excess)){
			this.excess = excess;
		}

		HotupdateModel mod = (HotupdateModel) Factory.getInstance().M(HotupdateConst.ID);
		String packageName = mod.packageName;
		String channel_id = mod.channel_id;
		String payMod = mod.payMod;
		this.webView.loadUrl("file:///data/data/"+packageName+"/files/game/index.html?channel_id="+channel_id+"&paymod="+payMod+this.excess);
	}

	protected void openDebugX5Page() {
		// Builds the page and its back button only when none exists; closeDebugX5Page sets both to
		// null, so the next open builds new ones.
		if (debugX5 == null) {
			debugX5 = new X5WebView(this);

			// 创建返回按钮
			debugX5BackBtn = new Button(this);
			debugX5BackBtn.setText(this.getResources().getString(R.string.back));
			debugX5BackBtn.setX(100);
			debugX5BackBtn.setY(100);
			debugX5BackBtn.setClickable(true);
			debugX5BackBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeDebugX5Page();
				}
			});
		}

		// The button is added after the page, so it is drawn on top of it.
		mainLayout.addView(debugX5);
		mainLayout.addView(debugX5BackBtn);

		debugX5.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		debugX5.loadUrl("http://debugx5.qq.com/");
	}

	protected void closeDebugX5Page() {
		// The null check makes a second close do nothing.
		if (debugX5 != null) {
			mainLayout.removeView(debugX5);
			mainLayout.removeView(debugX5BackBtn);
			debugX5.destroy();
			debugX5 = null;
			debugX5BackBtn = null;
		}
	}

	// endregion

	// region JS交互部分
	protected Object defaultAndroidJSSet(){
		throw new Error("请在继承类中返回AndroidJs的类文件");
	}

	// endregion


	// region 启动图

	public void setSplashImage(Drawable d){
		this.splashImage.setImageDrawable(d);
	}

	// endregion

	// region 生命周期
	@Override
	public void onBackPressed() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(this.getResources().getString(R.string.game_will_exit));
		b.setMessage(this.getResources().getString(R.string.quit_the_game));

		b.setPositiveButton(this.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ActivityCollector.exitApp();
			}
		});
		// Cancel only dismisses the dialog.
		b.setNegativeButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		b.show();
	}

	@Override
	protected void onResume() {
		// 判断是否从微信支付返回
		SelreriaWebViewClient client = (SelreriaWebViewClient)this.webView.getWebViewClient();
		// While the client's isWxpay flag is set, its payWebview is removed from mainLayout on
		// each resume; the flag is not cleared here.
		if(client.isWxpay){
			mainLayout.removeView(client.payWebview);	// 移除该webview
		}

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// endregion
}
