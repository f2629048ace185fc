/*
 * Shows the activity_splash layout for one second, then a Timer task opens GameSplashActivity and
 * finishes this screen.
 */
package com.dorvavan.championeleven;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        TimerTask task = new TimerTask() {
            public void run() {
                Intent it = new Intent(SplashActivity.this, GameSplashActivity.class);
                startActivity(it);
                finish();
            }
        };

        // The timer is kept in a field so onDestroy can cancel it.
        timer = new Timer();

        timer.schedule(task, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving within the second opens no next screen, and the Timer's thread ends either way.
        timer.cancel();
    }
}
