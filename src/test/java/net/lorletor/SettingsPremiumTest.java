/*
 * Robolectric tests that drive MainActivity's drawer to the settings, premium and keyword screens,
 * then check saved preferences, started intents, toasts and the billing class's owned set.
 * screen() opens the app and clicks one drawer row. owned() reaches the BillingProcessor's static
 * set by reflection, so a test can make a product owned, and unpaid() empties it after each test.
 */
package net.lorletor;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.anjlab.android.iab.v3.BillingProcessor;

import net.lorletor.device.Device;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Settings and Premium. */
public class SettingsPremiumTest extends AppTest {

	static final String PRODUCT = "net.lorletor.premium";

	/** Only a test may own the product: the billing stand-in never sells it. */
	private static Set<String> owned() {
		// Reads the private static set that isPurchased consults and that consumePurchase removes
		// from.
		return ReflectionHelpers.getStaticField(BillingProcessor.class, "owned");
	}

	@After
	public void unpaid() {
		// The set is static and lives across tests, so without this a purchase added in one test
		// would make later tests run as paid.
		owned().clear();
	}

	private MainActivity screen(int position) {
		imported();
		MainActivity main = main();
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
		// Runs what the click queued on the main looper, including the screen change and the
		// billing initialized callback, before any assertion.
		Device.idle();
		return main;
	}

	@Test
	public void settingsSwitchModeVibrationToneAndShowHowto() {
		MainActivity main = screen(2);
		assertEquals("Settings", text(main, R.id.txt_Title));
		main.findViewById(R.id.rel_manual).performClick();
		assertEquals("blocked", prefs.getString("Manual", null));
		main.findViewById(R.id.rel_automated).performClick();
		assertEquals("blocked", prefs.getString("Auto", null));
		// Manual and automated modes exclude each other: choosing automated removes the Manual
		// key.
		assertNull(prefs.getString("Manual", null));
		main.findViewById(R.id.btn_vibration).performClick();
		assertEquals("blocked", prefs.getString("Vibrate", null));
		main.findViewById(R.id.rel_vibration).performClick();
		// The vibration button sets the key and the vibration row clears it again.
		assertNull(prefs.getString("Vibrate", null));

		main.findViewById(R.id.rel_ringtone).performClick();
		Intent picker = shadowOf(main).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		assertEquals("Select a notification tone", picker.getStringExtra(RingtoneManager.EXTRA_RINGTONE_TITLE));
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// Hands the picker's result back to the activity, which shows the toast and saves the tone
		// as the default notification sound.
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals("Notification tone changed", ShadowToast.getTextOfLatestToast());
		assertEquals(tone, RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_NOTIFICATION));

		main.findViewById(R.id.rel_howto).performClick();
		Device.idle();
		assertEquals("How to", text(main, R.id.txt_Title));
		main.findViewById(R.id.imageNotf).performClick();
		Device.idle();
		assertEquals("Settings", text(main, R.id.txt_Title));
		// Returning from How to leaves a single entry on the activity's screen stack.
		assertEquals(1, main.mStack.size());
	}

	@Test
	public void contactUsOffersMailAppsOrSaysThereIsNone() {
		MainActivity main = screen(2);
		main.findViewById(R.id.rel_contact).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// From here a startActivity that no installed activity can handle fails, so the second
		// click takes the no-mail path and shows the toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		main.findViewById(R.id.rel_contact).performClick();
		assertEquals("No mail application is installed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void upgradeBuysNothingAndTheButtonShowsThePurchase() {
		MainActivity main = screen(3);
		Button upgrade = (Button) main.findViewById(R.id.btn_upgrade);
		// purchase() reports error code 3 and returns false, so the product stays unowned, the
		// button stays blank and the price stays visible.
		upgrade.performClick();
		Device.idle();
		assertFalse(FragmentPremium.bp.isPurchased(PRODUCT));
		assertEquals("", upgrade.getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.txt_price).getVisibility());

		owned().add(PRODUCT);
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
		Device.idle();
		upgrade = (Button) main.findViewById(R.id.btn_upgrade);
		assertEquals("Already upgraded", upgrade.getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.txt_price).getVisibility());
		main.findViewById(R.id.btn_no_ads).performClick();
		assertEquals("", upgrade.getText().toString());
		// The no-ads button consumes the purchase, which removes it from the owned set.
		assertFalse(owned().contains(PRODUCT));
	}

	@Test
	public void paidUsersBlockMoreThanFiveKeywords() {
		// Owned before the screen opens, so the keyword screen sees a paid user.
		owned().add(PRODUCT);
		MainActivity main = screen(1);
		main.findViewById(R.id.btn_blocked_keywords).performClick();
		Device.idle();
		for (String word : new String[] { "a1", "b2", "c3", "d4", "e5", "f6" }) {
			main.findViewById(R.id.img_add_keyword).performClick();
			((EditText) main.findViewById(R.id.edt_keywords)).setText(word);
			main.findViewById(R.id.btn_add).performClick();
		}
		// All six words were stored, one more than five.
		assertEquals(6, db.countKeywordRec());
	}
}
