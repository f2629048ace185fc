/*
 * Starts the app from its package's launch intent, as a home screen would, and waits up to 60 s
 * for GameCanvansActivity to load the unpacked game page with its channel, payment and area query.
 */
package com.dorvavan.championeleven;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dorvavan.championeleven.host.AppHostRunner;
import com.dorvavan.championeleven.host.Device;
import com.selreria.sdk.gamesdk.core.download.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The app's start, as a phone does it: the launcher activity to the game page. */
@RunWith(AppHostRunner.class)
public class StartTest {

    @Test
    public void startsFromTheLauncherToTheGamePage() throws Exception {
        // The server's folder comes from the gameserver.data system property.
        Device.server();
        Device device = new Device(System.out);
        // The download service must be served before the launch, since the splash binds to it.
        device.serve(DownloadService.class);
        Intent launcher = device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName());
        device.launch(launcher);
        String game = "file:///data/data/com.dorvavan.championeleven/files/game/index.html?channel_id=1&paymod=google&area=jp";
        assertTrue(device.runUntil(() -> device.current instanceof GameCanvansActivity
            && game.equals(Device.lastUrl(((GameCanvansActivity) device.current).webView)), 60000));
        device.end();
    }
}
