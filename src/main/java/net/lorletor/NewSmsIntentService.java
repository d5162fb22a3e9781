package net.lorletor;

import android.app.IntentService;
import android.content.Intent;

/**
 * Started by SMSReceiver for each received message: tells the open screens that a message came
 * ("unique_name" broadcast, thread id in "message"), then releases the receiver's wake lock.
 */
public class NewSmsIntentService extends IntentService {

	public NewSmsIntentService() {
		super("NewSmsIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent message = new Intent("unique_name");
		message.putExtra("message", intent.getStringExtra("Thread_id"));
		sendBroadcast(message);
		SMSReceiver.completeWakefulIntent(intent);
	}
}
