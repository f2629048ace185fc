/*
 * Shows a dialog offering Google, Facebook or cancel. Google and cancel are reported to the
 * AccountChoose callback, and then the dialog closes. The Facebook button is the SDK LoginButton,
 * whose callback is registered on GameCanvansActivity.mCallbackManager; on success it hands the
 * access token to the activity's mgr for Firebase binding. That callback manager must exist before
 * the dialog is built, and the activity must pass login results on to it.
 */
package com.dorvavan.championeleven;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;

public class ChooseAccountDialog extends Dialog implements View.OnClickListener {

    private Activity mActivity;
    private AccountChoose accountChoose;
    private LoginButton loginButton;
    private TextView tv_google, tvCancel,tv_facebook;

    public ChooseAccountDialog(Activity activity, AccountChoose accountChoose) {
        super(activity, R.style.custom_dialog);
        mActivity = activity;
        this.accountChoose = accountChoose;
        init();
    }

    private void init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(mActivity, R.layout.dialog_choose_account, null);
        // Taps outside the dialog do not close it.
        setCanceledOnTouchOutside(false);
        setContentView(view);
        tv_google = view.findViewById(R.id.tv_google);
        tvCancel = view.findViewById(R.id.tv_cancel);
        loginButton = view.findViewById(R.id.buttonFacebookLogin);
        tv_google.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        // Only the email read permission is requested.
        loginButton.setReadPermissions(Arrays.asList(
                "email"));
        loginButton.registerCallback(GameCanvansActivity.mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d("", "facebook:onSuccess:" + loginResult);
                GameCanvansActivity.mGameCanvansActivity.mgr.__handlerFirebaseBindWithFaceBook(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                // Cancel and error are only logged. Neither AccountChoose nor the activity hears
                // about them.
                Log.d("", "facebook:onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d("", "facebook:onError", error);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_google:
                accountChoose.chooseGoogle();
                dismiss();
                break;
            case R.id.tv_cancel:
                accountChoose.cancel();
                dismiss();
                break;
            // This only dismisses the dialog. The login outcome arrives later through the callback
            // registered in init, not through AccountChoose.
            case R.id.buttonFacebookLogin:
                dismiss();
                break;
        }
    }

    public interface AccountChoose {
        void chooseGoogle();

        void cancel();

        void chooseFaceBook();
    }
}
