/*
 * Drives the conversation screen through MainActivity under Robolectric, checking paging, replies,
 * sending errors and the header's contact menu against lorletor.db, the device SMS store and the
 * toasts. The @Before method builds a twelve-message thread for Anna that every test shares. Each
 * test first calls open(), which taps the inbox's first row and also sets the main field that all
 * later view lookups read. Send reports are delivered by hand through Device.radio after each
 * send, so a test can place a report before or after leaving the screen.
 */
package net.lorletor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import net.lorletor.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading a conversation, replying, and the contact actions in its header. */
public class ConversationTest extends AppTest {

	/**
	 * Anna's number, also added to the device contacts, so the title and the header initial
	 * resolve to her name.
	 */
	static final String ANNA = "+4915112345678";
	MainActivity main;
	/**
	 * Set by the first loop; the second loop's rows land in the same thread, as the count of
	 * twelve checked later shows.
	 */
	String thread;

	@Before
	public void anna() {
		imported();
		Device.addContact("Anna", ANNA);
		// Six older messages, 30 down to 25 hours back going by the multiplier; their bodies start
		// with "yesterday" to match the day label checked later.
		for (int i = 0; i < 6; i++) {
			thread = store(ANNA, "yesterday " + i, "1", "0", "1", "Anna", (30 - i) * HOUR);
		}
		for (int i = 0; i < 6; i++) {
			// Six newer ones, 6 down to 1 hour back; the last (i == 5) is the newest and has its
			// own flag values, unlike the other five.
			store(ANNA, "today " + i, i == 5 ? "1" : "2", "0", i == 5 ? "0" : "1", "Anna", (6 - i) * HOUR);
		}
	}

	/**
	 * Opens Anna's thread the way a user does: tap inbox row 0, let queued work run, then take the
	 * fragment now in content_frame.
	 */
	private FragmentConversation open() {
		main = main();
		ListView inbox = (ListView) main.findViewById(R.id.list);
		// The phone's store holds the message the inbox shows for the thread, unread.
		Device.addSms("inbox", ANNA, ((SmsInfo) inbox.getAdapter().getItem(0)).getBody(), 0, false);
		inbox.performItemClick(null, 0, 0);
		// Needed before the lookup, because the fragment transaction started by the click is only
		// committed when the main looper runs.
		Device.idle();
		return (FragmentConversation) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void tapMarksReadAndShowsTheNewestTenWithDayLabels() {
		FragmentConversation conversation = open();
		assertEquals("Anna", text(main, R.id.txt_Title));
		// Opening marks every message of the thread read in lorletor.db, and the query below finds
		// no unread row left in the store either, including the one open() added.
		for (SmsInfo sms : db.getConversations(thread)) {
			assertEquals("1", sms.getRead());
		}
		Cursor store = context.getContentResolver().query(Uri.parse("content://sms/"), null, "read = 0", null, null);
		assertEquals(0, store.getCount());
		// Twelve in the thread but ten shown: the newest ten begin at index 12 - 10 = 2, hence
		// "yesterday 2" comes first.
		assertEquals(10, conversation.conversation.size());
		assertEquals("yesterday 2", conversation.conversation.get(0).getBody());
		// A day label sits only on the first message of each day: indexes 0 to 3 are yesterday 2
		// to 5, so index 4, "today 0", carries "Today".
		assertEquals("Yesterday", conversation.conversation.get(0).getDate_str());
		assertNull(conversation.conversation.get(1).getDate_str());
		assertEquals("Today", conversation.conversation.get(4).getDate_str());

		ListView list = (ListView) main.findViewById(R.id.list);
		// With the list at the top, a downward drag from y 20 to 600 loads the two older messages,
		// bringing it to all twelve.
		list.setSelection(0);
		Device.idle();
		swipe(list, 100, 20, 100, 600);
		assertEquals(12, conversation.conversation.size());
	}

	@Test
	public void replyIsSentAndStoredOnTheRadiosOk() {
		FragmentConversation conversation = open();
		EditText text = (EditText) main.findViewById(R.id.edt_smstext);
		text.setText("See you");
		// The remaining-character counter: 160 less the 7 characters of "See you" gives 153.
		assertEquals("153", text(main, R.id.txt_limit));
		// Two parts: the radio reports on each part the app still holds.
		String reply = "See you" + " at the station".repeat(12);
		// 7 + 12 × 14 = 175 characters, more than one part holds, so it goes out as the multipart
		// message whose parameters are checked next.
		text.setText(reply);
		main.findViewById(R.id.btn_send).performClick();
		assertEquals(ANNA, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
		// Only after this RESULT_OK report is the reply expected in lorletor.db, in the store and
		// in a toast.
		Device.radio(Activity.RESULT_OK);

		// Twelve seeded messages plus the reply; the new row is last, at index 12, with the sent
		// type 2.
		assertEquals(13, db.getConversations(thread).size());
		SmsInfo sent = db.getConversations(thread).get(12);
		assertEquals(reply, sent.getBody());
		assertEquals("2", sent.getType());
		Cursor box = context.getContentResolver().query(Uri.parse("content://sms/"), null, "type = 2", null, null);
		assertEquals(1, box.getCount());
		assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
		// The open screen appends the reply to its own list without being reopened.
		assertEquals(reply, conversation.conversation.get(conversation.conversation.size() - 1).getBody());

		// Left, the screen's receiver goes; a reply whose report comes after leaving is still
		// stored, and then its receiver goes too.
		main.onBackPressed();
		Device.idle();
		assertEquals(0, receivers("SMS_SENT"));
		((ListView) main.findViewById(R.id.list)).performItemClick(null, 0, 0);
		Device.idle();
		((EditText) main.findViewById(R.id.edt_smstext)).setText("Bye");
		main.findViewById(R.id.btn_send).performClick();
		main.onBackPressed();
		Device.idle();
		Device.radio(Activity.RESULT_OK);
		assertEquals("Bye", db.getConversations(thread).get(13).getBody());
		assertEquals(0, receivers("SMS_SENT"));
	}

	@Test
	public void replyWhileImportingShowsTheThreadAgainFromTheStore() {
		// Removing the flag puts the app back in the importing state, in which this test expects
		// the thread to be read back from the device store.
		prefs.edit().remove("background_process_complete").commit();
		long now = System.currentTimeMillis();
		// The store's thread 1 is Tom's, while Anna's thread in lorletor.db is 1.
		Device.addSms("inbox", "+4917098765432", "from tom", now - 100 * HOUR, true);
		// Twelve of Anna's messages, 20 to 9 hours back: more than one page of ten.
		for (int i = 0; i < 12; i++) {
			Device.addSms("inbox", ANNA, "m" + i, now - (20 - i) * HOUR, true);
		}
		// A row without a body is passed over.
		Device.addSms("inbox", ANNA, null, now - 10 * HOUR, true);
		FragmentConversation conversation = open();
		assertEquals(10, conversation.conversation.size());
		((EditText) main.findViewById(R.id.edt_smstext)).setText("On my way");
		main.findViewById(R.id.btn_send).performClick();
		Device.radio(Activity.RESULT_OK);
		// A confirmed send clears the input field.
		assertEquals("", text(main, R.id.edt_smstext));
		// The reloaded list is Anna's even though the store's thread 1 is Tom's, so the reload did
		// not select the store's thread by lorletor.db's id.
		assertEquals(ANNA, conversation.conversation.get(0).getNumber());
		assertEquals("On my way", conversation.conversation.get(conversation.conversation.size() - 1).getBody());
	}

	@Test
	public void sendingRefusesEmptyTextBadNumbersAndReportsRadioErrors() {
		FragmentConversation conversation = open();
		// With the field empty, nothing reaches SmsManager.
		main.findViewById(R.id.btn_send).performClick();
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

		((EditText) main.findViewById(R.id.edt_smstext)).setText("Hello");
		main.findViewById(R.id.btn_send).performClick();
		// A radio error shows a toast, adds no row (twelve still) and leaves the screen on the
		// same thread.
		Device.radio(SmsManager.RESULT_ERROR_NO_SERVICE);
		assertEquals("Sending failed: no service", ShadowToast.getTextOfLatestToast());
		assertEquals(12, db.getConversations(thread).size());
		assertEquals(thread, conversation.thread_id);

		// A thread whose address, "SHOP", is not a phone number; its id is handed back as the
		// result of a Search started from the inbox's imageBack button.
		String shop = store("SHOP", "sale today", "1", "1", "0", null, HOUR);
		Intent search = new Intent().putExtra("thread_id", shop);
		main.onBackPressed();
		Device.idle();
		main.findViewById(R.id.imageBack).performClick();
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, search);
		Device.idle();
		// Cleared so the null check below sees only what this send does.
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
		((EditText) main.findViewById(R.id.edt_smstext)).setText("Stop");
		main.findViewById(R.id.btn_send).performClick();
		// The send is refused before SmsManager is called, and a toast is shown instead.
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
		assertEquals("This is not a proper phone number", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void headerCallsAndBlocksTheContact() {
		FragmentConversation conversation = open();
		View initial = main.findViewById(R.id.btn_initial);
		// The header button shows the first letter of the contact's name.
		assertEquals("A", text(main, R.id.btn_initial));
		initial.performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.rel_call_contact).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.img_contct).getVisibility());
		// The call row starts ACTION_CALL with a tel: URI of Anna's number.
		main.findViewById(R.id.rel_call_contact).performClick();
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + ANNA, call.getDataString());

		initial.performClick();
		main.findViewById(R.id.rel_block_contact).performClick();
		// Blocking asks first; accepting the popup adds the number to the blocked people, and the
		// same steps a second time remove it.
		conversation.popup.getContentView().findViewById(R.id.btn_accept).performClick();
		assertTrue(db.checkPeopleRec(ANNA));
		initial.performClick();
		main.findViewById(R.id.rel_block_contact).performClick();
		conversation.popup.getContentView().findViewById(R.id.btn_accept).performClick();
		assertFalse(db.checkPeopleRec(ANNA));

		initial.performClick();
		main.findViewById(R.id.img_contct).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

		// imageNotf leaves the conversation: the initial button hides, imageBack shows again and a
		// single screen stays on main's stack.
		main.findViewById(R.id.imageNotf).performClick();
		Device.idle();
		assertEquals(View.GONE, main.findViewById(R.id.btn_initial).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.imageBack).getVisibility());
		assertEquals(1, main.mStack.size());
	}

	@Test
	public void unknownNumbersCannotBeBlockedFromTheHeader() {
		String unknown = store("+4930555000111", "win", "1", "1", "0", null, HOUR);
		// Manual mode lets this spam-flagged thread appear in the inbox, where open() taps it
		// first, as the title check shows.
		manual();
		FragmentConversation conversation = open();
		assertEquals("+4930555000111", text(main, R.id.txt_Title));
		main.findViewById(R.id.btn_initial).performClick();
		main.findViewById(R.id.rel_block_contact).performClick();
		// The number is not among the contacts, so the block row only shows a toast: no popup is
		// made and the screen stays on the thread.
		assertEquals("This number is not in your contacts", ShadowToast.getTextOfLatestToast());
		assertNull(conversation.popup);
		assertEquals(unknown, conversation.thread_id);
	}
}
