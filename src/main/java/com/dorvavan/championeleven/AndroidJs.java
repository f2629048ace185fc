/*
 * Bridges JavaScript in a WebView to native code. Most methods log and then forward to the static
 * GameCanvansActivity.mGameCanvansActivity or its mgr, so that activity must exist before any
 * script calls arrive. Only requestReview does its own work. It chains two Play Core tasks: first
 * it fetches a ReviewInfo, and on success it launches the review flow with it, then shows a toast
 * once that flow completes. Bridge methods are invoked on a WebView background thread, not the UI
 * thread.
 */
package com.dorvavan.championeleven;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class AndroidJs {
    private String initTapjoyUid;
    private Context mContext;

    /**
     * The context is used for toasts and for creating each ReviewManager. It is held for the
     * lifetime of this object.
     */
    public AndroidJs(Context ctx) {
        this.mContext = ctx;
    }

    @JavascriptInterface
    public void showToast() {
        Toast.makeText(mContext, "hello", Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void login() {
        Log.d("AndroidJs", "login");
        GameCanvansActivity.mGameCanvansActivity.mgr.requestLogin();
    }

    @JavascriptInterface
    public void recharge(String paramStr) {
        Log.d("AndroidJs", "recharge");
        // paramStr is passed through without parsing, so its format is whatever doPay expects.
        GameCanvansActivity.mGameCanvansActivity.doPay(paramStr);
    }

    @JavascriptInterface
    public void onLogOut() {
        Log.d("AndroidJs", "onLogOut");
    }

    @JavascriptInterface
    public void bindAccount() {
        Log.d("AndroidJs", "bindAccount");
        GameCanvansActivity.mGameCanvansActivity.mgr.requestBindAccount();
    }

    @JavascriptInterface
    public void unbindAndBindAccount() {
        Log.d("AndroidJs", "unbindAndBindAccount");
        GameCanvansActivity.mGameCanvansActivity.onUnBindAndBindAccount();
    }

    @JavascriptInterface
    public void browserUrl(String _url) {
        Log.d("AndroidJs", "browserUrl url=" + _url);
        GameCanvansActivity.mGameCanvansActivity.onBrowserUrl(_url);
    }

    @JavascriptInterface
    public void adjustEvent(String eventToken){//该方法用于adjust调用
        Log.d("AndroidJs","adjustEvent eventToken="+eventToken);
        GameCanvansActivity.mGameCanvansActivity.adjustEvent(eventToken);
    }
    @JavascriptInterface
    public void mailTo(String info){
        Log.d("AndroidJs","mailTo info="+info);
        GameCanvansActivity.mGameCanvansActivity.mailTo(info);
    }
    @JavascriptInterface
    public void getDeviceToken(){
        Log.d("AndroidJs","getDeviceToken");
        GameCanvansActivity.mGameCanvansActivity.getToken();
    }
    @JavascriptInterface
    public void unbindSNSUser() {
        Log.d("AndroidJs", "unbindSNSUser");
        GameCanvansActivity.mGameCanvansActivity.unbindSNSUser();
    }

    @JavascriptInterface
    public void getCurrentUser() {
        Log.d("AndroidJs", "getCurrentUser");
        GameCanvansActivity.mGameCanvansActivity.getCurrentUser();
    }

    @JavascriptInterface
    public void requestReview() {
        Log.d ("AndroidJs", "requestReview");
        ReviewManager manager = ReviewManagerFactory.create(mContext);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        // A failed request is dropped quietly: no review flow is launched and no toast appears.
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                onReviewFlow(reviewInfo);
            }
        });
    }

    private void onReviewFlow(ReviewInfo info) {
        ReviewManager manager = ReviewManagerFactory.create(mContext);
        // Launching needs the activity itself rather than mContext, plus the ReviewInfo obtained
        // by requestReviewFlow.
        Task flow = manager.launchReviewFlow(GameCanvansActivity.mGameCanvansActivity, info);
        // The completion listener fires whether or not the user submitted a review, so the toast
        // shows after any completed flow.
        flow.addOnCompleteListener(task -> {
            Toast.makeText(GameCanvansActivity.mGameCanvansActivity, "review success!", Toast.LENGTH_SHORT).show();
        });
    }

    @JavascriptInterface
    public void initTapjoy(String debug, String uuid) {
    }

    @JavascriptInterface
    public void openTapjoy() {
    }
}
