/*
 * Sends SMS and MMS broadcasts to the app's receivers and checks what lands in lorletor.db, the
 * device store, notifications, vibration and broadcasts. The @Before method finishes the import
 * and adds Anna and Bob as contacts, leaving UNKNOWN as the only sender without a name. Tests
 * switch to manual mode or change preferences part-way through, so each check depends on the steps
 * before it.
 */
package net.lorletor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Vibrator;

import net.lorletor.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Incoming SMS and MMS broadcasts. */
public class ReceiverTest extends AppTest {

	static final String ANNA = "+4915112345678";
	static final String BOB = "+4916011112222";
	static final String UNKNOWN = "+4930555000111";

	@Before
	public void contacts() {
		imported();
		Device.addContact("Anna", ANNA);
		Device.addContact("Bob", BOB);
	}

	/**
	 * Every notification posted so far, read from Robolectric's shadow of the NotificationManager.
	 */
	private List<Notification> notifications() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}


	@Test
	public void incomingSmsIsStoredNotifiedAndAnnounced() throws Exception {
		// More than seventy characters, so the whole text has to come back from the receiver, not
		// just one part of it.
		String text = "This message is long enough to need two parts on its way: it has more than seventy characters.";
		Device.receiveSms(ANNA, text);
		String thread = db.getThread_id(ANNA);
		SmsInfo sms = db.getConversations(thread).get(0);
		assertEquals(text, sms.getBody());
		assertEquals("1", sms.getType());
		// Stored as an incoming, unread, non-spam message, and written to the store as type 1 as
		// well.
		assertEquals("0", sms.getRead());
		assertEquals("0", sms.getSpam());
		Cursor inbox = context.getContentResolver().query(Uri.parse("content://sms/"), null, "type = 1", null, null);
		assertTrue(inbox.moveToFirst());
		assertEquals(text, inbox.getString(inbox.getColumnIndex("body")));
		inbox.close();

		assertEquals(1, notifications().size());
		assertEquals("Anna", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals(1, lastBroadcast("android.intent.action.BADGE_COUNT_UPDATE").getIntExtra("badge_count", -1));
		Device.runServices();
		// A service run afterwards broadcasts the thread id under "unique_name".
		assertEquals(thread, lastBroadcast("unique_name").getStringExtra("message"));
	}

	@Test
	public void notificationsFollowModeBlocksKeywordsAndVisibility() {
		db.insertBlockedPeople(BOB, "Bob");
		db.insertKeywords("prize");
		// In the default automated mode, the unknown sender is flagged as spam and blocked Bob's
		// message is stored without a notification.
		Device.receiveSms(UNKNOWN, "hello from a stranger");
		Device.receiveSms(BOB, "hello from bob");
		assertEquals(0, notifications().size());
		assertEquals("1", db.getConversations(db.getThread_id(UNKNOWN)).get(0).getSpam());

		// Manual mode still silences a keyword match and a blocked number.
		manual();
		Device.receiveSms(UNKNOWN, "you won a PRIZE");
		Device.receiveSms(BOB, "hello again");
		assertEquals(0, notifications().size());
		// With Vibrate set to "blocked", a plain message from the unknown sender notifies and
		// vibrates.
		prefs.edit().putString("Vibrate", "blocked").commit();
		Device.receiveSms(UNKNOWN, "hello again from a stranger");
		assertEquals(1, notifications().size());
		assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

		// While the app is on screen no notification is added, though the message is stored: all
		// six received messages are in lorletor.db.
		MyApplication.activityResumed();
		Device.receiveSms(ANNA, "while the app is open");
		assertEquals(1, notifications().size());
		assertEquals(6, db.getAllRecs().size());
	}

	@Test
	public void messagesReceivedWhileImportingAreQueued() {
		// With the import unfinished, an incoming message goes to the new-message queue instead of
		// the main table.
		prefs.edit().remove("background_process_complete").commit();
		Device.receiveSms(ANNA, "during the import");
		assertEquals(0, db.getAllRecs().size());
		List<SmsInfo> queued = db.getAllNewSms();
		assertEquals(1, queued.size());
		assertEquals(ANNA, queued.get(0).getNumber());
		assertEquals("during the import", queued.get(0).getBody());
	}

	@Test
	public void mmsPushReachesTheReceiverAndChangesNothing() {
		Intent push = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
		push.setType("application/vnd.wap.mms-message");
		// Exactly one receiver, MMSReceiver, is registered for the MMS push type; the broadcast
		// stores nothing, notifies nothing and starts no service.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(push).size());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(push).get(0) instanceof MMSReceiver);
		context.sendBroadcast(push);
		Device.idle();
		assertEquals(0, notifications().size());
		assertEquals(0, db.getAllRecs().size());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null);
	}
}
