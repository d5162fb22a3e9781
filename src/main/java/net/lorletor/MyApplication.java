package net.lorletor;

import android.app.Application;

/**
 * Tracks whether a screen of the app is in front; SMSReceiver notifies only when none is.
 */
public class MyApplication extends Application {

	private static boolean activityVisible;

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}
}
