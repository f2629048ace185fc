/*
 * Checks the calls that the page makes through AndroidJs for purchases and the push token. setUp
 * launches GameCanvansActivity, takes the interface registered as "AndroidJs" from its inner
 * WebView, and takes the application's BillingClientLifecycle. The tests feed product details and
 * purchase updates straight into that lifecycle, then read the javascript: URL that the activity
 * last loaded into the page. Log lines under the activity's tag and "BillingLifecycle" show which
 * billing steps ran.
 */
package com.dorvavan.championeleven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.dorvavan.championeleven.billing.BillingClientLifecycle;
import com.dorvavan.championeleven.host.AppHostRunner;
import com.dorvavan.championeleven.host.Device;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

/** Purchases through Play Billing, and the push token, through the page's calls. */
@RunWith(AppHostRunner.class)
public class PurchasesTest {
    /**
     * The product id used both in the product details and in the page's recharge call, so the two
     * can be matched.
     */
    private static final String GEM = "championeleven_gem_1";

    private Device device;
    private GameCanvansActivity game;
    private AndroidJs js;
    private BillingClientLifecycle billing;

    @Before
    public void setUp() throws Exception {
        device = new Device(System.out);
        game = game();
        // game.webView may wrap the platform WebView; Device.webView finds it inside, because the
        // shadow that holds the interfaces belongs to the platform view.
        js = (AndroidJs) shadowOf(Device.webView(game.webView)).getJavascriptInterface("AndroidJs");
        billing = ((MainApplication) game.getApplication()).getBillingClientLifecycle();
    }

    @After
    public void tearDown() {
        device.end();
    }

    private GameCanvansActivity game() throws Exception {
        return device.launch(GameCanvansActivity.class);
    }

    /**
     * True when any message logged under the tag starts with the given text.
     */
    private static boolean logged(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.startsWith(start));
    }

    @Test
    public void rechargeLaunchesThePurchaseAndEachPurchaseReachesThePageOnce() throws Exception {
        // Product details parsed from the same JSON fields the store returns, priced at JPY 120.
        SkuDetails gem = new SkuDetails("{\"productId\":\"" + GEM + "\",\"type\":\"inapp\",\"price\":\"JPY 120\","
            + "\"price_amount_micros\":120000000,\"price_currency_code\":\"JPY\",\"title\":\"Gems\",\"description\":\"Gems\"}");
        // recharge looks the product up in this map, so the details must be set first.
        billing.skusWithSkuDetails.setValue(Collections.singletonMap(GEM, gem));
        // The order id "order-7" must come back unchanged in the page's success call.
        js.recharge("{\"productID\":\"" + GEM + "\",\"order\":\"order-7\"}");
        assertTrue(logged(GameCanvansActivity.TAG, "doPay: skuDetails sku" + GEM + ";price=JPY 120"));
        assertTrue(logged("BillingLifecycle", "launchBillingFlow: "));

        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.dorvavan.championeleven\","
            + "\"productId\":\"" + GEM + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token-7\"}", "signature");
        // Delivers the purchase as if the store had reported it, with an OK result.
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
            Collections.singletonList(purchase));
        // Reads the JSON that the app last passed to the page's rechargeSucResponse.
        JSONObject paid = Device.answer(game.webView, "rechargeSucResponse");
        assertEquals("order-7", paid.getString("orderID"));
        assertEquals(GEM, paid.getString("productID"));
        assertEquals("token-7", paid.getString("purchaseToken"));
        assertEquals("com.dorvavan.championeleven", paid.getString("packageName"));

        // After finishing, step destroys the old activity. The new one must not send the same
        // purchase to the page again.
        game.finish();
        device.step();
        GameCanvansActivity restarted = game();
        // Runs any queued page calls before checking the last URL.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Device.lastUrl(restarted.webView).startsWith("javascript:rechargeSucResponse("));
    }

    @Test
    public void rechargeBeforeTheProductsAreLoadedDoesNothing() throws Exception {
        // A null map stands for products not yet loaded, so no billing flow may start and the page
        // gets no answer.
        billing.skusWithSkuDetails.setValue(null);
        js.recharge("{\"productID\":\"" + GEM + "\",\"order\":\"order-8\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(logged("BillingLifecycle", "launchBillingFlow: "));
        assertFalse(Device.lastUrl(game.webView).startsWith("javascript:rechargeSucResponse("));
    }

    @Test
    public void getDeviceTokenAsksFirebaseMessagingAndATokenReachesThePage() throws Exception {
        js.getDeviceToken();
        // Waits for the token request to fail here and log it; the page is then answered directly
        // below.
        assertTrue(device.runUntil(() -> logged(GameCanvansActivity.TAG, "Fetching FCM registration token failed"), 10000));
        // Checks the exact call the page receives, with the token quoted as a JavaScript string.
        game.tokenResponse("device-token-1");
        assertEquals("javascript:HandleDeviceToken(\"device-token-1\")", Device.lastUrl(game.webView));
    }
}
