/*
 * Carries the SDK's configuration values and the server's latest version record, and stores update
 * progress in the private "lock" preferences. Three keys are kept there: the "firstStart" flag,
 * the installed "version" id and a comma-joined "patch" id list. The controller reads them to pick
 * first-start or update paths and writes them after each successful unpack.
 */
package com.selreria.sdk.gamesdk.module.hotupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.selreria.sdk.gamesdk.BaseActivity;
import com.selreria.sdk.gamesdk.core.mvc.BaseModel;
import com.selreria.sdk.gamesdk.module.hotupdate.data.VersionData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HotupdateModel extends BaseModel {
    public Class<?> gameCanvansClass = null;
    public Class<?> gameSplashActivityClass = null;
    public Class<?> gameLoadErrorActivityClass = null;
    public String requestUrl = "";
    public String firstUnzipVerId = "";
    public String packageName = "";
    public String payMod = "";
    public String system_info = "";
    public String channel_id = "";
    public String talkingdata_appid = "";
    public String talkingdata_key = "";
    public boolean isOpenVConsole = false;
    public int mini_id = 0;


    /**
     * 版本资源档数据信息
     */
    public VersionData version_data;

    /**
     * 判读是否是第一次启动
     *
     * @param activity 活动的对象
     * @return 是否是首次启动的判断值
     */
    public boolean isFirstStart(BaseActivity activity) {
        // Defaults to true, so a fresh install or cleared data counts as a first start.
        SharedPreferences preferences = activity.getBaseContext().getSharedPreferences("lock", Context.MODE_PRIVATE);
        return preferences.getBoolean("firstStart", true);
    }

    /**
     * 启动游戏后设置已经启动过的标识
     *
     * @param activity 活动的对象
     */
    public void setFirstStartFlag(BaseActivity activity) {
        SharedPreferences.Editor editor = activity.getBaseContext().getSharedPreferences("lock", Context.MODE_PRIVATE).edit();
        editor.putBoolean("firstStart", false);
        // commit writes synchronously, so the flag is on disk before the flow goes on.
        editor.commit();
    }

    /**
     * 获取本地记录的游戏资源档版本号
     *
     * @param activity 活动的对象
     * @return 本地记录的版本号
     */
    public int getLocalVersion(BaseActivity activity) {
        SharedPreferences preferences = activity.getSharedPreferences("lock", Context.MODE_PRIVATE);
        // Defaults to 0, so any remote version id above 0 counts as newer on a device with no
        // record.
        return preferences.getInt("version", 0);
    }

    /**
     * 设置本地记录的游戏资源档版本号
     *
     * @param activity 活动的对象
     * @param version  本地记录的版本号
     */
    public void setLocalVersion(BaseActivity activity, int version) {
        SharedPreferences.Editor editor = activity.getBaseContext().getSharedPreferences("lock", Context.MODE_PRIVATE).edit();
        editor.putInt("version", version);
        editor.commit();
    }

    /**
     * 获取本地已经下载好的补丁包ID
     *
     * @param activity 活动的对象
     * @return 本地所有的补丁包ID数据信息
     */
    public String[] getLocalPatchIds(BaseActivity activity) {
        SharedPreferences sp = activity.getSharedPreferences("lock", Context.MODE_PRIVATE);
        // With no stored list this splits "" into one empty element, which matches no numeric
        // patch id.
        return sp.getString("patch", "").split(",");
    }

    /**
     * 记录已经解压好的补丁包ID
     *
     * @param activity 活动的对象
     * @param id       补丁包ID
     */
    public void addLocalPatchID(BaseActivity activity, int id) {
        SharedPreferences sp = activity.getSharedPreferences("lock", Context.MODE_PRIVATE);

        // The default here is "0", so the first add stores "0,7" for patch 7; the extra "0" only
        // affects a patch whose id is 0.
        String[] local_ids = sp.getString("patch", "0").split(",");
        boolean flag = Arrays.asList(local_ids).contains(id + "");
        if (flag == false) {
            // Arrays.asList is fixed-size, so it is copied into an ArrayList before adding.
            List<String> asList = Arrays.asList(local_ids);
            ArrayList<String> settingWords = new ArrayList<String>(asList);
            settingWords.add(id + "");
            String ids = TextUtils.join(",", settingWords);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("patch", ids);
            editor.commit();
        }

    }
}
