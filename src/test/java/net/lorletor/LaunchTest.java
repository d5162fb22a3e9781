/*
 * Covers start-up: the splash screen's launch counter and interstitial, the first import from the
 * device store while the inbox shows store data, the inbox title and badge count, and the drawer's
 * four screens. Tests that skip the import call imported() and seed lorletor.db with store. The
 * first-run test instead follows the splash to MainActivity and runs the import with
 * Device.runServices.
 */
package net.lorletor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.lorletor.device.Device;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch, the first import, the inbox and the drawer. */
public class LaunchTest extends AppTest {

	@Test
	public void launchesOpenMainAtOnceAndTheSeventhAfterTheAd() {
		for (int i = 1; i <= 6; i++) {
			SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
			assertNull(splash.mInterstitialAd);
			assertEquals(MainActivity.class.getName(),
					shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
			assertEquals(i, context.getSharedPreferences("LaunchInformation", 0).getInt("LaunchCount", 0));
		}
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		assertTrue(splash.mInterstitialAd.isLoaded());
		assertEquals(MainActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, context.getSharedPreferences("LaunchInformation", 0).getInt("LaunchCount", 0));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void firstRunImportsTheSmsStoreAndShowsItMeanwhile() throws Exception {
		long now = System.currentTimeMillis();
		for (int i = 0; i < 12; i++) {
			// Twelve contacts with consecutive numbers, each with one read message 20 to 31 hours
			// back.
			Device.addContact("Friend " + i, "+49151000000" + (10 + i));
			Device.addSms("inbox", "+49151000000" + (10 + i), "hello " + i, now - (20 + i) * HOUR, true);
		}
		Device.addSms("sent", "+4915100000010", "reply", now - 10 * HOUR, true);
		// An unread message from a number that is not a contact.
		Device.addSms("inbox", "+4930555000111", "win a prize", now - HOUR, false);
		// A row without a body is left out.
		Device.addSms("inbox", "+4915100000010", null, now - 2 * HOUR, false);

		// Device.follow carries the splash's started activity through to MainActivity.
		MainActivity main = Device.follow(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), MainActivity.class);
		ListView inbox = (ListView) main.findViewById(R.id.list);
		// While importing, the inbox comes from the SMS store: ten conversations of known senders,
		// then ten more at the list's end.
		assertEquals(10, inbox.getAdapter().getCount());
		// Selecting the tenth row, the last one, loads the rest: twelve known senders, while the
		// unknown one is not listed.
		inbox.setSelection(9);
		Device.idle();
		assertEquals(12, inbox.getAdapter().getCount());
		assertEquals("true", prefs.getString("existing_sms", null));

		Device.runServices();
		assertEquals("true", prefs.getString("background_process_complete", null));
		List<SmsInfo> all = db.getAllRecs();
		// 14 = the twelve inbox messages + the sent reply + the unknown sender's message; the row
		// without a body is not counted.
		assertEquals(14, all.size());
		// Newest first, so index 0 is the unknown sender's message, flagged as spam.
		assertEquals("win a prize", all.get(0).getBody());
		assertEquals("1", all.get(0).getSpam());
		List<SmsInfo> first = db.getConversations(db.getThread_id("+4915100000010"));
		// The first friend's thread holds his message, then the later sent reply of type 2.
		assertEquals(2, first.size());
		assertEquals("0", first.get(0).getSpam());
		assertEquals("2", first.get(1).getType());
		// The manual inbox lists threads without regard to spam: twelve friends plus the unknown
		// sender.
		assertEquals(13, db.getAllInboxSmsManual().size());
	}

	@Test
	public void inboxListsThreadsAndCountsUnreadSenders() {
		imported();
		store("+4915112345678", "first", "1", "0", "0", "Anna", 3 * HOUR);
		store("+4915112345678", "second", "1", "0", "0", "Anna", 2 * HOUR);
		store("+4917098765432", "old", "1", "0", "1", "Tom", 50 * HOUR);
		store("+4930555000111", "spam", "1", "1", "0", null, HOUR);
		MainActivity main = main();

		// The title counts unread senders, not messages: Anna's two unread give 1, and the spam
		// sender is left out.
		assertEquals("Inbox (1)", text(main, R.id.txt_Title));
		ListView inbox = (ListView) main.findViewById(R.id.list);
		assertEquals(2, inbox.getAdapter().getCount());
		View first = inbox.getAdapter().getView(0, null, inbox);
		assertEquals("Anna", ((TextView) first.findViewById(R.id.txt_sender_name)).getText().toString());
		// The badge broadcast carries the same count and names SplashScreenActivity.
		Intent badge = lastBroadcast("android.intent.action.BADGE_COUNT_UPDATE");
		assertEquals(1, badge.getIntExtra("badge_count", -1));
		assertEquals(SplashScreenActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
	}

	@Test
	public void manualInboxShowsUnknownSenders() {
		imported();
		manual();
		store("+4917098765432", "known", "1", "0", "1", "Tom", 2 * HOUR);
		store("+4930555000111", "unknown", "1", "1", "0", null, HOUR);
		MainActivity main = main();
		// In manual mode the unknown sender's unread message is counted and its thread is listed.
		assertEquals("Inbox (1)", text(main, R.id.txt_Title));
		assertEquals(2, ((ListView) main.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void drawerShowsEachScreenAndHighlightsIt() {
		imported();
		store("+4930555000111", "unknown", "1", "1", "0", null, HOUR);
		MainActivity main = main();
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		assertEquals(4, drawer.getAdapter().getCount());
		String[] titles = { "Inbox", "Blocked", "Settings", "Premium" };
		String[] screens = { "FragmentMainSMS", "FragmentBlockedList", "FragmentSettings", "FragmentPremium" };
		// Runs from the last item to the first; imageNotf opens the drawer, and each pick sets
		// MainActivity.frag and leaves exactly one screen on main's stack.
		for (int i = 3; i >= 0; i--) {
			main.findViewById(R.id.imageNotf).performClick();
			drawer.performItemClick(null, i, i);
			Device.idle();
			assertEquals("net.lorletor." + screens[i], MainActivity.frag);
			assertEquals(1, main.mStack.size());
			assertTrue(text(main, R.id.txt_Title).startsWith(titles[i]));
			View row = drawer.getAdapter().getView(i, null, drawer);
			// The selected row's name takes the highlight colour.
			assertEquals(0xffedff41, ((TextView) row.findViewById(R.id.txt_listname)).getCurrentTextColor());
		}
		View blocked = drawer.getAdapter().getView(1, null, drawer);
		// The Blocked row's badge counts the one spam message.
		assertEquals("1", ((TextView) blocked.findViewById(R.id.btn_num)).getText().toString());
		View settings = drawer.getAdapter().getView(2, null, drawer);
		// The loop ends on Inbox, so the Settings row is back to white.
		assertEquals(0xffffffff, ((TextView) settings.findViewById(R.id.txt_listname)).getCurrentTextColor());
	}
}
