/*
 * Connects the page's account calls to Firebase Authentication and answers each one by running a
 * JavaScript function in the activity's web view. requestLogin makes sure a user is signed in,
 * anonymously if needed, and answers loginResponse with that user's uid and anonymity.
 * requestBindAccount shows ChooseAccountDialog, whose choice comes back through chooseGoogle,
 * chooseFaceBook or cancel. The Google path returns through the activity into onActivityResult
 * here, and the Facebook path through __handlerFirebaseBindWithFaceBook; both paths end in
 * linkCredential. The public fields activity and auth must be set before any call.
 */
package com.dorvavan.championeleven;

import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * Firebase sign-in for the page: anonymous login, and binding a Google or Facebook account to the
 * signed-in user. A bind ends in the activity's bindAccountResponse, except a Facebook login that is
 * cancelled or fails, which ChooseAccountDialog's callback only logs.
 */
public class SelreriaFireBaseMgr implements ChooseAccountDialog.AccountChoose {
    private static final String TAG = "SelreriaFireBaseMgr";

    /** bindAccountResponse codes besides 0 (linked). */
    public static final int BIND_CANCELLED = -1;
    public static final int BIND_FAILED = -2;
    public static final int BIND_COLLISION = -3;

    /**
     * The activity hosts the web view and the sign-in results, and it also receives
     * bindAccountResponse and the pending credential after a collision.
     */
    public GameCanvansActivity activity;
    public FirebaseAuth auth;

    /**
     * Answers loginResponse for the signed-in user, signing in anonymously first when there is none.
     */
    public void requestLogin() {
        // An existing user, anonymous or linked, is reused, so repeated logins answer the same
        // uid; the accounts test checks this.
        if (auth.getCurrentUser() != null) {
            loginResponse();
            return;
        }
        // When the anonymous sign-in fails, the page gets no loginResponse at all; the failure is
        // only logged.
        auth.signInAnonymously().addOnCompleteListener(activity, task -> {
            if (task.isSuccessful()) {
                loginResponse();
            } else {
                Log.w(TAG, "signInAnonymously:failure", task.getException());
            }
        });
    }

    /**
     * Builds {"uid": ..., "isAnoymous": ...}; the page and the tests read exactly these key
     * spellings.
     */
    private void loginResponse() {
        FirebaseUser user = auth.getCurrentUser();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("uid", user.getUid());
            jsonObject.putOpt("isAnoymous", user.isAnonymous());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "javascript:loginResponse=" + jsonObject.toString());
        // JSONObject.quote turns the JSON text into a JavaScript string literal, so the page
        // receives a string that it must parse. loadUrl is run on the UI thread because this
        // method can also be reached directly from the page's bridge thread.
        activity.runOnUiThread(() -> activity.webView.loadUrl(
            "javascript:loginResponse(" + JSONObject.quote(jsonObject.toString()) + ")"));
    }

    public void requestBindAccount() {
        // The page's bindAccount arrives on the bridge thread, so the dialog is created and shown
        // on the UI thread.
        activity.runOnUiThread(() -> new ChooseAccountDialog(activity, this).show());
    }

    @Override
    public void chooseGoogle() {
        // Requesting an ID token with the web client id is what makes account.getIdToken()
        // available for GoogleAuthProvider.getCredential below.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(activity.getString(R.string.default_web_client_id))
            .requestEmail()
            .build();
        Intent signInIntent = GoogleSignIn.getClient(activity, gso).getSignInIntent();
        // The result comes back through the activity, which must hand it to onActivityResult here
        // with this same request code.
        activity.startActivityForResult(signInIntent, GameCanvansActivity.RC_SIGN_IN_GOOGLE);
    }

    @Override
    public void cancel() {
        activity.bindAccountResponse(BIND_CANCELLED, "cancel");
    }

    @Override
    public void chooseFaceBook() {
        // The outcome of the Facebook login does not return here; a successful login reaches
        // __handlerFirebaseBindWithFaceBook with its token.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email"));
    }

    /**
     * The Google sign-in result becomes a Firebase credential linked to the current user.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code belong to other flows and are ignored.
        if (requestCode != GameCanvansActivity.RC_SIGN_IN_GOOGLE) {
            return;
        }
        try {
            // getResult throws ApiException when the sign-in was cancelled or failed. For example,
            // the test's RESULT_CANCELED with null data ends as BIND_FAILED. The second argument
            // is null because no access token is needed.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            linkCredential(GoogleAuthProvider.getCredential(account.getIdToken(), null));
        } catch (ApiException e) {
            Log.w(TAG, "Google sign in failed", e);
            activity.bindAccountResponse(BIND_FAILED, e.toString());
        }
    }

    /**
     * Entry point for a successful Facebook login; the accounts test also calls it directly with a
     * made-up token.
     */
    public void __handlerFirebaseBindWithFaceBook(AccessToken token) {
        Log.d(TAG, "handleFacebookAccessToken:" + token);
        linkCredential(FacebookAuthProvider.getCredential(token.getToken()));
    }

    /**
     * A credential that another account already holds is kept as the activity's pending credential,
     * so that the page's unbindAndBindAccount can switch to that account.
     */
    private void linkCredential(final AuthCredential credential) {
        // The credential is linked to the user who is already signed in, so the anonymous uid is
        // kept. This needs a signed-in user, which means requestLogin must have succeeded first.
        auth.getCurrentUser().linkWithCredential(credential).addOnCompleteListener(activity, task -> {
            if (task.isSuccessful()) {
                activity.bindAccountResponse(0, "");
            } else if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                // The credential and its provider id are kept so that unbindAndBindAccount can
                // sign in with them later.
                activity.mPendingCredential = credential;
                activity.mProviderId = credential.getProvider();
                activity.bindAccountResponse(BIND_COLLISION, task.getException().getMessage());
            } else {
                // String.valueOf turns a null exception into the text "null" instead of failing.
                activity.bindAccountResponse(BIND_FAILED, String.valueOf(task.getException()));
            }
        });
    }
}
