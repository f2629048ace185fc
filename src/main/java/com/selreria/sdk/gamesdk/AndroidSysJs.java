/*
 * Gives the game page two native calls. One fades out and hides the activity's splash image. The
 * other gathers battery and device fields into a JSON object and hands it back by loading a
 * javascript: URL that calls the page's onSystemInfoResponse. Both reach the activity by casting
 * the stored context.
 */
package com.selreria.sdk.gamesdk;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;

import com.selreria.sdk.gamesdk.core.x5webview.X5WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposed to the game page as "AndroidSysJs". The context must be an SelreriaGameCanvansActivity,
 * or the casts throw.
 */
public class AndroidSysJs{
	private Context mContext = null;
	public AndroidSysJs(Context context){
		this.mContext = context;
	}

	/**
	 * JS interface methods run on a WebView background thread, not on the UI thread, so the splash
	 * is changed on the UI thread.
	 */
	@JavascriptInterface
	public void hideSplash(){
		final SelreriaGameCanvansActivity activity = (SelreriaGameCanvansActivity)this.mContext;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					// If loading or applying the fade fails, the catch still hides the splash
					// without it, so the game is not left covered.
					Animation animation = AnimationUtils.loadAnimation(activity, R.anim.selreria_ani_gradually);
					activity.splashImage.setAnimation(animation);
					activity.splashImage.setVisibility(View.INVISIBLE);
				}catch(Exception e){
					// 出错时
					activity.splashImage.setVisibility(View.INVISIBLE);
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Returns nothing to the caller; the page only gets the data through its onSystemInfoResponse
	 * callback.
	 */
	@JavascriptInterface
	public void getSystemInfo(){
		try{
			// The object is written straight into the javascript: URL as the call argument, so the
			// page receives an object literal rather than a quoted string.
			JSONObject systemInfoData = new JSONObject();
			BatteryManager batteryManager = (BatteryManager) this.mContext.getSystemService(Context.BATTERY_SERVICE);
			// The capacity property is a percent, so dividing by 100.0 gives a fraction: 85
			// becomes 0.85.
			systemInfoData.put("battery", batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) / 100.0);
			systemInfoData.put("brand", Build.BRAND);
			systemInfoData.put("model", Build.MODEL);
			systemInfoData.put("product", Build.PRODUCT);
			systemInfoData.put("osType", "android");			// 系统类型
			systemInfoData.put("osVersionCode", Build.VERSION.SDK_INT);
			systemInfoData.put("osVersionName", Build.VERSION.RELEASE);

			// 调用JS函数
			this.getActivity().loadUrl("javascript: onSystemInfoResponse("+systemInfoData.toString()+")");
		}catch(JSONException ex){
			ex.printStackTrace();
		}
	}

	public SelreriaGameCanvansActivity getActivity(){
		return (SelreriaGameCanvansActivity)this.mContext;
	}
	/**
	 * Reads the activity's public webView field, the same view the bridges are attached to in
	 * initWebView.
	 */
	public X5WebView getWebView(){
		return ((SelreriaGameCanvansActivity)this.mContext).webView;
	}
}
