/*
 * Lets the user search stored text messages by body text, then open or delete a conversation from
 * the results. onCreate loads a source list from DatabaseHandler once, choosing blocked or all
 * inbox messages by the intent's "type" extra, and sets up the list's swipe menu and item taps. On
 * each edit of the search field, the inner TextWatcher fills filtered_smsInfo with messages whose
 * body contains the text, keeps one message per number, and hands the list to a new
 * GroupListAdaptor. Both list listeners look up filtered_smsInfo by row position, so it must stay
 * the same list, in the same order, as the one last given to the adapter. A tap returns the row's
 * thread id as the activity result.
 */
package net.lorletor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Search extends Activity {
	
	
	DatabaseHandler db;
	SwipeMenuListView lv;
	/**
	 * smsInfol is only ever cleared and shown, which gives an empty list when the search text is
	 * blank.
	 */
	ArrayList<SmsInfo> smsInfol;
	/**
	 * smsInfo_type is the unfiltered source loaded once in onCreate; smsInfo is set to this same
	 * list object on every keystroke, not to a copy of it.
	 */
	ArrayList<SmsInfo> smsInfo_type;
	ArrayList<SmsInfo> smsInfo;
	/**
	 * filtered_smsInfo holds the rows currently shown, and its positions are the row positions the
	 * swipe and tap listeners receive.
	 */
	ArrayList<SmsInfo> filtered_smsInfo;
	EditText edt_search;
	ImageView img_close;
	private Typeface typeFace_light;
	private Typeface typeFace;
	public static final String PREFS_NAME = "UserCredentials";
	private SharedPreferences settings;
	TextView txt_title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search); 
		 typeFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		 typeFace_light = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		
		 txt_title=(TextView)findViewById(R.id.txt_Title);
		 txt_title.setTypeface(typeFace);
		smsInfo = new ArrayList<SmsInfo>();
		smsInfol = new ArrayList<SmsInfo>();
		 smsInfo_type = new ArrayList<SmsInfo>();
		filtered_smsInfo=new ArrayList<SmsInfo>();
		img_close = (ImageView) findViewById(R.id.img_close);
		
		edt_search = (EditText) findViewById(R.id.edt_search);
		
		img_close.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View arg0) {
				Search.this.finish();
				
			}
		});
		edt_search.addTextChangedListener(new CustomAutoCompleteTextChangedListener(this));
		
		
		
		db = new DatabaseHandler(Search.this);
		
		settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// getExtras() must hold a "type" string, or this line throws. Only the Manual preference
		// decides which query runs: the second check in each branch always reassigns smsInfo_type,
		// so the Auto check has no effect on the result.
		if (getIntent().getExtras().getString("type").equalsIgnoreCase("net.lorletor.FragmentBlockedList")) {
			
			
			if(settings.getString("Auto", null)!=null)
			{
				
				smsInfo_type = db.getBlockedInboxSmsSEARCH();
			}else{
				smsInfo_type = db.getBlockedInboxSmsSEARCH();
			}
			
			if(settings.getString("Manual", null)!=null)
			{
				
				smsInfo_type = db.getBlockedInboxSmsManualSEARCH();
			}else{
				smsInfo_type = db.getBlockedInboxSmsSEARCH();
			}
		} else {
			if(settings.getString("Auto", null)!=null)
			{
				
				smsInfo_type = db.getAllInboxSmsSEARCH();
			}else{
				smsInfo_type = db.getAllInboxSmsSEARCH();
			}
			
			if(settings.getString("Manual", null)!=null)
			{
				
				smsInfo_type = db.getAllInboxSmsManualSEARCH();
			}else{
				smsInfo_type = db.getAllInboxSmsSEARCH();
			}
			
		}
		
		
		lv = (SwipeMenuListView) findViewById(R.id.list);

		// Builds one item per row, so index 0 in the click listener below is always this delete
		// item.
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(
                        Search.this);
                // set item background
				deleteItem.setBackground(new ColorDrawable(Color.parseColor("#00d1fe")));
                // set item width
				deleteItem.setWidth(dp2px(90));
                // set a icon
				deleteItem.setIcon(R.drawable.delete_icon);
                // add to menu
				menu.addMenuItem(deleteItem);
			}
		};
		// set creator
		lv.setMenuCreator(creator);
		
		lv.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
				
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				
				switch (index) {
				// While "existing_sms" is set and "background_process_complete" is not, the number
				// is recorded through insertTempDeletedData instead of deleting rows by thread id.
				// In both cases deleteMessage removes every matching conversation from the system
				// SMS store.
				case 0:
					// delete
					
					if(Search.this.settings.getString("existing_sms", null)!=null
							&& Search.this.settings.getString("background_process_complete", null) == null){
						
						Search.this.db.insertTempDeletedData(Search.this.filtered_smsInfo.get(position).getNumber());
						Search.this.deleteMessage(Search.this.filtered_smsInfo.get(position).getNumber());
						// The inbox loads its list again rather than show its copy with this row.
						MainActivity.smsInfo = null;
						
					}else{
						
						db.deleteSms(db.getThread_id(Search.this.filtered_smsInfo.get(position).getNumber()));
						Search.this.deleteMessage(Search.this.filtered_smsInfo.get(position).getNumber());
						
					}
					// Removing the row and setting a fresh adapter keeps positions in
					// filtered_smsInfo aligned with the rows on screen.
					Search.this.filtered_smsInfo.remove(position);
					Search.this.lv.requestLayout();
					Search.this.lv.setAdapter(new GroupListAdaptor(Search.this,
							R.layout.sms_list_view,Search.this.filtered_smsInfo));
					break;
				default:
					break;
				}
				// false : close the menu; true : not close the menu
				return false;
			}
		});
			
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				
				
				// Finishing right after setResult hands the thread id back to the activity that
				// started this one for a result.
				Intent intent = new Intent();
		        intent.putExtra("thread_id", filtered_smsInfo.get(position).getThread_id());
		        setResult(RESULT_OK, intent);
		        finish();
				
				
			}
		});
		
		
		
	}
	/**
	 * HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED; view only supplies
	 * the window token.
	 */
	protected void hideKeyboard(View view)
	{
		
		InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	
	
	/**
	 * Does all its work in onTextChanged; the other two callbacks are empty. As an inner class it
	 * reads and replaces the activity's lists and list view directly.
	 */
	@SuppressLint("DefaultLocale")
	public class CustomAutoCompleteTextChangedListener implements TextWatcher{
		
	     public static final String TAG = "CustomAutoCompleteTextChangedListener.java";
	     Context context;
	  
	    

		public CustomAutoCompleteTextChangedListener(Context context){
	           this.context = context;
	      }

	      @Override
	     public void afterTextChanged(Editable arg0) {
	      }

	     @Override
	     public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	     }

	      @Override
	     public void onTextChanged(final CharSequence userInput, int start, int before, int count) {

	          try
	          { 
	               // remove all the previous suggestions
	     	   
	               Log.e(TAG, "User input: " + userInput);
	               // This only aliases the source list, so clearing and refilling filtered_smsInfo
	               // never changes smsInfo_type.
	               smsInfo = smsInfo_type;
	               filtered_smsInfo.clear();
	               // With an empty source list nothing is rebuilt, and the list view keeps its
	               // last adapter.
	               if(smsInfo.size() >0){
	            	   
	            	   // Blank input shows the always empty smsInfol instead of every message.
	            	   if(!userInput.toString().equals("")){
	            	   
	            	   		boolean flg=false;
		            	   for(int i=0;i<smsInfo.size();i++){
		            		   
		            		   // Matching is a case-insensitive substring test on the body only,
		            		   // so typing "Hel" matches the body "say hello". A null body throws
		            		   // NullPointerException, which is caught below.
		            		   if(smsInfo.get(i).getBody().toLowerCase().contains(userInput.toString().toLowerCase())){
		            			   
		            			   filtered_smsInfo.add(smsInfo.get(i));
		            			   flg=true;
		            			   
		            		   }
		            		   
		            		   
		            	   }
		            	   if(!flg){
		            		   
		            		   filtered_smsInfo.clear();
		            	   }
		            		   
		            	   
		            	   
		            	   
		            	   // keep only one message per number
		            	   ArrayList<SmsInfo> temp_list=new ArrayList<SmsInfo>();
		            	   // When nothing matched, get(0) throws IndexOutOfBoundsException and the
		            	   // general catch below shows the empty filtered_smsInfo. Example:
		            	   // matches with numbers A, B, A, C become A, B, C; the outer loop also
		            	   // revisits the seeded first entry and skips it as a duplicate of
		            	   // itself.
		            	   temp_list.add(filtered_smsInfo.get(0));
		            	   
		            	   for(int i=0;i<filtered_smsInfo.size();i++){
			            	   
			            	   boolean flag=false;
			            	   
			            	   for(int j=0;j<temp_list.size();j++){
			            		   
			            		   
			            		   // Only the same number counts as a duplicate. The first match per
			            		   // number wins, in list order.
			            		   if(temp_list.get(j).getNumber().equals(filtered_smsInfo.get(i).getNumber())){
			            			   
			            			   flag=false;
			            			   break;   
			            		   }else{
			            			   
			            			   flag=true;
			            		   }
			            	   }
			            	   
			            	   if(flag){
			            		   
			            		   temp_list.add(filtered_smsInfo.get(i));
			            		   
			            	   }
			            	   
			            	   
			            	   
			                   
			               }
		            	   
		            	   // Refills the same list object instead of assigning temp_list, because
		            	   // the swipe and tap listeners read filtered_smsInfo.
		            	   filtered_smsInfo.clear();
		            	   filtered_smsInfo.addAll(temp_list);
		            	   lv.setAdapter(new GroupListAdaptor(Search.this,
		              			R.layout.sms_list_view,filtered_smsInfo));
	            		   
	            	   
	            	   }else{
	            	   
	            		   smsInfol.clear();
	            		   lv.setAdapter(new GroupListAdaptor(Search.this,
	            				R.layout.sms_list_view,smsInfol));
	            	   }
	            	   
	            	   
	               }
	               
	               
	                
	          }
	          catch (NullPointerException e)
	          {
	              
	        	  // A NullPointerException ends filtering with only a stack trace, and the adapter
	        	  // is not replaced here.
	        	  e.printStackTrace();
	          }
	          catch (Exception e)
	          {
	        	  // Any other failure, including the no-match case above, shows whatever
	        	  // filtered_smsInfo holds at that point.
	        	  lv.setAdapter(new GroupListAdaptor(Search.this,
	        				R.layout.sms_list_view,filtered_smsInfo));
	              e.printStackTrace();
	          }
	     }
	  }
	
	
	
	/**
	 * Deletes every conversation that has a message from MobileNumber, as
	 * DatabaseHandler.isSameNumber compares them. The same conversation can be deleted once per
	 * matching message.
	 */
	public void deleteMessage(String MobileNumber) {

		 // Columns are read by position from a query with no projection: index 2 is compared with
		 // MobileNumber, and index 1 becomes the id in the conversation delete URI.
		 Cursor c = getContentResolver().query(Uri.parse("content://sms/"), null, null,  
				null, null);  
				while (c.moveToNext()) {
				    System.out.println("Inside if loop");
				    // The try covers one row at a time, so a row that fails is skipped and the
				    // scan goes on to the next.
				    try {
				        String address = c.getString(2);

				        if (DatabaseHandler.isSameNumber(address, MobileNumber)) {

				            String pid = c.getString(1);
				            String uri = "content://sms/conversations/" + pid;
				            getContentResolver().delete(Uri.parse(uri),null,      
				                    null);
				            
				        }
				    } catch (Exception e) {
				        e.printStackTrace();
				    }
				}
				c.close();
		
    }  
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with activityPaused in onPause, so MyApplication is told of each resume and pause
		// of this screen.
		MyApplication.activityResumed();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MyApplication.activityPaused();
		
	}
	
	
	
	
	/**********************************************************
	 * Helper method converting milliseconds to a date.
	 ***********************************************************/
	public static Date millisToDate(long currentTime) {
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(currentTime);
		Date date = calendar.getTime();

		return date;
	}
	
	
	/**
	 * Keeps its own reference to the list it is given and reads rows from it in getView. Callers
	 * set a new adapter whenever the list changes instead of calling notifyDataSetChanged.
	 */
	class GroupListAdaptor extends ArrayAdapter<SmsInfo> {

	

		private ArrayList<SmsInfo> evtslst;
		private Bitmap mOrigBitmap;
		public GroupListAdaptor(Context context, int textViewResourceId,
				ArrayList<SmsInfo> items) {
			super(context, textViewResourceId, items);
			this.evtslst = items;
			
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView and its ViewHolder tag when one is passed in, so the findViewById
			// lookups run only when a row is first inflated. Each value below must be set on every
			// call, or a recycled row keeps the values of an earlier row.
			View v = convertView;
			SmsInfo o = evtslst.get(position);

			final ViewHolder holder;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.sms_list_view, parent, false);
				holder = new ViewHolder();
				
				holder.img_read = (ImageView) v.findViewById(R.id.img_read);
				holder.txt_time = (TextView) v.findViewById(R.id.txt_time);
				holder.txt_sender_name = (TextView) v.findViewById(R.id.txt_sender_name);
				holder.txt_body = (TextView) v.findViewById(R.id.txt_body);
				holder.rel_front=(RelativeLayout)v.findViewById(R.id.front1);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			holder.txt_time.setTypeface(typeFace);
			holder.txt_sender_name.setTypeface(typeFace);
			holder.txt_body.setTypeface(typeFace_light);
				
			// A read value of "0" shows the unread marker; any other value hides it but keeps its
			// space, because INVISIBLE is used.
			if(o.getRead().equalsIgnoreCase("0")){
				
				holder.img_read.setVisibility(View.VISIBLE);
			}else{
				
				holder.img_read.setVisibility(View.INVISIBLE);
			}
			
			
			// Without a sender name the row shows the raw number.
			if(o.getSenders_name() == null)
			{
				holder.txt_sender_name.setText(o.getNumber());
			}else{
				holder.txt_sender_name.setText(o.getSenders_name());
			}
			
			
			
			
			holder.txt_body.setText(o.getBody());
			
			
			 // getDate() must be a decimal millisecond string, or Long.parseLong throws
			 // NumberFormatException. The label is chosen against the current time: under 24 hours
			 // shows HH:mm, 24 to 48 hours "yesterday", 48 to 168 hours the weekday name, and
			 // anything older day, month and year. Example: a message 30 hours old falls in the
			 // second window and shows "yesterday".
			 Date date = millisToDate(Long.parseLong(o.getDate()));
			 
			 Calendar cal = Calendar.getInstance();
			 cal.setTime(cal.getTime());
			 cal.add(Calendar.HOUR, -24);
			 Date hours24ago = cal.getTime();
			 
			 cal = Calendar.getInstance();
			 cal.setTime(cal.getTime());
			 cal.add(Calendar.HOUR, -48);
			 Date hours48ago = cal.getTime();
			 
			 cal = Calendar.getInstance();
			 cal.setTime(cal.getTime());
			 cal.add(Calendar.HOUR, -168);
			 Date hours168ago = cal.getTime();
			 
			 if(date.after(hours24ago))
			 {
				 SimpleDateFormat localDateFormat = new SimpleDateFormat("HH:mm");
				 String time = localDateFormat.format(date);
				 
				 holder.txt_time.setText(time);
				 
			 }
			 if(date.before(hours24ago) && date.after(hours48ago))
			 {
				 holder.txt_time.setText("yesterday");
			 }
			 if(date.before(hours48ago)&&date.after(hours168ago))
			 {
				 SimpleDateFormat formatter = new SimpleDateFormat("EEEE");
				 String day = formatter.format(date);
				 holder.txt_time.setText(day);
			 }
			 if(date.before(hours168ago))
			 {
				 // With three y letters SimpleDateFormat prints the year in full; only exactly two
				 // letters shorten it.
				 SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyy");
				 String date_str = formatter.format(date);
				 holder.txt_time.setText(date_str);
			 }

			return v;
		}

	}
	
	/**
	 * Holds a row's child views in the row's tag so that getView skips repeated lookups.
	 */
	private static class ViewHolder {
		
		ImageView img_read;TextView txt_time;TextView txt_sender_name;TextView txt_body;
		RelativeLayout rel_front;
		Button btn_delete;
		
	}
	/**
	 * Scales by densityDpi over the 160 dpi baseline and truncates the result, so 90 dp at 480 dpi
	 * gives 270 px.
	 */
	public int convertDpToPixel(float dp){
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
	    float px = dp * (metrics.densityDpi / 160f);
	    return (int) px;
	}
	
	/**
	 * Uses the display density through applyDimension and truncates to int; at density 2.0 the 90
	 * dp delete item is 180 px wide.
	 */
	private int dp2px(int dp) {
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
	            getResources().getDisplayMetrics());
	}
	
	
}
