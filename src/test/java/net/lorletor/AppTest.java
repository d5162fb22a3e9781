package net.lorletor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import net.lorletor.device.Device;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The app on a phone made of the stand-ins of stubs/device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public abstract class AppTest {

	static final long HOUR = 3600000L;
	protected Context context;
	protected DatabaseHandler db;
	protected SharedPreferences prefs;

	@Before
	public void setUpPhone() {
		Device.install();
		context = Device.context();
		db = new DatabaseHandler(context);
		prefs = context.getSharedPreferences("UserCredentials", 0);
		// A new process: the app's static state starts over.
		MainActivity.smsInfo = null;
		MyApplication.activityPaused();
	}

	static void swipe(View view, float fromX, float fromY, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
		Device.idle();
	}

	/** As after the first import: screens read lorletor.db. */
	protected void imported() {
		prefs.edit().putString("existing_sms", "true")
				.putString("background_process_complete", "true").commit();
	}

	protected void manual() {
		prefs.edit().putString("Manual", "blocked").commit();
	}

	/** Stores a message in lorletor.db, in its number's thread; returns the thread id. */
	protected String store(String number, String body, String type, String spam, String read,
			String name, long ago) {
		String thread = db.getThread_id(number);
		db.insertSMSData(thread, type, null, spam, number, body,
				String.valueOf(System.currentTimeMillis() - ago), read, name);
		return thread;
	}

	protected MainActivity main() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Device.idle();
		return main;
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** How many receivers the app has registered for this action. */
	protected static int receivers(String action) {
		return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(action)).size();
	}

	/** The newest broadcast the app sent with this action. */
	protected static Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}
}
