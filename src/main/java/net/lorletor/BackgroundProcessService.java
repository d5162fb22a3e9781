package net.lorletor;

import android.app.Notification;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

/**
 * Copies every message from the SMS content provider into the local database, then applies pending
 * deletions and pending received or sent messages. It records completion in shared preferences and
 * stops itself.
 */
public class BackgroundProcessService extends Service {
	
	
	public static final String PREFS_NAME = "UserCredentials";
	
	private static final String TAG = "HelloService";
	
	private boolean isRunning = false;
	// Set when this service's import thread starts; a later start does not begin a second one.
	private boolean importing = false;
	private SharedPreferences settings;
	private SharedPreferences.Editor edit;
	DatabaseHandler db;

	
	@Override
	public void onCreate() {
		Log.i(TAG, "Service onCreate");
		isRunning = true;
		db = new DatabaseHandler(this);
		settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Service onStartCommand");
		Notification noti = new Notification.Builder(getApplicationContext())
		.setSmallIcon(R.drawable.ic_launcher)
		.build();
		// Foreground status keeps the process at high priority while the import thread runs. Id
		// 1234 is the notification id passed to startForeground.
		startForeground(1234, noti);
		
		// Another start while the import runs adds nothing; once it is done there is nothing to do.
		if (settings.getString("background_process_complete", null) != null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		if (importing) {
			return START_STICKY;
		}
		importing = true;
		
		//Creating new thread for my service
		new Thread(new Runnable() {
		@Override
		public void run() 
		{
			// A run the system restarts after killing the service begins again from empty tables.
			db.deleteImportedSms();
			Uri uri = Uri.parse("content://sms/");
			Cursor c = getContentResolver().query(uri, null, null, null, null);
			// All arrays are sized to the full row count. Rows with a null address leave their
			// slots null, and those slots still reach insertSMSData below.
			String[] s_id = new String[c.getCount()];
			String[] ss = new String[c.getCount()];
			String[] type = new String[c.getCount()];
			String[] status = new String[c.getCount()];
			String[] spam = new String[c.getCount()];
			String[] number = new String[c.getCount()];
			String[] body = new String[c.getCount()];
			String [] date = new String[c.getCount()];
			String[] read = new String[c.getCount()];
			String[] senders_name = new String[c.getCount()];
			if (c.moveToFirst()) {
				for (int i = 0; i < c.getCount(); i++) {
					// A row that cannot be read, such as one without a body, keeps a null spam
					// slot, so insertSMSData stores nothing for it and the import goes on.
					try {
					if(c.getString(c.getColumnIndexOrThrow("address"))!=null){
						type[i] = c.getString(c.getColumnIndexOrThrow("type")).toString();
						status[i] = c.getString(c.getColumnIndexOrThrow("status")).toString();
						
						if (c.getString(c.getColumnIndexOrThrow("address")) == null) {
							number[i] = null;
						} else {
							number[i] = c.getString(c.getColumnIndexOrThrow("address")).toString();
							// Spaces, parentheses and hyphens are removed so the same contact
							// matches however it was formatted. For example, "+1 (555) 123-4567"
							// becomes "+15551234567".
							number[i] = number[i].trim().replaceAll(" ", "");
							number[i] = number[i].replaceAll("[()]", "");
							number[i] = number[i].replaceAll("-", "");
				
						}
						
						body[i] = c.getString(c.getColumnIndexOrThrow("body")).toString();
						date[i] = c.getString(c.getColumnIndexOrThrow("date")).toString();
						read[i] = c.getString(c.getColumnIndexOrThrow("read")).toString();

						// Any lookup failure counts as an unknown sender, so the message is marked
						// as spam below.
						try{
							senders_name[i] = getContactName(getApplicationContext() , number[i]);
						}catch (Exception e) {
							senders_name[i] = null;
						}
					    
						
						// Senders not in contacts are marked as spam
						if(senders_name[i]==null){
							spam[i] = "1";	
						}else{
							spam[i] = "0";
						}
					}
					} catch (Exception e) {
						e.printStackTrace();
					}
					c.moveToNext();
				}
			}
			c.close();
			
			
			/*******************First time table setup********************/
			
			// Inserting data one by one			
			for(int j =0;j<s_id.length;j++){
				// Thread id is null on this first import. setThread_idExistingSMS runs only after
				// every row is inserted and blank numbers are deleted.
				db.insertSMSData(null, type[j], status[j], spam[j], number[j], body[j], date[j], read[j], senders_name[j]);
			}

			db.deleteBlankNumber();
			db.setThread_idExistingSMS();

			
			/*******************Delete sms from database********************/
			ArrayList<String> ToBeDeleted = db.getTempDeleted();
			if(ToBeDeleted.size()!=0){
				for(int k=0;k<ToBeDeleted.size();k++){
					// Each entry from getTempDeleted is resolved to a thread id by getThread_id
					// before deleteSms is called.
					db.deleteSms(db.getThread_id(ToBeDeleted.get(k)));
				}
			}
			db.tempdeleteSms();
			
			/*******************Insert new receive sms in database********************/
			ArrayList<SmsInfo> ToBeInserted =  db.getAllNewSms();
			//Inserting new data
			if(ToBeInserted.size()!=0){
				for(int k=0;k<ToBeInserted.size();k++){
					// The thread id is looked up by number before inserting, so the message is
					// stored with that id.
					String thread = db.getThread_id(ToBeInserted.get(k).getNumber());
					db.insertSMSData(thread, "1", null, ToBeInserted.get(k).getSpam(), ToBeInserted.get(k).getNumber(), ToBeInserted.get(k).getBody(), String.valueOf(ToBeInserted.get(k).getDate()), "0", getContactName(getApplicationContext() , ToBeInserted.get(k).getNumber()));
				}
			}
			db.DeletetempNewSms();
			
			
			/*******************Inserting new send sms in database********************/
			ArrayList<SmsInfo> ToBeInsertedSentSms =  db.getAllSentSms();
			//Inserting new data
			if(ToBeInsertedSentSms.size()!=0){
				for(int k=0;k<ToBeInsertedSentSms.size();k++){
					String thread = db.getThread_id(ToBeInsertedSentSms.get(k).getNumber());
					db.insertSMSData(thread, ToBeInsertedSentSms.get(k).getType(), null, ToBeInsertedSentSms.get(k).getSpam(), ToBeInsertedSentSms.get(k).getNumber(), ToBeInsertedSentSms.get(k).getBody(), String.valueOf(ToBeInsertedSentSms.get(k).getDate()), ToBeInsertedSentSms.get(k).getRead(), getContactName(getApplicationContext() , ToBeInsertedSentSms.get(k).getNumber()));
				}
			}
			db.DeletetempSentSms();
			
			// commit() writes synchronously, so the flag is persisted before stopSelf ends the
			// service.
			edit = settings.edit();
			edit.putString("background_process_complete", "true");
			edit.commit();
			stopSelf();
		}
		}).start();

		// START_STICKY lets the system recreate the service after it is killed. onStartCommand
		// then runs again and the whole import thread starts over, from empty tables.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		Log.i(TAG, "Service onBind");
		return null;
	}
	
	@Override
	public void onDestroy() {
		isRunning = false;
		Log.i(TAG, "Service onDestroy");
	}

	
	
	/**
	 * Returns the display name of the first contact matching the number. Returns null when nothing
	 * matches or the query gives no cursor. The number is URI-encoded before it is appended to the
	 * filter URI.
	 */
	public String getContactName(Context context, String phoneNumber) {
		   ContentResolver cr = context.getContentResolver();
		   Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		   Cursor cursor = cr.query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		   if (cursor == null) {
		       return null;
		   }
		   String contactName = null;
		   if(cursor.moveToFirst()) {
		       contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		   }
		   if(cursor != null && !cursor.isClosed()) {
		       cursor.close();
		   }
		   return contactName;
		}
	
}
