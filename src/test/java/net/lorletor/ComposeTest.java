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
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Compose: recipients, their plates, the thread of one recipient, sending. */
public class ComposeTest extends AppTest {

	static final String ANNA = "+4915112345678";
	String thread;

	@Before
	public void contacts() {
		imported();
		Device.addContact("Anna", ANNA);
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
		Compose compose = compose(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", ANNA, null)));
		assertEquals("Anna", text(compose, R.id.txt_Title));
		assertEquals(2, compose.conversation.size());
		((EditText) compose.findViewById(R.id.edt_smstext)).setText("Lunch?");
		assertEquals("154", text(compose, R.id.txt_limit));
		compose.findViewById(R.id.btn_send).performClick();
		assertEquals(ANNA, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
		Device.radio(Activity.RESULT_OK);

		assertEquals("Lunch?", db.getConversations(thread).get(2).getBody());
		assertEquals("2", db.getConversations(thread).get(2).getType());
		Cursor sent = context.getContentResolver().query(Uri.parse("content://sms/"), null, "type = 2 AND body = ?", new String[] { "Lunch?" }, null);
		assertEquals(1, sent.getCount());
		assertEquals(3, compose.conversation.size());
	}

	@Test
	public void sendingWithoutRecipientShowsAToast() {
		Compose compose = compose(new Intent());
		((EditText) compose.findViewById(R.id.edt_smstext)).setText("Hello");
		compose.findViewById(R.id.btn_send).performClick();
		assertEquals("Please choose a recipient", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
	}

	@Test
	public void recipientsComeFromTypingAutocompleteAndPickerAndTwoTapsRemoveThem() {
		Uri tom = Device.addContact("Tom", "+4917098765432");
		Compose compose = compose(new Intent());
		compose.receiverAddressFieldAutoComplete.setText("5551234");
		compose.receiverAddressFieldAutoComplete.requestFocus();
		compose.findViewById(R.id.edt_smstext).requestFocus();
		assertEquals("5551234", compose.addresses.get(0));

		compose.receiverAddressFieldAutoComplete.setText("ann");
		ListAdapter suggestions = compose.receiverAddressFieldAutoComplete.getAdapter();
		assertEquals(1, suggestions.getCount());
		suggestions.getView(0, null, compose.lin_lay_contact).findViewById(R.id.relay_item).performClick();
		assertEquals(ANNA, compose.addresses.get(1));

		compose.findViewById(R.id.imageBack).performClick();
		Intent pick = shadowOf(compose).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tom));
		assertEquals("+4917098765432", compose.addresses.get(2));
		assertEquals("Tom", compose.names.get(2));

		((EditText) compose.findViewById(R.id.edt_smstext)).setText("Party at 8");
		compose.findViewById(R.id.btn_send).performClick();
		for (int code = 1; code <= 3; code++) {
			assertNotNull(PendingIntent.getBroadcast(compose, code,
					new Intent("SMS_SENT").setPackage(compose.getPackageName()), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE));
		}

		// The number plate: a tap marks it, a second removes it.
		compose.findViewById(compose.contactCount * 2).performClick();
		compose.findViewById(compose.contactCount * 2).performClick();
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
		Compose compose = compose(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", ANNA, null)));
		store(ANNA, "are you there?", "1", "0", "0", "Anna", 0);
		context.sendBroadcast(new Intent("unique_name").putExtra("message", thread));
		Device.idle();
		assertEquals(3, compose.conversation.size());
		assertEquals("are you there?", compose.conversation.get(2).getBody());
	}
}
