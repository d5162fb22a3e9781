/*
 * Drives deletion from the swipe menu of the inbox and of the Search activity, checking
 * lorletor.db, the device SMS store and the list counts. A delete made before the first import
 * ends is queued, and the import run by Device.runServices then leaves the deleted threads out.
 * Search is started from the inbox's imageBack button and built from that started intent. Its
 * result is fed back to MainActivity with receiveResult, which refreshes the inbox or opens a
 * conversation.
 */
package net.lorletor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import net.lorletor.device.Device;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Deleting a conversation by its swipe menu, and searching messages. */
public class InboxActionsTest extends AppTest {

	static final String ANNA = "+4915112345678";

	/**
	 * Counts the device store's rows for one address and closes the cursor.
	 */
	private int storeRows(String address) {
		Cursor c = context.getContentResolver().query(Uri.parse("content://sms/"), null,
				"address = ?", new String[] { address }, null);
		int rows = c.getCount();
		c.close();
		return rows;
	}

	/** Swipes the row left and taps its delete item. */
	private void swipeDelete(ListView list, int position) {
		Device.idle();
		// A horizontal drag from x 400 to 40, 20 pixels below the row's top, opens its menu; child
		// 1 of the row is the delete item, found by position.
		swipe(list, 400, list.getChildAt(position).getTop() + 20, 40, list.getChildAt(position).getTop() + 20);
		((ViewGroup) list.getChildAt(position)).getChildAt(1).performClick();
		Device.idle();
	}

	@Test
	public void swipeDeletesTheThreadFromDatabaseAndStore() {
		imported();
		Device.addContact("Anna", ANNA);
		Device.addSms("inbox", ANNA, "hello", System.currentTimeMillis() - HOUR, true);
		// Anna's thread is the newest (1 hour back, against Tom's 2), so it is row 0.
		String thread = store(ANNA, "hello", "1", "0", "1", "Anna", HOUR);
		store("+4917098765432", "keep", "1", "0", "1", "Tom", 2 * HOUR);
		MainActivity main = main();
		ListView inbox = (ListView) main.findViewById(R.id.list);
		swipeDelete(inbox, 0);
		// Deleting clears the thread from both lorletor.db and the store, leaving Tom's row.
		assertEquals(0, db.getConversations(thread).size());
		assertEquals(0, storeRows(ANNA));
		assertEquals(1, inbox.getAdapter().getCount());
	}

	@Test
	public void deletingWhileImportingIsQueuedAndTheImportLeavesItOut() throws Exception {
		String bob = "+4916011112222";
		// Without imported() the first import has not run, so the inbox is built from the device
		// store.
		Device.addContact("Anna", ANNA);
		Device.addContact("Tom", "+4917098765432");
		Device.addContact("Bob", bob);
		Device.addSms("inbox", ANNA, "hello", System.currentTimeMillis() - HOUR, true);
		Device.addSms("inbox", "+4917098765432", "keep", System.currentTimeMillis() - 2 * HOUR, true);
		Device.addSms("inbox", bob, "bye", System.currentTimeMillis() - 3 * HOUR, true);
		MainActivity main = main();
		ListView inbox = (ListView) main.findViewById(R.id.list);
		swipeDelete(inbox, 0);
		assertEquals(2, inbox.getAdapter().getCount());
		// The store loses Anna's row at once, even though the import has not run yet.
		assertEquals(0, storeRows(ANNA));
		// Shown again, the inbox still leaves it out; so after a delete in Search.
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 0, 0);
		Device.idle();
		assertEquals(2, ((ListView) main.findViewById(R.id.list)).getAdapter().getCount());
		// Bob's message is placed in lorletor.db so the search for "bye" has a row to delete.
		store(bob, "bye", "1", "0", "1", "Bob", 3 * HOUR);
		main.findViewById(R.id.imageBack).performClick();
		Intent start = shadowOf(main).getNextStartedActivity();
		Search search = Robolectric.buildActivity(Search.class, start).setup().get();
		((EditText) search.findViewById(R.id.edt_search)).setText("bye");
		swipeDelete((ListView) search.findViewById(R.id.list), 0);
		// A cancelled result still refreshes the inbox, which is now down to Tom's thread.
		shadowOf(main).receiveResult(start, Activity.RESULT_CANCELED, null);
		Device.idle();
		assertEquals(1, ((ListView) main.findViewById(R.id.list)).getAdapter().getCount());
		Device.runServices();
		// The import skips both deleted threads, so only Tom's "keep" row is in lorletor.db, and
		// the delete queue is emptied.
		assertEquals(1, db.getAllRecs().size());
		assertEquals("keep", db.getAllRecs().get(0).getBody());
		assertEquals(0, db.getTempDeleted().size());
	}

	@Test
	public void searchFindsOneMessageANumberAndOpensItsConversation() {
		imported();
		Device.addContact("Anna", ANNA);
		// Anna's older message; its thread id is the one the search result has to return.
		String anna = store(ANNA, "lunch at noon", "1", "0", "0", "Anna", 3 * HOUR);
		store(ANNA, "see you at LUNCH", "1", "0", "1", "Anna", 2 * HOUR);
		store("+4917098765432", "lunch?", "1", "0", "1", "Tom", 4 * HOUR);
		// A short code inside Anna's number is another sender.
		store("12345", "your lunch voucher", "1", "0", "1", "Canteen", 5 * HOUR);
		Device.addSms("inbox", ANNA, "see you at LUNCH", System.currentTimeMillis() - 2 * HOUR, true);
		Device.addSms("inbox", "12345", "your lunch voucher", System.currentTimeMillis() - 5 * HOUR, true);
		// A spam-flagged sender, reached only by the blocked-list search further down.
		String spam = store("+4930555000111", "lunch deal", "1", "1", "0", null, HOUR);
		MainActivity main = main();
		main.findViewById(R.id.imageBack).performClick();
		Intent start = shadowOf(main).getNextStartedActivity();
		// The started Search carries the current screen's class name as its type.
		assertEquals("net.lorletor.FragmentMainSMS", start.getStringExtra("type"));

		Search search = Robolectric.buildActivity(Search.class, start).setup().get();
		((EditText) search.findViewById(R.id.edt_search)).setText("Lunch");
		ListView results = (ListView) search.findViewById(R.id.list);
		assertEquals(3, results.getAdapter().getCount());
		// Tapping a result returns its thread id and finishes Search.
		results.performItemClick(null, 0, 0);
		Intent result = shadowOf(search).getResultIntent();
		assertEquals(anna, result.getStringExtra("thread_id"));
		assertTrue(search.isFinishing());

		shadowOf(main).receiveResult(start, Activity.RESULT_OK, result);
		Device.idle();
		// The conversation is on top of main's stack, titled Anna, and opening it marked her first
		// message read.
		assertEquals("net.lorletor.FragmentConversation", main.mStack.peek());
		assertEquals("Anna", text(main, R.id.txt_Title));
		assertEquals("1", db.getConversations(anna).get(0).getRead());

		// Deleting leaves the other results; back on the inbox, the deleted thread is gone.
		main.onBackPressed();
		Device.idle();
		main.findViewById(R.id.imageBack).performClick();
		start = shadowOf(main).getNextStartedActivity();
		search = Robolectric.buildActivity(Search.class, start).setup().get();
		((EditText) search.findViewById(R.id.edt_search)).setText("lunch");
		results = (ListView) search.findViewById(R.id.list);
		// Index 2 is the canteen's result; deleting it removes the 12345 store rows yet keeps
		// Anna's, though 12345 occurs in her number.
		swipeDelete(results, 2);
		assertEquals(2, results.getAdapter().getCount());
		assertEquals(0, storeRows("12345"));
		assertEquals(1, storeRows(ANNA));
		shadowOf(main).receiveResult(start, Activity.RESULT_CANCELED, null);
		Device.idle();
		// Back on the inbox, Anna's and Tom's threads remain.
		assertEquals(2, ((ListView) main.findViewById(R.id.list)).getAdapter().getCount());

		// A Search typed as the blocked list finds the spam message, and deleting it empties that
		// thread in lorletor.db.
		Search blocked = Robolectric.buildActivity(Search.class,
				new Intent().putExtra("type", "net.lorletor.FragmentBlockedList")).setup().get();
		((EditText) blocked.findViewById(R.id.edt_search)).setText("lunch");
		ListView found = (ListView) blocked.findViewById(R.id.list);
		assertEquals(1, found.getAdapter().getCount());
		swipeDelete(found, 0);
		assertEquals(0, db.getConversations(spam).size());
	}
}
