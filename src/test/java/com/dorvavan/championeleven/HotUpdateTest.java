/*
 * Drives the hot-update splash against a local GameServer whose files come from a temporary folder
 * made for each test. Each test writes the server's version, file and patch entries with put,
 * launches GameSplashActivity through Device, then polls with runUntil until the Device log shows
 * a text, a dialog or the game screen. That log is copied into printed. The tests then check the
 * unpacked files under the app's files directory and the "lock" preferences.
 */
package com.dorvavan.championeleven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorvavan.championeleven.host.AppHostRunner;
import com.dorvavan.championeleven.host.Device;
import com.selreria.sdk.gamesdk.core.crash.CrashHandler;
import com.selreria.sdk.gamesdk.core.download.DownloadService;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;

import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** The hot-update splash with the stand-in game server serving a folder of each test's own. */
@RunWith(AppHostRunner.class)
public class HotUpdateTest {
    /**
     * A new folder for every test, deleted after it; the server reads only from here, so tests
     * cannot see each other's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds every line Device prints during the test, so shows and the assertions can search the
     * whole output since the last reset.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Device device;
    private GameServer server;
    private Path data;

    @Before
    public void setUp() throws Exception {
        data = folder.getRoot().toPath();
        // Listens on the port of the app's requestUrl resource and serves the files under data.
        server = Device.server(data);
        // Each byte goes both to printed and to System.out, so the log stays visible in the test
        // output; autoflush pushes each println through at once.
        device = new Device(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                printed.write(b);
                System.out.write(b);
            }
        }, true));
        // Registers DownloadService so the splash can bind to it; Device.step then passes the
        // service's start intents to onStartCommand.
        device.serve(DownloadService.class);
        // Every test starts with this version list on the server, holding no versions.
        put("config/update/rbapk.app.versions.json", "{\"versions\":[]}".getBytes());
    }

    @After
    public void tearDown() {
        // Destroys the activities still alive so the next test starts with none.
        device.end();
    }

    /**
     * Creates missing parent folders, then writes the file, replacing any earlier content.
     */
    private void put(String path, byte[] content) throws Exception {
        Path file = data.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }

    private GameSplashActivity start() throws Exception {
        return device.launch(GameSplashActivity.class);
    }

    /**
     * Polls for up to 20 s; the text may already be in the log from earlier output, in which case
     * it returns on the first check.
     */
    private boolean shows(String text) throws Exception {
        return device.runUntil(() -> printed.toString().contains(text), 20000);
    }

    private boolean gameOpens() throws Exception {
        return device.runUntil(() -> device.current instanceof GameCanvansActivity, 20000);
    }

    private String read(String path) throws Exception {
        // Reads from the app's files directory as UTF-8; a missing file throws and fails the test.
        return new String(Files.readAllBytes(new File(device.app.getFilesDir(), path).toPath()), StandardCharsets.UTF_8);
    }

    private SharedPreferences lock() {
        return device.app.getSharedPreferences("lock", 0);
    }

    @Test
    public void firstStartUnpacksTheBundledGameThenChecksTheVersion() throws Exception {
        // The server holds only version 1. The check on the next lines shows that the bundled
        // copy, not this server file, ends up in game/index.html.
        put("games/1001/1/files/index.html", "the server's version 1".getBytes());
        start();
        assertTrue(gameOpens());
        assertTrue(new File(device.app.getFilesDir(), "download/game.zip").exists());
        assertTrue(read("game/index.html").contains("Version 1 (bundled with the app)"));
        // Each default is the opposite of the expected value, so a key that was never written
        // fails the check.
        assertFalse(lock().getBoolean("firstStart", true));
        assertEquals(1, lock().getInt("version", 0));
        assertTrue(printed.toString().contains("text: Requesting version data"));
    }

    @Test
    public void aNewerVersionAndItsPatchesAreDownloadedOnceAndUnpacked() throws Exception {
        // 1 MiB of random bytes from a fixed seed: they compress poorly, so the archive stays
        // above 1 MB and the progress text counts megabytes.
        byte[] large = new byte[1 << 20];
        new Random(7).nextBytes(large);
        put("games/1001/2/files/index.html", "version 2".getBytes());
        put("games/1001/2/files/large.bin", large);
        // Patches 11, 12, 13 and 14, each under its own folder.
        for (int id = 11; id <= 14; id++) {
            put("games/1001/2/patches/" + id + "/patch" + id + ".js", ("patch " + id).getBytes());
        }
        GameSplashActivity splash = start();
        assertTrue(gameOpens());
        assertEquals("version 2", read("game/index.html"));
        assertEquals("patch 14", read("game/patch14.js"));
        assertEquals(2, lock().getInt("version", 0));
        assertEquals("  v.2.12.13.14", ((TextView) splash.findViewById(com.selreria.sdk.gamesdk.R.id.versionTxt)).getText().toString());
        // Matches a progress line such as "text: 0.52Mb / 1.01Mb"; the total starts with 1 because
        // of the incompressible file.
        assertTrue(Pattern.compile("text: \\d\\.\\d\\dMb / 1\\.\\d\\dMb").matcher(printed.toString()).find());

        // Clears the log so the check below sees only the second start, which must find version 2
        // already installed and download nothing.
        printed.reset();
        start();
        assertTrue(gameOpens());
        assertFalse(printed.toString().contains("Downloading"));
    }

    @Test
    public void serverErrorsShowTheirDialogs() throws Exception {
        // No game files exist on the server for this test, so the server answers with error code
        // 1.
        start();
        assertTrue(shows("dialog: Error code: 1 | Confirm | no game 1001 on this server"));

        // Sends the next request to port 1 on localhost, where nothing listens in this test, so
        // the request itself fails.
        HotupdateConst.getModel().requestUrl = "https://localhost:1/";
        start();
        assertTrue(shows("dialog: Network request failed"));
    }

    @Test
    public void anArchiveThatCannotBeDownloadedShowsAnAlertWhoseConfirmRestartsTheSplash() throws Exception {
        // version 2 has no files, so its archive address answers 404
        Files.createDirectories(data.resolve("games/1001/2"));
        GameSplashActivity splash = start();
        // The dialog names the version id and the HTTP response; the next line checks that the
        // response was a 404.
        assertTrue(shows("dialog: Download error | Confirm | [id]2 Response{"));
        assertTrue(printed.toString().contains("code=404"));
        // Waits a full second and expects false, showing that no unpacking was attempted after the
        // failed download.
        assertFalse(device.runUntil(() -> printed.toString().contains("Unzip error"), 1000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirm starts a new splash; Device.step launches it and destroys the old one once it
        // finishes.
        assertTrue(device.runUntil(() -> device.current != splash && device.current instanceof GameSplashActivity, 5000));
        assertTrue(splash.isDestroyed());
    }

    @Test
    public void aDownloadThatCannotBeWrittenIsNotUnpacked() throws Exception {
        put("games/1001/2/files/index.html", "version 2".getBytes());
        // where the archive would be written stands a folder
        new File(device.app.getFilesDir(), "download/2.zip").mkdirs();
        // Writing the archive fails because its path is a folder, which must end in the download
        // error and no unpacking.
        start();
        assertTrue(shows("dialog: Download error"));
        assertFalse(device.runUntil(() -> printed.toString().contains("Unzip error"), 1000));
    }

    @Test
    public void withoutANetworkRetryChecksAgainAndGoesOnOnceThereIsOne() throws Exception {
        put("games/1001/1/files/index.html", "version 1".getBytes());
        // The network gets no capabilities, so the app sees no connection.
        device.setNetwork(false);
        start();
        assertTrue(shows("dialog: Tips | Retry | No network connection"));
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button is Retry. With the network still down, the check runs again and must
        // show a new dialog.
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the retry run and report its dialog before the dialogs are compared.
        device.step();
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // With the network back, the next Retry must get through to the game.
        device.setNetwork(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(gameOpens());
    }

    @Test
    public void aCrashIsWrittenToCrashLogAndReportedToTheServer() throws Exception {
        // The app must have installed CrashHandler as the default handler while it started.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);
        SecurityManager previous = System.getSecurityManager();
        // Allows everything except ending the process: the exit call throws, so the handler
        // returns here instead of stopping the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("the handler ends the process with " + status);
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (SecurityException expected) {
            // the process would end here
        } finally {
            // Restores the earlier manager whether or not the handler threw.
            System.setSecurityManager(previous);
        }
        File external = new File(device.app.getExternalFilesDir(null), "interprenter/crash.log");
        // The crash log is read from external storage when it was written there, else from the
        // internal files directory.
        File log = external.exists() ? external : new File(device.app.getFilesDir(), "interprenter/crash.log");
        String crash = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(crash.contains("MODEL="));
        assertTrue(crash.contains("java.lang.IllegalStateException: boom"));
        // The report reaches the server asynchronously, so the test polls for up to 10 s for one
        // whose msg holds the exception text.
        assertTrue(device.runUntil(() -> server.reports().stream().anyMatch(r -> r.get("msg").contains("boom")), 10000));
        // The last report is the one from this crash.
        Map<String, String> report = server.reports().get(server.reports().size() - 1);
        assertEquals("1001", report.get("mini_id"));
        assertEquals("1", report.get("channel_id"));
        assertTrue(report.get("system_info").contains("SDK"));
    }
}
