/*
 * Configures the SDK's hot-update module when the process starts. It registers a
 * HotupdateController with the Factory, then fills the HotupdateModel stored under the same ID
 * with the activity classes to launch and identifiers read from string resources. It also hands
 * out the billing lifecycle object and registers an activity lifecycle listener whose callbacks
 * are all empty.
 */
package com.dorvavan.championeleven;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.multidex.MultiDex;

import com.selreria.sdk.gamesdk.SelreriaAppApplication;
import com.selreria.sdk.gamesdk.SelreriaGameLoadErrorActivity;
import com.selreria.sdk.gamesdk.core.mvc.Factory;
import com.selreria.sdk.gamesdk.core.utils.SystemUtil;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateController;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateModel;
import com.dorvavan.championeleven.billing.BillingClientLifecycle;

public class MainApplication extends SelreriaAppApplication {

    private static final String TAG = "MainApplication";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed as soon as the context is attached, so classes from other dex files can load
        // during the rest of setup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Register controller
        Factory factory = Factory.getInstance();

        //注册一个热更新控制者
        factory.registerController(HotupdateConst.ID, new HotupdateController());
        // The cast assumes the model kept under HotupdateConst.ID is a HotupdateModel. It is read
        // only after the controller for that ID is registered.
        HotupdateModel hotupdateModel  = (HotupdateModel)Factory.getInstance().M(HotupdateConst.ID);
        // 注册游戏页面
        hotupdateModel.gameCanvansClass = GameCanvansActivity.class;
        hotupdateModel.gameLoadErrorActivityClass = SelreriaGameLoadErrorActivity.class;
        hotupdateModel.gameSplashActivityClass = GameSplashActivity.class;

        // parseInt throws NumberFormatException, ending startup, unless the mini_id resource is a
        // plain decimal integer.
        hotupdateModel.mini_id = Integer.parseInt(getString(R.string.mini_id));

        //热更新所需的参数，如游戏ID/包名/支付模式/游戏系统相关信息/游戏版本号

        hotupdateModel.firstUnzipVerId = getResources().getString(R.string.game_version_id);
        hotupdateModel.packageName = getApplicationInfo().packageName;
        hotupdateModel.channel_id = getBaseContext().getString(R.string.channel_id);
        hotupdateModel.payMod = getBaseContext().getString(R.string.paymod);
        int sdkVersion = Build.VERSION.SDK_INT;
        String versionName = Build.VERSION.RELEASE;
        String modelNum = Build.MODEL;
        String game_version = SystemUtil.getAppVersionName(this);
        // Example: model M, SDK_INT 33, RELEASE "13" and app version "1.2" give
        // "手机型号:M,SDK版本:33,系统版本:13,软件版本:1.2". The labels are Chinese for phone model, SDK version,
        // system version and software version.
        hotupdateModel.system_info = "手机型号:"+modelNum+",SDK版本:"+sdkVersion+",系统版本:"+versionName+",软件版本:"+game_version;
        hotupdateModel.requestUrl = getBaseContext().getString(R.string.requestUrl);

        //注册生命周期监听
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());

    }
    /**
     * Delegates on every call to BillingClientLifecycle.getInstance, passing this application as
     * the context.
     */
    public BillingClientLifecycle getBillingClientLifecycle() {
        return BillingClientLifecycle.getInstance(this);
    }

    /**
     * The class is static, so it keeps no reference to the application. Every callback body is
     * empty, so registering it changes no activity behaviour.
     */
    private static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks  {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
