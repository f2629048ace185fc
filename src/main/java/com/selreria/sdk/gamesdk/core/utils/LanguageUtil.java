package com.selreria.sdk.gamesdk.core.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;

import java.util.Locale;

/**
 * 语言设置
 */

public class LanguageUtil {
    private static final String TAG = "LanguageUtil";
    /**
     * Meant for attachBaseContext so resources resolve in lang; only the API level is logged.
     */
    public static Context attachBaseContext(Context context,String lang) {
        Log.d(TAG, "attachBaseContext: " + Build.VERSION.SDK_INT);
        return updateResources(context, lang);
    }


    private static Context updateResources(Context context, String lang) {
        Resources res = context.getResources();
        // lang is a BCP 47 tag such as "zh-CN"; an unparsable tag gives an empty-language locale
        // rather than an exception.
        Locale targetLocale = Locale.forLanguageTag(lang);

        // A copy of the context's Configuration, so that the context's own Resources keep their
        // locale; the new context is built from the copy.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(targetLocale);
        // setLocales needs API 24; the single-entry list makes targetLocale the only fallback.
        config.setLocales(new LocaleList(targetLocale));

        return context.createConfigurationContext(config);
    }
}
