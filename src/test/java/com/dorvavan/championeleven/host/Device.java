/*
 * Plays the system's part around the app, because Robolectric only records the starts that the app
 * asks for and leaves them to the test. launch builds an activity through create, start,
 * postCreate, resume and visible. step, which runUntil calls about every 20 ms, runs the main
 * looper, delivers recorded service starts to the services registered with serve, launches
 * activities of the app's own package, destroys finishing ones, and prints new web view URLs,
 * dialogs and toasts. current is the activity launched last; end destroys those still alive.
 */
package com.dorvavan.championeleven.host;

import static android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET;
import static android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvavan.championeleven.R;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;

import gameserver.GameServer;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The system's part of a phone, for the app under Robolectric: a validated network, free storage,
 * the activities and services that the app asks for started as Android would, finished activities
 * destroyed, and each screen, text, dialog, toast and web view URL printed as it shows.
 */
public class Device {
    /**
     * The one Robolectric application of the current test.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    private final PrintStream log;
    /**
     * Keyed by class name, because step looks services up by the class name in a started intent's
     * component.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Every controller launched and not yet removed by step; end destroys those still alive and
     * clears the list.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * The URL last printed for each web view, so report prints a URL only when the view has loaded
     * a new one.
     */
    private final Map<View, String> loaded = new HashMap<>();
    /**
     * Incremented for each delivered start and passed to onStartCommand, so the first start gets
     * 1, the next 2, and so on.
     */
    private int startId;
    /**
     * The dialog last printed, so each dialog is printed only once.
     */
    private Dialog lastDialog;
    private Toast lastToast;
    public Activity current;

    public Device(PrintStream log) {
        this.log = log;
        // starting an activity that no installed app declares fails, as on a device
        shadowOf(app).checkActivities(true);
        installBrowser();
        setNetwork(true);
        // The data directory reports 1<<20 blocks, half of them free and available, so the app's
        // storage checks find room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    /** A browser app, which opens the web links that the app starts. */
    private void installBrowser() {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browse");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("http");
        links.addDataScheme("https");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Adds the browser and its filter for http and https views, so such links resolve. step
        // only logs them, since the browser's package differs from the app's.
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, links);
    }

    /** The stand-in game server at the address requestUrl names, serving from -Dgameserver.data. */
    public static GameServer server() throws Exception {
        return server(Paths.get(System.getProperty("gameserver.data")));
    }

    public static GameServer server(Path data) throws Exception {
        // Only the port is taken from the app's requestUrl resource, so the app's requests reach
        // this server.
        URI url = URI.create(RuntimeEnvironment.getApplication().getString(R.string.requestUrl));
        return GameServer.start(url.getPort(), data);
    }

    /** The platform web view inside a view, such as the X5 web view. */
    public static WebView webView(View view) {
        // Searches breadth-first, root included, and returns the first WebView, or null when there
        // is none.
        for (View child : views(view)) {
            if (child instanceof WebView) {
                return (WebView) child;
            }
        }
        return null;
    }

    public static String lastUrl(View view) {
        return shadowOf(webView(view)).getLastLoadedUrl();
    }

    /** The JSON that the page's function was last called with, quoted as a string, as the app calls it. */
    public static JSONObject answer(View x5, String function) throws JSONException {
        // Runs posted work first, so a loadUrl the app has queued counts as the last URL.
        shadowOf(Looper.getMainLooper()).idle();
        String url = lastUrl(x5);
        String prefix = "javascript:" + function + "(";
        if (url == null || !url.startsWith(prefix)) {
            throw new AssertionError("the page's " + function + " was not called last: " + url);
        }
        // The argument is a quoted string: for javascript:f("{\"a\":1}"), the prefix and the
        // closing ")" are cut off, JSONTokener reads the quoted string {"a":1}, and that string is
        // parsed as the object.
        return new JSONObject((String) new JSONTokener(url.substring(prefix.length(), url.length() - 1)).nextValue());
    }

    /** The next activity that the app starts, left to the test rather than launched. */
    public Intent nextStartedActivity(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        Intent intent;
        // Runs the main looper and sleeps 20 ms between checks; returns null if nothing was
        // started before the timeout.
        while ((intent = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return intent;
    }

    /**
     * Facebook's login screen, which signs in on Facebook's server: the result that FacebookActivity
     * gives to the login that started it, a token granting the permissions that the login asks for.
     */
    public void facebookLogin(Activity activity, String token) throws Exception {
        // Takes the activity's next start-for-result, which must target FacebookActivity.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (!FacebookActivity.class.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("Facebook's login screen was not started: " + started);
        }
        // The request's permissions and the result factory are reached through reflection with
        // access forced, so the token grants exactly what the login asked for.
        Parcelable request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Method permissions = request.getClass().getDeclaredMethod("getPermissions");
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
            .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        permissions.setAccessible(true);
        tokenResult.setAccessible(true);
        AccessToken granted = new AccessToken(token, FacebookSdk.getApplicationId(), "fb-user",
            (Collection<String>) permissions.invoke(request), null, null, null, null, null, null);
        Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result",
            (Parcelable) tokenResult.invoke(null, request, granted));
        // Hands the activity the result as RESULT_OK, as if the login screen had finished.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
    }

    public void setNetwork(boolean validated) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Starts with no capabilities; when validated is false they stay empty, so the active
        // network looks disconnected.
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        if (validated) {
            shadowOf(nc).addTransportType(TRANSPORT_WIFI);
            shadowOf(nc).addCapability(NET_CAPABILITY_INTERNET);
            shadowOf(nc).addCapability(NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    /** Creates the service and hands its binder to whoever binds it. */
    public void serve(Class<? extends Service> cls) {
        Intent intent = new Intent(app, cls);
        // Creates the service once; its binder is then returned to any bindService call for that
        // component.
        Service service = Robolectric.buildService(cls, intent).create().get();
        services.put(cls.getName(), service);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), service.onBind(intent));
    }

    /** Starts the app's activity of that class, as its own explicit intent would. */
    public <T extends Activity> T launch(Class<T> cls) throws ClassNotFoundException {
        return cls.cast(launch(new Intent(app, cls)));
    }

    public Activity launch(Intent intent) throws ClassNotFoundException {
        // The activity class is loaded by the name in the intent's component.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        activities.add(controller);
        // Set before the lifecycle calls so that watchTexts and report see this activity.
        current = controller.get();
        log.println("screen: " + cls.getSimpleName());
        // Hooks the views that exist after onCreate, printing their texts now and on each change;
        // views added later are not watched.
        watchTexts();
        controller.start().postCreate(null).resume().visible();
        return current;
    }

    private void watchTexts() {
        for (View view : views(current.getWindow().getDecorView())) {
            if (view instanceof TextView) {
                // Prints the current text, then each later change through afterTextChanged;
                // printText skips empty texts.
                printText(((TextView) view).getText());
                ((TextView) view).addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence text, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable text) {
                        printText(text);
                    }
                });
            }
        }
    }

    /** Destroys the activities still alive at the end of a test, as the end of the process would. */
    public void end() {
        for (ActivityController<? extends Activity> controller : activities) {
            if (!controller.get().isDestroyed()) {
                // Finishing is not needed: the activity is paused, stopped and destroyed directly.
                controller.pause().stop().destroy();
            }
        }
        activities.clear();
    }

    /** Runs the device until done, or false after the timeout. */
    public boolean runUntil(BooleanSupplier done, long timeoutMillis) throws Exception {
        // Checks after each step, then sleeps 20 ms, so a 20000 ms timeout gives at most about
        // 1000 checks. A timeout of zero or less returns false without stepping.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            step();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public void step() throws Exception {
        // Runs posted work first, so the starts it makes are recorded before they are drained.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Android copies an intent when it is started; Robolectric keeps the object, so a start
        // recorded again with the same object holds only its latest extras, and counts once.
        Set<Intent> started = Collections.newSetFromMap(new IdentityHashMap<>());
        // Services are started before activities, so a service started in the same pass is ready
        // before a screen that uses it.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!started.add(intent)) {
                continue;
            }
            // An implicit intent, or one for a service never passed to serve, is only logged.
            Service service = intent.getComponent() == null ? null : services.get(intent.getComponent().getClassName());
            if (service != null) {
                service.onStartCommand(intent, 0, ++startId);
            } else {
                log.println("service intent: " + intent);
            }
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // Only the app's own activities are launched; intents for other packages, such as the
            // browser, are logged.
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                launch(intent);
            } else {
                log.println("intent: " + intent);
            }
        }
        // Iterates over a copy, since destroyed controllers are removed inside the loop and the
        // launches above may have added new ones.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                activities.remove(controller);
            }
        }
        report();
    }

    private void printText(CharSequence text) {
        if (text.length() > 0) {
            log.println("text: " + text);
        }
    }

    private void report() {
        if (current != null && !current.isDestroyed()) {
            for (View view : views(current.getWindow().getDecorView())) {
                if (view instanceof WebView) {
                    String url = shadowOf((WebView) view).getLastLoadedUrl();
                    // put returns the previous URL: the first load returns null and is printed,
                    // and a repeat of the same URL is not.
                    if (url != null && !url.equals(loaded.put(view, url))) {
                        log.println("web view loads: " + url);
                    }
                }
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is marked printed only once it shows, so one created hidden is printed on a
        // later step when it appears.
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            List<String> texts = new ArrayList<>();
            for (View view : views(dialog.getWindow().getDecorView())) {
                // Only visible, non-empty texts are printed, in view-tree order, which gives lines
                // such as "dialog: Tips | Retry | No network connection".
                if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
                    texts.add(((TextView) view).getText().toString());
                }
            }
            log.println("dialog: " + String.join(" | ", texts));
        }
        Toast toast = ShadowToast.getLatestToast();
        // Each new toast is printed once, by object identity.
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            log.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    public static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        // The list grows while it is read, so each group's children are added after the views
        // already queued, giving breadth-first order with the root first.
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) all.get(i);
                for (int c = 0; c < group.getChildCount(); c++) {
                    all.add(group.getChildAt(c));
                }
            }
        }
        return all;
    }
}
