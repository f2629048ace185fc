/*
 * Launches the app's screens on a simulated Device and checks them from the outside. It covers the
 * splash screen's version check against a temporary folder served as the update server, the game
 * page with its two JavaScript bridges, and pausing and resuming with the screen state. It also
 * covers each plain bridge call, the hidden debug menu, the back key exit and the repair screen
 * after a load error. Each test gets a new Device, which tearDown ends. tearDown also puts back
 * the debug long-press time that debugMenu shortens.
 */
package com.dorvavan.championeleven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorvavan.championeleven.host.AppHostRunner;
import com.dorvavan.championeleven.host.Device;
import com.selreria.sdk.gamesdk.AndroidSysJs;
import com.selreria.sdk.gamesdk.SelreriaGameCanvansActivity;
import com.selreria.sdk.gamesdk.SelreriaGameLoadErrorActivity;
import com.selreria.sdk.gamesdk.core.download.DownloadService;
import com.selreria.sdk.gamesdk.core.x5webview.SelreriaWebViewClient;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.WebViewClient;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The game screen: its page, the page's plain calls, the debug menu, back and load errors. */
@RunWith(AppHostRunner.class)
public class GameScreenTest {
    /**
     * The page the game activity is expected to load: the unpacked game's index.html under
     * files/game, with channel, payment and area query parameters.
     */
    private static final String GAME_PAGE =
        "file:///data/data/com.dorvavan.championeleven/files/game/index.html?channel_id=1&paymod=google&area=jp";
    /**
     * SelreriaWebViewClient runs this script on the first finished page when the model's
     * isOpenVConsole is set; debug menu item 2 loads it too.
     */
    private static final String CONSOLE = "javascript: if(!window.apkVConsole)window.apkVConsole = new VConsole();";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Device device;

    @Before
    public void setUp() {
        device = new Device(System.out);
    }

    @After
    public void tearDown() {
        device.end();
        // The long-press time is a static field, so it is reset here; otherwise debugMenu's 50 ms
        // would carry into later tests in the same JVM.
        SelreriaGameCanvansActivity.DEBUG_TOUCH_LONG_CLICK_TIME = 15000;
    }

    private GameCanvansActivity game() throws Exception {
        return device.launch(GameCanvansActivity.class);
    }

    /**
     * Lays out the served folder with a version 1 game file and the app versions list, and json
     * becomes that list's content.
     */
    private void versions(Path data, String json) throws Exception {
        Files.createDirectories(data.resolve("games/1001/1/files"));
        Files.write(data.resolve("games/1001/1/files/index.html"), "version 1".getBytes());
        Files.createDirectories(data.resolve("config/update"));
        Files.write(data.resolve("config/update/rbapk.app.versions.json"), json.getBytes());
    }

    @Test
    public void theAppUpdateDialogShowsOnlyForAnApprovedTargetWithAUrl() throws Exception {
        Path data = folder.getRoot().toPath();
        // Serves the temporary folder and runs DownloadService, so the splash screen's requests
        // are answered from the files written below.
        Device.server(data);
        device.serve(DownloadService.class);
        // The entry for version 1 points to version 2, and the entry for 2 is approved with a URL,
        // so the update dialog should appear and open that URL.
        versions(data, "{\"versions\":[{\"v\":1,\"updateTo\":2,\"approved\":true,\"curUrl\":\"\"},"
            + "{\"v\":2,\"updateTo\":2,\"approved\":true,\"curUrl\":\"https://example.com/app\"}]}");
        device.launch(GameSplashActivity.class);
        // Waits up to 20000 ms for an AlertDialog that has a positive button; dialogs without one
        // do not count.
        assertTrue(device.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
            && ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE) != null, 20000));
        android.app.AlertDialog update = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(device.app.getString(R.string.version_info), shadowOf(update).getMessage().toString());
        // The dialog cannot be cancelled, so the update cannot be dismissed without pressing a
        // button.
        assertFalse(shadowOf(update).isCancelable());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button opens curUrl as a plain ACTION_VIEW intent.
        Intent store = device.nextStartedActivity(1000);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://example.com/app", store.getDataString());

        // The same list with the target not approved: no dialog appears, and the splash screen
        // goes on to the game.
        versions(data, "{\"versions\":[{\"v\":1,\"updateTo\":2,\"approved\":true,\"curUrl\":\"\"},"
            + "{\"v\":2,\"updateTo\":2,\"approved\":false,\"curUrl\":\"https://example.com/app\"}]}");
        device.launch(GameSplashActivity.class);
        assertTrue(device.runUntil(() -> device.current instanceof GameCanvansActivity, 20000));
    }

    @Test
    public void theGameOpensWhenTheVersionsListIsMissingOrEmpty() throws Exception {
        Path data = folder.getRoot().toPath();
        Device.server(data);
        device.serve(DownloadService.class);
        // An empty versions file still lets the game open.
        versions(data, "");
        device.launch(GameSplashActivity.class);
        assertTrue(device.runUntil(() -> device.current instanceof GameCanvansActivity, 20000));

        // the server answers 404 with a page that is not JSON
        Files.delete(data.resolve("config/update/rbapk.app.versions.json"));
        // The missing file is fetched again on a fresh splash launch, and the game must still
        // open.
        device.launch(GameSplashActivity.class);
        assertTrue(device.runUntil(() -> device.current instanceof GameCanvansActivity, 20000));
    }

    @Test
    public void theGamePageLoadsWithBothBridgesAndFollowsTheScreen() throws Exception {
        GameCanvansActivity game = game();
        WebView web = Device.webView(game.webView);
        // The game page is loaded as soon as the activity starts.
        assertEquals(GAME_PAGE, shadowOf(web).getLastLoadedUrl());
        // The page reaches native code through these two bridge names.
        assertTrue(shadowOf(web).getJavascriptInterface("AndroidJs") instanceof AndroidJs);
        assertTrue(shadowOf(web).getJavascriptInterface("AndroidSysJs") instanceof AndroidSysJs);

        boolean[] confirmed = {false};
        // onJsAlert shows a native dialog, and the alert is confirmed only when the positive
        // button is pressed, not when the dialog is shown.
        game.webView.getWebChromeClient().onJsAlert(game.webView, GAME_PAGE, "goal!", new JsResult() {
            @Override
            public void cancel() {
            }

            @Override
            public void confirm() {
                confirmed[0] = true;
            }
        });
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("goal!", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertFalse(confirmed[0]);
        click(alert, DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed[0]);

        // With a secure keyguard, turning the screen on does not resume the web view; it resumes
        // only on USER_PRESENT after unlock.
        shadowOf((KeyguardManager) device.app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        broadcast(Intent.ACTION_SCREEN_OFF);
        // Turning the screen off pauses the web view.
        assertTrue(shadowOf(web).wasOnPauseCalled());
        broadcast(Intent.ACTION_SCREEN_ON);
        assertFalse(shadowOf(web).wasOnResumeCalled());
        broadcast(Intent.ACTION_USER_PRESENT);
        assertTrue(shadowOf(web).wasOnResumeCalled());

        // Checked on a newly launched game: with no secure keyguard, screen on alone resumes the
        // web view.
        shadowOf((KeyguardManager) device.app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(false);
        WebView next = Device.webView(game().webView);
        broadcast(Intent.ACTION_SCREEN_ON);
        assertTrue(shadowOf(next).wasOnResumeCalled());
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles the main looper so that work posted by the click runs before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper so that ScreenListener's receiver has run before the caller checks the
     * web view.
     */
    private void broadcast(String action) {
        device.app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePagesPlainCallsAreAnswered() throws Exception {
        GameCanvansActivity game = game();
        WebView web = Device.webView(game.webView);
        AndroidJs js = (AndroidJs) shadowOf(web).getJavascriptInterface("AndroidJs");
        AndroidSysJs sys = (AndroidSysJs) shadowOf(web).getJavascriptInterface("AndroidSysJs");

        js.showToast();
        // showToast shows the fixed text "hello".
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // the page's calls come on a thread of the web view's own, which must touch no view
        game.splashImage.setVisibility(View.VISIBLE);
        Thread page = new Thread(sys::hideSplash);
        page.start();
        page.join();
        // Right after the bridge thread ends, the image is still visible, because the call only
        // posts the change.
        assertEquals(View.VISIBLE, game.splashImage.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        // The change takes effect once the main looper runs the posted work.
        assertEquals(View.INVISIBLE, game.splashImage.getVisibility());

        BatteryManager battery = (BatteryManager) device.app.getSystemService(Context.BATTERY_SERVICE);
        // A capacity of 80 is answered as battery 0.8, which is 80 / 100.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        sys.getSystemInfo();
        String call = shadowOf(web).getLastLoadedUrl();
        String prefix = "javascript: onSystemInfoResponse(";
        assertTrue(call.startsWith(prefix));
        // Removing the prefix and the closing parenthesis leaves the JSON object literal.
        JSONObject info = new JSONObject(call.substring(prefix.length(), call.length() - 1));
        assertEquals(0.8, info.getDouble("battery"), 1e-9);
        assertEquals(Build.BRAND, info.getString("brand"));
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals(Build.PRODUCT, info.getString("product"));
        assertEquals("android", info.getString("osType"));
        assertEquals(Build.VERSION.SDK_INT, info.getInt("osVersionCode"));
        assertEquals(Build.VERSION.RELEASE, info.getString("osVersionName"));

        js.browserUrl("https://example.com/news");
        Intent browse = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://example.com/news", browse.getDataString());
        // The browser intent carries the BROWSABLE category.
        assertTrue(browse.hasCategory(Intent.CATEGORY_BROWSABLE));

        // Sets a known Android ID and a mail app that resolves mailto, so the mail intent has a
        // target and the device line has a known value.
        Settings.Secure.putString(device.app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        shadowOf(device.app.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@example.com")), mailApp);
        // The page sends an empty device, and the native side fills it with the Android ID.
        js.mailTo("{\"recipient\":\"support@example.com\",\"subject\":\"Help\","
            + "\"body\":{\"player\":\"Kai\",\"group\":\"Reds\",\"server\":\"S1\",\"device\":\"\"}}");
        Intent mail = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
        assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body has four lines, each a fixed label followed by its value and \r\n, with the
        // values in this order: player, group, server, then the Android ID.
        assertEquals("\u30af\u30e9\u30d6\u540d\uff1aKai\r\n\u30e6\u30cb\u30aa\u30f3\u540d\uff1aReds\r\n"
            + "\u30b5\u30fc\u30d0\u30fc\u540d\uff1aS1\r\n\u30c7\u30d0\u30a4\u30b9\uff1aandroid-id-1\r\n",
            mail.getStringExtra(Intent.EXTRA_TEXT));

        // adjustEvent is only logged here, so the test looks for its line under
        // GameCanvansActivity.TAG.
        js.adjustEvent("{\"eventToken\":\"tok1\",\"actionName\":\"buy\"}");
        assertTrue(ShadowLog.getLogsForTag(GameCanvansActivity.TAG).stream()
            .anyMatch(log -> log.msg.equals("adjustEvent: eventToken=tok1;actionName=buy")));
    }

    private void debugMenu(GameCanvansActivity game, int item) throws Exception {
        // Shortens the long-press threshold to 50 ms, so the 80 ms press below counts as long.
        SelreriaGameCanvansActivity.DEBUG_TOUCH_LONG_CLICK_TIME = 50;
        WebView web = Device.webView(game.webView);
        long down = SystemClock.uptimeMillis();
        // A press held for 80 ms, with a 2-pixel move and then release, is longer than the
        // threshold and should leave the debug menu showing.
        web.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Thread.sleep(80);
        web.dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_MOVE, 12, 12, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(down, down + 90, MotionEvent.ACTION_UP, 12, 12, 0));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        // Picks a menu item by its position.
        menu.getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDebugMenuOpensAfterALongPressAndRunsItsItems() throws Exception {
        GameCanvansActivity game = game();
        // A throwaway URL is loaded first, so that item 0 reloading the game page shows up as the
        // last URL.
        game.loadUrl("javascript:void(0)");
        debugMenu(game, 0);
        assertEquals(GAME_PAGE, Device.lastUrl(game.webView));

        // Item 2 loads the console script.
        debugMenu(game, 2);
        assertEquals(CONSOLE, Device.lastUrl(game.webView));

        // Item 1 resets the stored local version from 5 to 0 and starts the splash screen.
        HotupdateConst.getModel().setLocalVersion(game, 5);
        debugMenu(game, 1);
        assertEquals(0, HotupdateConst.getModel().getLocalVersion(game));
        assertEquals(GameSplashActivity.class.getName(), device.nextStartedActivity(2000).getComponent().getClassName());

        // Item 3 turns isOpenVConsole on and starts the splash screen.
        HotupdateConst.getModel().isOpenVConsole = false;
        debugMenu(game, 3);
        assertTrue(HotupdateConst.getModel().isOpenVConsole);
        assertEquals(GameSplashActivity.class.getName(), device.nextStartedActivity(2000).getComponent().getClassName());
        GameCanvansActivity next = game();
        SelreriaWebViewClient client = (SelreriaWebViewClient) next.webView.getWebViewClient();
        // On a new game, the first onPageFinished runs the console script because isFirstLoaded is
        // true. A second call does nothing, so the last URL stays javascript:void(1).
        client.onPageFinished(next.webView, GAME_PAGE);
        assertEquals(CONSOLE, Device.lastUrl(next.webView));
        next.loadUrl("javascript:void(1)");
        client.onPageFinished(next.webView, GAME_PAGE);
        assertEquals("javascript:void(1)", Device.lastUrl(next.webView));

        // Item 4 adds two views, the second a Back button, and pressing that button removes both.
        int views = game.mainLayout.getChildCount();
        debugMenu(game, 4);
        assertEquals(views + 2, game.mainLayout.getChildCount());
        Button back = (Button) game.mainLayout.getChildAt(views + 1);
        assertEquals("Back", back.getText().toString());
        back.performClick();
        assertEquals(views, game.mainLayout.getChildCount());
    }

    @Test
    public void backAsksBeforeItFinishesEveryActivity() throws Exception {
        // Another activity is started first, so the exit must finish that one as well as the game.
        SelreriaGameLoadErrorActivity other = device.launch(SelreriaGameLoadErrorActivity.class);
        GameCanvansActivity game = game();
        game.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button keeps the game running.
        click(exit, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(game.isFinishing());

        game.onBackPressed();
        // The positive button finishes every activity, including the one started first.
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(game.isFinishing());
        assertTrue(other.isFinishing());
    }

    @Test
    public void aGamePageThatFailsToLoadOpensTheRepairScreen() throws Exception {
        GameCanvansActivity game = game();
        // A load error opens the model's load error screen.
        game.webView.getWebViewClient().onReceivedError(game.webView, WebViewClient.ERROR_FILE_NOT_FOUND, "not found", GAME_PAGE);
        Intent error = shadowOf(device.app).getNextStartedActivity();
        assertEquals(SelreriaGameLoadErrorActivity.class.getName(), error.getComponent().getClassName());

        // The repair screen is launched from that intent. Its fix button resets the local version
        // from 3 to 0, shows "fixed", starts the splash screen and finishes itself.
        SelreriaGameLoadErrorActivity repair = (SelreriaGameLoadErrorActivity) device.launch(error);
        HotupdateConst.getModel().setLocalVersion(repair, 3);
        repair.fixButton.performClick();
        assertEquals(0, HotupdateConst.getModel().getLocalVersion(repair));
        assertEquals("fixed", ShadowToast.getTextOfLatestToast());
        assertEquals(GameSplashActivity.class.getName(), device.nextStartedActivity(2000).getComponent().getClassName());
        assertTrue(repair.isFinishing());
    }
}
