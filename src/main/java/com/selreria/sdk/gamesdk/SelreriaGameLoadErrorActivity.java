/*
 * Offers one repair button. A tap resets the stored local resource version to 0 and shows a toast.
 * After 300 ms on a Timer thread, it opens the model's splash activity class and finishes this
 * screen. setBackgroundImage swaps the backdrop.
 */
package com.selreria.sdk.gamesdk;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.selreria.sdk.gamesdk.core.mvc.Factory;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateModel;

import java.util.Timer;
import java.util.TimerTask;

public class SelreriaGameLoadErrorActivity extends BaseActivity implements View.OnClickListener {

	public Button fixButton;
	public ImageView bgImage;				// 背景图

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selreria_game_activity_webview_loaderror);
		this.fixButton = this.findViewById(R.id.btn);
		this.fixButton.setOnClickListener(this);

		this.bgImage = this.findViewById(R.id.bgImage);
	}

	// region 背景图
	public void setBackgroundImage(Drawable d){
		this.bgImage.setImageDrawable(d);
	}
	// endregion

	// region 事件处理
	@Override
	public void onClick(View view) {
		final HotupdateModel mod = (HotupdateModel)Factory.getInstance().M(HotupdateConst.ID);
		// 0 is the version that renderVersionTxt in the splash activity treats as none.
		mod.setLocalVersion(SelreriaGameLoadErrorActivity.this, 0);
		Toast.makeText(SelreriaGameLoadErrorActivity.this, this.getResources().getString(R.string.fixed), Toast.LENGTH_SHORT).show();

		// 重定向至游戏启动页
		final Timer timer = new Timer();
		final TimerTask task = new TimerTask() {
			public void run() {
				Intent intent = new Intent(SelreriaGameLoadErrorActivity.this, mod.gameSplashActivityClass);
				SelreriaGameLoadErrorActivity.this.startActivity(intent);
				SelreriaGameLoadErrorActivity.this.finish();
				// The only task, so its thread ends with it.
				timer.cancel();
			}
		};
		// Runs once after 300 ms; the task cancels its Timer after finishing this activity.
		timer.schedule(task, 300);
	}
	// endregion

	// region 生命周期
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	// endregion

}
