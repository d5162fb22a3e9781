/*
 * Runs Compose, the message-writing activity, and checks recipients, their plates, the thread
 * shown and sending. Before each test, Anna is a contact whose thread in lorletor.db holds a
 * received message from two hours ago and a sent one from an hour ago. Tests read Compose's fields
 * directly: conversation, addresses, names, contactCount and the autocomplete view. Plates are
 * found by view ids computed from contactCount. Sends are checked through Robolectric's SmsManager
 * shadow.
 */
package net.lorletor;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListAdapter;

import net.lorletor.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Compose: recipients, their plates, the thread of one recipient, sending. */
public class ComposeTest extends AppTest {

	static final String ANNA = "+4915112345678";
	/**
	 * Thread id of Anna's stored messages, used to check what a send or a broadcast adds.
	 */
	String thread;

	@Before
	public void contacts() {
		imported();
		Device.addContact("Anna", ANNA);
		// Type "1" is the SMS store's received type and "2" its sent type; both rows are read.
		thread = store(ANNA, "hello", "1", "0", "1", "Anna", 2 * HOUR);
		store(ANNA, "hi anna", "2", "0", "1", "Anna", HOUR);
	}

	private Compose compose(Intent intent) {
		Compose compose = Robolectric.buildActivity(Compose.class, intent).setup().get();
		Device.idle();
		return compose;
	}

	@Test
	public void smstoIntentShowsTheThreadAndSends() {
		// An smsto URI with Anna's number should show her contact name as the title and both
		// stored messages.
		Compose compose = compose(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", ANNA, null)));
		assertEquals("Anna", text(compose, R.id.txt_Title));
		assertEquals(2, compose.conversation.size());
		((EditText) compose.findViewById(R.id.edt_smstext)).setText("Lunch?");
		// The counter is expected to read 154 once the six characters of "Lunch?" are typed.
		assertEquals("154", text(compose, R.id.txt_limit));
		compose.findViewById(R.id.btn_send).performClick();
		assertEquals(ANNA, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
		Device.radio(Activity.RESULT_OK);

		// After a successful result, the message is stored as the third in Anna's thread, once in
		// the phone's SMS store as sent, and is shown in the list.
		assertEquals("Lunch?", db.getConversations(thread).get(2).getBody());
		assertEquals("2", db.getConversations(thread).get(2).getType());
		Cursor sent = context.getContentResolver().query(Uri.parse("content://sms/"), null, "type = 2 AND body = ?", new String[] { "Lunch?" }, null);
		assertEquals(1, sent.getCount());
		assertEquals(3, compose.conversation.size());
	}

	@Test
	public void sendingWithoutRecipientShowsAToast() {
		Compose compose = compose(new Intent());
		// Pulled down, the empty list has nothing older to load.
		swipe(compose.lv, 100, 20, 100, 600);
		((EditText) compose.findViewById(R.id.edt_smstext)).setText("Hello");
		compose.findViewById(R.id.btn_send).performClick();
		assertEquals("Please choose a recipient", ShadowToast.getTextOfLatestToast());
		// With no recipient, nothing reaches SmsManager.
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
	}

	@Test
	public void recipientsComeFromTypingAutocompleteAndPickerAndTwoTapsRemoveThem() {
		Uri tom = Device.addContact("Tom", "+4917098765432");
		Compose compose = compose(new Intent());
		// Typing a number and then moving focus to the text box turns it into the first recipient.
		compose.receiverAddressFieldAutoComplete.setText("5551234");
		compose.receiverAddressFieldAutoComplete.requestFocus();
		compose.findViewById(R.id.edt_smstext).requestFocus();
		assertEquals("5551234", compose.addresses.get(0));

		// Only Anna matches "ann", and tapping her suggestion row adds her number second.
		compose.receiverAddressFieldAutoComplete.setText("ann");
		ListAdapter suggestions = compose.receiverAddressFieldAutoComplete.getAdapter();
		assertEquals(1, suggestions.getCount());
		suggestions.getView(0, null, compose.lin_lay_contact).findViewById(R.id.relay_item).performClick();
		assertEquals(ANNA, compose.addresses.get(1));

		// Compose's imageBack opens the contact picker, and the picked contact's number and name
		// are added third.
		compose.findViewById(R.id.imageBack).performClick();
		Intent pick = shadowOf(compose).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tom));
		assertEquals("+4917098765432", compose.addresses.get(2));
		assertEquals("Tom", compose.names.get(2));

		((EditText) compose.findViewById(R.id.edt_smstext)).setText("Party at 8");
		compose.findViewById(R.id.btn_send).performClick();
		// Three recipients should leave one-shot SMS_SENT intents under request codes 1 to 3.
		// FLAG_NO_CREATE returns null for any that was never made.
		for (int code = 1; code <= 3; code++) {
			assertNotNull(PendingIntent.getBroadcast(compose, code,
					new Intent("SMS_SENT").setPackage(compose.getPackageName()), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE));
		}

		// The number plate: a tap marks it, a second removes it.
		compose.findViewById(compose.contactCount * 2).performClick();
		compose.findViewById(compose.contactCount * 2).performClick();
		// With the typed number removed and Anna and Tom left, only Anna stays after the next
		// removal, so the name plate tapped is Tom's.
		assertEquals(2, compose.addresses.size());
		// A name plate: the name turns its initial into X, a tap on the X removes it.
		compose.findViewById(1).performClick();
		assertEquals("X", text(compose, compose.contactCount + 1));
		compose.findViewById(compose.contactCount + 1).performClick();
		assertEquals(1, compose.addresses.size());
		assertEquals(ANNA, compose.addresses.get(0));
	}

	@Test
	public void newMessageBroadcastReloadsTheThread() {
		// A link's number keeps its plus.
		ActivityController<Compose> controller = Robolectric.buildActivity(Compose.class,
				new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + ANNA))).setup();
		Compose compose = controller.get();
		assertEquals(ANNA, compose.addresses.get(0));
		// Paused, it listens no more; resumed, once again.
		controller.pause();
		// Pausing must unregister the new-message receiver; resuming registers it again.
		assertEquals(0, receivers("unique_name"));
		controller.resume();
		store(ANNA, "are you there?", "1", "0", "0", "Anna", 0);
		// This is the same broadcast NewSmsIntentService sends, with the thread id under
		// "message", so the thread reloads with the new message last.
		context.sendBroadcast(new Intent("unique_name").putExtra("message", thread));
		Device.idle();
		assertEquals(3, compose.conversation.size());
		assertEquals("are you there?", compose.conversation.get(2).getBody());
		assertEquals(1, receivers("unique_name"));
		controller.pause().stop().destroy();
		// After destroy, no receiver for send results is left registered.
		assertEquals(0, receivers("SMS_SENT"));
	}

	@Test
	public void whileImportingTheThreadOfTheOneRecipientComesFromTheStore() {
		// Without this flag the first import counts as running, so the thread is read from the
		// phone's SMS store rather than lorletor.db.
		prefs.edit().remove("background_process_complete").commit();
		// Eleven messages, m0 from 20 hours ago up to m10 from 10 hours ago. With the bodyless row
		// skipped, 10 of the 11 are shown, newest last.
		for (int i = 0; i < 11; i++) {
			Device.addSms("inbox", ANNA, "m" + i, System.currentTimeMillis() - (20 - i) * HOUR, true);
		}
		// A row without a body is passed over.
		Device.addSms("inbox", ANNA, null, System.currentTimeMillis() - 15 * HOUR, true);
		Compose compose = compose(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", ANNA, null)));
		assertEquals(10, compose.conversation.size());
		assertEquals("m10", compose.conversation.get(9).getBody());
		// Anna's initial turns to X and goes; a short code inside her number has no thread.
		compose.findViewById(compose.contactCount).performClick();
		compose.findViewById(compose.contactCount).performClick();
		// "12345" occurs inside Anna's number. It is added as a recipient when focus moves away,
		// yet it gets an empty thread.
		compose.receiverAddressFieldAutoComplete.setText("12345");
		compose.receiverAddressFieldAutoComplete.requestFocus();
		compose.findViewById(R.id.edt_smstext).requestFocus();
		Device.idle();
		assertEquals("12345", compose.addresses.get(0));
		assertEquals(0, compose.conversation.size());
	}

	@Test
	public void platesMadeBeforeTheContactsLoadAreRemovedAndShowTheTrimmedInitial() {
		Uri bea = Device.addContact(" Bea", "+4917612345678");
		List<Runnable> later = new ArrayList<Runnable>();
		// Queued AsyncTask work is held back so the activity finishes setup before the contacts
		// load. The executor is then restored and the first held task runs.
		ShadowPausedAsyncTask.overrideExecutor(later::add);
		Compose compose = compose(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", "5551234", null)));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		later.get(0).run();
		Device.idle();
		// The plate took its id while no contact was counted.
		compose.findViewById(0).performClick();
		compose.findViewById(0).performClick();
		assertEquals(0, compose.addresses.size());

		compose.findViewById(R.id.imageBack).performClick();
		shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(bea));
		// The picked name " Bea" shows "B", taken after trimming, at an id counted from the loaded
		// contacts.
		assertEquals("B", text(compose, compose.contactCount));
	}
}
