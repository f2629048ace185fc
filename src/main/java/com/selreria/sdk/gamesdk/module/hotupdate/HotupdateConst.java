package com.selreria.sdk.gamesdk.module.hotupdate;

import com.selreria.sdk.gamesdk.core.mvc.Factory;

public class HotupdateConst {

    /**
     * 热更新控制者在Factory中的注册名
     */
    public static final String ID = "hotupdate";

    /**
     * 下载的更新档存放目录, set by the splash screen
     */
    public static String BLACKTECH_HOT_UPDATE_FILE_PATH = "";

    /**
     * 游戏解压目录, set by the splash screen
     */
    public static String GAME_ROOT_PATH = "";

    public static HotupdateModel getModel() {
        return (HotupdateModel) Factory.getInstance().M(ID);
    }

    public static HotupdateService getService() {
        return (HotupdateService) Factory.getInstance().C(ID).getService();
    }
}
