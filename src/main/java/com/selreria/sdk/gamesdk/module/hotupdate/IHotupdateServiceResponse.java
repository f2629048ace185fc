/*
 * The three outcomes of a hot update request: a parsed JSON success, a server error code with its
 * message, or a transport IOException.
 */
package com.selreria.sdk.gamesdk.module.hotupdate;

import org.json.JSONObject;

import java.io.IOException;

public interface IHotupdateServiceResponse {
    void onSuccessReponse(JSONObject res);

    void onErrorCode(int code, String msg);

    void onRequestFailure(IOException e);
}
