/*
 * Composes and sends SMS to one or more recipients, and shows the message thread when exactly one
 * recipient is chosen. Recipients come from the contact picker, the autocomplete suggestions, a
 * typed number or an ACTION_SENDTO intent. Each one is appended to the index-aligned addresses and
 * names lists, and refresh_view then redraws the "To" plates and loads the thread. Threads come
 * either from DatabaseHandler, paged by load, or from the SMS provider in batches of ten by
 * ConversationOperation and then NextConversationOperation, which share nextRow, conves,
 * conversation and adapter. sendSms hands the divided text to SmsManager with broadcasts tagged by
 * sentToken, and sentReceiver records each successful send and reloads the thread, choosing
 * between provider and database by two preference flags.
 */
package net.lorletor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.costum.android.widget.PullAndLoadListView;
import com.costum.android.widget.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

/**
 * Also serves as the click listener for every name view, initial button and number plate that
 * refresh_view builds; onClick tells them apart by their text and id.
 */
public class Compose extends Activity implements View.OnClickListener {
	TextView txt_name;
	TextView txt_init_name;
	/**
	 * Preferences file whose "existing_sms" and "background_process_complete" keys pick the thread
	 * source: with the first set and the second absent, threads are read from the SMS provider,
	 * otherwise from DatabaseHandler.
	 */
	public static final String PREFS_NAME = "UserCredentials";
	/**
	 * Action of the sent-status broadcasts built in sendSms; sentReceiver listens on a filter for
	 * it.
	 */
	public static final String SMS_SENT_ACTION = "SMS_SENT";
	public static final String SMS_ADDRESS_PARAM = "SMS_ADDRESS_PARAM";
	public static final String SMS_MSG_PARAM = "SMS_MSG_PARAM";
	public static final String SMS_DELIVERY_MSG_PARAM = "SMS_DELIVERY_MSG_PARAM";
	/**
	 * Extra that carries sentToken in each sent-status broadcast.
	 */
	private static final String SMS_TOKEN_PARAM = "SMS_TOKEN_PARAM";
	/**
	 * Random per Activity instance; sentReceiver drops any broadcast whose token differs, so
	 * results of sends made by another instance are not recorded here.
	 */
	private final String sentToken = UUID.randomUUID().toString();
	/**
	 * Thread of the conversation on screen. sendSms, refresh_view, LoadConversations and both
	 * receivers set it, and the provider tasks keep only rows whose thread_id equals it.
	 */
	String thread_id;
	/**
	 * Parts returned by divideMessage for the current send.
	 */
	ArrayList<String> messages;
	ImageView img_act_left, img_act_right;
	/**
	 * All phone rows loaded by fetchContacts; the suggestion list shows it whole for empty input
	 * and filters it otherwise.
	 */
	ArrayList<ContactInfo> contactInfo;
	/**
	 * Rebuilt from contactInfo on every text change of a watched field.
	 */
	ArrayList<ContactInfo> contactInfoFiltered;
	TextView txt_title, txt_to, txt_limit;
	private SharedPreferences settings;
	Boolean cross = false;
	EditText edt_contact, edt_smstext;
	PullAndLoadListView lv;
	RelativeLayout main;
	Button btn_send;
	LinearLayout lin_lay;
	GroupListAdaptor adapter;
	/**
	 * List the GroupListAdaptor displays, in screen order. load and NextConversationOperation edit
	 * it in place, while ConversationOperation and LoadConversations replace it together with the
	 * adapter.
	 */
	ArrayList<SmsInfo> conversation;
	/**
	 * Rows already loaded from the SMS provider, in provider order; NextConversationOperation
	 * appends each new batch after them.
	 */
	ArrayList<SmsInfo> conves;

	/**
	 * Parts carried back by the sent broadcast and joined into the stored body.
	 */
	ArrayList<String> msges;
	// selected receiver addresses and names

	ArrayList<String> addresses, names;
	EditText edt;
	View view;
	// this is view container for all "To" fields in the UI
	ArrayList<View> edit_texts;
	LinearLayout lin_lay_contact;
	LayoutInflater layoutInflater;
	Button btn_name, btn_init_name;
	PullToRefreshListView.OnRefreshListener refreshlistener;
	PullAndLoadListView.OnLoadMoreListener loadmorelistener;
	private Typeface typeFace, typeFace_light;
	/**
	 * Phone row count plus 100, set on the background thread by ListViewContactsLoader;
	 * refresh_view copies it into plateOffset so plate ids for different roles fall in separate
	 * ranges.
	 */
	int contactCount = 0;
	// custom auto complete view for "To" field
	CustomAutoCompleteView receiverAddressFieldAutoComplete;
	TextView mytxt;
	ArrayAdapter<ContactInfo> myAdapter;
	ProgressDialog pd;
	private static final int PICK_CONTACT = 1;
	/**
	 * Provider cursor index where the next batch starts. The batch tasks store the index after
	 * their tenth match, and a value of 0 makes ConversationOperation show its progress dialog.
	 */
	int nextRow = 0;
	Boolean case_stmt;
	/**
	 * Last date header produced by restoreDateStrings.
	 */
	String prev_val = "";
	String p_number;
	DatabaseHandler db;
	private Handler mHandler = new Handler();
	/**
	 * Alternates on each delete-key event in an empty address field. The key listener does not
	 * look at the event's action, so one press brings a down and an up event, and the toggle lets
	 * only the first of the pair remove a recipient.
	 */
	boolean back = false;
	/**
	 * Set by sendSms when a send starts; sentReceiver stamps the stored message with its time, so
	 * the record carries the start of sending, not the moment of the result.
	 */
	Calendar calendar;
	SmsManager smsMgr;
	/**
	 * Lower bound passed to db.getConversationsLimit; LoadConversations sets it to the thread size
	 * minus 10 and each load lowers it by 10.
	 */
	int l_limit;
	/**
	 * Upper bound passed to db.getConversationsLimit, set to the thread size by LoadConversations
	 * and left unchanged by load.
	 */
	int m_limit;
	/**
	 * The sent-status receiver registered in onCreate, unregistered in onDestroy.
	 */
	BroadcastReceiver sentReceiver;
	/**
	 * contactCount as refresh_view last gave the plates their ids; onClick reads them with it.
	 */
	int plateOffset;
	/**
	 * The listener that the provider batches put on the message field, once.
	 */
	CustomAutoCompleteTextChangedListener smsTextListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView or Android throws; the custom
		// title layout is set after the content.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// set the main content layout of the Activity
		setContentView(R.layout.compose);
		// set the app title
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.default_custom_title);

		// Local message store used for thread ids, paging and the database path of sentReceiver.
		db = new DatabaseHandler(this);
		// session of application
		settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// conversation array to store SMS from inbox on screen
		conversation = new ArrayList<SmsInfo>();
		conves = new ArrayList<SmsInfo>();

		img_act_left = (ImageView) this.findViewById(R.id.imageNotf);
		img_act_right = (ImageView) this.findViewById(R.id.imageBack);
		txt_title = (TextView) this.findViewById(R.id.txt_Title);
		txt_to = (TextView) this.findViewById(R.id.txt_to);
		txt_limit = (TextView) this.findViewById(R.id.txt_limit);
		img_act_left.setImageResource(R.drawable.back_arrow);
		img_act_right.setImageResource(R.drawable.user_img);

		// setting fonts for the UI
		typeFace = Typeface.createFromAsset(this.getAssets(),
				"fonts/Roboto-Regular.ttf");
		typeFace_light = Typeface.createFromAsset(this.getAssets(),
				"fonts/Roboto-Light.ttf");
		txt_title.setTypeface(typeFace);
		txt_to.setTypeface(typeFace);
		txt_limit.setTypeface(typeFace);
		txt_title.setText(this.getResources().getString(R.string.new_message));
		edt_contact = (EditText) this.findViewById(R.id.edt_contact);
		edt_smstext = (EditText) this.findViewById(R.id.edt_smstext);
		btn_send = (Button) this.findViewById(R.id.btn_send);
		lin_lay_contact = (LinearLayout) this
				.findViewById(R.id.lin_lay_contact);
		lv = (PullAndLoadListView) this.findViewById(R.id.list);
		lv.setDivider(null);
		edt_smstext.setTypeface(typeFace);
		layoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// addresses and names are parallel: every place that adds or removes a recipient changes
		// both at the same index. names holds null when no contact matches the number, which makes
		// refresh_view draw a number plate instead of a name plate.
		addresses = new ArrayList<String>();
		names = new ArrayList<String>();
		edit_texts = new ArrayList<View>();
		contactInfo = new ArrayList<ContactInfo>();
		contactInfoFiltered = new ArrayList<ContactInfo>();
		main = (RelativeLayout) this.findViewById(R.id.rel_main);
		// Fills contactInfo and contactCount off the main thread; the suggestion watcher offers
		// nothing while contactInfo is still empty.
		new ListViewContactsLoader().execute();

		// The picked contact comes back through onActivityResult with PICK_CONTACT.
		img_act_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
						ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(contactPickerIntent, PICK_CONTACT);

			}
		});
		img_act_left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		// Tapping the field empties both recipient lists together, keeping them aligned; the
		// plates stay until the next refresh_view.
		edt_contact.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				edt_contact.setText("");
				addresses.clear();
				names.clear();
			}
		});

		btn_send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				edt_smstext.requestFocus();

				// Needs at least one recipient; with recipients but empty text the tap does
				// nothing and shows no toast.
				if (addresses.size() > 0) {
					if (!edt_smstext.getText().toString().isEmpty()) {
						sendSms();
					}
				} else {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.Please_select_the_contact),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Updates the remaining-character counter on every change of the message text.
		edt_smstext.addTextChangedListener(new TextChangedListener(this));
		// Initialize the receiver address field with custom auto complete field
		initializeReceiverAddressFieldAutoComplete(lin_lay_contact);

		refreshlistener = new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				load();
			}
		};
		// The default pull-to-refresh pages older messages from the local database. The provider
		// paths replace it with NextConversationOperation.
		lv.setOnRefreshListener(refreshlistener);
		// Process intent data to extract address to be entered in address
		// field.
		Intent intent = getIntent();
		// Runs after the lists, the address field and the refresh listener exist, because a SENDTO
		// number goes through refresh_view, which uses all of them.
		processIntentData(intent);
		// Must be set before Send can be used, since sendSms divides and sends through it.
		smsMgr = SmsManager.getDefault();
		// Registered on the Activity until onDestroy, not only while resumed, so the result of a
		// send still arrives while the screen is paused.
		registerReceiver(sentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!sentToken.equals(intent.getStringExtra(SMS_TOKEN_PARAM))) {
					return;
				}
				String phoneNumber = intent.getExtras().getString(
						SMS_ADDRESS_PARAM);
				msges = intent.getExtras().getStringArrayList(SMS_MSG_PARAM);
				// Cleared so the lookups below start without the previous thread.
				thread_id = null;
				// Only RESULT_OK stores the message; each error code shows a toast and records
				// nothing.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					// Normalizes the number for lookups: "(555) 123-4567" becomes "5551234567".
					p_number = phoneNumber.trim().replaceAll(" ", "");
					p_number = p_number.replaceAll("[()]", "");
					p_number = p_number.replaceAll("-", "");
					thread_id = db.getThread_id(p_number);
					String sender_name = getContactName(Compose.this, p_number);
					String spam;
					// A number without a contact name is stored with spam "1", a known contact
					// with "0".
					if (sender_name == null) {
						spam = "1";
					} else {
						spam = "0";
					}
					// Provider path: store the sent text, then reload the thread from the SMS
					// provider in batches.
					if (settings.getString("existing_sms", null) != null
							&& settings.getString(
									"background_process_complete", null) == null) {
						String merge_msg = "";
						// Parts are joined with no separator, so ["Hello wor", "ld"] becomes
						// "Hello world", the text as typed.
						for (int i = 0; i < msges.size(); i++) {
							if (i == 0) {
								merge_msg = msges.get(i);
							} else {
								merge_msg = merge_msg + msges.get(i);
							}
						}
						// Stored with type "2" and without a thread id; the thread is looked up in
						// the provider below.
						db.insertSentSMSData("2", null, spam, p_number,
								merge_msg,
								String.valueOf(calendar.getTimeInMillis()),
								"1", sender_name);
						ContentValues values = new ContentValues();
						values.put("address", p_number);
						values.put("body", merge_msg);
						// Written to the provider's sent box so the scan below can find this
						// number's thread.
						getContentResolver().insert(
								Uri.parse("content://sms/sent"), values);
						Uri uri = Uri.parse("content://sms/");
						Cursor c = getContentResolver().query(uri, null, null,
								null, null);

						// Every row is scanned, and the last row whose address is p_number, as
						// DatabaseHandler.isSameNumber compares them, sets thread_id. "5551234"
						// does not match "+15551234", while "0123456789" matches "+910123456789".
						if (c.moveToFirst()) {
							for (int i = 0; i < c.getCount(); i++) {

								if (c.getString(c.getColumnIndexOrThrow("thread_id")) != null) {
									if (DatabaseHandler.isSameNumber(c.getString(
											c.getColumnIndexOrThrow("address")), p_number)) {
										thread_id = c.getString(
												c.getColumnIndexOrThrow("thread_id"))
												.toString();
									}
								}
								c.moveToNext();
							}

						}
						c.close();
						// Restart from the first provider row. ConversationOperation shows its
						// progress dialog only while nextRow is 0.
						nextRow = 0;
						new ConversationOperation(nextRow).execute();
						// From now on, pulling the list loads the next provider batch instead of
						// paging the database.
						refreshlistener = new PullToRefreshListView.OnRefreshListener() {
							public void onRefresh() {
								try {
									// Waits one second on the thread that calls onRefresh before
									// starting the batch.
									Thread.sleep(1000);
								} catch (final InterruptedException e) {

								}
								// nextRow is the cursor index where the previous batch stopped,
								// so this batch continues after it.
								new NextConversationOperation(nextRow).execute();
							}
						};
						lv.setOnRefreshListener(refreshlistener);
					} else {
						// Database path: store the sent text under the thread from
						// db.getThread_id, then let refresh_view reload it.
						String merge_msg = "";
						for (int i = 0; i < msges.size(); i++) {
							if (i == 0) {
								merge_msg = msges.get(i);
							} else {
								merge_msg = merge_msg + msges.get(i);
							}
						}
						db.insertSMSData(thread_id, "2", null, spam, p_number,
								merge_msg,
								String.valueOf(calendar.getTimeInMillis()),
								"1", sender_name);
						ContentValues values = new ContentValues();
						values.put("address", p_number);
						values.put("body", merge_msg);
						getContentResolver().insert(
								Uri.parse("content://sms/sent"), values);
						// With one recipient this reloads the thread, now including the new
						// message.
						refresh_view();
						// The message and contact fields are cleared only after a successful send
						// on this path.
						edt_smstext.setText("");
						edt_contact.setText("");
					}
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.RESULT_ERROR_RADIO_OFF),
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.RESULT_ERROR_NULL_PDU),
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.RESULT_ERROR_GENERIC_FAILURE),
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.RESULT_ERROR_NO_SERVICE),
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}, new IntentFilter(SMS_SENT_ACTION));
	}

	// this function is used to add an entered contact number to "To" field when
	// the field loses focus

	private void textToAddress() {
		// An empty field adds nothing.
		if (!receiverAddressFieldAutoComplete.getText().toString().isEmpty()) {
			String autoCompleteText = receiverAddressFieldAutoComplete
					.getText().toString();
			// for now, i am checking if the entered number is numeric and it is
			// 1 or more digits long.
			if (isNumeric(autoCompleteText) && (autoCompleteText.length() >= 1)) {
				// A number already chosen is cleared from the field instead of being added twice.
				if (!addresses.contains(autoCompleteText)) {
					receiverAddressFieldAutoComplete.setTextColor(Color
							.parseColor("#512DA8"));
					// The field itself is kept in edit_texts and shown in the number color.
					edit_texts.add(receiverAddressFieldAutoComplete);
					addresses.add(autoCompleteText);

					// The name lookup keeps names aligned with addresses; it adds null when the
					// number matches no contact.
					names.add(getContactName(getApplicationContext(),
							autoCompleteText));

				} else {
					receiverAddressFieldAutoComplete.setText("");
				}

				// Rebuilds the plates, which replaces this field with a fresh, empty one.
				refresh_view();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.activityResumed();
		// Registered on the application context only while resumed and unregistered on the same
		// context in onPause, so "unique_name" broadcasts reload the thread only while the screen
		// is visible.
		getApplicationContext().registerReceiver(mMessageReceiver,
				new IntentFilter("unique_name"));

	}

	@Override
	protected void onPause() {
		super.onPause();
		MyApplication.activityPaused();
		getApplicationContext().unregisterReceiver(mMessageReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(sentReceiver);
	}

	/**
	 * Reloads the database window every second by reposting itself before doing the work; it
	 * repeats load's steps but leaves l_limit alone.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			mHandler.postDelayed(this, 1000);
			conversation.clear();
			conversation.addAll(db.getConversationsLimit(thread_id,
					String.valueOf(l_limit - 10), String.valueOf(m_limit)));
			Collections.reverse(conversation);
			prev_val = restoreDateStrings(conversation);
			Collections.reverse(conversation);
			adapter.notifyDataSetChanged();
			lv.onRefreshComplete();
		}
	};

	/**
	 * Pull-to-refresh handler of the database path: reloads the window given by l_limit - 10 and
	 * m_limit from DatabaseHandler into the adapter's list.
	 */
	public void load() {
		// Before any recipient's thread is shown there is nothing older to load.
		if (adapter == null) {
			lv.onRefreshComplete();
			return;
		}
		// Cleared and refilled in place because the adapter holds this same list object.
		conversation.clear();
		conversation.addAll(db.getConversationsLimit(thread_id,
				String.valueOf(l_limit - 10), String.valueOf(m_limit)));

		// restoreDateStrings keeps a header only on the last row of each run in its input, so
		// reversing before and after puts it on the first row of each day as displayed.
		Collections.reverse(conversation);
		prev_val = restoreDateStrings(conversation);
		Collections.reverse(conversation);
		adapter.notifyDataSetChanged();

		// Selects row l_limit, counted before it is lowered below.
		lv.setSelection(l_limit);
		lv.onLoadMoreComplete();
		lv.onRefreshComplete();
		// Each pull widens the window by ten: for a 35-row thread l_limit starts at 25, and the
		// next three pulls request lower bounds 15, 5 and -5.
		l_limit -= 10;

	}

	@SuppressLint("SimpleDateFormat")
	private String restoreDateStrings(final ArrayList<SmsInfo> conversation) {
		Date date;
		Date hours24ago;
		Date hours48ago;
		Date hours168ago;
		Calendar cal;
		String prev_val = "";
		for (int i = 0; i < conversation.size(); i++) {
			// The date field is epoch milliseconds as text; a non-numeric value throws
			// NumberFormatException.
			date = millisToDate(Long.parseLong((conversation.get(i).getDate())));
			// The three thresholds are recomputed for every row from the current time.
			cal = Calendar.getInstance();
			cal.setTime(cal.getTime());
			cal.add(Calendar.HOUR, -24);
			hours24ago = cal.getTime();
			cal = Calendar.getInstance();
			cal.setTime(cal.getTime());
			cal.add(Calendar.HOUR, -48);
			hours48ago = cal.getTime();
			cal = Calendar.getInstance();
			cal.setTime(cal.getTime());
			cal.add(Calendar.HOUR, -168);
			hours168ago = cal.getTime();
			if (date.after(hours24ago)) {
				conversation.get(i).setDate_str(
						getResources().getString(R.string.today));
				if (prev_val.equalsIgnoreCase(getResources().getString(
						R.string.today))) {
					// prev_val holds a label only after an earlier row set it, so i - 1 exists
					// here.
					conversation.get(i - 1).setDate_str(null);
				} else {
					prev_val = getResources().getString(R.string.today);
				}

			}
			if (date.before(hours24ago) && date.after(hours48ago)) {
				conversation.get(i).setDate_str(
						getResources().getString(R.string.yesterday));
				if (prev_val.equalsIgnoreCase(getResources().getString(
						R.string.yesterday))) {
					conversation.get(i - 1).setDate_str(null);
				} else {
					prev_val = getResources().getString(R.string.yesterday);
				}

			}
			if (date.before(hours48ago) && date.after(hours168ago)) {
				// Between two and seven days old: the full weekday name in the default locale.
				final SimpleDateFormat formatter = new SimpleDateFormat(
						"EEEE");
				final String day = formatter.format(date);
				conversation.get(i).setDate_str(day);
				if (prev_val.equalsIgnoreCase(day)) {
					conversation.get(i - 1).setDate_str(null);
				} else {
					prev_val = day;
				}

			}
			if (date.before(hours168ago)) {
				// Older than seven days: day, month and year; three y letters still print the
				// whole year, because SimpleDateFormat shortens the year only for exactly two.
				final SimpleDateFormat formatter = new SimpleDateFormat(
						"dd.MM.yyy");
				final String date_str = formatter.format((date));
				conversation.get(i).setDate_str(date_str);
				if (prev_val.equalsIgnoreCase(date_str)) {
					conversation.get(i - 1).setDate_str(null);
				} else {
					prev_val = date_str;
				}

			}
		}
		return prev_val;
	}

	/**
	 * Matches an optional minus, digits and an optional decimal part: "-12" and "3.5" pass, while
	 * "+123", "12a" and "" fail. onClick also uses it to tell number plates from name views.
	 */
	public static boolean isNumeric(String str) {
		return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// Only the contact picker request is handled; other request codes fall through.
		switch (reqCode) {
		case (PICK_CONTACT):
			if (resultCode == Activity.RESULT_OK) {
				// Get the URI that points to the selected contact
				Uri contactData = data.getData();
				// if the reciepent contact is already in the contact set, do
				// nothing
				// else, make two entires in the name and address field
				String contactId = null;

				// The picked contact's _ID links it to its phone rows; contactId stays null if
				// this cursor is empty.
				Cursor c = managedQuery(contactData, null, null, null, null);
				if (c.moveToFirst()) {
					contactId = c.getString(c
							.getColumnIndex(ContactsContract.Contacts._ID));
				}

				// Phone data rows of that contact; only the first one is used below.
				Cursor c1 = getContentResolver().query(
						ContactsContract.Data.CONTENT_URI,
						new String[] { ContactsContract.Data._ID,
								ContactsContract.CommonDataKinds.Phone.NUMBER,
								ContactsContract.CommonDataKinds.Phone.TYPE,
								ContactsContract.CommonDataKinds.Phone.LABEL, },
						ContactsContract.Data.CONTACT_ID + "=?"
								+ " AND "
								+ ContactsContract.Data.MIMETYPE
								+ "='"
								+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
								+ "'", new String[] { String.valueOf(contactId) },
						null);
				// For a contact without a phone row the cursor is empty, getString throws and the
				// catch shows the phone-only toast.
				c1.moveToFirst();
				// Retrieve the phone number from the NUMBER column
				try {
					String number = c1.getString(1);
					// A number already chosen is not added again, but the plates are still
					// redrawn.
					if (!addresses.contains(number)) {
						addresses.add(number);
						names.add(getContactName(getApplicationContext(), number));
					}
					refresh_view();

				} catch (Exception e) {
					Toast.makeText(
							getApplicationContext(),
							getResources()
									.getString(
											R.string.Please_select_the_phone_contact_only),
							Toast.LENGTH_SHORT).show();
				}
				c1.close();

			}
			break;
		}
	}

	// this function returns contact name based on the number
	public String getContactName(Context context, String phoneNumber) {
		// Looks the number up through PhoneLookup's filter URI and returns the first display name,
		// or null for no match or a null cursor. A null result is what marks a message as spam in
		// the sent receiver and the provider tasks.
		ContentResolver cr = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		Cursor cursor = cr.query(uri, new String[] { PhoneLookup.DISPLAY_NAME },
				null, null, null);
		if (cursor == null) {
			return null;
		}
		String contactName = null;
		if (cursor.moveToFirst()) {
			contactName = cursor.getString(cursor
					.getColumnIndex(PhoneLookup.DISPLAY_NAME));
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return contactName;
	}

	private void processIntentData(Intent intent) {
		if (intent != null) {
			// Only ACTION_SENDTO intents add a recipient; any other launch starts with an empty
			// "To" field.
			if (Intent.ACTION_SENDTO.equals(intent.getAction())) {
				String destinationNumber = intent.getDataString();
				// Decoding comes first so "%20" becomes a space before spaces are removed:
				// "smsto:555%20123-4" becomes "5551234". A literal '+' stays, so
				// "sms:+4915112345678" keeps its country code.
				destinationNumber = Uri.decode(destinationNumber);
				destinationNumber = destinationNumber.replace("-", "");
				destinationNumber = destinationNumber.replace("smsto:", "");
				destinationNumber = destinationNumber.replace(" ", "");
				destinationNumber = destinationNumber.replace("sms:", "");
				try {
					// A number already chosen is not added twice; refresh_view runs either way.
					if (!addresses.contains(destinationNumber)) {
						addresses.add(destinationNumber);
						names.add(getContactName(getApplicationContext(),
								destinationNumber));
					}
					refresh_view();

				} catch (Exception e) {
					Toast.makeText(
							getApplicationContext(),
							getResources()
									.getString(
											R.string.Please_select_the_phone_contact_only),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/*
	 * this function is used to update and refresh the "To" field in the UI
	 */
	public void refresh_view() {
		// num is the recipient count rounded up to even, so round = num / 2 rows of two slots: 3
		// recipients give 2 rows, holding recipients 0 and 1, then recipient 2 and the input
		// field.
		int num = names.size();
		if ((num & 1) != 0) {
			num += 1;
		}
		int i = 0;
		// Exactly one recipient loads its thread. With none or several, the list is emptied and
		// its load-more footer removed.
		if (addresses.size() == 1) {
			// Provider path: find the thread in the SMS provider and load its first batch of ten.
			if (settings.getString("existing_sms", null) != null
					&& settings.getString("background_process_complete", null) == null) {
				Uri uri = Uri.parse("content://sms/");
				Cursor c = getContentResolver().query(uri, null, null, null,
						null);
				String p_number = addresses.get(0).trim().replaceAll(" ", "");
				p_number = p_number.replaceAll("[()]", "");
				p_number = p_number.replaceAll("-", "");
				// A recipient without messages keeps no earlier recipient's thread.
				thread_id = null;
				// Every row is scanned, and the last row whose address matches sets thread_id.
				if (c.moveToFirst()) {
					for (i = 0; i < c.getCount(); i++) {
						if (c.getString(c.getColumnIndexOrThrow("thread_id")) != null) {
							if (DatabaseHandler.isSameNumber(c.getString(
									c.getColumnIndexOrThrow("address")), p_number)) {
								thread_id = c
										.getString(
												c.getColumnIndexOrThrow("thread_id"))
										.toString();
							}
						}
						c.moveToNext();
					}
				}
				c.close();
				// A new first batch: its progress dialog shows while nextRow is 0.
				nextRow = 0;
				new ConversationOperation(0).execute();
				refreshlistener = new PullToRefreshListView.OnRefreshListener() {
					public void onRefresh() {
						try {
							Thread.sleep(1000);
						} catch (final InterruptedException e) {

						}
						new NextConversationOperation(nextRow).execute();
					}
				};
				// Further pulls load the next provider batch from nextRow.
				lv.setOnRefreshListener(refreshlistener);
			} else {
				// Database path: the thread and its paging come from DatabaseHandler.
				LoadConversations(addresses.get(0));
			}
		} else {
			// Emptied in place, since this is the list the adapter holds.
			conversation.clear();
			adapter.notifyDataSetChanged();
			lv.removeLoader();
		}

		// to initilize the title with the receiver address name. If more than
		// one addressee, set it to "new message"
		if (names.size() == 1) {
			// With one recipient the title shows its contact name; a number without a contact
			// gives null, which TextView shows as empty text.
			txt_title.setText(names.get(0));
		} else {
			txt_title.setText(this.getResources().getString(R.string.new_message));
		}
		// Scrolls to the last row of the list as it stands now; the provider tasks scroll again
		// when their batch arrives.
		lv.setSelection(conversation.size() - 1);

		i = 0;
		int round = num / 2;
		// All plates and the old address field are dropped. With no recipients round is 0 and no
		// field is added here, so onClick and refresh_autocomp add one when names becomes empty.
		lin_lay_contact.removeAllViews();
		// The ids below use the contactCount of this moment, and onClick decodes them with the
		// same plateOffset.
		plateOffset = contactCount;

		// Row j holds recipient 2j and then either recipient 2j + 1 or the address field; i walks
		// the recipient index through both slots.
		for (int j = 0; j < round; j++) {
			view = layoutInflater.inflate(R.layout.name_plate, null);
			lin_lay = new LinearLayout(getApplicationContext());
			lin_lay.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			lin_lay.setOrientation(LinearLayout.HORIZONTAL);
			txt_name = (TextView) view.findViewById(R.id.txt_name);
			txt_init_name = (TextView) view.findViewById(R.id.txt_init_name);
			btn_name = (Button) view.findViewById(R.id.btn_name);
			btn_init_name = (Button) view.findViewById(R.id.btn_name_init);
			btn_name.setTypeface(typeFace);
			btn_init_name.setTypeface(typeFace_light);
			btn_init_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
			String name;
			String numb;

			if (j == 0) {
				name = names.get(i);
				numb = addresses.get(i);

				// Ids encode the recipient index for onClick: name views use i, the initial button
				// plateOffset + i, and number plates plateOffset * 2 + i. With plateOffset 150,
				// recipient 2 gets 2, 152 and 302. The three ranges stay apart only while there
				// are fewer recipients than plateOffset.
				btn_name.setId(i);
				txt_name.setId(i);
				btn_init_name.setId(plateOffset + i);
			} else {
				// Moves from the previous row's second recipient to this row's first.
				i += 1;
				name = names.get(i);
				numb = addresses.get(i);
				btn_name.setId(i);
				txt_name.setId(i);
				btn_init_name.setId(plateOffset + i);
			}
			String subname;
			// A contact name gives a name plate with an initial button; a null name gives a number
			// plate.
			if (name != null) {
				name = name.trim();
				subname = name.isEmpty() ? "" : name.substring(0, 1);
				// Names over ten characters are cut: "abcdefghijkl" shows as "abcdefghij..".
				if (name.length() > 10) {
					txt_name.setText(name.substring(0, 10) + "..");
				} else {
					txt_name.setText(name);
				}
				txt_name.setTextColor(Color.parseColor("#686868"));
				btn_name.setTextColor(Color.parseColor("#686868"));
				// With a ';' the initial is the character right after the first one: "ab;cd" gives
				// "c".
				if (name.contains(";")) {
					btn_init_name.setText(name.substring(name.indexOf(";") + 1,
							name.indexOf(";") + 2));
					btn_init_name.setTextColor(Color.parseColor("#ffffff"));

				} else {
					// A name of only blanks trims to empty and shows "#".
					if (subname.equalsIgnoreCase("")) {
						btn_init_name.setText("#");
						btn_init_name.setTextColor(Color.parseColor("#ffffff"));
					} else {
						btn_init_name.setText(name.substring(0, 1));
						btn_init_name.setTextColor(Color.parseColor("#ffffff"));
					}
				}

				lin_lay.addView(view);
				txt_name.setOnClickListener(this);
				btn_name.setOnClickListener(this);
				btn_init_name.setOnClickListener(this);
			} else {
				// Number plate: a single-line text holding the number, with id plateOffset * 2 +
				// i.
				view = layoutInflater.inflate(R.layout.number_plate, null);

				mytxt = (TextView) view.findViewById(R.id.myautocomplete);
				mytxt.setBackgroundColor(Color.parseColor("#FAFAFA"));
				mytxt.setTextColor(Color.parseColor("#512DA8"));
				mytxt.setText(numb);
				mytxt.setSingleLine();
				mytxt.setId(plateOffset * 2 + i);
				lin_lay.addView(view);
				mytxt.setOnClickListener(this);

			}

			// i now points at this row's second slot.
			i += 1;
			if (names.size() > 1) {
				// On the last row of an odd count the second slot takes the address field.
				if (j == round - 1 && (names.size() & 1) == 1) {
					initializeReceiverAddressFieldAutoComplete(lin_lay);
				} else {
					// Otherwise the second slot is recipient i, built by the same rules as the
					// first.
					view = layoutInflater.inflate(R.layout.name_plate, null);
					txt_name = (TextView) view.findViewById(R.id.txt_name);
					txt_init_name = (TextView) view
							.findViewById(R.id.txt_init_name);
					btn_name = (Button) view.findViewById(R.id.btn_name);
					btn_init_name = (Button) view
							.findViewById(R.id.btn_name_init);
					btn_name.setTypeface(typeFace);
					btn_init_name.setTypeface(typeFace_light);
					btn_init_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
					name = names.get(i);
					numb = addresses.get(i);

					btn_name.setId(i);
					txt_name.setId(i);
					btn_init_name.setId(plateOffset + i);

					if (name != null) {
						name = name.trim();
						subname = name.isEmpty() ? "" : name.substring(0, 1);
						if (name.length() > 10) {
							txt_name.setText(name.substring(0, 10) + "..");
						} else {
							txt_name.setText(name);
						}
						txt_name.setTextColor(Color.parseColor("#686868"));
						btn_name.setTextColor(Color.parseColor("#686868"));
						if (name.contains(";")) {
							btn_init_name.setText(name.substring(
									name.indexOf(";") + 1, name.indexOf(";")
											+ 2));
							btn_init_name.setTextColor(Color
									.parseColor("#ffffff"));

						} else {
							if (subname.equalsIgnoreCase("")) {
								btn_init_name.setText("#");
								btn_init_name.setTextColor(Color
										.parseColor("#ffffff"));
							} else {
								btn_init_name.setText(name.substring(0, 1));
								btn_init_name.setTextColor(Color
										.parseColor("#ffffff"));
							}
						}

						lin_lay.addView(view);
						txt_name.setOnClickListener(this);
						btn_name.setOnClickListener(this);
						btn_init_name.setOnClickListener(this);
					} else {
						view = layoutInflater.inflate(R.layout.number_plate,
								null);

						mytxt = (TextView) view
								.findViewById(R.id.myautocomplete);
						mytxt.setBackgroundColor(Color.parseColor("#FAFAFA"));
						mytxt.setTextColor(Color.parseColor("#512DA8"));
						mytxt.setText(numb);
						mytxt.setSingleLine();
						mytxt.setId(plateOffset * 2 + i);

						mytxt.setOnClickListener(this);
						lin_lay.addView(view);

					}

				}

			} else {
				// A single recipient: the address field sits beside its plate.
				initializeReceiverAddressFieldAutoComplete(lin_lay);
			}
			lin_lay_contact.addView(lin_lay);
			// Even count: after the last full row the address field gets a row of its own.
			if (j == round - 1 && (names.size() & 1) == 0) {
				initializeReceiverAddressFieldAutoComplete(lin_lay_contact);
			}
		}

	}

	/**
	 * Sets the title to the contact name for the number, or to the number when none matches; the
	 * lookup runs twice when it succeeds.
	 */
	public void onFinishDownload(String number) {
		txt_title
				.setText(getContactName(this, number) != null ? getContactName(
						this, number) : number);
	}

	/*
	 * Sends the message to every selected address.
	 */
	public void sendSms() {
		// divideMessage splits the text into parts that each fit one SMS; every address receives
		// all the parts.
		messages = this.smsMgr.divideMessage(edt_smstext.getText().toString());
		case_stmt = true;
		// After the loop thread_id holds the thread of the last address.
		thread_id = null;
		int messageId = 0;
		for (String address : addresses) {
			// A distinct request code per address keeps the addresses' PendingIntents apart, since
			// extras do not make two intents distinct.
			messageId += 1;
			ArrayList<PendingIntent> listOfIntents = new ArrayList<PendingIntent>();
			p_number = address.trim().replaceAll(" ", "");
			p_number = p_number.replaceAll("[()]", "");
			p_number = p_number.replaceAll("-", "");
			thread_id = db.getThread_id(p_number);

			// Captured per address before sending; sentReceiver reads it when the result arrives.
			calendar = Calendar.getInstance();
			for (int i = 0; i < messages.size(); i++) {
				Intent sentIntent = new Intent(SMS_SENT_ACTION);
				// setPackage limits the broadcast to this app.
				sentIntent.setPackage(getPackageName());
				sentIntent.putExtra(SMS_TOKEN_PARAM, sentToken);
				sentIntent.putExtra(SMS_ADDRESS_PARAM, address);
				// Each intent carries every part and the address, so sentReceiver can rebuild the
				// full body.
				sentIntent.putStringArrayListExtra(SMS_MSG_PARAM, messages);
				// Parts are counted from 0: the second of three parts reads "Part 1 of SMS ".
				sentIntent.putExtra(SMS_DELIVERY_MSG_PARAM,
						(messages.size() > 1 ? "Part " + i + " of SMS " : "SMS "));
				PendingIntent pi = PendingIntent.getBroadcast(this, messageId,
						sentIntent,
						PendingIntent.FLAG_ONE_SHOT);
				listOfIntents.add(pi);
			}
			// No delivery intents are passed, so only sent results come back.
			smsMgr.sendMultipartTextMessage(address, null, messages,
					listOfIntents, null);
			edt_contact.setText("");
		}

	}

	/*
	 * this function handles clicks on the receiver name and number plates
	 */

	@Override
	public void onClick(View v) {
		// Every view given this listener is a TextView or a Button, which extends TextView.
		TextView btn = (TextView) v;
		// Number plates hold digits only. A red one was already tapped once and is removed at
		// index id - plateOffset * 2.
		if (isNumeric(btn.getText().toString())) {
			if (btn.getCurrentTextColor() == Color.RED) {
				addresses.remove(v.getId() - plateOffset * 2);
				names.remove(v.getId() - plateOffset * 2);
				refresh_view();
				// refresh_view adds no address field once no recipients are left, so one is added
				// here.
				if (names.size() == 0) {
					initializeReceiverAddressFieldAutoComplete(lin_lay_contact);
				}

			} else {
				// The first tap only marks the plate; nothing is removed yet.
				btn.setTextColor(Color.RED);
			}
		} else {
			// A name view shares its index id with the plate's initial button at id +
			// plateOffset. Tapping the name toggles that button between "X" and the initial.
			Button btn1 = (Button) this.findViewById(v.getId()
					+ plateOffset);
			// Text longer than one character is a name view.
			if (btn.getText().toString().length() > 1) {
				// If findViewById finds no button the NullPointerException is swallowed and the
				// tap does nothing.
				try {
					if (btn1.getText().toString().equalsIgnoreCase("X")) {

						// Restores the initial by the same rules refresh_view uses: the character
						// after ';', "#" for an empty name, else the first letter.
						btn1.setBackgroundResource(R.drawable.circle_plain);
						String subname = btn.getText().toString()
								.substring(0, 1);
						if (btn.getText().toString().contains(";")) {
							btn1.setText(btn.getText()
									.toString()
									.substring(
											btn.getText().toString()
													.indexOf(";") + 1,
											btn.getText().toString()
													.indexOf(";") + 2));
							btn1.setTextColor(Color.parseColor("#ffffff"));

						} else {
							if (subname.equalsIgnoreCase("")) {
								btn1.setText("#");
								btn1.setTextColor(Color.parseColor("#ffffff"));
							} else {
								btn1.setText(btn.getText().toString()
										.substring(0, 1));
								btn1.setTextColor(Color.parseColor("#ffffff"));
							}
						}
						cross = false;
					} else {
						btn1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
						btn1.setText("X");
					}
				} catch (Exception e) {

				}
			}
			// One-character text is the initial button itself. Tapping it while it shows "X"
			// removes recipient id - plateOffset; otherwise it turns to "X".
			if (btn.getText().toString().length() == 1) {
				if (btn.getText().toString().equalsIgnoreCase("X")) {
					try {
						// An out-of-range index is swallowed and refresh_view still runs.
						addresses.remove(v.getId() - plateOffset);
						names.remove(v.getId() - plateOffset);
					} catch (Exception e) {

					}
					refresh_view();
					refresh_autocomp();
				} else {
					btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
					btn.setText("X");
				}
			}
		}

	}

	// this function is used to initialze the receiver address field UI.
	// It is added to the given LinearLayout.
	private void initializeReceiverAddressFieldAutoComplete(
			LinearLayout linearLayout) {
		// Each call makes a new field and points receiverAddressFieldAutoComplete at it, so the
		// listeners and textToAddress act on the newest one.
		receiverAddressFieldAutoComplete = new CustomAutoCompleteView(
				getApplicationContext());

		receiverAddressFieldAutoComplete.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		receiverAddressFieldAutoComplete.setBackgroundColor(Color
				.parseColor("#FAFAFA"));
		receiverAddressFieldAutoComplete
				.setTextColor(Color.parseColor("#B5B5B5"));
		receiverAddressFieldAutoComplete.setSingleLine();
		// The Done key is handled by receiverAddressOnEditorActionListener.
		receiverAddressFieldAutoComplete.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// get screen size
		Point point = new Point();
		getWindowManager().getDefaultDisplay().getSize(point);
		// set the drop down width similar to the screen width
		receiverAddressFieldAutoComplete.setDropDownWidth(point.x);
		linearLayout.addView(receiverAddressFieldAutoComplete);
		// set all the listeners for the address field
		receiverAddressFieldAutoComplete
				.setOnEditorActionListener(receiverAddressOnEditorActionListener);
		receiverAddressFieldAutoComplete
				.setOnKeyListener(receiverAddressFieldOnKeyListener);
		receiverAddressFieldAutoComplete
				.setOnFocusChangeListener(receiverAddressFieldOnFocusChangedListener);
		// A new watcher per field rebuilds the suggestions from contactInfo as the user types.
		receiverAddressFieldAutoComplete
				.addTextChangedListener(new CustomAutoCompleteTextChangedListener(
						this));
	}

	// Done action listener for the receiver field autocomplete field.
	TextView.OnEditorActionListener receiverAddressOnEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Moving focus away triggers the focus listener, which turns typed digits into a
			// recipient; returning false lets the default Done handling run as well.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				receiverAddressFieldAutoComplete.clearFocus();
				edt_smstext.requestFocus();
			}
			return false;
		}
	};

	// Delete key action listener for the receiver field autocomplete field.
	View.OnKeyListener receiverAddressFieldOnKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Delete in an empty field removes the last recipient from both lists.
			if (keyCode == KeyEvent.KEYCODE_DEL
					&& receiverAddressFieldAutoComplete.getText().toString()
							.length() == 0) {
				if (back != true) {
					if (addresses.size() != 0) {
						addresses.remove(addresses.size() - 1);
						names.remove(names.size() - 1);
						refresh_view();
						refresh_autocomp();
						receiverAddressFieldAutoComplete.requestFocus();
					}
					back = true;
				} else {
					back = false;
				}
			}

			// Returning false leaves the key to the field's normal handling.
			return false;
		}
	};

	// On focus changed listener for receiver field autocomplete field.
	View.OnFocusChangeListener receiverAddressFieldOnFocusChangedListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Leaving the field commits its text as a recipient when it is numeric.
			if (!hasFocus) {
				textToAddress();
			}
		}
	};

	/**
	 * Adds a fresh address field once the last recipient is gone, since refresh_view adds none
	 * then.
	 */
	public void refresh_autocomp() {
		if (names.size() == 0) {
			initializeReceiverAddressFieldAutoComplete(lin_lay_contact);
		}
	}

	/**
	 * Suggestion filter: on each change it rebuilds contactInfoFiltered and gives
	 * receiverAddressFieldAutoComplete a new adapter, whichever field the watcher is attached to.
	 * Nothing happens until contactInfo has rows.
	 */
	@SuppressLint("DefaultLocale")
	public class CustomAutoCompleteTextChangedListener implements TextWatcher {

		public static final String TAG = "CustomAutoCompleteTextChangedListener.java";
		Context context;

		public CustomAutoCompleteTextChangedListener(Context context) {
			this.context = context;
		}

		@Override
		public void onTextChanged(CharSequence userInput, int start,
				int before, int count) {

			try {
				// Cleared first so no match from the previous keystroke survives.
				contactInfoFiltered.clear();

				if (contactInfo.size() > 0) {
					// if textfield is empty, set the adaptor to all read
					// contacts
					if (userInput.toString().equals("")) {
						myAdapter = new AutocompleteCustomArrayAdapter(
								Compose.this, R.layout.contact_list,
								contactInfo);
						receiverAddressFieldAutoComplete.setAdapter(myAdapter);
					} else {
						// else filter the list on every text change event
						if (!isNumeric(userInput.toString())) {
							// add every contact whose name contains the user
							// input, ignoring case, and which has a phone
							// number to "contactInfoFiltered"
							for (int i = 0; i < contactInfo.size(); i++) {
								// Case-insensitive substring match on the display name: "ann"
								// matches "Joanna".
								if (contactInfo
										.get(i)
										.getDisplayname()
										.toString()
										.toUpperCase()
										.contains(
												userInput.toString()
														.toUpperCase())

								) {
									if (contactInfo.get(i).getMobilePhone() != null) {
										contactInfoFiltered.add(contactInfo
												.get(i));
									}
								}

							}
						}
						// Create an adapter with the filtered
						// "contactInfoFiltered" arraylist.
						myAdapter = new AutocompleteCustomArrayAdapter(
								Compose.this, R.layout.contact_list,
								contactInfoFiltered);
						// Set the adaptor to current arraylist of contacts
						// i.e. the filtered arraylist.
						receiverAddressFieldAutoComplete.setAdapter(myAdapter);
					}
				}

			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	/**
	 * Draws each suggestion row with name and number; tapping a row adds that number as a
	 * recipient.
	 */
	public class AutocompleteCustomArrayAdapter extends
			ArrayAdapter<ContactInfo> {

		final String TAG = "AutocompleteCustomArrayAdapter.java";

		Context mContext;
		int layoutResourceId;
		ArrayList<ContactInfo> data = null;

		public AutocompleteCustomArrayAdapter(Context mContext,
				int layoutResourceId, ArrayList<ContactInfo> data) {

			super(mContext, layoutResourceId, data);

			this.layoutResourceId = layoutResourceId;
			this.mContext = mContext;
			this.data = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			// Held final so the row's click listener adds the contact shown at this position.
			final ContactInfo contactInfo = data.get(position);

			ViewHolder holder = null;

			try {

				if (v == null) {

					// Inflates contact_list whatever layoutResourceId was given.
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.contact_list, parent, false);

					holder = new ViewHolder();

					holder.txt_name = (TextView) v.findViewById(R.id.txt_name);
					holder.txt_number = (TextView) v.findViewById(R.id.txt_numb);
					holder.relay_items = (RelativeLayout) v.findViewById(R.id.relay_item);

					v.setTag(holder);

				} else {

					holder = (ViewHolder) v.getTag();
				}

				holder.txt_name.setText(contactInfo.getDisplayname());
				holder.txt_number.setText(contactInfo.getMobilePhone());
				// A new listener is set on every bind, so a recycled row adds the contact it now
				// shows.
				holder.relay_items.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!addresses.contains(contactInfo.getMobilePhone())) {
							addresses.add(contactInfo.getMobilePhone());
							// The name comes from getContactName rather than the suggestion's
							// display name.
							names.add(getContactName(getApplicationContext(),
									contactInfo.getMobilePhone()));
						}
						// Rebuilds the plates and a new address field, which then takes focus.
						refresh_view();
						receiverAddressFieldAutoComplete.requestFocus();
					}
				});
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return v;
		}
	}

	/**
	 * Loads contacts on a background thread; onPostExecute does nothing, and the suggestion
	 * watcher reads the shared contactInfo field instead.
	 */
	private class ListViewContactsLoader extends
			AsyncTask<Void, Void, ArrayList<ContactInfo>> {

		public ListViewContactsLoader() {

		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(final ArrayList<ContactInfo> result) {

		}

		@Override
		protected ArrayList<ContactInfo> doInBackground(final Void... params) {
			// Replaced with a new list, which fetchContacts fills.
			contactInfo = new ArrayList<ContactInfo>();

			// Used only for its count: with 50 phone rows contactCount becomes 150.
			final Cursor cur = managedQuery(Phone.CONTENT_URI, null, null,
					null, null);

			contactCount = cur.getCount() + 100;

			fetchContacts();

			return contactInfo;

		}
	}

	/**
	 * Reads every phone row whose contact has a phone number, ordered by display name, into
	 * contactInfo; a contact with several numbers gives one entry per number.
	 */
	public void fetchContacts() {
		String[] projection = new String[] { Phone.DISPLAY_NAME,
				Phone.HAS_PHONE_NUMBER, Phone.NUMBER, Phone.CONTACT_ID, };

		// for phonecontact we have to refer other database table.......for
		// CONTACT ID in phoneTable the name is CONTACT_ID.....
		String _ID;
		String NUMBER;
		String DISPLAY_NAME;

		// Both branches pick the same column names.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
			DISPLAY_NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
			NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
		}

		else {
			_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
			DISPLAY_NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
			NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
		}

		Cursor cursor = getContentResolver().query(
				Phone.CONTENT_URI, projection,
				ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "=?",
				new String[] { "1" },
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		System.out.println("contact size.." + cursor.getCount());
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				ContactInfo ci = new ContactInfo();
				cursor.getString(cursor.getColumnIndex(_ID));
				String name = cursor.getString(cursor
						.getColumnIndex(DISPLAY_NAME));
				String phoneNumber = cursor.getString(cursor
						.getColumnIndex(NUMBER));
				ci.setMobilePhone(phoneNumber);
				ci.setDisplayname(name);
				// Rows with a null number are dropped, so every entry has a number.
				if (ci.getMobilePhone() != null) {
					contactInfo.add(ci);
				}
			}
		}
		cursor.close();
	}

	/**
	 * Database path for one recipient: finds its thread, sizes the window from the full thread and
	 * shows its last slice through a new adapter.
	 */
	public void LoadConversations(final String address) {
		String p_number = address.trim().replaceAll(" ", "");
		p_number = p_number.replaceAll("[()]", "");
		p_number = p_number.replaceAll("-", "");
		thread_id = db.getThread_id(p_number);
		// The full thread is read only to learn its size.
		conversation = db.getConversations(thread_id);
		m_limit = conversation.size();
		// For 35 rows m_limit is 35 and l_limit 25, and the first request passes 25 and 35; a
		// 4-row thread gives l_limit -6.
		l_limit = conversation.size() - 10;
		conversation = db.getConversationsLimit(thread_id,
				String.valueOf(conversation.size() - 10),
				String.valueOf(conversation.size()));
		// Same reversal around restoreDateStrings as in load.
		Collections.reverse(conversation);
		prev_val = restoreDateStrings(conversation);
		Collections.reverse(conversation);
		// The adapter holds this list object; load later refills it in place.
		adapter = new GroupListAdaptor(this, R.layout.sms_row, conversation);
		lv.setAdapter(adapter);

	}

	/**
	 * Converts epoch milliseconds to a Date through a Calendar.
	 */
	public static Date millisToDate(final long currentTime) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(currentTime);
		final Date date = calendar.getTime();
		return date;
	}

	/**
	 * Shows one SmsInfo per row as a bubble with its time and an optional day header.
	 */
	class GroupListAdaptor extends ArrayAdapter<SmsInfo> {
		private ArrayList<SmsInfo> evtslst;
		private Context c;

		public GroupListAdaptor(final Context context,
				final int textViewResourceId, final ArrayList<SmsInfo> items) {
			super(context, textViewResourceId, items);
			this.evtslst = items;
			c = context;

		}

		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			View v = convertView;
			final SmsInfo smsInfo = evtslst.get(position);

			ViewHolder holder = null;

			// New rows inflate sms_row_receive whatever resource id the constructor got; recycled
			// rows reuse their holder.
			if (convertView == null) {

				final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.sms_row_receive, parent, false);

				holder = new ViewHolder();
				holder.message = (TextView) v.findViewById(R.id.message_text);
				holder.msg_rel = (RelativeLayout) v
						.findViewById(R.id.message_rel);
				holder.time = (TextView) v.findViewById(R.id.message_time);
				holder.txt_day = (TextView) v.findViewById(R.id.txt_day);

				v.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			holder.txt_day.setTypeface(typeFace);
			holder.message.setTypeface(typeFace);
			holder.message.setText(smsInfo.getBody() + "\n");

			final Date date = millisToDate(Long.parseLong(smsInfo.getDate()));

			// 24-hour time, for example "21:05".
			SimpleDateFormat localDateFormat = new SimpleDateFormat("HH:mm");
			final String time = localDateFormat.format(date);

			holder.time.setText(time);

			// Type "1", the provider's inbox type, gets a start-aligned bubble with black text;
			// any other type, including the "2" stored for sent messages, gets an end-aligned
			// bubble on the _blue background with white text.
			if (evtslst.get(position).getType().equalsIgnoreCase("1")) {
				holder.message.setBackgroundResource(R.drawable.sms_conversation_bg);
				holder.msg_rel.setGravity(Gravity.START);
				holder.message.setTextColor(Color.parseColor("#000000"));
				holder.time.setTextColor(Color.parseColor("#a2a2a2"));
			} else {
				holder.message
						.setBackgroundResource(R.drawable.sms_conversation_bg_blue);
				holder.msg_rel.setGravity(Gravity.END);
				holder.message.setTextColor(Color.parseColor("#ffffff"));
				holder.time.setTextColor(Color.parseColor("#ebebeb"));
			}
			holder.message.setText(smsInfo.getBody() + "\n");
			// restoreDateStrings leaves date_str null on rows that repeat a label, so their header
			// is hidden.
			if (smsInfo.getDate_str() == null) {
				holder.txt_day.setVisibility(View.GONE);
			} else {
				holder.txt_day.setVisibility(View.VISIBLE);
				holder.txt_day.setText(smsInfo.getDate_str());
			}
			return v;
		}

	}

	/**
	 * Shared by both adapters: the suggestion adapter fills txt_name, txt_number and relay_items,
	 * and the message adapter the rest.
	 */
	private static class ViewHolder {
		TextView message;
		RelativeLayout msg_rel;
		RelativeLayout relay_items;
		TextView time, txt_day;
		TextView txt_name, txt_number;
	}

	@SuppressLint("DefaultLocale")
	public class TextChangedListener implements TextWatcher {
		public static final String TAG = "CustomAutoCompleteTextChangedListener.java";
		Context context;

		public TextChangedListener(Context context) {
			this.context = context;

		}

		@Override
		public void onTextChanged(final CharSequence userInput, int start,
				int before, int count) {

			try {
				int num;
				num = 160 - userInput.toString().length();
				txt_limit.setText(String.valueOf(num));

			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	/**
	 * Gives the message field its CustomAutoCompleteTextChangedListener once, however many
	 * batches load.
	 */
	private void addSmsTextListener() {
		if (smsTextListener == null) {
			smsTextListener = new CustomAutoCompleteTextChangedListener(this);
			edt_smstext.addTextChangedListener(smsTextListener);
		}
	}

	/**
	 * Loads the next provider batch for thread_id after the rows already shown, then replaces
	 * conversation with the old rows plus the new ones.
	 */
	private class NextConversationOperation extends
			AsyncTask<String, Void, String> {
		ProgressDialog pd;
		/**
		 * Counts collected rows; the scan stops once it reaches 10.
		 */
		private int k = 0;
		boolean not_equal_flag = false;
		/**
		 * Cursor index below which matching rows are skipped; the callers pass nextRow.
		 */
		int startRow;
		// The rows shown and the next batch; conversation takes them in onPostExecute.
		ArrayList<SmsInfo> rows = new ArrayList<SmsInfo>();

		public NextConversationOperation(int i) {
			startRow = i;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			Uri uri = Uri.parse("content://sms/");

			Cursor c = getContentResolver().query(uri, null, null, null, null);
			// Read the sms data and store it in the list
			// Starts from the rows already shown, kept in conves in provider order, and appends
			// the next batch.
			rows.addAll(conves);
			if (c.moveToFirst()) {
				// With startRow 40, rows 0 to 39 are passed over, matches from 40 on are
				// collected, and the index of the first row after the tenth such match becomes
				// nextRow.
				for (int i = 0; i < c.getCount(); i++) {

					not_equal_flag = false;

					// Stops after ten matching rows and stores the index of the next unexamined
					// row in nextRow. If the thread ends first, nextRow keeps its old value.
					if (k >= 10) {
						nextRow = i;
						break;
					}
					if (c.getString(c.getColumnIndexOrThrow("thread_id")) != null
							&& c.getString(c.getColumnIndexOrThrow("body")) != null) {
						// A recipient without a thread (thread_id null) matches no row.
						if (c.getString(c.getColumnIndexOrThrow("thread_id"))
								.equalsIgnoreCase(thread_id)) {
							// Rows before startRow are scanned but not collected, and they do
							// not count toward the ten.
							if (i >= startRow) {
								SmsInfo smsinfo = new SmsInfo();
								smsinfo.setS_id(c.getString(
										c.getColumnIndexOrThrow("_id"))
										.toString());
								smsinfo.setThread_id(c.getString(
										c.getColumnIndexOrThrow("thread_id"))
										.toString());
								smsinfo.setType(c.getString(
										c.getColumnIndexOrThrow("type"))
										.toString());
								smsinfo.setStatus(c.getString(
										c.getColumnIndexOrThrow("status"))
										.toString());
								if (c.getString(c
										.getColumnIndexOrThrow("address")) == null) {
									smsinfo.setNumber(null);
								} else {
									smsinfo.setNumber(c.getString(
											c.getColumnIndexOrThrow("address"))
											.toString());
								}
								smsinfo.setBody(c.getString(
										c.getColumnIndexOrThrow("body"))
										.toString());
								smsinfo.setDate(c.getString(
										c.getColumnIndexOrThrow("date"))
										.toString());
								smsinfo.setRead(c.getString(
										c.getColumnIndexOrThrow("read"))
										.toString());
								smsinfo.setSenders_name(getContactName(
										getApplicationContext(),
										c.getString(c
												.getColumnIndexOrThrow("address"))
												.toString()));
								// A second lookup of the same address decides spam: "1" when it
								// has no contact name.
								if (getContactName(
										getApplicationContext(),
										c.getString(
												c.getColumnIndexOrThrow("address"))
												.toString()) == null) {

									smsinfo.setSpam("1");
								} else {

									smsinfo.setSpam("0");
								}
								k += 1;
								// Appended after the rows from conves, so rows stays in provider
								// order.
								rows.add(smsinfo);
							}
						}
					}
					c.moveToNext();
				}
			}
			c.close();
			return null;

		}

		@Override
		protected void onProgressUpdate(Void... progress) {

		}

		@Override
		protected void onPostExecute(String result) {
			// conversation is changed in place, on the main thread, because the adapter holds it.
			conversation.clear();
			conversation.addAll(rows);
			// Labels are set in provider order, before the reversal to screen order.
			prev_val = restoreDateStrings(conversation);
			// conves keeps the provider-order copy that the next batch starts from.
			conves.clear();
			conves.addAll(conversation);
			Collections.reverse(conversation);
			// Attaches the watcher to the message field only for the first batch that arrives.
			addSmsTextListener();
			adapter.notifyDataSetChanged();
			// Relies on the adapter that ConversationOperation built; it is set again and then
			// scrolled to the last row.
			lv.setAdapter(adapter);
			lv.setSelection(conversation.size() - 1);
			lv.onLoadMoreComplete();
			lv.onRefreshComplete();

		}

	}

	/**
	 * Loads the first batch of up to ten provider rows of thread_id, then builds a new adapter,
	 * shows it and sets the title from the batch.
	 */
	private class ConversationOperation extends
			AsyncTask<String, Void, String> {
		int startRow;
		ProgressDialog pd;
		private int k = 0;
		boolean not_equal_flag = false;

		public ConversationOperation(int i) {
			// 0 starts at the first cursor row; any other value starts one row after it.
			if (i == 0) {
				startRow = i;
			} else {
				startRow = i + 1;
			}
		}

		@Override
		protected void onPreExecute() {
			// The dialog is created only when nextRow is 0; its scale of 10 matches the batch
			// size.
			if (nextRow == 0) {
				pd = new ProgressDialog(Compose.this, ProgressDialog.THEME_HOLO_LIGHT);
				pd.setCancelable(true);
				pd.setMessage(getResources().getString(
						R.string.Loading_messages));
				pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pd.setProgress(0);
				pd.setMax(10);
				pd.show();
				pd.setProgress(0);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			Uri uri = Uri.parse("content://sms/");

			Cursor c = getContentResolver().query(uri, null, null, null, null);
			// Read the sms data and store it in the list
			conversation = new ArrayList<SmsInfo>();
			conves = new ArrayList<SmsInfo>();
			if (c.moveToFirst()) {
				// Unlike NextConversationOperation, the scan itself starts at startRow.
				for (int i = startRow; i < c.getCount(); i++) {

					not_equal_flag = false;

					// Same stop rule as the next-batch task: nextRow becomes the index after the
					// tenth match.
					if (k >= 10) {
						System.out.println("value of i " + i);
						nextRow = i;
						break;
					}
					if (c.getString(c.getColumnIndexOrThrow("thread_id")) != null
							&& c.getString(c.getColumnIndexOrThrow("body")) != null) {
						// A recipient without a thread (thread_id null) matches no row.
						if (c.getString(c.getColumnIndexOrThrow("thread_id"))
								.equalsIgnoreCase(thread_id)) {

							SmsInfo smsinfo = new SmsInfo();
							smsinfo.setS_id(c.getString(
									c.getColumnIndexOrThrow("_id")).toString());
							smsinfo.setThread_id(c.getString(
									c.getColumnIndexOrThrow("thread_id"))
									.toString());
							smsinfo.setType(c.getString(
									c.getColumnIndexOrThrow("type")).toString());
							smsinfo.setStatus(c.getString(
									c.getColumnIndexOrThrow("status"))
									.toString());
							if (c.getString(c.getColumnIndexOrThrow("address")) == null) {
								smsinfo.setNumber(null);
							} else {
								smsinfo.setNumber(c.getString(
										c.getColumnIndexOrThrow("address"))
										.toString());
							}
							smsinfo.setBody(c.getString(
									c.getColumnIndexOrThrow("body")).toString());
							smsinfo.setDate(c.getString(
									c.getColumnIndexOrThrow("date")).toString());
							smsinfo.setRead(c.getString(
									c.getColumnIndexOrThrow("read")).toString());
							smsinfo.setSenders_name(getContactName(
									getApplicationContext(),
									c.getString(
											c.getColumnIndexOrThrow("address"))
											.toString()));
							if (getContactName(
									getApplicationContext(),
									c.getString(
											c.getColumnIndexOrThrow("address"))
											.toString()) == null) {

								smsinfo.setSpam("1");
							} else {

								smsinfo.setSpam("0");
							}
							k += 1;
							conversation.add(smsinfo);
						}
					}
					// Progress is the number of rows collected so far, out of 10.
					pd.setProgress(k);
					c.moveToNext();

				}
			}
			c.close();
			return null;

		}

		@Override
		protected void onProgressUpdate(Void... progress) {

		}

		@Override
		protected void onPostExecute(String result) {
			pd.dismiss();
			prev_val = restoreDateStrings(conversation);
			// conves gets the batch in provider order, before the reversal.
			conves.addAll(conversation);
			Collections.reverse(conversation);
			addSmsTextListener();
			// A new adapter replaces any from the database path, and later pulls run
			// NextConversationOperation against it.
			adapter = new GroupListAdaptor(Compose.this, R.layout.sms_row,
					conversation);
			lv.setAdapter(adapter);
			lv.setSelection(conversation.size() - 1);
			lv.onLoadMoreComplete();
			lv.onRefreshComplete();
			// The title is set from the first collected row's address, when there is one.
			if (!conversation.isEmpty()) {
				onFinishDownload(conversation.get(0).getNumber());
			}
		}

	}

	/**
	 * Reloads the single recipient's thread whenever a "unique_name" broadcast arrives while the
	 * screen is resumed, by the same two paths as refresh_view.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (settings.getString("existing_sms", null) != null
						&& settings.getString(
								"background_process_complete", null) == null) {
					Uri uri = Uri.parse("content://sms/");
					Cursor c = getContentResolver().query(uri, null, null,
							null, null);
					// With no recipient get(0) throws, and the empty catch below ignores the
					// broadcast.
					String p_number = addresses.get(0).trim()
							.replaceAll(" ", "");
					p_number = p_number.replaceAll("[()]", "");
					p_number = p_number.replaceAll("-", "");
					thread_id = null;
					if (c.moveToFirst()) {
						for (int i = 0; i < c.getCount(); i++) {

							if (c.getString(c.getColumnIndexOrThrow("thread_id")) != null) {
								if (DatabaseHandler.isSameNumber(c.getString(
										c.getColumnIndexOrThrow("address")), p_number)) {
									thread_id = c
											.getString(
													c.getColumnIndexOrThrow("thread_id"))
											.toString();
								}
							}
							c.moveToNext();
						}

					}
					c.close();
					// Back to the first batch.
					nextRow = 0;
					new ConversationOperation(0).execute();
					refreshlistener = new PullToRefreshListView.OnRefreshListener() {
						public void onRefresh() {
							try {
								Thread.sleep(1000);
							} catch (final InterruptedException e) {

							}
							new NextConversationOperation(nextRow).execute();
						}
					};
					lv.setOnRefreshListener(refreshlistener);
				} else {
					LoadConversations(addresses.get(0));
					// Selects one past the last row of the reloaded list.
					lv.setSelection(conversation.size());
				}
			} catch (Exception e) {

			}
		}
	};

}
