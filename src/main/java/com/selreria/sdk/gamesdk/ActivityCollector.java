/*
 * Keeps a static list of live activities so that exitApp can finish them all at once. BaseActivity
 * adds itself in onCreate and removes itself in onDestroy.
 */
package com.selreria.sdk.gamesdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityCollector {

	private static final List<Activity> activities = new ArrayList<Activity>();

	public static void addActivity(Activity activity) {
		activities.add(activity);
	}

	public static void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Finishes every activity still held.
	 */
	public static void exitApp() {
		// Loops over a copy, so a removeActivity call that happens during the loop cannot change
		// the list being iterated.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}
}
