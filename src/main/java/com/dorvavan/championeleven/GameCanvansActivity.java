/*
 * Hosts a web game in a WebView activity and bridges the page's script to native Firebase sign-in,
 * Firebase Cloud Messaging, Google Play Billing, Facebook login, and email or browser intents. The
 * page calls the public methods here through the AndroidJs object. Each answer goes back by
 * loading a "javascript:" URL that calls a named page function with the result as a quoted JSON
 * string. Auth state lives in mAuth. A pending credential and provider id feed the account-merge
 * chain, and productID and order carry a purchase from doPay to onPaySuccess. Firebase and billing
 * callbacks arrive asynchronously, so every page call is posted to the UI thread.
 */
package com.dorvavan.championeleven;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.selreria.sdk.gamesdk.SelreriaGameCanvansActivity;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.dorvavan.championeleven.billing.BillingClientLifecycle;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page calls depend on onCreate having run first, because mAuth, mgr and billingClientLifecycle
 * are only assigned there.
 */
public class GameCanvansActivity extends SelreriaGameCanvansActivity {
    public static final String TAG = "GameCanvansActivity";
    private boolean notSetLoginListener = true;
    private PopupWindow popupWindow;
    private ScreenListener screenListener;
    private long downFlags;
    /**
     * Static handle to the current instance, assigned in onCreate so code without an activity
     * reference can reach it.
     */
    public static GameCanvansActivity mGameCanvansActivity = null;
    /**
     * Progress flags for the bind flows; the response methods below clear them once a result has
     * been queued for the page.
     */
    private boolean isBindAccount;
    private boolean isUnBindAndBindAccount;
    private FirebaseAuth mAuth;

    /**
     * Credential used by the merge chain; resolveMerge and linkWithCredential both stop before any
     * Firebase call while it is null.
     */
    AuthCredential mPendingCredential;
    /**
     * Provider id that onUnBindAndBindAccount hands to resolveMerge.
     */
    String mProviderId;

    /**
     * GoogleLogin
     */
    public static final int RC_SIGN_IN = 1000;
    public static final int RC_SIGN_IN_GOOGLE = 1001;
    public static final int RC_SIGN_IN_FB = 1001;
    /**
     * Facebook callback registry created in onCreate; onActivityResult forwards results to it and
     * onDestroy unregisters it from LoginManager.
     */
    public static CallbackManager mCallbackManager;
    /**
     * GooglePay
     */
    private RelativeLayout googlePayButton;

    private static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 991;

    /**
     * GooglePlay Bill
     */
    private BillingClientLifecycle billingClientLifecycle;
    /**
     * Product id of the purchase most recently started by doPay, echoed back by onPaySuccess, so a
     * second doPay before the first purchase completes replaces it.
     */
    private String productID = "";
    /**
     * Order id from the same doPay call, also read back by onPaySuccess.
     */
    private String order = "";
    /**
     * Counter incremented on each onUnBindAndBindAccount call.
     */
    private int code = 0;

    /**
     * Public so its activity and auth fields can be set right after construction; onActivityResult
     * forwards to it before the Facebook manager.
     */
    public SelreriaFireBaseMgr mgr;
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGameCanvansActivity = this;
        // The splash drawable is installed and then hidden at once, so it never covers the game
        // view.
        setSplashImage(this.getResources().getDrawable(R.mipmap.bg_splash));
        splashImage.setVisibility(View.INVISIBLE);
        HotupdateConst.getModel().isOpenVConsole = true;
        // Passes the area string resource to loadGame as an "&area=" query parameter.
        loadGame("&area=" + getResources().getString(R.string.area));
        // Ties WebView pausing and resuming to screen and unlock events, so the page stops work
        // while the device is off or locked.
        screenListener = new ScreenListener(this);
        screenListener.begin(new ScreenListener.ScreenStateListener() {
            @Override
            public void onScreenOn() {
                Log.d(TAG,"ScreenListener: onScreenOn");
                // When this check returns true, resuming is left to onUserPresent, which fires
                // after the user unlocks; otherwise the page resumes as soon as the screen turns
                // on.
                boolean isPasswordToUnLock = AppUtil.checkPasswordToUnLock(GameCanvansActivity.this);
                Log.d(TAG,"ScreenListener: isPasswordToUnLock=" + isPasswordToUnLock);
                if (!isPasswordToUnLock) {
                    webView.onResume();
                }
            }

            @Override
            public void onScreenOff() {
                Log.d(TAG,"ScreenListener: onScreenOff");
                // Asks the WebView to pause what processing it can while the screen is off.
                webView.onPause();
            }

            @Override
            public void onUserPresent() {
                Log.d(TAG,"ScreenListener: onUserPresent");
                webView.onResume();
            }

        });
        mgr = new SelreriaFireBaseMgr();
        mgr.activity = this;
        // Same default FirebaseAuth instance as mAuth below, so sign-in done through mgr is seen
        // by the methods here.
        mgr.auth = FirebaseAuth.getInstance();
        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();
        // GooglePlay Bill
        billingClientLifecycle = ((MainApplication) getApplication()).getBillingClientLifecycle();
        // Registering as a lifecycle observer lets the billing client follow this activity's
        // lifecycle events.
        getLifecycle().addObserver(billingClientLifecycle);

        // Observe one-time events.
        billingClientLifecycle.purchaseUpdateEvent.observe(this, new Observer<List<Purchase>>() {
            @Override
            public void onChanged(List<Purchase> purchases) {
                if (purchases != null) {
                    registerPurchases(purchases);
                }
            }
        });

        // The field is static, so this replaces any manager left by a previous instance.
        mCallbackManager = CallbackManager.Factory.create();
    }

    @Override
    protected Object defaultAndroidJSSet() {
        // Supplies an AndroidJs bound to this activity as the base class's default JS object.
        return new AndroidJs(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        screenListener.unregisterListener();
        // Unregistering stops LoginManager from calling into the manager after the activity is
        // gone.
        if (mCallbackManager != null) {
            LoginManager.getInstance()
                        .unregisterCallback(mCallbackManager);
        }

    }

    /**
     * Unlinks the current user's first provider that is not "firebase" and reports the result to
     * unbindSNSUserResponse. It sends "0" on success, "-2" on failure, "-3" on cancel, and "-4"
     * when there is nothing but "firebase". With no signed-in user or no provider data, the page
     * gets no reply.
     */
    public void unbindSNSUser() {
        // If logged in
        if (mAuth != null
            && mAuth.getCurrentUser() != null
            && mAuth.getCurrentUser().getProviderData() != null
            && mAuth.getCurrentUser().getProviderData().size() > 0) {
            final String providerId = getProviderDataId();
            Log.d(TAG, "providerId= " + providerId);
            // getProviderDataId returns "firebase" only when every provider entry is "firebase",
            // so there is no social provider to unlink.
            if (providerId.equals("firebase")) {
                unbindSNSUserResponse("-4", "this is firebase");
                return;
            }
            // Listeners are registered against this activity, so Play Services drops them if the
            // activity stops before the task finishes.
            mAuth.getCurrentUser()
                 .unlink(providerId)
                 .addOnCompleteListener(
                     this,
                     new OnCompleteListener<AuthResult>() {
                         @Override
                         public void onComplete(@NonNull Task<AuthResult> task) {
                             if (task.isSuccessful()) {
                                 // After a successful unlink, the Facebook session is also logged
                                 // out, whichever provider was removed.
                                 LoginManager.getInstance().logOut();
                                 unbindSNSUserResponse("0", "success");
                             } else {
                                 // The error text records the cancel and complete states plus the
                                 // provider id, e.g. "unbind  isCanceled =false;isComplete
                                 // =true;providerId =google.com". Only logged: the failure or
                                 // cancel listener below replies to the page.
                                 StringBuilder msg = new StringBuilder();
                                 Log.d(TAG, "unbind  isCanceled  " + task.isCanceled());
                                 msg.append("unbind  isCanceled =" + task.isCanceled());
                                 Log.d(TAG, ";isComplete  " + task.isComplete());
                                 msg.append(";isComplete =" + task.isComplete());
                                 msg.append(";providerId =" + providerId);
                                 Log.d(TAG, "unbind  error  " + msg.toString());
                             }
                         }
                     })
                 .addOnFailureListener(
                     this,
                     new OnFailureListener() {
                         @Override
                         public void onFailure(@NonNull Exception e) {
                             e.printStackTrace();
                             Log.d(TAG, "onFailure= " + e.getMessage());
                             unbindSNSUserResponse("-2", "onFailure= " + e.getMessage());
                         }
                     })
                 .addOnCanceledListener(
                     this,
                     new OnCanceledListener() {
                         @Override
                         public void onCanceled() {
                             Log.d(TAG, "onCanceled= ");
                             unbindSNSUserResponse("-3", "onCanceled");
                         }
                     });
        }
    }

    /**
     * Reports sign-in state to the page's getCurrentUserResponse. A signed-in user gets code "0"
     * with uid and isAnoymous (key spelled as written); otherwise the reply is code "-1" with a
     * message.
     */
    public void getCurrentUser() {
        if (mAuth.getCurrentUser() != null) {
            runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.putOpt("code", "0");
                            jsonObject.putOpt("msg", "success");
                            jsonObject.putOpt("uid", mAuth.getCurrentUser().getUid());
                            // Derived from provider data, not FirebaseUser.isAnonymous; a user
                            // whose provider entries are all "firebase" reports true.
                            jsonObject.putOpt("isAnoymous", isAnonymousFromProviderData());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "javascript:getCurrentUserResponse=" + jsonObject.toString());
                        // JSONObject.quote turns the JSON text into a JavaScript string literal,
                        // so the page receives a string to parse; e.g. {"code":"0"} arrives as
                        // "{\"code\":\"0\"}".
                        webView.loadUrl(
                            "javascript:getCurrentUserResponse("
                            + JSONObject.quote(jsonObject.toString())
                            + ")");
                    }
                });
        } else {
            runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.putOpt("code", "-1");
                            jsonObject.putOpt("msg", "\u672a\u767b\u5f55");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "javascript:getCurrentUserResponse=" + jsonObject.toString());
                        webView.loadUrl(
                            "javascript:getCurrentUserResponse("
                            + JSONObject.quote(jsonObject.toString())
                            + ")");
                    }
                });
        }
    }

    /**
     * Fetches the FCM registration token asynchronously and passes it to tokenResponse; on failure
     * only a warning is logged and the page gets no call.
     */
    public void getToken() {
        FirebaseMessaging.getInstance()
                         .getToken()
                         .addOnCompleteListener(
                             new OnCompleteListener<String>() {
                                 @Override
                                 public void onComplete(@NonNull Task<String> task) {
                                     if (!task.isSuccessful()) {
                                         Log.w(
                                             TAG,
                                             "Fetching FCM registration token failed",
                                             task.getException());
                                         return;
                                     }

                                     // Get new FCM registration token
                                     String token = task.getResult();
                                     // Log it and hand it to the page
                                     String msg = "FCM registration Token:" + token;
                                     Log.d(TAG, msg);
                                     tokenResponse(token);
                                 }
                             });
    }

    public void tokenResponse(final String token) {
        runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    // The token is quoted as a JS string literal so that any characters in it
                    // cannot break the generated script.
                    webView.loadUrl("javascript:HandleDeviceToken(" + JSONObject.quote(token) + ")");
                }
            });
    }

    /**
     * Hands each purchase of a non-null billing update to onPaySuccess.
     */
    private void registerPurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            onPaySuccess(purchase);
        }
    }

    /**
     * Precondition: mAuth must have a signed-in user, because its isAnonymous and uid are read for
     * logging before resolveMerge starts.
     */
    public void onUnBindAndBindAccount() {
        Log.d(
            TAG,
            "onUnBindAndBindAccount:isAnonymous=" + mAuth.getCurrentUser().isAnonymous());
        code++;
        Log.d(TAG, "onUnBindAndBindAccount:uid=" + mAuth.getCurrentUser().getUid());
        resolveMerge(mProviderId);
    }

    /**
     * Opens a page-supplied URL in another app through ACTION_VIEW; CATEGORY_BROWSABLE limits the
     * match to activities that accept links from a browser.
     */
    public void onBrowserUrl(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        startActivity(intent);
    }

    /**
     * Reads eventToken and actionName from the page JSON and logs them. If a key is missing,
     * getString throws and the rest of the try is skipped; e.g. with eventToken present but no
     * actionName, the log shows the token and an empty action.
     */
    public void adjustEvent(String paramStr) {
        String eventToken = "";
        String actionName = "";
        try {
            JSONObject obj = new JSONObject(paramStr);
            eventToken = obj.getString("eventToken");
            actionName = obj.getString("actionName");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "adjustEvent: eventToken="+eventToken+";actionName="+actionName);
    }

    /**
     * Builds a support email from page JSON. Gson maps it to EmailInfoBean, the body's device
     * field is overwritten with this device's ANDROID_ID, and four labelled lines (player, group,
     * server, device) joined by CRLF become the text passed to composeEmail.
     */
    public void mailTo(String json){
        Gson gson = new Gson();
        EmailInfoBean bean = gson.fromJson(json,EmailInfoBean.class);
        bean.getBody().setDevice(getAndroidID(this));
        StringBuffer sb = new StringBuffer();
        sb.append("\u30af\u30e9\u30d6\u540d\uff1a"+bean.getBody().getPlayer()+"\r\n");
        sb.append("\u30e6\u30cb\u30aa\u30f3\u540d\uff1a"+bean.getBody().getGroup()+"\r\n");
        sb.append("\u30b5\u30fc\u30d0\u30fc\u540d\uff1a"+bean.getBody().getServer()+"\r\n");
        sb.append("\u30c7\u30d0\u30a4\u30b9\uff1a"+bean.getBody().getDevice()+"\r\n");
        composeEmail(bean,sb.toString());
    }

    /**
     * Static so it needs only a Context; returns the ANDROID_ID value from secure settings.
     */
    public static String getAndroidID(Context context){
        return Settings.Secure.getString(context.getContentResolver(),
            Settings.Secure.ANDROID_ID);
    }

    /**
     * ACTION_SENDTO with a mailto: URI matches only apps that handle email; the recipient goes
     * both into the URI and into EXTRA_EMAIL.
     */
    public void composeEmail(EmailInfoBean bean,String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"+bean.getRecipient()));
        intent.putExtra(Intent.EXTRA_EMAIL, bean.getRecipient());
        intent.putExtra(Intent.EXTRA_SUBJECT, bean.getSubject());
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // Verify that the intent will resolve to an activity
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Reports a finished purchase to rechargeSucResponse with the product and order ids saved by
     * the last doPay, this purchase's token, and the app package name. doPay must therefore have
     * run for this purchase first.
     */
    public void onPaySuccess(final Purchase item) {
        JSONObject result = new JSONObject();
        try {
            result.putOpt("orderID", order);
            result.putOpt("productID", productID);
            result.putOpt("purchaseToken", item.getPurchaseToken());
            result.putOpt("packageName", getApplicationInfo().packageName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "javascript:rechargeSucResponse=" + result.toString());
        runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(
                        "javascript:rechargeSucResponse("
                        + JSONObject.quote(result.toString())
                        + ")");
                }
            });
    }


    /**
     * Starts a Play Billing purchase for the product named in the page JSON and saves productID
     * and order for onPaySuccess.
     */
    public void doPay(String paramStr) {
        Log.d(TAG, "doPay: begin=" + paramStr);
        try {
            // If parsing fails partway, fields read before the failure are updated and the rest
            // keep the previous call's values; e.g. JSON with productID but no order updates
            // productID and leaves the old order.
            JSONObject obj = new JSONObject(paramStr);
            productID = obj.getString("productID");
            order = obj.getString("order");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "doPay: productID=" + productID + ";order=" + order);
        MutableLiveData<Map<String, SkuDetails>> skusWithSkuDetails =
            billingClientLifecycle.skusWithSkuDetails;
        // SKU details exist only after the billing client has loaded them; until then the value is
        // null and the call ends with no billing screen and no reply to the page.
        if (skusWithSkuDetails.getValue() != null) {
            // Looked up by the exact product id string the page sent.
            SkuDetails skuDetails = skusWithSkuDetails.getValue().get(productID);
            if (skuDetails != null) {
                Log.d(
                    TAG,
                    "doPay: skuDetails sku" + skuDetails.getSku() + ";price=" + skuDetails.getPrice());
            } else {
                Log.d(TAG, "doPay: skuDetails == null");
            }
            BillingFlowParams flowParams =
                BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();

            if (flowParams != null) {
                // Shows the Play purchase screen over this activity.
                billingClientLifecycle.launchBillingFlow(this, flowParams);
            }
        }

    }

    /**
     * Returns the id of the first provider entry that is not "firebase". For entries [firebase,
     * google.com] it returns "google.com". For [firebase] alone the loop ends holding "firebase".
     * With no user or an empty list it returns "".
     */
    private String getProviderDataId() {
        FirebaseUser firebaseUser = mAuth.getCurrentUser();
        String providerId = "";
        if (firebaseUser != null) {
            for (UserInfo user : firebaseUser.getProviderData()) {
                // Id of the provider (ex: google.com)
                providerId = user.getProviderId();
                Log.d(TAG, "getProviderDataId  providerId= " + providerId);
                if (providerId.equals("firebase")) {
                    // Skipped because that entry describes the Firebase account itself rather than
                    // a linked sign-in provider.
                    continue;
                }
                // UID specific to the provider
                String uid = user.getUid();

                // Name, email address, and profile photo Url
                String name = user.getDisplayName();
                String mobile = user.getPhoneNumber();
                String email = user.getEmail();
                Uri photoUrl = user.getPhotoUrl();

                // Stops at the first non-"firebase" entry, so any later providers are not
                // reported.
                return providerId;
            }
        }
        return providerId;
    }

    /**
     * True only when getProviderDataId yields "firebase", i.e. the user has no linked sign-in
     * provider; with no user it yields "" and so returns false.
     */
    private boolean isAnonymousFromProviderData() {
        final String providerId = getProviderDataId();
        Log.d(TAG, "providerId= " + providerId);
        if (providerId.equals("firebase")) {
            return true;
        }
        return false;
    }

    /**
     * Builds a new list on each call holding the two Facebook read permissions user_friends and
     * user_photos.
     */
    private List<String> getFacebookPermissions() {
        List<String> permissions = new ArrayList<String>();
        permissions.add("user_friends");
        permissions.add("user_photos");
        return permissions;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to mgr first and then to the Facebook manager; both are skipped if mgr is
        // null.
        if (mgr != null) {
            mgr.onActivityResult(requestCode, resultCode, data);
            if(mCallbackManager != null){
                mCallbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Signs in with mPendingCredential, replacing the current user, and on success sends the new
     * uid and isAnoymous to the page's loginResponse. The mProviderId argument is only logged.
     * With no pending credential it returns without a reply.
     */
    private void resolveMerge(String mProviderId) {
        Log.d(TAG, "onUnBindAndBindAccount:resolveMerge mProviderId=" + mProviderId);
        Log.d(TAG, "onUnBindAndBindAccount:resolveMerge mPendingCredential=" + mPendingCredential);
        if(mPendingCredential == null){
            return;
        }
        // The previous user is captured before signInWithCredential replaces mAuth's current user,
        // so the logs can compare old and new uids.
        final FireBaseUserBean fireBaseUserBean = new FireBaseUserBean();
        fireBaseUserBean.setmFirebaseUser(mAuth.getCurrentUser());
        mAuth.signInWithCredential(mPendingCredential)
            .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    Log.d(TAG, "onUnBindAndBindAccount:resolveMerge onComplete");
                    // Only success reaches the page; a failed sign-in produces no loginResponse.
                    if (task.isSuccessful()) {
                        Log.d(TAG, "onUnBindAndBindAccount:resolveMerge onComplete isSuccessful");
                        Log.d(TAG, "onUnBindAndBindAccount:resolveMerge mFirebaseUser uid="
                              + fireBaseUserBean.getmFirebaseUser().getUid());
                        Log.d(TAG, "onUnBindAndBindAccount:resolveMerge uid=" + mAuth.getCurrentUser().getUid());
                        Log.d(
                            TAG,
                            "onUnBindAndBindAccount:task.getResult().getUser() uid="
                            + task.getResult().getUser().getUid());
                        runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.putOpt("uid", mAuth.getCurrentUser().getUid());
                                        // Computed after sign-in, so it describes the newly
                                        // signed-in user.
                                        jsonObject.putOpt("isAnoymous", isAnonymousFromProviderData());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    Log.d(TAG, "javascript:loginResponse=" + jsonObject.toString());
                                    webView.loadUrl("javascript:loginResponse("
                                        + JSONObject.quote(jsonObject.toString()) + ")");
                                }
                            });
                    }
                }
            });
    }

    /**
     * Unlinks mProviderId from the current user and, on success, links the pending credential to
     * mFirebaseUser through linkWithCredential. An unsuccessful unlink reports false to
     * unbindAndBindAccountResponse. An empty provider id stops it before any Firebase call.
     */
    private void unHistoryLink(final String mProviderId, final FirebaseUser mFirebaseUser) {
        if (TextUtils.isEmpty(mProviderId)) {
            return;
        }
        Log.d(TAG, "mProviderId= " + mProviderId);
        mAuth
            .getCurrentUser()
            .unlink(mProviderId)
            .addOnCompleteListener(
                this,
                new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(
                                TAG,
                                "onUnBindAndBindAccount:unHistoryLink onComplete isSuccessful");
                            Log.d(
                                TAG,
                                "onUnBindAndBindAccount:unHistoryLink uid="
                                + mAuth.getCurrentUser().getUid());
                            // Runs only after the unlink succeeds, so the provider is detached
                            // from the current user before the credential is attached to
                            // mFirebaseUser.
                            linkWithCredential(mFirebaseUser);
                        } else {
                            StringBuilder msg = new StringBuilder();
                            Log.d(TAG, "unbind  isCanceled  " + task.isCanceled());
                            msg.append("unbind  isCanceled  " + task.isCanceled());
                            Log.d(TAG, ";isComplete  " + task.isComplete());
                            msg.append(";isComplete  " + task.isComplete());
                            Log.d(TAG, "unbind  error  " + msg.toString());
                            unbindAndBindAccountResponse(false, msg.toString());
                        }
                    }
                })
            .addOnFailureListener(
                this,
                new OnFailureListener() {
                    // Only logs; the page hears about a failure solely through the unsuccessful
                    // branch of the complete listener.
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        e.printStackTrace();
                        Log.d(TAG, "onFailure= " + e.getMessage());
                    }
                })
            .addOnCanceledListener(
                this,
                new OnCanceledListener() {
                    // Only logs; a cancel sends nothing to the page from here.
                    @Override
                    public void onCanceled() {
                        Log.d(TAG, "onCanceled= ");
                    }
                });
    }

    /**
     * Links mPendingCredential to mFirebaseUser and reports true or false to
     * unbindAndBindAccountResponse, with an empty error in both cases. With no pending credential
     * it returns without telling the page.
     */
    private void linkWithCredential(final FirebaseUser mFirebaseUser) {
        if (mPendingCredential == null) {
            Log.d(
                TAG,
                "onUnBindAndBindAccount:linkWithCredential mPendingCredential =null");
            return;
        }
        Log.d(
            TAG,
            "onUnBindAndBindAccount:linkWithCredential mFirebaseUser uid=" + mFirebaseUser.getUid());
        mFirebaseUser
            .linkWithCredential(mPendingCredential)
            .addOnCompleteListener(
                this,
                new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "linkWithCredential:success");
                            Log.d(
                                TAG,
                                "onUnBindAndBindAccount:linkWithCredential uid="
                                + mAuth.getCurrentUser().getUid());
                            Log.d(
                                TAG,
                                "onUnBindAndBindAccount:linkWithCredential mFirebaseUser uid="
                                + mFirebaseUser.getUid());
                            unbindAndBindAccountResponse(true, "");
                        } else {
                            Log.w(TAG, "linkWithCredential:failure", task.getException());
                            unbindAndBindAccountResponse(false, "");
                        }
                    }
                });
    }

    /**
     * Reports the result of binding an account to the page.
     *
     * @param code result code
     * @param error error message
     */
    void bindAccountResponse(final int code, final String error) {
        // Here code goes into the JSON as a number, unlike the string codes used by
        // unbindSNSUserResponse.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("code", code);
            jsonObject.putOpt("error", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "javascript:bindAccountResponse=" + jsonObject.toString());
        runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:bindAccountResponse("
                        + JSONObject.quote(jsonObject.toString()) + ")");
                }
            });
        // Both flags are cleared as soon as the post is queued, not after the page has handled it.
        isBindAccount = false;
        isUnBindAndBindAccount = false;
    }

    /**
     * Reports the result of switching accounts to the page.
     *
     * @param status whether the switch succeeded
     * @param error error message
     */
    private void unbindAndBindAccountResponse(final boolean status, final String error) {
        // status goes into the JSON as a boolean, so the page receives true or false rather than a
        // code.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("status", status);
            jsonObject.putOpt("error", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "javascript:unbindAndBindAccountResponse=" + jsonObject.toString());
        runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(
                        "javascript:unbindAndBindAccountResponse("
                        + JSONObject.quote(jsonObject.toString())
                        + ")");
                }
            });
        // Clears only the switch flag; isBindAccount keeps its value.
        isUnBindAndBindAccount = false;
    }

    private void unbindSNSUserResponse(final String code, final String msg) {
        // Called from the Firebase listeners of unbindSNSUser; the JSON is built there and only
        // the WebView call is moved to the UI thread.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("code", code);
            jsonObject.putOpt("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG,"javascript:unbindSNSUserResponse=" + jsonObject.toString());
        runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    // Quote the payload as a JS string literal; msg may carry quotes from error texts
                    webView.loadUrl(
                        "javascript:unbindSNSUserResponse("
                        + JSONObject.quote(jsonObject.toString())
                        + ")");
                }
            });
        // Also clears isUnBindAndBindAccount, so an unbind reply resets the switch flag too.
        isUnBindAndBindAccount = false;
    }

    /**
     * Picks a readable id in a fixed order: uid for anonymous users, then email, then phone
     * number, then "unknown". For example, a non-anonymous user with no email but a phone number
     * yields the phone number.
     */
    private String getUserIdentifier(FirebaseUser user) {
        if (user.isAnonymous()) {
            return user.getUid();
        } else if (!TextUtils.isEmpty(user.getEmail())) {
            return user.getEmail();
        } else if (!TextUtils.isEmpty(user.getPhoneNumber())) {
            return user.getPhoneNumber();
        } else {
            return "unknown";
        }
    }

    public void onBindAccount() {
    }

    /**
     * Delegates to appRestart from the base activity.
     */
    public void restart() {
        appRestart();
    }
}
