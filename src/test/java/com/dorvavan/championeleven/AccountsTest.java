/*
 * Checks the page's account calls end to end on a launched GameCanvansActivity. Each test calls
 * the AndroidJs bridge the way the page does and reads the JavaScript function that answers,
 * through Device.answer. Each test starts a fresh device and game. tearDown clears the Firebase
 * instances, so a user signed in during one test is not carried into the next. The tests cover
 * anonymous login reuse, the getCurrentUser codes, the three outcomes of binding from the dialog,
 * switching to an account that already holds a Facebook credential, and unbinding.
 */
package com.dorvavan.championeleven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.dorvavan.championeleven.host.AppHostRunner;
import com.dorvavan.championeleven.host.Device;
import com.facebook.AccessToken;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Firebase accounts through the page's calls: login, current user, binding, switching, unbinding. */
@RunWith(AppHostRunner.class)
public class AccountsTest {
    private Device device;
    private GameCanvansActivity game;
    private AndroidJs js;

    @Before
    public void setUp() throws Exception {
        device = new Device(System.out);
        game = device.launch(GameCanvansActivity.class);
        // The bridge object is taken from the shadow web view under the name the page uses, so
        // each call runs as a page call would.
        js = (AndroidJs) shadowOf(Device.webView(game.webView)).getJavascriptInterface("AndroidJs");
    }

    @After
    public void tearDown() {
        device.end();
        // the signed-in user belongs to the FirebaseApp, which would outlive this test's device
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * Reads, as JSON, the answer that the named page function received.
     */
    private JSONObject answer(String function) throws Exception {
        return Device.answer(game.webView, function);
    }

    private static AccessToken facebookToken(String token) {
        // Only the first argument reaches Firebase, because __handlerFirebaseBindWithFaceBook
        // passes token.getToken() to FacebookAuthProvider.
        return new AccessToken(token, "000000000000000", "fb-user", null, null, null, null, null, null, null);
    }

    /**
     * Logs in through the bridge and returns the uid from the loginResponse answer.
     */
    private String login() throws Exception {
        js.login();
        return answer("loginResponse").getString("uid");
    }

    /** The account dialog that the page's bindAccount shows. */
    private Dialog chooseAccount() {
        js.bindAccount();
        // requestBindAccount shows the dialog through runOnUiThread, so the main looper must run
        // before the dialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void loginSignsInAnonymouslyOnceAndAnswersTheSameUser() throws Exception {
        js.login();
        JSONObject first = answer("loginResponse");
        assertTrue(first.getBoolean("isAnoymous"));
        // The second login reuses the user signed in by the first one, so both answers carry the
        // same uid.
        assertEquals(first.getString("uid"), login());
    }

    @Test
    public void getCurrentUserAnswersWhetherAUserIsSignedIn() throws Exception {
        js.getCurrentUser();
        // With nobody signed in, the code is the string "-1", not a number.
        assertEquals("-1", answer("getCurrentUserResponse").getString("code"));

        String uid = login();
        js.getCurrentUser();
        JSONObject user = answer("getCurrentUserResponse");
        assertEquals("0", user.getString("code"));
        assertEquals("success", user.getString("msg"));
        assertEquals(uid, user.getString("uid"));
        assertTrue(user.getBoolean("isAnoymous"));
    }

    @Test
    public void bindAccountCancelsFailsOrLinksFacebook() throws Exception {
        // Binding links to the current user, so someone must be signed in first.
        login();
        Dialog choose = chooseAccount();
        assertTrue(choose instanceof ChooseAccountDialog && choose.isShowing());
        choose.findViewById(R.id.tv_cancel).performClick();
        assertEquals(SelreriaFireBaseMgr.BIND_CANCELLED, answer("bindAccountResponse").getInt("code"));

        chooseAccount().findViewById(R.id.tv_google).performClick();
        Intent signIn = shadowOf(game).getNextStartedActivityForResult().intent;
        // The Google choice starts the Play services sign-in activity for a result.
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.getComponent().getClassName());
        // A cancelled result with no data makes the sign-in task throw ApiException, which is
        // answered as BIND_FAILED.
        shadowOf(game).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertEquals(SelreriaFireBaseMgr.BIND_FAILED, answer("bindAccountResponse").getInt("code"));

        chooseAccount().findViewById(R.id.buttonFacebookLogin).performClick();
        // Stands in for a successful Facebook login that delivers this token; the link succeeds
        // with code 0 and an empty error.
        device.facebookLogin(game, "fb-token-1");
        JSONObject linked = answer("bindAccountResponse");
        assertEquals(0, linked.getInt("code"));
        assertEquals("", linked.getString("error"));
        js.getCurrentUser();
        // Once a provider is linked, the user is no longer anonymous.
        assertFalse(answer("getCurrentUserResponse").getBoolean("isAnoymous"));
    }

    @Test
    public void aFacebookAccountHeldByAnotherUserCanBeSwitchedTo() throws Exception {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Creates a separate Firebase user that owns the fb-token-2 credential. It then signs in
        // anonymously, so the game's login finds a different user.
        String other = auth.signInWithCredential(FacebookAuthProvider.getCredential("fb-token-2")).getResult().getUser().getUid();
        auth.signInAnonymously();
        String uid = login();
        assertNotEquals(other, uid);

        // Linking a credential that another user holds collides, and the credential is kept as
        // pending.
        game.mgr.__handlerFirebaseBindWithFaceBook(facebookToken("fb-token-2"));
        assertEquals(SelreriaFireBaseMgr.BIND_COLLISION, answer("bindAccountResponse").getInt("code"));

        // Switching signs in with the pending credential, so loginResponse now carries the other
        // user's uid, no longer anonymous.
        js.unbindAndBindAccount();
        JSONObject switched = answer("loginResponse");
        assertEquals(other, switched.getString("uid"));
        assertFalse(switched.getBoolean("isAnoymous"));
    }

    @Test
    public void unbindSNSUserUnlinksTheBoundProviderOnly() throws Exception {
        login();
        js.unbindSNSUser();
        // "-4" is the answer when no social provider is bound.
        assertEquals("-4", answer("unbindSNSUserResponse").getString("code"));

        game.mgr.__handlerFirebaseBindWithFaceBook(facebookToken("fb-token-3"));
        assertEquals(0, answer("bindAccountResponse").getInt("code"));
        js.unbindSNSUser();
        assertEquals("0", answer("unbindSNSUserResponse").getString("code"));
        // After unbinding, only the "firebase" provider entry is left, which shows that Facebook
        // was removed.
        for (UserInfo info : FirebaseAuth.getInstance().getCurrentUser().getProviderData()) {
            assertEquals("firebase", info.getProviderId());
        }
    }
}
