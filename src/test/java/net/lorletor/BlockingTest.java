/*
 * Drives the blocking screens through MainActivity the way a user would. The drawer opens the
 * Blocked list, and its buttons open blocked people and blocked keywords. Results are checked in
 * the shown views, in mStack and in lorletor.db through DatabaseHandler. Each test starts from the
 * imported state so the screens read the database, and calls Device.idle after each action before
 * checking.
 */
package net.lorletor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.lorletor.device.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The blocked list, blocked people and blocked keywords. */
public class BlockingTest extends AppTest {

	/**
	 * The picker test adds Bob as "+49 160 1111-2222" and still expects checkPeopleRec to find
	 * this compact form.
	 */
	static final String BOB = "+4916011112222";

	/**
	 * Drawer row 1 maps through MainActivity.showScreen to SCREENS[1], the Blocked list.
	 */
	private MainActivity blockedList() {
		MainActivity main = main();
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
		Device.idle();
		return main;
	}

	/**
	 * Whatever fragment sits in the content frame, cast to the type the caller assigns it to.
	 */
	private <T> T shown(MainActivity main) {
		@SuppressWarnings("unchecked")
		T fragment = (T) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		return fragment;
	}

	@Test
	public void blockedListShowsBlockedAndSpamThreadsAndLeadsOn() {
		imported();
		Device.addContact("Bob", BOB);
		db.insertBlockedPeople(BOB, "Bob");
		String bob = null;
		// Eleven unread inbox messages in one thread: with i from 0 to 10, "buy now 0" is 20 hours
		// old and "buy now 10" is 10 hours old.
		for (int i = 0; i < 11; i++) {
			bob = store(BOB, "buy now " + i, "1", "0", "0", "Bob", (20 - i) * HOUR);
		}
		// A spam message from an unknown number is expected as the second row, while Tom's
		// ordinary message is left out.
		store("+4930555000111", "win a prize", "1", "1", "1", null, HOUR);
		store("+4917098765432", "hello", "1", "0", "1", "Tom", HOUR);
		MainActivity main = blockedList();
		assertEquals("Blocked", text(main, R.id.txt_Title));
		ListView list = (ListView) main.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// The test does not fix the row order, so it finds Bob's row either way.
		int row = ((SmsInfo) list.getAdapter().getItem(0)).getThread_id().equals(bob) ? 0 : 1;
		View bobRow = list.getAdapter().getView(row, null, list);
		assertEquals("Bob", ((TextView) bobRow.findViewById(R.id.txt_sender_name)).getText().toString());
		// Bob's messages were stored with read "0", so the unread marker shows.
		assertEquals(View.VISIBLE, bobRow.findViewById(R.id.img_read).getVisibility());

		list.performItemClick(null, row, row);
		Device.idle();
		FragmentConversation conversation = shown(main);
		// The drawer screen stays at the bottom of mStack, with the conversation pushed above it.
		assertEquals(Arrays.asList("net.lorletor.FragmentBlockedList", "net.lorletor.FragmentConversation"), main.mStack);
		assertEquals("buy now 0", conversation.conversation.get(0).getBody());
		assertEquals("1", db.getConversations(bob).get(0).getRead());
		// Pulled down, the blocked contact's messages all stay.
		list = (ListView) main.findViewById(R.id.list);
		list.setSelection(0);
		Device.idle();
		swipe(list, 100, 20, 100, 600);
		assertEquals(11, conversation.conversation.size());

		// Back pops the conversation from both stacks, leaving the Blocked list with its buttons.
		main.onBackPressed();
		Device.idle();
		main.findViewById(R.id.btn_blocked_people).performClick();
		Device.idle();
		assertTrue(shown(main) instanceof FragmentBlockedPeople);
		assertEquals("net.lorletor.FragmentBlockedPeople", main.mStack.peek());
		main.onBackPressed();
		Device.idle();
		main.findViewById(R.id.btn_blocked_keywords).performClick();
		Device.idle();
		assertTrue(shown(main) instanceof FragmentBlockedKeywords);
		// Only the Blocked list and the keywords screen remain, which shows that back popped the
		// people screen from mStack.
		assertEquals(2, main.mStack.size());
	}

	private MainActivity people() {
		MainActivity main = blockedList();
		main.findViewById(R.id.btn_blocked_people).performClick();
		Device.idle();
		return main;
	}

	/**
	 * The people screen's add button shares the keyword screen's id; it must start a contact pick,
	 * whose result is fed back with the given contact.
	 */
	private void pick(MainActivity main, Uri contact) {
		main.findViewById(R.id.img_add_keyword).performClick();
		Intent picker = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(contact));
		Device.idle();
	}

	@Test
	public void blockedPeopleAreAddedByPickerAndRemovedByTheirButton() {
		imported();
		Uri bob = Device.addContact("Bob", "+49 160 1111-2222");
		MainActivity main = people();
		pick(main, bob);
		FragmentBlockedPeople people = shown(main);
		// For a number not yet blocked, the dialog offers to block.
		assertEquals("Block Bob", ((TextView) people.view.findViewById(R.id.txt_block_user_name)).getText().toString());
		people.view.findViewById(R.id.btn_accept).performClick();
		assertTrue(db.checkPeopleRec(BOB));
		ListView list = (ListView) main.findViewById(R.id.list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Bob", ((TextView) row.findViewById(R.id.txt_word)).getText().toString());

		pick(main, bob);
		// Picking an already blocked contact offers to unblock instead. Declining keeps him, and
		// the row's remove button unblocks him.
		assertEquals("Unblock Bob", ((TextView) people.view.findViewById(R.id.txt_block_user_name)).getText().toString());
		people.view.findViewById(R.id.btn_decline).performClick();
		row.findViewById(R.id.btn_remove).performClick();
		assertFalse(db.checkPeopleRec(BOB));
		// Footer views count in the adapter, so they are subtracted before checking for an empty
		// list.
		assertEquals(0, list.getAdapter().getCount() - list.getFooterViewsCount());

		pick(main, Device.addContact("No Phone", null));
		assertEquals("Please choose a contact with a phone number", ShadowToast.getTextOfLatestToast());
	}

	private void addKeyword(MainActivity main, String word) {
		main.findViewById(R.id.img_add_keyword).performClick();
		((EditText) main.findViewById(R.id.edt_keywords)).setText(word);
		main.findViewById(R.id.btn_add).performClick();
		Device.idle();
	}

	@Test
	public void keywordsAreStrippedUniqueAndFreeUpToFive() {
		imported();
		MainActivity main = blockedList();
		main.findViewById(R.id.btn_blocked_keywords).performClick();
		Device.idle();
		// "Free!!" is stored as "Free". "#$%&" has nothing left after stripping, so nothing is
		// stored for it.
		addKeyword(main, "Free!!");
		addKeyword(main, "#$%&");
		assertEquals(Arrays.asList("Free"), db.getBlockedKeywords());
		// Duplicates are found ignoring case, so "FREE" is refused.
		addKeyword(main, "FREE");
		assertEquals("This keyword is already blocked", ShadowToast.getTextOfLatestToast());
		for (String word : new String[] { "win", "prize", "50% off", "loan" }) {
			addKeyword(main, word);
		}
		// "50% off" loses its percent sign but keeps its space.
		assertEquals(Arrays.asList("Free", "win", "prize", "50 off", "loan"), db.getBlockedKeywords());

		// The sixth keyword is refused at five, and the accept button turns into Upgrade, leading
		// to Premium.
		addKeyword(main, "casino");
		assertEquals(5, db.countKeywordRec());
		FragmentBlockedKeywords keywords = shown(main);
		assertEquals("Upgrade", ((TextView) keywords.view.findViewById(R.id.btn_accept)).getText().toString());
		keywords.view.findViewById(R.id.btn_accept).performClick();
		Device.idle();
		assertTrue(shown(main) instanceof FragmentPremium);
		assertEquals("net.lorletor.FragmentPremium", main.mStack.peek());

		main.onBackPressed();
		Device.idle();
		ListView list = (ListView) main.findViewById(R.id.list);
		// Row 1 is "win", the second keyword added, so rows follow insertion order.
		list.getAdapter().getView(1, null, list).findViewById(R.id.btn_remove).performClick();
		assertEquals(Arrays.asList("Free", "prize", "50 off", "loan"), db.getBlockedKeywords());
	}
}
