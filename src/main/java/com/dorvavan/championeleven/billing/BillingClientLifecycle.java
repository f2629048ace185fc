/*
 * Shares one Play Billing connection per process and lets an observing lifecycle drive it.
 * ON_CREATE builds a BillingClient and starts connecting; a successful setup queries the three
 * product ids, and the answer is posted to skusWithSkuDetails as a map. Purchases that Play
 * reports as OK are posted to purchaseUpdateEvent, which hands each update to its observers once.
 * launchBillingFlow and destroy both use the client, so create must have run before either.
 */
package com.dorvavan.championeleven.billing;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The Play Billing client, one per app. It follows the lifecycle of the screen that observes it:
 * connects when that screen is created and ends the connection when it is destroyed.
 */
public class BillingClientLifecycle implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {

    private static final String TAG = "BillingLifecycle";

    /** The game's in-app products. */
    public static final List<String> LIST_OF_SKUS = Arrays.asList(
        "championeleven_gem_1", "championeleven_gem_2", "championeleven_gem_3");

    /**
     * volatile lets the double-checked lock in getInstance hand other threads a fully built
     * instance.
     */
    private static volatile BillingClientLifecycle INSTANCE;

    /** Purchases that Play reports as OK, each update given to the observers once. */
    public SingleLiveEvent<List<Purchase>> purchaseUpdateEvent = new SingleLiveEvent<>();

    /** Product id to its details, once Play has answered them. */
    public MutableLiveData<Map<String, SkuDetails>> skusWithSkuDetails = new MutableLiveData<>();

    private final Application app;
    private BillingClient billingClient;

    private BillingClientLifecycle(Application app) {
        this.app = app;
    }

    /**
     * Only the first call's app is used; every later call returns that same instance, whatever
     * Application it is given.
     */
    public static BillingClientLifecycle getInstance(Application app) {
        if (INSTANCE == null) {
            synchronized (BillingClientLifecycle.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingClientLifecycle(app);
                }
            }
        }
        return INSTANCE;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        Log.d(TAG, "ON_CREATE");
        // Each ON_CREATE builds a new client that replaces the previous one, and this object is
        // registered as its purchases listener.
        billingClient = BillingClient.newBuilder(app)
            .setListener(this)
            .enablePendingPurchases()
            .build();
        // The result of the connection attempt arrives in onBillingSetupFinished.
        if (!billingClient.isReady()) {
            billingClient.startConnection(this);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        Log.d(TAG, "ON_DESTROY");
        // Only a ready client is ended; a client that never connected is left as it is.
        if (billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        Log.d(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        // Any response code other than OK is only logged, and skusWithSkuDetails then receives no
        // value.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            querySkuDetails();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
    }

    private void querySkuDetails() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
            .setType(BillingClient.SkuType.INAPP)
            .setSkusList(LIST_OF_SKUS)
            .build();
        // postValue may be called from any thread, and observers receive the map later on the main
        // thread.
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            Log.d(TAG, "onSkuDetailsResponse: " + billingResult.getResponseCode());
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                // Keyed by product id, so "championeleven_gem_2" maps to its details; any id that
                // Play does not return is simply absent from the map.
                Map<String, SkuDetails> details = new HashMap<>();
                for (SkuDetails skuDetails : skuDetailsList) {
                    details.put(skuDetails.getSku(), skuDetails);
                }
                skusWithSkuDetails.postValue(details);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode());
        // Cancelled or failed purchases, and a null list, post nothing, so observers only ever
        // hear successful updates.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            // A posted value still goes through setValue on the main thread, so the override below
            // marks it pending.
            purchaseUpdateEvent.postValue(purchases);
        }
    }

    /**
     * Starts the purchase screen and returns its response code.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Needs the client built in create; the caller gets back Play's raw response code.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        Log.d(TAG, "launchBillingFlow: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        return billingResult.getResponseCode();
    }

    /**
     * A LiveData that gives each value to its observers once; an observer that comes later does
     * not get the old value again.
     */
    public static class SingleLiveEvent<T> extends MutableLiveData<T> {
        /**
         * The flag is true from a setValue until the first wrapped observer takes the value.
         */
        private final AtomicBoolean pending = new AtomicBoolean(false);

        @Override
        public void observe(@NonNull LifecycleOwner owner, @NonNull final Observer<? super T> observer) {
            // Each observer is wrapped, and compareAndSet lets only the first wrapper that runs
            // deliver the value. For example, with two observers and one setValue, the first
            // receives the value and the second finds the flag already false.
            super.observe(owner, t -> {
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            });
        }

        @Override
        public void setValue(T t) {
            // The flag is set before super.setValue, because the dispatch that super.setValue
            // starts must already see it as true.
            pending.set(true);
            super.setValue(t);
        }
    }
}
