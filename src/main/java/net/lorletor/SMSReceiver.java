package net.lorletor;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.SmsMessage;

import java.util.ArrayList;
import java.util.Random;

public class SMSReceiver extends WakefulBroadcastReceiver  {

	public ArrayList<SmsInfo> smsInfo;
	public static final String PREFS_NAME = "UserCredentials";
	private SharedPreferences settings;
	NotificationCompat.Builder builder;
	private NotificationManager mNotificationManager;
	public static final int NOTIFICATION_ID = 1;
	ArrayList<String> addresses;
	int read_count=0;
	DatabaseHandler db;
	String thread_id;
	@Override
	public void onReceive(Context mContext, Intent intent) {
		
		 if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
		        
		        smsInfo = new ArrayList<SmsInfo>();
		        addresses = new ArrayList<String>();
			
			 Bundle bundle = intent.getExtras();           
	        //---get the SMS message passed in---
	        SmsMessage[] msgs = null;
	        db=new DatabaseHandler(mContext);
	        settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	        String phone_number = "";
	        SmsMessage currentMessage=null;
	        String spam;
	        
	        if (bundle != null) 
	        {
	            //---retrieve the SMS message received---
	            Object[] pdus = (Object[]) bundle.get("pdus");            
	            currentMessage=null;
	            msgs = new SmsMessage[pdus.length];            
	            for (int i=0; i<pdus.length; i++){
	                msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);       
	                
	            }
	            
	
	            String merge_msg="";
	            for (int i=0; i<msgs.length; i++){            
	            	if(i==0)
	            		merge_msg=msgs[i].getDisplayMessageBody();
	            	else
	            		merge_msg=merge_msg+msgs[i].getDisplayMessageBody();
	                 phone_number=msgs[i].getDisplayOriginatingAddress();
	                 currentMessage=msgs[i];
	            }    
	            
	          // Senders not in the contacts are treated as spam
	          if(getContactName(mContext, phone_number)==null)
	          {
	        	  spam="1";
	          }else 
	        	  spam="0";
	            	 
	            if(!MyApplication.isActivityVisible())
	            {
	            	if(settings.getString("Manual", null)!=null)
	            	{
	            		if(!db.checkPeopleRec(phone_number))
	                	{
	            			if(spam.equalsIgnoreCase("0"))
	            			{
	            				call_notification(mContext,currentMessage,merge_msg);
	            				
	            			}else if(spam.equalsIgnoreCase("1"))
	            			{
	            				if(!db.checkKeywordRec(merge_msg))      			
	            					call_notification(mContext,currentMessage,merge_msg);
	            			}else
	            			{
	            				call_notification(mContext,currentMessage,merge_msg);
	            			
	            			}
	                		 
	                	}
	            	}
	            	else
	            	{
	            		if(spam.equalsIgnoreCase("0"))
	        			{
	            			if(!db.checkPeopleRec(phone_number))
	            			{
	            				call_notification(mContext,currentMessage,merge_msg);
	            			}
	        			}
	            	}
	             
	            }
	            
	            	thread_id=db.getThread_id(phone_number);
	            	 
    			    if(	(settings.getString("existing_sms", null)!=null)&&(settings.getString("background_process_complete", null)==null))
		   	    		db.insertNewSMSData("1",null,spam, phone_number, merge_msg, String.valueOf(currentMessage.getTimestampMillis()),"0",getContactName(mContext, phone_number));
	            	else
	            		
	            		db.insertSMSData(thread_id, "1",null,spam, phone_number, merge_msg, String.valueOf(currentMessage.getTimestampMillis()),"0",getContactName(mContext, phone_number));
	            	 
	        			 if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
	        			 {
	        				 ContentValues values = new ContentValues();  
	        				 values.put("address", phone_number);  
	        				 values.put("body", merge_msg);  
	        				   
	        				 mContext.getContentResolver().insert(Uri.parse("content://sms/inbox"), values); 
	        				 
	        			 }
	      
	        }  
	 		   
 		   Intent sendIntent = new Intent(mContext,
 					NewSmsIntentService.class);
 			 ComponentName comp = new ComponentName(mContext.getPackageName(),
 					NewSmsIntentService.class.getName());
 		 
 		   sendIntent.putExtra("Thread_id",thread_id);
 			 
 			   startWakefulService(mContext, (sendIntent.setComponent(comp)));
 			  setResultCode(Activity.RESULT_OK);
 			   
		   if(settings.getString("Auto", null)!=null)
	    	{
	    		smsInfo.clear();
	    		smsInfo.addAll(db.getAllInboxSms());
	    	}
	    	else
	    	{
	    		smsInfo.clear();
	    		smsInfo.addAll(db.getAllInboxSms());
	    	}
	    	
			 if(settings.getString("Manual", null)!=null)
			 {
				 smsInfo.clear();
				smsInfo.addAll(db.getAllInboxSmsManual());
			 }
			
		    else
		    {
		    	smsInfo.clear();
				smsInfo.addAll(db.getAllInboxSms());
		    }
		    
		    	read_count=0;
				for(int i=0;i<smsInfo.size();i++)
				{
						if(	smsInfo.get(i).getRead().equalsIgnoreCase("0"))
						{
								if(!addresses.contains(smsInfo.get(i).getNumber()))
								{
									read_count++;
									addresses.add(smsInfo.get(i).getNumber());
								}
						}
					}
				if(read_count>0)
				{
					BadgeUtils.setBadge(mContext, read_count);
					addresses.clear();
				}
				else
				{
					BadgeUtils.clearBadge(mContext);
				}
		
		 }
		
	}
	
	
	
	 /**
	    * Used to display the notification for a received message
	    */
	    public void call_notification(Context mContext,SmsMessage currentMessage,String merge_msg) {
	    
	    	 Intent succ = new Intent(mContext, MainActivity.class);
	        
	        Random rand = new Random(); 

	          int min=65;
	          
	          int n = min+rand.nextInt(16); 	
	        
	    // Create PendingIntent
	        PendingIntent pIntent = PendingIntent.getActivity(mContext, n, succ, 0);
	    	
			Notification noti = new Notification.Builder(mContext)
        .setContentTitle(getContactName(mContext,currentMessage.getDisplayOriginatingAddress()))
        .setContentText(merge_msg)
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentIntent(pIntent).build();
	        
	    		    	
		    NotificationManager notificationManager = 
		      (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		    
		    noti.flags |= Notification.FLAG_AUTO_CANCEL;
		    noti.defaults |= Notification.DEFAULT_SOUND;
	        noti.defaults |= Notification.DEFAULT_LIGHTS;
			    if(settings.getString("Vibrate", null)!=null)
			    {
			    	Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			    	// Vibrate for 500 milliseconds
			    	v.vibrate(500);
			    }
	        
		    notificationManager.notify(n, noti); 
	        
	        }
	    
	    public String getContactName(final Context context, final String phoneNumber)
	    {
	        ContentResolver cr = context.getContentResolver();
	        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
	        Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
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
