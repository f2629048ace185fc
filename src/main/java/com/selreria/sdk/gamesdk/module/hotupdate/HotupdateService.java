/*
 * Sends HTTP requests relative to the model's requestUrl and writes parsed results back into that
 * model. getGameVersion turns the version response into a VersionData with PatchData children that
 * each point back to it, stores it on the model, then signals success, an error code or a failure.
 * getGameVersionSync parses the same response without reporting back, and reportApkError posts a
 * stack trace as text.
 */
package com.selreria.sdk.gamesdk.module.hotupdate;

import android.util.Log;

import com.selreria.sdk.gamesdk.core.mvc.BaseService;
import com.selreria.sdk.gamesdk.module.hotupdate.data.PatchData;
import com.selreria.sdk.gamesdk.module.hotupdate.data.VersionData;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotupdateService extends BaseService {

    private static String TAG = "MainService";

    public void getGameVersion(int game_id, final IHotupdateServiceResponse hotupdateServiceResponse) {
        final HotupdateModel mod = (HotupdateModel) getModel();
        // requestUrl is used as a prefix, so it needs a trailing slash for the path to join
        // correctly.
        String url = mod.requestUrl + "index.php/game/resources/getMiniGameInfo?mini_id=" + game_id;
        Log.d(TAG, "getGameVersion: url=" + url);
        requestGET(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "onFailure: " + e.toString());
                hotupdateServiceResponse.onRequestFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                Log.d(TAG, "onResponse: " + res);
                try {
                    JSONObject jsonObject = new JSONObject(res);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    // Only code 0 carries id, path and patch; for other codes only code and msg
                    // are read.
                    if (code == 0) {
                        int id = jsonObject.getInt("id");
                        String path = jsonObject.getString("path");
                        JSONArray patchArr = jsonObject.getJSONArray("patch");
                        /* 有更新档,后续处理 */
                        VersionData d = new VersionData();
                        d.id = id;
                        d.path = path;
                        for (int i = 0, len = patchArr.length(); i < len; i++) {
                            JSONObject patchDataJson = patchArr.getJSONObject(i);
                            PatchData pd = new PatchData();
                            pd.id = patchDataJson.getInt("id");
                            pd.path = patchDataJson.getString("path");
                            // The back reference is what checkPatchs compares with the local
                            // version.
                            pd.parent = d;
                            d.patchs.add(pd);
                        }
                        // The model is updated before the callback fires, so listeners can read
                        // version_data right away.
                        mod.version_data = d;
                        hotupdateServiceResponse.onSuccessReponse(jsonObject);
                    } else {
                        hotupdateServiceResponse.onErrorCode(code, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    hotupdateServiceResponse.onRequestFailure(new IOException(e));
                }
            }
        });
    }

    public synchronized void getGameVersionSync(int game_id) {
        final HotupdateModel mod = (HotupdateModel) getModel();
        String url = mod.requestUrl + "index.php/game/resources/getMiniGameInfo?mini_id=" + game_id;
        requestGET(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "onFailure: " + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                Log.d(TAG, "onResponse: " + res);
                try {
                    JSONObject jsonObject = new JSONObject(res);
                    int code = jsonObject.getInt("code");
                    jsonObject.getString("msg");
                    // id, path and patch are read before the code check, so a nonzero-code reply
                    // without them ends in the JSONException handler and version_data keeps its
                    // old value.
                    int id = jsonObject.getInt("id");
                    String path = jsonObject.getString("path");
                    JSONArray patchArr = jsonObject.getJSONArray("patch");
                    if (code == 0) {
                        /* 有更新档,后续处理 */
                        VersionData d = new VersionData();
                        d.id = id;
                        d.path = path;
                        for (int i = 0, len = patchArr.length(); i < len; i++) {
                            JSONObject patchDataJson = patchArr.getJSONObject(i);
                            PatchData pd = new PatchData();
                            pd.id = patchDataJson.getInt("id");
                            pd.path = patchDataJson.getString("path");
                            pd.parent = d;
                            d.patchs.add(pd);
                        }
                        mod.version_data = d;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    public void reportApkError(Throwable e, int mini_id, String channel_id) {
        HotupdateModel mod = (HotupdateModel) getModel();
        String url = mod.requestUrl + "index.php/channel/api/bugsPost";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mini_id", mini_id + "");
        params.put("channel_id", channel_id);
        params.put("system_info", mod.system_info);
        // The stack trace goes as plain text in the "msg" form field, alongside the model's
        // system_info.
        params.put("msg", ex2string(e));
        requestPOST(url, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("", e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                Log.d(TAG, "onResponse: " + res);
                try {
                    JSONObject jsonObject = new JSONObject(res);
                    /* 错误处理 */
                    int errCode = jsonObject.getInt("errCode");
                    String data = jsonObject.getString("data");
                    if (errCode == 0) {
                        Log.d("", data);
                    }
                } catch (JSONException | Error e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Produces the exception's toString, then one frame per line, each ended by CRLF, for example
     * "java.lang.IllegalStateException: x\r\n" followed by the frames.
     */
    private String ex2string(Throwable e) {
        StackTraceElement[] ses = e.getStackTrace();
        String log = "";
        log += e.toString() + "\r\n";
        for (StackTraceElement s : ses) {
            log += s.toString() + "\r\n";
        }
        return log;
    }
}
