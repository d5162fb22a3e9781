/*
 * The start command (see README): starts the app under Robolectric the way a phone does, with the
 * stand-ins of this folder and the sample, prints what the screen shows and writes
 * target/screen.png. Not run by the plain test command.
 */
package net.lorletor.device;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.lorletor.MainActivity;
import net.lorletor.R;
import net.lorletor.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Device.install();
		Sample.load();
		if (Boolean.getBoolean("manual")) {
			Device.context().getSharedPreferences("UserCredentials", 0).edit()
					.putString("Manual", "blocked").commit();
		}
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		Device.idle();
		MainActivity main = Device.follow(splash, MainActivity.class);
		Device.runServices();
		// The import is done: tapping Inbox in the drawer builds the inbox from lorletor.db.
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// Passes a null view and id 0 to the click listener, unlike a real tap on the drawer,
		// which passes the tapped row's view and the adapter's id for position 0.
		drawer.performItemClick(null, 0, 0);
		Device.idle();

		System.out.println("== Title: " + ((TextView) main.findViewById(R.id.txt_Title)).getText());
		ListView inbox = (ListView) main.findViewById(R.id.list);
		for (int i = 0; i < inbox.getAdapter().getCount(); i++) {
			View row = inbox.getAdapter().getView(i, null, inbox);
			System.out.println("== Inbox row: " + text(row, R.id.txt_sender_name) + " | "
					+ text(row, R.id.txt_body) + " | " + text(row, R.id.txt_time));
		}
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			View row = drawer.getAdapter().getView(i, null, drawer);
			System.out.println("== Drawer entry: " + text(row, R.id.txt_listname) + " "
					+ text(row, R.id.btn_num));
		}

		View screen = main.getWindow().getDecorView();
		// Sizes the window by hand to 480 by 800 pixels, the configured mdpi screen, which a
		// phone's window system does itself.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== Screen written to target/screen.png");
	}

	private static String text(View row, int id) {
		View v = row.findViewById(id);
		return v instanceof TextView && v.getVisibility() == View.VISIBLE
				? ((TextView) v).getText().toString() : "";
	}
}
