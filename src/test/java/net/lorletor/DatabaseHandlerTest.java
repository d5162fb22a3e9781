/*
 * Checks lorletor.db's rules directly through DatabaseHandler calls. It covers which messages the
 * automated and manual lists put in the inbox or the blocked list, how numbers map to thread ids,
 * how keywords and blocked numbers are stored and matched, how a conversation is paged, and how
 * messages queued during the first import are merged by BackgroundProcessService. Most tests seed
 * rows with store and compare the set of sender numbers a query returns, checking counts
 * separately where they matter.
 */
package net.lorletor;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import net.lorletor.device.Device;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules in lorletor.db that the screens rest on. */
public class DatabaseHandlerTest extends AppTest {

	static final String ANNA = "+4915112345678", TOM = "+4917098765432", BOB = "+4916011112222",
			SPAMMER = "+4930555000111", STRANGER = "+4930555000222";

	/**
	 * Collapses rows to their sender numbers, so a check ignores both order and how many rows one
	 * sender has; the size checks beside it cover the count.
	 */
	private static Set<String> numbers(List<SmsInfo> rows) {
		Set<String> numbers = new HashSet<String>();
		for (SmsInfo row : rows) {
			numbers.add(row.getNumber());
		}
		return numbers;
	}

	/**
	 * Six senders: Anna with two messages, and Tom and Bob with names; SPAMMER and STRANGER have
	 * no name and are stored flagged as spam.
	 */
	private void messages() {
		store(ANNA, "hello", "1", "0", "1", "Anna", 5 * HOUR);
		store(ANNA, "how are you", "2", "0", "1", "Anna", 4 * HOUR);
		store(TOM, "a PRIZE for you", "1", "0", "0", "Tom", 3 * HOUR);
		store(BOB, "hey", "1", "0", "0", "Bob", 2 * HOUR);
		store(SPAMMER, "win a prize", "1", "1", "0", null, HOUR);
		store(STRANGER, "hi", "1", "1", "0", null, HOUR / 2);
	}

	@Test
	public void automatedListsSplitBySpamAndBlockedNumberEndings() {
		messages();
		// A blocked entry holding only the last ten digits still catches Bob's full number.
		db.insertBlockedPeople("6011112222", "Bob");
		// One row per thread: Anna's two messages give a single row, so the count is two.
		assertEquals(new HashSet<String>(Arrays.asList(ANNA, TOM)), numbers(db.getAllInboxSms()));
		assertEquals(2, db.getAllInboxSms().size());
		// The automated blocked list joins blocked numbers with spam-flagged senders.
		assertEquals(new HashSet<String>(Arrays.asList(BOB, SPAMMER, STRANGER)), numbers(db.getBlockedInboxSms()));
		assertEquals(new HashSet<String>(Arrays.asList(BOB, SPAMMER, STRANGER)), numbers(db.getBlockedInboxSmsSEARCH()));
		db.insertKeywords("prize");
		// Search also leaves out messages with a blocked keyword.
		assertEquals(new HashSet<String>(Arrays.asList(ANNA)), numbers(db.getAllInboxSmsSEARCH()));
		// Search returns messages rather than threads: Anna's two, while Tom's "a PRIZE for you"
		// drops out despite the capitals.
		assertEquals(2, db.getAllInboxSmsSEARCH().size());
		// Blocked search with numbers and keywords: blocked, spam and keyword messages only.
		assertEquals(new HashSet<String>(Arrays.asList(TOM, BOB, SPAMMER, STRANGER)), numbers(db.getBlockedInboxSmsSEARCH()));
		assertEquals(4, db.getBlockedInboxSmsSEARCH().size());
	}

	@Test
	public void manualListsIgnoreSpamAndSpareNamedSendersFromKeywords() {
		messages();
		db.insertKeywords("prize");
		// Manual mode ignores the spam flag, so STRANGER stays in the inbox; SPAMMER leaves it
		// only because "win a prize" has the keyword, while Tom's "a PRIZE" is kept because he has
		// a name.
		assertEquals(new HashSet<String>(Arrays.asList(ANNA, TOM, BOB, STRANGER)), numbers(db.getAllInboxSmsManual()));
		assertEquals(new HashSet<String>(Arrays.asList(SPAMMER)), numbers(db.getBlockedInboxSmsManual()));
		assertEquals(1, db.getBlockedInboxSmsManualSEARCH().size());
		db.deleteBlockedKeyword("prize");
		db.insertBlockedPeople(BOB, "Bob");
		assertEquals(new HashSet<String>(Arrays.asList(ANNA, TOM, SPAMMER, STRANGER)), numbers(db.getAllInboxSmsManual()));
		assertEquals(new HashSet<String>(Arrays.asList(BOB)), numbers(db.getBlockedInboxSmsManual()));
		// With no keyword left and only Bob blocked, the two search lists split all six messages
		// between them.
		assertEquals(6, db.getAllInboxSmsManualSEARCH().size() + db.getBlockedInboxSmsManualSEARCH().size());
		// Two blocked numbers and two keywords: each counts, the numbers with or without a keyword.
		db.insertBlockedPeople(STRANGER, "Stranger");
		db.insertKeywords("win");
		// "prize" was deleted above, so it is added again here.
		db.insertKeywords("prize");
		assertEquals(new HashSet<String>(Arrays.asList(BOB, SPAMMER, STRANGER)), numbers(db.getBlockedInboxSmsManual()));
		assertEquals(new HashSet<String>(Arrays.asList(BOB, SPAMMER, STRANGER)), numbers(db.getBlockedInboxSmsManualSEARCH()));
		db.deleteBlockedKeyword("win");
		db.deleteBlockedKeyword("prize");
		// Without keywords SPAMMER falls back into the inbox, and only the blocked numbers remain.
		assertEquals(new HashSet<String>(Arrays.asList(BOB, STRANGER)), numbers(db.getBlockedInboxSmsManual()));
		assertEquals(2, db.getBlockedInboxSmsManualSEARCH().size());
		db.deleteBlockedPeople(BOB);
		db.deleteBlockedPeople(STRANGER);
		db.insertKeywords("win");
		db.insertKeywords("hey");
		// Bob's "hey" matches a keyword but he has a name; SPAMMER's "win a prize" matches and it
		// has none, so only it is found.
		assertEquals(new HashSet<String>(Arrays.asList(SPAMMER)), numbers(db.getBlockedInboxSmsManualSEARCH()));
	}

	@Test
	public void threadIdsMatchShortNumbersExactlyAndLongOnesByContainment() {
		// Five digits are matched exactly as a short code, so "9955555" gets a thread of its own.
		String shortCode = db.getThread_id("55555");
		assertNotEquals(shortCode, db.getThread_id("9955555"));
		assertEquals(shortCode, db.getThread_id("55555"));
		// A longer number joins a thread whose number contains it, and the thread keeps the first
		// number as its name.
		String international = db.getThread_id("+910123456789");
		assertEquals(international, db.getThread_id("0123456789"));
		assertEquals("+910123456789", db.getThread_name(international));

		// Rows inserted without a thread id, which setThread_idExistingSMS fills in; with dates 1,
		// 2, 3 and getAllRecs listing newest first, index 0 is the "555" row.
		db.insertSMSData(null, "1", null, "0", "+910123456789", "a", "1", "1", null);
		db.insertSMSData(null, "1", null, "0", "0123456789", "b", "2", "1", null);
		db.insertSMSData(null, "1", null, "0", "555", "c", "3", "1", null);
		db.setThread_idExistingSMS();
		List<SmsInfo> all = db.getAllRecs();
		assertEquals(all.get(1).getThread_id(), all.get(2).getThread_id());
		// The two forms of the same long number share a thread; "555" stays apart.
		assertNotEquals(all.get(0).getThread_id(), all.get(1).getThread_id());
	}

	@Test
	public void importedNumbersThatContainOneAnotherShareOneThread() {
		// As SMSReceiver makes it for a message that comes during the import.
		db.getThread_id("+919876543210");
		// Newest first. 9876543210 and 919876543210 go into +919876543210; 0123456789 and
		// +910123456789, each just after one of those, are one thread too.
		String[] numbers = { "9876543210", "0123456789", "919876543210", "+910123456789", "+919876543210" };
		for (int i = 0; i < numbers.length; i++) {
			// Dates 20 down to 16, so the array runs from newest to oldest.
			db.insertSMSData(null, "1", null, "0", numbers[i], "m" + i, String.valueOf(20 - i), "1", null);
		}
		db.setThread_idExistingSMS();
		for (SmsInfo sms : db.getAllRecs()) {
			// A new message from the number joins the thread of the imported ones.
			assertEquals(sms.getNumber(), sms.getThread_id(), db.getThread_id(sms.getNumber()));
		}
		// The pair 0123456789 and +910123456789 is named after the full form.
		assertEquals("+910123456789", db.getThread_name(db.getThread_id("0123456789")));
	}

	@Test
	public void keywordsAreStrippedAndMatchedWithoutCase() {
		// Punctuation is stripped before storing: "50% off!" is kept as "50 off", and "!? !",
		// which leaves nothing but spaces, is not kept at all.
		db.insertKeywords("50% off!");
		db.insertKeywords("Win");
		db.insertKeywords("!? !");
		assertEquals(Arrays.asList("50 off", "Win"), db.getBlockedKeywords());
		assertTrue(db.checkKeywordRec("WIN a car"));
		assertTrue(db.checkKeywordRec("get 50 OFF today"));
		// Matching looks for the keyword inside the message: "wi" is part of "Win" but does not
		// contain it.
		assertFalse(db.checkKeywordRec("wi"));
		db.insertBlockedPeople("9876543210", "Ann");
		// A blocked number matches whether the checked number contains it or is contained in it;
		// "1234" is neither.
		assertTrue(db.checkPeopleRec("+919876543210"));
		assertTrue(db.checkPeopleRec("76543210"));
		assertFalse(db.checkPeopleRec("1234"));
		// Deleting by a fragment, its last four digits, removes the entry.
		db.deleteBlockedPeople("3210");
		assertFalse(db.checkPeopleRec("9876543210"));
	}

	@Test
	public void conversationPagesCountFromTheOldest() {
		for (int i = 0; i < 12; i++) {
			store(ANNA, "m" + i, "1", "0", "1", "Anna", (20 - i) * HOUR);
		}
		String thread = db.getThread_id(ANNA);
		// Messages m0 to m11, oldest first: with "2" and "12" ten rows come back starting at m2,
		// and with "-8" all twelve.
		List<SmsInfo> newest = db.getConversationsLimit(thread, "2", "12");
		assertEquals(10, newest.size());
		assertEquals("m2", newest.get(0).getBody());
		assertEquals(12, db.getConversationsLimit(thread, "-8", "12").size());
		db.insertKeywords("m1");
		// The keyword "m1" is contained in m1, m10 and m11, so those three are blocked and the
		// other 12 - 3 = 9 remain.
		assertEquals(Arrays.asList("m1", "m10", "m11"), bodies(db.getConversationsBlocked(thread)));
		assertEquals(9, db.getConversationsNotBlockedLimit(thread, "0", "12").size());
	}

	private static List<String> bodies(List<SmsInfo> rows) {
		List<String> bodies = new ArrayList<String>();
		for (SmsInfo row : rows) {
			bodies.add(row.getBody());
		}
		return bodies;
	}

	@Test
	public void messagesQueuedDuringTheImportLandInTheirThread() throws Exception {
		prefs.edit().putString("existing_sms", "true").commit();
		Device.addContact("Anna", ANNA);
		// Fixed dates; Tom's row has no body, so the import leaves it out.
		Device.addSms("inbox", ANNA, "before", 1600000000000L, true);
		Device.addSms("inbox", TOM, null, 1600000000001L, true);
		// What an import the system killed had stored; the restarted one begins afresh.
		store(ANNA, "before", "1", "0", "1", "Anna", HOUR);
		// As SMSReceiver, FragmentConversation and Compose queue messages during the import.
		db.insertNewSMSData("1", null, "0", ANNA, "received meanwhile", "1700000000001", "0", "Anna");
		db.insertSentSMSData("2", null, "0", ANNA, "sent meanwhile", "1700000000000", "1", "Anna");
		// Running the service performs the import and posts notification 1234 with an icon.
		context.startService(new Intent(context, BackgroundProcessService.class));
		Device.runServices();
		assertNotNull(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1234).getSmallIcon());

		List<SmsInfo> thread = db.getConversations(db.getThread_id(ANNA));
		// The thread is ordered by date: "sent meanwhile" (ending 000) comes before "received
		// meanwhile" (ending 001), and the restarted import does not double "before".
		assertEquals(Arrays.asList("before", "sent meanwhile", "received meanwhile"), bodies(thread));
		// Three rows in all, since Tom's body-less row produced none.
		assertEquals(3, db.getAllRecs().size());
		SmsInfo sent = thread.get(1);
		assertEquals(ANNA, sent.getNumber());
		assertEquals("1700000000000", sent.getDate());
		assertEquals("2", sent.getType());
		// A sent message is stored read; a received one from a contact is stored unread and not
		// spam.
		assertEquals("1", sent.getRead());
		SmsInfo received = thread.get(2);
		assertEquals("1", received.getType());
		assertEquals("0", received.getRead());
		assertEquals("0", received.getSpam());
		// Both queues are emptied once their messages are merged.
		assertEquals(0, db.getAllNewSms().size());
		assertEquals(0, db.getAllSentSms().size());
	}
}
