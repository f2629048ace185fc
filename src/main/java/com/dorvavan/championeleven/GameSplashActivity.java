/*
 * Shows a splash background and, once the GameStart hook runs, downloads a JSON version list from
 * the configured request URL to decide between opening the game screen and offering an app update.
 * The OkHttp callback runs off the UI thread, so the update dialog is posted back with
 * runOnUiThread. The game screen opens through a short Timer delay. An update is offered only when
 * the installed version code matches a listed entry whose updateTo target is a listed entry that
 * is approved and has a non-empty curUrl. Every other outcome, including a failed request, opens
 * the game.
 */
package com.dorvavan.championeleven;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.selreria.sdk.gamesdk.SelreriaSplashActivity;
import com.selreria.sdk.gamesdk.core.utils.SystemUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GameSplashActivity extends SelreriaSplashActivity {
    public final static String TAG = "GameSplashActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackgroundImage(ContextCompat.getDrawable(this,R.mipmap.bg_splash));
    }

    @Override
    protected void GameStart() {
        getAppVersion();
    }

    /**
     * Opens GameCanvansActivity and finishes this splash from a one-shot Timer thread after 100
     * ms. It is called from the OkHttp callback on every path that does not show the update
     * dialog.
     */
    private void goToGameCanvansActivity(){
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                Intent it = new Intent(GameSplashActivity.this, GameCanvansActivity.class);
                startActivity(it);
                finish();
                // The only task, so its thread ends with it.
                timer.cancel();
            }
        };

        timer.schedule(task, 100);
    }

    private void getAppVersion(){
        // The relative path is appended directly, so the requestUrl resource must end with a slash
        // for the two to join into a valid address.
        String url = getResources().getString(R.string.requestUrl) + "config/update/rbapk.app.versions.json";

        Log.d(TAG,"do getAppVersion url=" + url);

        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        Call call = client.newCall(request);
        // The request runs asynchronously, and only one of onFailure or onResponse is called, on
        // an OkHttp worker thread rather than the UI thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG,"getAppVersion onFailure: ");
                goToGameCanvansActivity();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String data = response.body().string();

                Log.d(TAG, "getAppVersion onResponse: " + data);

                // An error status or an empty body opens the game, as a failed request does.
                if(response.isSuccessful() && !TextUtils.isEmpty(data)){
                    long app_version_code = SystemUtil.getAppVersionCode(GameSplashActivity.this);
                    // Gson fills VersionBean from the body; each entry supplies v, updateTo, an
                    // approved flag and curUrl.
                    VersionBean versionBean = new Gson().fromJson(data, VersionBean.class);
                    boolean find = false;
                    // Example: installed code 12 with entries {v:12, updateTo:14} and {v:14,
                    // approved:true, curUrl set}. The outer loop stops at v 12, and the inner loop
                    // finds v 14 and posts the dialog. If v 14 were unapproved, find would stay
                    // false and the game would open.
                    for(int i = 0; i< versionBean.getVersions().size(); i++){
                        if(app_version_code == versionBean.getVersions().get(i).getV()){
                            int update_target_version = versionBean.getVersions().get(i).getUpdateTo();
                            for(int j = 0; j<versionBean.getVersions().size(); j++){
                                if(update_target_version == versionBean.getVersions().get(j).getV() && versionBean.getVersions().get(j).isApproved() && !TextUtils.isEmpty(versionBean.getVersions().get(j).getCurUrl())){
                                    find = true;
                                    final String cur_url = versionBean.getVersions().get(j).getCurUrl();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showVersionDialog(cur_url);
                                        }
                                    });
                                    // The first qualifying target wins, so duplicate entries for
                                    // the same version after it are ignored.
                                    break;
                                }
                            }
                            // Only the first entry matching the installed code is examined, even
                            // if its target does not qualify.
                            break;
                        }
                    }
                    // This covers both an installed code absent from the list and a target that is
                    // missing, unapproved or without a URL.
                    if(find == false){
                        goToGameCanvansActivity();
                    }
                } else {
                    goToGameCanvansActivity();
                }
            }
        });
    }

    /**
     * The dialog cannot be cancelled and has only a positive button. The splash therefore never
     * moves on to the game from here; the button only opens curUrl.
     */
    private void showVersionDialog(final String curUrl){
        // Runs on the UI thread.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.version_info));
        builder.setPositiveButton(getResources().getString(R.string.sure_version), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                // A VIEW intent with the parsed URI lets the system pick a handler, such as a
                // browser or store app.
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(curUrl);
                intent.setData(content_url);
                startActivity(intent);
            }
        });

        builder.setCancelable(false);

        builder.show();

    }
}
