/*
 * Runs the startup sequence. onCreate resets the loading UI and calls step01, which sets the
 * download and game directories and checks the network; a retry dialog repeats the check until a
 * network is found. Then step02 runs the hot update through the controller. When its listener
 * reports completion, the version text is drawn, the engine step fills the progress bar and marks
 * the engine ready, and tryGameStart calls GameStart once both flags are true. GameStart is empty
 * here, so a subclass supplies the real start.
 */
package com.selreria.sdk.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.selreria.sdk.gamesdk.core.download.DownloadService;
import com.selreria.sdk.gamesdk.core.mvc.Factory;
import com.selreria.sdk.gamesdk.core.utils.APNUtil;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateController;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateModel;
import com.selreria.sdk.gamesdk.module.hotupdate.IHotUpdateListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelreriaSplashActivity extends BaseActivity{

	// region 属性
	public static Boolean initedX5Environment = false;

	/**
	 * All of these are requested together, with request code 1, when write access to external
	 * storage is missing.
	 */
	public static String[] PERMISSIONS_STORAGE = {
			"android.permission.FOREGROUND_SERVICE",
			"android.permission.READ_SETTINGS",
			"android.permission.WRITE_SETTINGS",
			"android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.WRITE_EXTERNAL_STORAGE",
			"android.permission.READ_PHONE_STATE",
			"android.permission.CHANGE_NETWORK_STATE",
			"android.permission.GET_TASKS",
	};

	/**
	 * step02 clears both flags, and both must be true before tryGameStart calls GameStart.
	 */
	public Boolean isVersionReady = false;
	public Boolean isX5WebviewReady = false;

	// endregion

	// region UI属性
	public LinearLayout loadingBox;
	public TextView msgTxt;
	public TextView progressTxt;
	public ProgressBar progressBar;
	public ImageView bgImage;
	// endregion

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selreria_game_activity_splash);

		this.loadingBox = this.findViewById(R.id.loadingBox);
		this.msgTxt = this.findViewById(R.id.msg);
		this.progressTxt = this.findViewById(R.id.progressTxt);
		this.progressBar = this.findViewById(R.id.progressBar);

		this.bgImage = this.findViewById(R.id.bgImage);

		this.progressTxt.setText("");
		this.msgTxt.setText("");
		this.progressBar.setProgress(0);
		this.hideLoadingBox();

		step01_preInspection();
	}

	// region 启动步骤
	// 步骤1:准备目录并检查是否有网络连接
	protected void step01_preInspection() {
		// 展示状态栏
		this.showLoadingBox();
		this.progressBar.setVisibility(View.INVISIBLE);
		this.progressTxt.setText("");
		this.msgTxt.setText(this.getResources().getString(R.string.checking_permissions));

		// These paths are shared statics. The download service saves into the same /download/
		// folder the hot-update module uses, and game/ is the folder loadGame in the canvas
		// activity loads index.html from.
		HotupdateConst.BLACKTECH_HOT_UPDATE_FILE_PATH = this.getBaseContext().getFilesDir().getAbsolutePath() + "/download/";
		DownloadService.SAVE_PATH = HotupdateConst.BLACKTECH_HOT_UPDATE_FILE_PATH;

		HotupdateConst.GAME_ROOT_PATH = this.getBaseContext().getFilesDir().getAbsolutePath() + "/game/";
		File dirFile = new File(HotupdateConst.GAME_ROOT_PATH);
		// mkdir makes only the last level, which is enough because getFilesDir already exists.
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}

		// 检查是否有网络连接
		this.checkNetState(this);
	}

	/**
	 * 检测是否有网络连接
	 */
	public void checkNetState(final Context context) {
		// With no network, the dialog's retry calls this method again, so it repeats until a
		// network is found; only then does step02 run.
		boolean hasNetwork = APNUtil.isNetworkAvailable(context);
		if (!hasNetwork) {
			new AlertDialog.Builder(context).setTitle(this.getResources().getString(R.string.Tips))
					.setMessage(this.getResources().getString(R.string.no_network_connection))
					.setNegativeButton(this.getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							checkNetState(context);
						}
					}).create().show();
		}else{
			this.step02_syncVersion();
		}
	}

	/**
	 * If write access is already granted it syncs at once; otherwise it asks for every permission
	 * in PERMISSIONS_STORAGE and continues in onRequestPermissionsResult.
	 */
	private void checkPermission(){
		try{
			//检测是否有写的权限
			int permission = ActivityCompat.checkSelfPermission(this,
					"android.permission.WRITE_EXTERNAL_STORAGE");
			if (permission != PackageManager.PERMISSION_GRANTED) {
				// 没有写的权限，去申请写的权限，会弹出对话框
				ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE,1);
			}else{
				// 同步版本号
				this.step02_syncVersion();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only the first result is checked. Either way, the call at the end starts the version
		// sync; on denial it runs while the dialog is open, and reauthorizing later restarts from
		// step01.
		if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			this.msgTxt.setText(this.getResources().getString(R.string.authorization_successful));
		} else {
			new AlertDialog.Builder(this)
					.setTitle(this.getResources().getString(R.string.warning))
					.setMessage(this.getResources().getString(R.string.authorization_failed))
					.setPositiveButton(this.getResources().getString(R.string.reauthorization), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							step01_preInspection();
						}
					})
					.setNegativeButton(this.getResources().getString(R.string.quit_game), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							SelreriaSplashActivity.this.finish();
							// finish alone would leave the process alive; System.exit(0) ends it.
							System.exit(0);
						}
					})
					.create().show();
		}

		// 同步版本号
		this.step02_syncVersion();
	}

	// 步骤02
	// 版本号同步(同步后自动初始化X5内核,并在初始化成功后开始游戏)
	protected void step02_syncVersion() {
		this.msgTxt.setText("");
		this.progressTxt.setText("");
		this.msgTxt.setText(this.getResources().getString(R.string.checking_version));

		// Clearing both flags first means a repeated step02 can't start the game until its own
		// update completes.
		this.isX5WebviewReady = false;
		this.isVersionReady = false;
		((HotupdateController)Factory.getInstance().C(HotupdateConst.ID)).startHotupdate(this, new IHotUpdateListener() {
			@Override
			public void onUpdateComplete() {
				SelreriaSplashActivity.this.renderVersionTxt();
				SelreriaSplashActivity.this.isVersionReady = true;
				// isVersionReady is set before this call, so the tryGameStart inside it sees both
				// flags true.
				SelreriaSplashActivity.this.preInitX5Enviroment();
			}
		});
	}
	protected void preInitX5Enviroment(){
		// X5内核预初始化
		this.msgTxt.setText(this.getResources().getString(R.string.initializing_engine));
		this.progressBar.setProgress(0);
		// Resetting to 0 and then setting 100 with animation fills the bar from empty.
		this.setProgressValue(100, true);
		this.progressTxt.setText(this.getResources().getString(R.string.initialization_engine_slow));
		this.isX5WebviewReady = true;

		this.tryGameStart();
	}
	private void tryGameStart(){
		// In this flow both flags become true only inside onUpdateComplete, so each completed
		// update reaches GameStart.
		if(isX5WebviewReady && isVersionReady){
			this.GameStart();
		}
	}
	// endregion

	// region 渲染操作
	public void renderVersionTxt(){
		HotupdateModel hotupdateMod = (HotupdateModel)Factory.getInstance().M(HotupdateConst.ID);

		TextView versionTextView = findViewById(R.id.versionTxt);
		int version = hotupdateMod.getLocalVersion(this);
		// 0 means no local version, so the label is left blank.
		if(version == 0){
			versionTextView.setText("");
			return;
		}
		String[] patchIds = hotupdateMod.getLocalPatchIds(this);
		List<String> patchIdList = new ArrayList<String>(Arrays.asList(patchIds));
		// Keeps the last three patch ids: version 12 with ids a, b, c, d drops a and shows "
		// v.12.b.c.d". With no ids it shows "  v.12." with a trailing dot.
		while(patchIdList.size() > 3){
			patchIdList.remove(0);
		}

		versionTextView.setText("  v."+version+"."+ TextUtils.join(".", patchIdList));
	}

	/**
	 * INVISIBLE keeps the box's layout space, so nothing shifts when it is shown again.
	 */
	public void hideLoadingBox(){
		this.loadingBox.setVisibility(View.INVISIBLE);
	}
	public void showLoadingBox(){
		this.loadingBox.setVisibility(View.VISIBLE);
	}

	// region 进度条控制部分
	// 设置背景图
	public void setBackgroundImage(Drawable d){
		this.bgImage.setImageDrawable(d);
	}
	// 设置进度
	public void setProgressValue(float value, float maxValue, boolean animate){
		// Scales to a percent: 30 of 120 gives 25. A maxValue of 0 gives an infinite or NaN
		// quotient, which the int cast turns into Integer.MAX_VALUE or 0.
		this.progressBar.setProgress((int) (value / maxValue * 100), animate);
	}
	public void setProgressValue(int value, boolean animate){
		this.progressBar.setProgress(value, animate);
	}
	// endregion

	public void showErrAlert(final String title, final String msg){
		// Posts the dialog to the UI thread, so callers on other threads can use it.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder b = new AlertDialog.Builder(SelreriaSplashActivity.this);
				b.setTitle(title);
				b.setMessage(msg);

				b.setPositiveButton(SelreriaSplashActivity.this.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(SelreriaSplashActivity.this, SelreriaSplashActivity.this.getResources().getString(R.string.submitted_error_message), Toast.LENGTH_SHORT).show();

						// 重启当前页面
						Intent intent = SelreriaSplashActivity.this.getIntent();
						// Zeroes the close and the open animation, so the restart has no visible
						// transition; overrideActivityTransition needs API 34.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
							SelreriaSplashActivity.this.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE,0,0);
						}
						SelreriaSplashActivity.this.finish();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
							SelreriaSplashActivity.this.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN,0,0);
						}
						// The saved intent relaunches this same class, so onCreate and step01 run
						// again from the start.
						SelreriaSplashActivity.this.startActivity(intent);
					}
				});
				b.show();
			}
		});
	}
	// endregion

	// region 生命周期
	protected void GameStart(){}

	// endregion
}
