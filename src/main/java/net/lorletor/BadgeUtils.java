/*
 * Broadcasts the badge-count update that launchers listen for, naming this package and its
 * launcher activity with the count; clearBadge sends the same broadcast with zero.
 */
package net.lorletor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Puts the unread count on the launcher icon through the badge broadcast that launchers take.
 */
public class BadgeUtils {

	public static void setBadge(Context context, int count) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName());
		// The class comes from the package's launch intent, which names the activity the launcher
		// icon opens.
		ComponentName launcher = launch.getComponent();
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launcher.getClassName());
		context.sendBroadcast(intent);
	}

	public static void clearBadge(Context context) {
		setBadge(context, 0);
	}
}
