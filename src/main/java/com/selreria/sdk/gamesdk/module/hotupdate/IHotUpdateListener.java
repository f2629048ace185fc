/*
 * Callback for the end of a hot update; no result is passed with it.
 */
package com.selreria.sdk.gamesdk.module.hotupdate;

public interface IHotUpdateListener {
    void onUpdateComplete();
}
