/*
 * The phone and the system around the app when Robolectric runs it: registers the SMS and contacts
 * stand-ins, plays the radio (fires the recorded sent intents, delivers incoming messages as GSM
 * deliver PDUs) and does what Robolectric only records (runs started services, lets background
 * work finish).
 */
package net.lorletor.device;

import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.telephony.SmsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

public final class Device {

	private static int reference;

	private Device() {
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Registers the stores; AsyncTasks then run their background part at once, in order. */
	public static void install() {
		Robolectric.setupContentProvider(SmsStore.class, "sms");
		Robolectric.setupContentProvider(ContactsStore.class, "com.android.contacts");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		installRadio();
		// SmsManager is one object for the whole run: the radio starts with nothing sent.
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
	}

	/**
	 * The phone's SMS service, which SmsManager asks for the subscription to send on: one SIM,
	 * subscription 1, no IMS. Sending itself is recorded by Robolectric's SmsManager.
	 */
	@SuppressWarnings("unchecked")
	private static void installRadio() {
		try {
			Class<?> sms = Class.forName("com.android.internal.telephony.ISms");
			Binder binder = new Binder();
			Object radio = Proxy.newProxyInstance(sms.getClassLoader(), new Class<?>[] { sms },
					(proxy, method, args) -> {
						Class<?> type = method.getReturnType();
						if (method.getName().equals("getPreferredSmsSubscription")) {
							return 1;
						}
						if (method.getName().equals("asBinder")) {
							return binder;
						}
						return type == boolean.class ? Boolean.FALSE
								: type == int.class ? 0 : type == long.class ? 0L : null;
					});
			ShadowServiceManager.addBinderService("isms", (Class<? extends IInterface>) sms,
					(IInterface) radio);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Adds a contact; a null number makes one without a phone. Returns the contact's URI. */
	public static Uri addContact(String name, String number) {
		ContentValues values = new ContentValues();
		values.put("display_name", name);
		values.put("number", number);
		return context().getContentResolver().insert(Uri.parse("content://com.android.contacts/contacts"), values);
	}

	/** Puts a message into the SMS store's inbox or sent box, as if it came or went at date. */
	public static void addSms(String box, String address, String body, long date, boolean read) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("date", date);
		values.put("read", read ? 1 : 0);
		context().getContentResolver().insert(Uri.parse("content://sms/" + box), values);
	}

	/** The radio receives a message: the SMS_RECEIVED broadcast with one deliver PDU a part. */
	public static void receiveSms(String from, String body) {
		int parts = (body.length() + 66) / 67;
		byte[][] pdus = new byte[Math.max(parts, 1)][];
		reference++;
		for (int i = 0; i < pdus.length; i++) {
			String text = pdus.length == 1 ? body : body.substring(i * 67, Math.min(body.length(), (i + 1) * 67));
			pdus[i] = deliverPdu(from, text, pdus.length == 1 ? null : new int[] { reference, pdus.length, i + 1 });
		}
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", pdus);
		intent.putExtra("format", "3gpp");
		context().sendOrderedBroadcast(intent, null);
		idle();
	}

	/** An SMS-DELIVER PDU with UCS-2 text, sent now; part = {reference, count, sequence} or null. */
	static byte[] deliverPdu(String from, String text, int[] part) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no SMSC
		pdu.write(part == null ? 0x04 : 0x44); // SMS-DELIVER, no more messages, user data header
		String digits = from.replace("+", "");
		pdu.write(digits.length());
		pdu.write(from.startsWith("+") ? 0x91 : 0x81);
		writeSemiOctets(pdu, digits);
		pdu.write(0x00); // protocol
		pdu.write(0x08); // UCS-2
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		int[] fields = { now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
				now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0 };
		for (int field : fields) {
			writeSemiOctets(pdu, String.format("%02d", field));
		}
		byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
		if (part == null) {
			pdu.write(ud.length);
		} else {
			pdu.write(ud.length + 6);
			pdu.write(new byte[] { 5, 0, 3, (byte) part[0], (byte) part[1], (byte) part[2] }, 0, 6);
		}
		pdu.write(ud, 0, ud.length);
		return pdu.toByteArray();
	}

	private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
		for (int i = 0; i < digits.length(); i += 2) {
			int low = digits.charAt(i) - '0';
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			out.write((high << 4) | low);
		}
	}

	/**
	 * The radio reports on the last message sent: each part's sent intent with this result, but
	 * for those the app has cancelled since, which a radio cannot fire.
	 */
	public static void radio(int resultCode) {
		SmsManager manager = SmsManager.getDefault();
		List<PendingIntent> sent = new ArrayList<PendingIntent>(
				shadowOf(manager).getLastSentMultipartTextMessageParams().getSentIntents());
		for (PendingIntent pi : sent) {
			if (shadowOf(pi).isCanceled()) {
				continue;
			}
			context().sendOrderedBroadcast(shadowOf(pi).getSavedIntent(), null, null, null,
					resultCode, null, null);
		}
		idle();
	}

	/** Runs each service the app started, and waits for its work: the import, the new-SMS notice. */
	public static void runServices() throws InterruptedException {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Service service = run(intent);
			if (service instanceof IntentService) {
				Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
				shadowOf(looper).idle();
			} else {
				long end = System.currentTimeMillis() + 30000;
				while (context().getSharedPreferences("UserCredentials", 0)
						.getString("background_process_complete", null) == null
						&& System.currentTimeMillis() < end) {
					Thread.sleep(20);
				}
			}
			idle();
		}
	}

	@SuppressWarnings("unchecked")
	private static Service run(Intent intent) {
		try {
			Class<? extends Service> type = (Class<? extends Service>) Class
					.forName(intent.getComponent().getClassName());
			Service service = Robolectric.buildService(type, intent).create().get();
			service.onStartCommand(intent, 0, 1);
			return service;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets what the main thread has queued run. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The system starts the activity the given one started last, and returns it. */
	public static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		T activity = Robolectric.buildActivity(type, next).setup().get();
		idle();
		return activity;
	}
}
