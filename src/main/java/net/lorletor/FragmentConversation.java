/*
 * Shows one SMS thread as a chat list, sends replies to it, and offers call, add or view contact,
 * and block or unblock actions from a menu in the activity's title bar. The "existing_sms" and
 * "background_process_complete" preferences pick the source: the app's DatabaseHandler, paged by
 * offsets through load(), or a scan of the system SMS provider in pages of ten by
 * ConversationOperation and NextConversationOperation, which share nextRow. sendSms splits the
 * text and sends it with pending intents that broadcast SMS_SENT. The receiver registered in
 * onCreateView matches each report against the shared messages and number fields, then stores the
 * merged text and rebuilds the list. The adapter holds the conversation list itself, so every path
 * mutates or replaces that list and then notifies or resets the adapter; restoreDateStrings
 * supplies the day headers.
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
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.costum.android.widget.PullAndLoadListView;
import com.costum.android.widget.PullToRefreshListView.OnRefreshListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/**
 * Needs a "thread_id" string argument and a host activity, reached through mActivity, whose mStack
 * tells which screen opened this one; title-bar views are looked up on that activity, not on this
 * fragment's layout.
 */
public class FragmentConversation extends BaseFragment {
	/**
	 * Rows on screen, shared by reference with the adapter; the database path and the provider
	 * tasks both refill or replace it.
	 */
	ArrayList<SmsInfo> conversation;
	/**
	 * Reads thread names and ids, stored messages, blocked people and blocked keywords.
	 */
	DatabaseHandler db;
	Button btn_send;
	EditText edt_smstext;
	/**
	 * Menu rows for calling and blocking, shown and hidden together by the btn_initial toggle.
	 */
	RelativeLayout rel_call_contact, rel_block_contact;
	/**
	 * Title-bar button that shows the contact's initial while the menu is closed and a close icon
	 * while it is open.
	 */
	Button btn_initial;
	View view;
	TextView txt_title, txt_block, txt_limit;
	/**
	 * thread_id starts as the argument, but sendSms, the sent receiver and onActivityResult
	 * replace it with ids from the database; number is the address of the first loaded message and
	 * the target of sendSms; p_number holds a number stripped of spaces, parentheses and hyphens.
	 */
	String thread_id, name, number, subname = "", p_number;
	ImageView img_contct;
	/**
	 * Full-screen block or unblock confirmation, rebuilt on each tap of the block row.
	 */
	PopupWindow popup;
	ImageView img_act_right, img_act_left;
	GroupListAdaptorConver adapter;
	SmsManager smsMgr;
	/**
	 * Set by sendSms; the receiver stores its millis, so a saved reply carries the time Send was
	 * pressed rather than the time the report came.
	 */
	Calendar calendar;
	/**
	 * Action of the broadcast that each part's PendingIntent fires; the receiver filters on it.
	 */
	public static final String SMS_SENT_ACTION = "SMS_SENT";
	public static final String SMS_MSG_PARAM = "SMS_MSG_PARAM";
	public static final String SMS_DELIVERY_MSG_PARAM = "SMS_DELIVERY_MSG_PARAM";
	public static final String SMS_ADDRESS_PARAM = "SMS_ADDRESS_PARAM";
	/**
	 * Parts of the last reply, as split by SmsManager; the receiver compares incoming reports with
	 * it.
	 */
	ArrayList<String> messages;
	/**
	 * Request code for both the insert and the view contact screens, so onActivityResult treats
	 * either result as a picked contact.
	 */
	private static final int PICK_CONTACT = 1;
	/**
	 * Set by sendSms and cleared once a RESULT_OK report has been stored, so another success
	 * report for the same send stores nothing more.
	 */
	Boolean case_stmt;
	/**
	 * True while the call and block menu is open.
	 */
	Boolean btn_initial_flag = false;
	/**
	 * Provider pages loaded so far, kept in scan order before the reversal done for display;
	 * NextConversationOperation builds on it.
	 */
	ArrayList<SmsInfo> conves;
	private Typeface typeFace;
	/**
	 * Preferences file "UserCredentials"; the keys read here are existing_sms,
	 * background_process_complete and Manual.
	 */
	private SharedPreferences settings;
	public static final String PREFS_NAME = "UserCredentials";
	/**
	 * Provider cursor index where the next page starts; written by the tasks' background work and
	 * read when the list is pulled and in onPreExecute.
	 */
	int nextRow = 0;
	/**
	 * Last day label handed out; the receiver resets it and uses it as its running value.
	 */
	String prev_val = "";
	/**
	 * Database paging: m_limit is the thread's size at open and l_limit the offset of the oldest
	 * page. With 25 messages, m_limit is 25 and l_limit 15; each load() asks from l_limit - 10 to
	 * m_limit and then lowers l_limit by ten.
	 */
	int m_limit, l_limit;
	/**
	 * Pull-to-refresh list; a pull loads older messages.
	 */
	PullAndLoadListView lv1;
	OnRefreshListener refreshlistener;
	/**
	 * Parts taken from the last matched report, concatenated before storing.
	 */
	ArrayList<String> msges;
	// Registered on the activity for the radio's reports on replies sent from this screen.
	BroadcastReceiver sentReceiver;
	// A reply was sent and its report has not come yet.
	boolean awaitingReport = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the layout's root parameters are not applied until it is
		// attached.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.conversation, null);
		thread_id = getArguments().getString("thread_id");
		db = new DatabaseHandler(mActivity);
		settings = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		conversation = new ArrayList<SmsInfo>();
		conves = new ArrayList<SmsInfo>();

		// Title view belongs to the activity and is shared with other screens, so this fragment
		// overwrites its text and typeface.
		txt_title = (TextView) mActivity.findViewById(R.id.txt_Title);
		txt_limit = (TextView) root.findViewById(R.id.txt_limit);
		typeFace = Typeface.createFromAsset(mActivity.getAssets(),
				"fonts/Roboto-Regular.ttf");
		txt_title.setTypeface(typeFace);

		// Same test as the one choosing the list source further down: database mode when no
		// "existing_sms" value is stored or the background process has finished. In provider mode
		// the title is set later by onFinishDownload.
		if (settings.getString("existing_sms", null) == null
				|| settings.getString("background_process_complete", null) != null) {
			// The thread name is an address; it is shown raw when no contact matches it.
			String threadName = db.getThread_name(thread_id);
			String contactName = getContactName(mActivity, threadName);
			txt_title.setText(contactName == null ? threadName : contactName);

		}

		rel_call_contact = (RelativeLayout) root
				.findViewById(R.id.rel_call_contact);
		rel_block_contact = (RelativeLayout) root
				.findViewById(R.id.rel_block_contact);
		txt_block = (TextView) root.findViewById(R.id.txt_block);
		img_contct = (ImageView) mActivity.findViewById(R.id.img_contct);

		// Reuses the activity's notification icon as a back arrow and hides the soft keyboard
		// after going back.
		img_act_left = (ImageView) mActivity.findViewById(R.id.imageNotf);
		img_act_left.setImageResource(R.drawable.back_arrow);
		img_act_left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mActivity.onBackPressed();
				InputMethodManager im = (InputMethodManager) mActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(edt_smstext.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		// The initial block label flips to unblock when the thread's raw address is in the blocked
		// list.
		if (db.checkPeopleRec(db.getThread_name(thread_id))) {
			txt_block.setText(getResources().getString(R.string.unblock_contact));
		}

		// Swaps the activity's right-hand icon for the initial button while this screen is shown.
		img_act_right = (ImageView) mActivity.findViewById(R.id.imageBack);
		btn_initial = (Button) mActivity.findViewById(R.id.btn_initial);
		img_act_right.setVisibility(View.GONE);
		btn_initial.setVisibility(View.VISIBLE);
		name = getContactName(mActivity, db.getThread_name(thread_id)) != null ? getContactName(
				mActivity, db.getThread_name(thread_id)) : "";
		name.trim();
		// With a ";" in the name, the character after the first ";" becomes the initial; "x;Bo"
		// gives "B".
		if (name.contains(";")) {
			btn_initial.setText(name.substring(name.indexOf(";") + 1,
					name.indexOf(";") + 2));
		} else {
			if (subname.equalsIgnoreCase("")) {
			} else {
				btn_initial.setText(name.substring(0, 1));
			}
		}
		// Whatever the branches above set, this decides the text: the first letter of the contact
		// name, upper-cased, so "anna" gives "A", or empty when the address has no contact.
		btn_initial.setText(getContactName(mActivity,
				db.getThread_name(thread_id)) != null ? getContactName(
				mActivity, db.getThread_name(thread_id)).substring(0, 1)
				.toUpperCase() : "");
		// Toggles the menu; closing it restores the initial the same way onCreateView computed it.
		btn_initial.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!(btn_initial_flag)) {
					rel_call_contact.setVisibility(View.VISIBLE);
					rel_block_contact.setVisibility(View.VISIBLE);
					btn_initial_flag = true;
					btn_initial.setBackgroundResource(R.drawable.close_icon);
					btn_initial.setText("");
					img_contct.setVisibility(View.VISIBLE);
				} else {
					rel_call_contact.setVisibility(View.GONE);
					rel_block_contact.setVisibility(View.GONE);
					btn_initial_flag = false;
					btn_initial.setBackgroundResource(R.drawable.h_icon);
					name = getContactName(mActivity,
							db.getThread_name(thread_id)) != null ? getContactName(
							mActivity, db.getThread_name(thread_id)) : "";
					name.trim();
					if (name.contains(";")) {
						btn_initial.setText(name.substring(
								name.indexOf(";") + 1, name.indexOf(";") + 2));
					} else {
						if (subname.equalsIgnoreCase("")) {
						} else {
							btn_initial.setText(name.substring(0, 1));
						}
					}
					btn_initial.setText(getContactName(mActivity,
							db.getThread_name(thread_id)) != null ? getContactName(
							mActivity, db.getThread_name(thread_id))
							.substring(0, 1).toUpperCase() : "");
					img_contct.setVisibility(View.GONE);
				}
			}
		});

		// Without a saved contact this opens the insert screen prefilled with the thread's
		// address, otherwise the contacts list; either result comes back to onActivityResult,
		// which can switch this screen to another thread.
		img_contct.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getContactName(mActivity,
						db.getThread_name(thread_id)) == null) {
					Intent intent = new Intent(Intent.ACTION_INSERT,
							ContactsContract.Contacts.CONTENT_URI);
					intent.putExtra(ContactsContract.Intents.Insert.PHONE,
							db.getThread_name(thread_id));
					startActivityForResult(intent, PICK_CONTACT);
				} else {
					Intent intent = new Intent(
							Intent.ACTION_VIEW,
							android.provider.ContactsContract.Contacts.CONTENT_URI);
					startActivityForResult(intent, PICK_CONTACT);
				}

				rel_call_contact.setVisibility(View.GONE);
				rel_block_contact.setVisibility(View.GONE);
				btn_initial_flag = false;
				btn_initial.setBackgroundResource(R.drawable.h_icon);
				name = getContactName(mActivity,
						db.getThread_name(thread_id)) != null ? getContactName(
						mActivity, db.getThread_name(thread_id)) : "";
				name.trim();
				if (name.contains(";")) {
					btn_initial.setText(name.substring(name.indexOf(";") + 1,
							name.indexOf(";") + 2));
				} else {
					if (subname.equalsIgnoreCase("")) {
					} else {
						btn_initial.setText(name.substring(0, 1));
					}
				}
				btn_initial.setText(getContactName(mActivity,
						db.getThread_name(thread_id)) != null ? getContactName(
						mActivity, db.getThread_name(thread_id)).substring(0, 1)
						.toUpperCase() : "");
				img_contct.setVisibility(View.GONE);
			}
		});

		// Strips spaces, parentheses and hyphens, then tests the number without its first and last
		// characters, so a leading "+" does not fail it: "+1 (555) 123-4567" becomes
		// "+15551234567" and "1555123456" is tested. The call itself uses the unstripped address.
		rel_call_contact.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String num = db.getThread_name(thread_id);
				num = num.trim().replaceAll(" ", "");
				num = num.replaceAll("[()]", "");
				num = num.replaceAll("-", "");
				if (isNumeric(num.substring(1, num.length() - 1)) == true) {
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:"
							+ db.getThread_name(thread_id)));
					startActivity(callIntent);

					rel_call_contact.setVisibility(View.GONE);
					rel_block_contact.setVisibility(View.GONE);
					btn_initial_flag = false;
					btn_initial.setBackgroundResource(R.drawable.h_icon);
					name = getContactName(mActivity,
							db.getThread_name(thread_id)) != null ? getContactName(
							mActivity, db.getThread_name(thread_id)) : "";
					name.trim();
					if (name.contains(";")) {
						btn_initial.setText(name.substring(
								name.indexOf(";") + 1, name.indexOf(";") + 2));
					} else {
						if (subname.equalsIgnoreCase("")) {
						} else {
							btn_initial.setText(name.substring(0, 1));
						}
					}
					btn_initial.setText(getContactName(mActivity,
							db.getThread_name(thread_id)) != null ? getContactName(
							mActivity, db.getThread_name(thread_id))
							.substring(0, 1).toUpperCase() : "");
					img_contct.setVisibility(View.GONE);
				} else {
					Toast.makeText(
							getActivity(),
							getResources()
									.getString(
											R.string.Not_a_proper_contact_number),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Blocking is offered only for addresses with a saved contact; others get a toast.
		rel_block_contact.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String nameb = getContactName(
						mActivity.getApplicationContext(),
						db.getThread_name(thread_id));
				if (nameb != null) {
					p_number = db.getThread_name(thread_id).trim()
							.replaceAll(" ", "");
					p_number = p_number.replaceAll("[()]", "");
					p_number = p_number.replaceAll("-", "");
					popup = new PopupWindow(mActivity);
					popup.setFocusable(true);
					popup.setTouchable(true);
					popup.setOutsideTouchable(true);
					// An empty background drawable is set so the popup can be dismissed by
					// touching outside it.
					popup.setBackgroundDrawable(new BitmapDrawable());
					popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
					popup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
					view = mActivity.getLayoutInflater().inflate(
							R.layout.block_user_alert, null);
					TextView txt_block_alert = (TextView) view
							.findViewById(R.id.txt_block_user_alert);
					TextView txt_block_user_name = (TextView) view
							.findViewById(R.id.txt_block_user_name);
					Button btn_accept = (Button) view
							.findViewById(R.id.btn_accept);
					Button btn_decline = (Button) view
							.findViewById(R.id.btn_decline);

					// The dialog text and the accept action both depend on whether the stripped
					// number is already blocked.
					if (!db.checkPeopleRec(p_number)) {
						txt_block_alert.setText(getResources().getString(
								R.string.block_name_text_a)
								+ " "
								+ getResources().getString(
										R.string.block_name_text_b));
						txt_block_user_name
								.setText(getResources().getString(
										R.string.block_name)
										+ " "
										+ name);
					} else {
						txt_block_alert.setText(getResources().getString(
								R.string.unblock_name_text_a));
						txt_block_user_name.setText(getResources().getString(
								R.string.unblock_name)
								+ " " + nameb);

					}

					btn_accept.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// Re-checks when accepting, so accept blocks an unblocked number and
							// unblocks a blocked one.
							if (!db.checkPeopleRec(p_number)) {
								db.insertBlockedPeople(p_number, nameb);
								popup.dismiss();
							} else {
								db.deleteBlockedPeople(p_number);
								popup.dismiss();
							}
						}
					});

					btn_decline.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							popup.dismiss();
						}
					});

					popup.setContentView(view);

					// Shows the dialog and closes the menu behind it.
					popup.showAtLocation(view, Gravity.CENTER, 0, 0);
					rel_call_contact.setVisibility(View.GONE);
					rel_block_contact.setVisibility(View.GONE);
					btn_initial_flag = false;
					btn_initial.setBackgroundResource(R.drawable.h_icon);
					name = getContactName(mActivity,
							db.getThread_name(thread_id)) != null ? getContactName(
							mActivity, db.getThread_name(thread_id)) : "";
					name.trim();
					if (name.contains(";")) {
						btn_initial.setText(name.substring(
								name.indexOf(";") + 1, name.indexOf(";") + 2));
					} else {
						if (subname.equalsIgnoreCase("")) {
						} else {
							btn_initial.setText(name.substring(0, 1));
						}
					}
					btn_initial.setText(getContactName(mActivity,
							db.getThread_name(thread_id)) != null ? getContactName(
							mActivity, db.getThread_name(thread_id))
							.substring(0, 1).toUpperCase() : "");
					img_contct.setVisibility(View.GONE);
				} else {
					Toast.makeText(
							getActivity(),
							getResources()
									.getString(
											R.string.This_user_is_not_present_in_your_contact_list),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		lv1 = (PullAndLoadListView) root.findViewById(R.id.list);
		lv1.setDivider(null);
		edt_smstext = (EditText) root.findViewById(R.id.edt_smstext);
		btn_send = (Button) root.findViewById(R.id.btn_send);

		// Database mode; otherwise the provider tasks load the list.
		if (settings.getString("existing_sms", null) == null
				|| settings.getString("background_process_complete", null) != null) {
			// Whole thread first; all_convers keeps it for the blocked-list filter that looks past
			// the first page.
			conversation = db.getConversations(thread_id);
			ArrayList<SmsInfo> all_convers = new ArrayList<SmsInfo>();
			all_convers.addAll(conversation);

			// An empty thread leaves number unchanged, and sendSms then refuses to send.
			try {
				number = conversation.get(0).getNumber();
			} catch (Exception e) {
				System.out.println("NUMBER " + e);
			}

			// First page is the last ten offsets, counted from the size just read.
			m_limit = conversation.size();
			l_limit = conversation.size() - 10;
			conversation = db.getConversationsLimit(thread_id,
					String.valueOf(conversation.size() - 10),
					String.valueOf(conversation.size()));

			ArrayList<SmsInfo> blocked_convers = new ArrayList<SmsInfo>();
			ArrayList<SmsInfo> not_blocked_convers = new ArrayList<SmsInfo>();

			// Filtering depends on the "Manual" preference and on the screen just under this one
			// in mActivity.mStack. From the main list, messages from saved contacts stay and the
			// rest stay unless a blocked keyword matches; from the blocked list, only keyword or
			// blocked-number matches stay; from anywhere else, only keyword matches are dropped.
			if (settings.getString("Manual", null) != null) {
				if (mActivity.mStack.elementAt(
						mActivity.mStack.lastIndexOf(mActivity.mStack
								.lastElement()) - 1).equalsIgnoreCase(
						"net.lorletor.FragmentMainSMS")) {

					for (int i = 0; i < conversation.size(); i++) {
						if (conversation.get(i).getSenders_name() != null) {
							not_blocked_convers.add(conversation.get(i));
						} else {
							if (!db.checkKeywordRec(conversation.get(i)
									.getBody())) {
								not_blocked_convers.add(conversation.get(i));
							}
						}
					}

					conversation.clear();
					conversation.addAll(not_blocked_convers);
				} else if (mActivity.mStack.elementAt(
						mActivity.mStack.lastIndexOf(mActivity.mStack
								.lastElement()) - 1).equalsIgnoreCase(
						"net.lorletor.FragmentBlockedList")) {
					for (int i = 0; i < conversation.size(); i++) {
						if (db.checkKeywordRec(conversation.get(i).getBody())
								|| db.checkPeopleRec(conversation.get(i)
										.getNumber())) {
							blocked_convers.add(conversation.get(i));
						}
					}

					conversation.clear();
					conversation.addAll(blocked_convers);

				} else {
					for (int i = 0; i < conversation.size(); i++) {
						if (!db.checkKeywordRec(conversation.get(i).getBody())) {
							not_blocked_convers.add(conversation.get(i));
						}
					}

					conversation.clear();
					conversation.addAll(not_blocked_convers);
				}

			} else {
				if (mActivity.mStack.elementAt(
						mActivity.mStack.lastIndexOf(mActivity.mStack
								.lastElement()) - 1).equalsIgnoreCase(
						"net.lorletor.FragmentMainSMS")) {

					for (int i = 0; i < conversation.size(); i++) {
						if (conversation.get(i).getSenders_name() != null) {
							not_blocked_convers.add(conversation.get(i));
						} else {
							if (!db.checkKeywordRec(conversation.get(i)
									.getBody())) {
								not_blocked_convers.add(conversation.get(i));
							}
						}
					}

					conversation.clear();
					conversation.addAll(not_blocked_convers);
				} else if (mActivity.mStack.elementAt(
						mActivity.mStack.lastIndexOf(mActivity.mStack
								.lastElement()) - 1).equalsIgnoreCase(
						"net.lorletor.FragmentBlockedList")) {
					// Without "Manual", the blocked-list view also keeps messages marked spam "1"
					// and scans the whole thread rather than the current page.
					for (int i = 0; i < all_convers.size(); i++) {
						if (db.checkKeywordRec(all_convers.get(i).getBody())
								|| all_convers.get(i).getSpam()
										.equalsIgnoreCase("1")
								|| db.checkPeopleRec(all_convers.get(i)
										.getNumber())) {
							blocked_convers.add(all_convers.get(i));
						}
					}

					conversation.clear();
					conversation.addAll(blocked_convers);
				} else {
					for (int i = 0; i < conversation.size(); i++) {
						if (!db.checkKeywordRec(conversation.get(i).getBody())) {
							not_blocked_convers.add(conversation.get(i));
						}
					}

					conversation.clear();
					conversation.addAll(not_blocked_convers);
				}

			}

			// Labels are computed on the reversed order and the list is turned back;
			// restoreDateStrings keeps a label on the last of each run in the order it walks,
			// which after turning back is the first shown.
			Collections.reverse(conversation);
			prev_val = restoreDateStrings(conversation);
			Collections.reverse(conversation);
			// Shows characters left out of 160 as the user types.
			edt_smstext
					.addTextChangedListener(new CustomAutoCompleteTextChangedListener(
							mActivity));

			adapter = new GroupListAdaptorConver(mActivity, R.layout.sms_row,
					conversation);
			lv1.setAdapter(adapter);
			// Posted so the jump to the newest row happens after the list has laid out its items.
			lv1.post(new Runnable() {

				@Override
				public void run() {

					lv1.setSelection(lv1.getCount() - 1);
				}
			});

			refreshlistener = new OnRefreshListener() {

				@Override
				public void onRefresh() {
					load();
				}
			};

			// Setting the refresh listener to the listview
			lv1.setOnRefreshListener(refreshlistener);
		} else {
			// Provider mode: the first page comes from the SMS store in the background; each pull
			// asks for the page after nextRow.
			new ConversationOperation(0).execute();
			refreshlistener = new OnRefreshListener() {

				@Override
				public void onRefresh() {
					new NextConversationOperation(nextRow).execute();
				}
			};
			// Setting the refresh listener to the listview
			lv1.setOnRefreshListener(refreshlistener);
		}

		// Empty text sends nothing.
		btn_send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!edt_smstext.getText().toString().isEmpty()) {
					sendSms();
				}

			}
		});

		smsMgr = SmsManager.getDefault();
		// Registered on the activity, so it can outlive this view; onDestroyView or the receiver
		// itself removes it.
		mActivity.registerReceiver(sentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent intent) {
				String phoneNumber = intent.getExtras().getString(
						SMS_ADDRESS_PARAM);
				ArrayList<String> sentParts = intent.getExtras()
						.getStringArrayList(SMS_MSG_PARAM);
				// Only reports whose part list equals the last one sent and whose address equals
				// number are handled. Reports for any other send are ignored.
				if (phoneNumber == null || sentParts == null
						|| messages == null || !sentParts.equals(messages)
						|| !phoneNumber.equals(number)) {
					return;
				}
				awaitingReport = false;
				msges = sentParts;
				try {
					switch (getResultCode()) {
					case Activity.RESULT_OK:

						// The report's address is stripped so the database id, contact lookup and
						// stored row all use the same form.
						p_number = phoneNumber.trim().replaceAll(" ", "");
						p_number = p_number.replaceAll("[()]", "");
						p_number = p_number.replaceAll("-", "");
						thread_id = db.getThread_id(p_number);
						
						// Parts are joined without separators, so "Hello wo" and "rld" are stored
						// as "Hello world".
						String merge_msg = "";
						if (case_stmt == true) {
							
							String sender_name = getContactName(mActivity,
									p_number);
							String spam;
							// Recipients with no saved contact have their sent copy marked spam
							// "1".
							if (sender_name == null) {
								spam = "1";
							} else {
								spam = "0";
							}

							// In database mode the reply goes into the thread's own rows; in
							// provider mode insertSentSMSData stores it without a thread id. Both
							// also write it to the system sent box.
							if (settings.getString("existing_sms", null) == null
									|| settings.getString(
											"background_process_complete", null) != null) {

								for(int i=0;i<msges.size();i++){
									if(i==0){
									 merge_msg  =  msges.get(i);
									}else{
										merge_msg +=  msges.get(i);
									}
								}
								
								// Type "2" is the SMS provider's sent type; the adapter draws
								// anything other than "1" on the right.
								db.insertSMSData(thread_id, "2", null, spam,
										p_number, merge_msg,
										String.valueOf(calendar.getTimeInMillis()),
										"1", sender_name);
								
								ContentValues values = new ContentValues();
								values.put("address", p_number);
								values.put("body", merge_msg);
								mActivity.getContentResolver().insert(
										Uri.parse("content://sms/sent"), values);
							} else {
								for(int i=0;i<msges.size();i++){
									if(i==0){
									 merge_msg  =  msges.get(i);
									}else{
										merge_msg +=  msges.get(i);
									}
								}
								
								db.insertSentSMSData("2", null, spam, p_number,
										merge_msg,
										String.valueOf(calendar.getTimeInMillis()),
										"1", sender_name);
								ContentValues values = new ContentValues();
								values.put("address", p_number);
								values.put("body", merge_msg);
								mActivity.getContentResolver().insert(
										Uri.parse("content://sms/sent"), values);
							}

							Toast.makeText(
									mActivity,
									getResources()
											.getString(
													R.string.Message_sent_successfully),
									Toast.LENGTH_SHORT).show();
							// Database mode reloads the whole thread from the database, not the
							// paged window, and relabels it with the same rules as
							// restoreDateStrings, using prev_val as the running label.
							if (settings.getString("existing_sms", null) == null
									|| settings.getString(
											"background_process_complete", null) != null) {
								conversation.clear();
								conversation.addAll(db
										.getConversations(thread_id));
								// Labels go on in reversed order, and the list is turned back at
								// the end, as in onCreateView.
								Collections.reverse(conversation);
								prev_val = "";

								for (int i = 0; i < conversation.size(); i++) {
									Date date = millisToDate(Long
											.parseLong(conversation.get(i)
													.getDate()));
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

									if (date.after(hours24ago)) {
										conversation.get(i)
												.setDate_str(
														getResources()
																.getString(
																		R.string.today));
										if (prev_val
												.equalsIgnoreCase(getResources()
														.getString(
																R.string.today))) {
											conversation.get(i - 1)
													.setDate_str(null);
										} else {
											prev_val = getResources()
													.getString(R.string.today);
										}
									}

									if (date.before(hours24ago)
											&& date.after(hours48ago)) {
										conversation.get(i)
												.setDate_str(
														getResources()
																.getString(
																		R.string.yesterday));
										if (prev_val
												.equalsIgnoreCase(getResources()
														.getString(
																R.string.yesterday))) {
											conversation.get(i - 1)
													.setDate_str(null);
										} else {
											prev_val = getResources()
													.getString(
															R.string.yesterday);
										}
									}

									if (date.before(hours48ago)
											&& date.after(hours168ago)) {
										SimpleDateFormat formatter = new SimpleDateFormat(
												"EEEE");
										String day = formatter.format(date);
										conversation.get(i).setDate_str(day);
										if (prev_val.equalsIgnoreCase(day)) {
											conversation.get(i - 1)
													.setDate_str(null);
										} else {
											prev_val = day;
										}
									}

									if (date.before(hours168ago)) {
										SimpleDateFormat formatter = new SimpleDateFormat(
												"dd.MM.yyy");
										String date_str = formatter
												.format(date);
										conversation.get(i).setDate_str(
												date_str);
										if (prev_val
												.equalsIgnoreCase(date_str)) {
											conversation.get(i - 1)
													.setDate_str(null);
										} else {
											prev_val = date_str;
										}
									}
								}

								// A new adapter is set on the refilled list, and the jump to the
								// last row is posted to run after that.
								Collections.reverse(conversation);
								lv1.post(new Runnable() {

									@Override
									public void run() {
										lv1.setSelection(conversation.size() - 1);
									}
								});
								lv1.setAdapter(new GroupListAdaptorConver(mActivity,
										R.layout.sms_row, conversation));
							} else {

								// A new first page: its progress dialog shows while nextRow is 0.
								nextRow = 0;
								new ConversationOperation(0).execute();
								refreshlistener = new OnRefreshListener() {

									@Override
									public void onRefresh() {
										new NextConversationOperation(nextRow)
												.execute();
									}
								};
								// Setting the refresh listener to the listview
								lv1.setOnRefreshListener(refreshlistener);
							}

							edt_smstext.setText("");
							case_stmt = false;
						}

						break;
					// Failures only show a toast: nothing is stored, the text stays in the box and
					// case_stmt stays set.
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:

						Toast.makeText(
								mActivity,
								getResources().getString(
										R.string.RESULT_ERROR_GENERIC_FAILURE),
								Toast.LENGTH_SHORT).show();

						break;
					case SmsManager.RESULT_ERROR_NO_SERVICE:

						Toast.makeText(
								mActivity,
								getResources().getString(
										R.string.RESULT_ERROR_NO_SERVICE),
								Toast.LENGTH_SHORT).show();

						break;
					case SmsManager.RESULT_ERROR_NULL_PDU:

						Toast.makeText(
								mActivity,
								getResources()
										.getString(R.string.RESULT_ERROR_NULL_PDU),
								Toast.LENGTH_SHORT).show();

						break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:

						Toast.makeText(
								mActivity,
								getResources()
										.getString(
												R.string.RESULT_ERROR_RADIO_OFF),
								Toast.LENGTH_SHORT).show();

						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The report came after the user left this screen: it was the last one awaited.
				if (getView() == null) {
					mActivity.unregisterReceiver(this);
				}
			}
		}, new IntentFilter(SMS_SENT_ACTION));

		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A reply still waiting for its report keeps the receiver, which stores it and then goes.
		if (!awaitingReport) {
			mActivity.unregisterReceiver(sentReceiver);
		}
	}

	/**
	 * Database-mode pull. With l_limit at 15 and m_limit at 25, it requests from 5 to 25, filters
	 * as onCreateView does, relabels, and lowers l_limit to 5. The blocked-list filter without
	 * "Manual" here scans only the loaded rows.
	 */
	public void load() {
		conversation.clear();
		conversation.addAll(db.getConversationsLimit(thread_id,
				String.valueOf(l_limit - 10), String.valueOf(m_limit)));

		ArrayList<SmsInfo> blocked_convers = new ArrayList<SmsInfo>();
		ArrayList<SmsInfo> not_blocked_convers = new ArrayList<SmsInfo>();

		if (settings.getString("Manual", null) != null) {
			if (mActivity.mStack.elementAt(
					mActivity.mStack.lastIndexOf(mActivity.mStack
							.lastElement()) - 1).equalsIgnoreCase(
					"net.lorletor.FragmentMainSMS")) {

				for (int i = 0; i < conversation.size(); i++) {
					if (conversation.get(i).getSenders_name() != null) {
						not_blocked_convers.add(conversation.get(i));
					} else {
						if (!db.checkKeywordRec(conversation.get(i).getBody())) {
							not_blocked_convers.add(conversation.get(i));
						}
					}
				}

				conversation.clear();
				conversation.addAll(not_blocked_convers);
			} else if (mActivity.mStack.elementAt(
					mActivity.mStack.lastIndexOf(mActivity.mStack
							.lastElement()) - 1).equalsIgnoreCase(
					"net.lorletor.FragmentBlockedList")) {
				for (int i = 0; i < conversation.size(); i++) {
					if (db.checkKeywordRec(conversation.get(i).getBody())
							|| db.checkPeopleRec(conversation.get(i)
									.getNumber())) {
						blocked_convers.add(conversation.get(i));
					}
				}

				conversation.clear();
				conversation.addAll(blocked_convers);

			} else {
				for (int i = 0; i < conversation.size(); i++) {
					if (!db.checkKeywordRec(conversation.get(i).getBody())) {
						not_blocked_convers.add(conversation.get(i));
					}
				}

				conversation.clear();
				conversation.addAll(not_blocked_convers);
			}
		} else {
			if (mActivity.mStack.elementAt(
					mActivity.mStack.lastIndexOf(mActivity.mStack
							.lastElement()) - 1).equalsIgnoreCase(
					"net.lorletor.FragmentMainSMS")) {

				for (int i = 0; i < conversation.size(); i++) {
					if (conversation.get(i).getSenders_name() != null) {
						not_blocked_convers.add(conversation.get(i));
					} else {
						if (!db.checkKeywordRec(conversation.get(i).getBody())) {
							not_blocked_convers.add(conversation.get(i));
						}
					}
				}

				conversation.clear();
				conversation.addAll(not_blocked_convers);
			} else if (mActivity.mStack.elementAt(
					mActivity.mStack.lastIndexOf(mActivity.mStack
							.lastElement()) - 1).equalsIgnoreCase(
					"net.lorletor.FragmentBlockedList")) {
				for (int i = 0; i < conversation.size(); i++) {
					if (db.checkKeywordRec(conversation.get(i).getBody())
							|| conversation.get(i).getSpam()
									.equalsIgnoreCase("1")
							|| db.checkPeopleRec(conversation.get(i)
									.getNumber())) {
						blocked_convers.add(conversation.get(i));
					}
				}

				conversation.clear();
				conversation.addAll(blocked_convers);
			} else {
				for (int i = 0; i < conversation.size(); i++) {
					if (!db.checkKeywordRec(conversation.get(i).getBody())) {
						not_blocked_convers.add(conversation.get(i));
					}
				}

				conversation.clear();
				conversation.addAll(not_blocked_convers);
			}

		}

		Collections.reverse(conversation);
		prev_val = restoreDateStrings(conversation);
		Collections.reverse(conversation);
		// The adapter holds this same list, so a notify redraws it without a new adapter.
		adapter.notifyDataSetChanged();
		// Selects the old l_limit as a list position before it is lowered below.
		lv1.setSelection(l_limit);

		lv1.onLoadMoreComplete();
		lv1.onRefreshComplete();
		l_limit = l_limit - 10;

	}

	/**
	 * Called once a provider page is shown, to set the title and initial from that page's address,
	 * falling back to the raw number.
	 */
	public void onFinishDownload(String number) {
		txt_title.setText(getContactName(mActivity, number) != null ? getContactName(
				mActivity, number) : number);
		name = getContactName(mActivity, number) != null ? getContactName(
				mActivity, number) : "";
		name.trim();
		if (name.contains(";")) {
			btn_initial.setText(name.substring(name.indexOf(";") + 1,
					name.indexOf(";") + 2));
		} else {
			if (subname.equalsIgnoreCase("")) {
			} else {
				btn_initial.setText(name.substring(0, 1));
			}
		}
		btn_initial.setText(getContactName(mActivity, number) != null ? getContactName(
				mActivity, number).substring(0, 1).toUpperCase() : "");
	}

	/**
	 * Sets the day label of each message, clearing repeated labels, and
	 * returns the last label used.
	 */

	@SuppressLint("SimpleDateFormat")
	private String restoreDateStrings(ArrayList<SmsInfo> conversation) {
		// Buckets are rolling spans back from now, not calendar days: under 24 hours gives the
		// "today" string, 24 to 48 hours the "yesterday" string, 48 hours to seven days the
		// weekday name, older the formatted date; a message 30 hours old is "yesterday" at any
		// time of day.
		String prev_val = "";

		for (int i = 0; i < conversation.size(); i++) {
			Date date = millisToDate(Long.parseLong(conversation.get(i)
					.getDate()));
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

			// A date exactly on a boundary matches none of the four tests and keeps whatever label
			// it had; a date in the future counts as today.
			if (date.after(hours24ago)) {
				conversation.get(i).setDate_str(
						getResources().getString(R.string.today));
				if (prev_val.equalsIgnoreCase(getResources().getString(
						R.string.today))) {
					// Three "today" messages at i 0, 1 and 2 end with only i 2 labelled: each
					// match clears the one before it.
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
				SimpleDateFormat formatter = new SimpleDateFormat("EEEE");
				String day = formatter.format(date);
				conversation.get(i).setDate_str(day);
				if (prev_val.equalsIgnoreCase(day)) {
					conversation.get(i - 1).setDate_str(null);
				} else {
					prev_val = day;
				}
			}

			if (date.before(hours168ago)) {
				SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyy");
				String date_str = formatter.format(date);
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
	 * With includePlus, accepts an optional minus and digits, or "+" and digits with an optional
	 * fraction: "+15551234567" and "-12" pass, "+1 555" fails.
	 */
	public static boolean isNumeric(String str, boolean includePlus) {
		return includePlus ? str.matches("-?\\d+()|[+]\\d+(\\.\\d+)?")
				: isNumeric(str);
	}

	/**
	 * Optional minus, digits, optional fraction: "12.5" passes, "+12" and "" fail.
	 */
	public static boolean isNumeric(String str) {
		return str.matches("-?\\d+(\\.\\d+)?");
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		switch (reqCode) {
		case (PICK_CONTACT):
			if (resultCode == Activity.RESULT_OK) {
				// The picked contact's uri gives its _ID, and its phone-type Data rows are read
				// next.
				Uri contactData = data.getData();
				Cursor c = mActivity.managedQuery(contactData, null, null,
						null, null);
				String contactId = null;
				if (c.moveToFirst()) {
					contactId = c.getString(c
							.getColumnIndex(ContactsContract.Contacts._ID));

				}

				// If no row came back, contactId stays null and String.valueOf turns it into
				// "null", which matches no contact, so the read below throws into the catch.
				Cursor c1 = mActivity.getContentResolver().query(
						ContactsContract.Data.CONTENT_URI,
						new String[] { ContactsContract.Data._ID,
								ContactsContract.Contacts.Data.DATA1,
								ContactsContract.CommonDataKinds.Website.TYPE,
								ContactsContract.CommonDataKinds.Phone.LABEL },
						ContactsContract.Data.CONTACT_ID + "=?"
								+ " AND " + ContactsContract.Data.MIMETYPE
								+ "='"
								+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
								+ "'",

						new String[] { String.valueOf(contactId) }, null);
				c1.moveToFirst();
				try {

					// Reads column 1, DATA1, the phone number, before touching any state; a
					// contact with no phone throws here and ends in the "phone contact only"
					// toast.
					c1.getString(1);
					p_number = c1.getString(1).trim().replaceAll(" ", "");
					p_number = p_number.replaceAll("[()]", "");
					p_number = p_number.replaceAll("-", "");
					String temp_thread_id = thread_id;
					// The old id is kept so a contact with no thread leaves this screen on its
					// current thread.
					thread_id = db.getContactThread_id(p_number);

					if (!(thread_id == null)) {
						txt_title
								.setText(getContactName(mActivity,
										db.getThread_name(thread_id)) != null ? getContactName(
										mActivity, db.getThread_name(thread_id))
										: db.getThread_name(thread_id));

						name = getContactName(mActivity,
								db.getThread_name(thread_id)) != null ? getContactName(
								mActivity, db.getThread_name(thread_id)) : "";
						name.trim();
						if (name.contains(";")) {
							btn_initial.setText(name.substring(
									name.indexOf(";") + 1,
									name.indexOf(";") + 2));
						} else {
							if (subname.equalsIgnoreCase("")) {
							} else {
								btn_initial.setText(name.substring(0, 1));
							}
						}
						btn_initial.setText(getContactName(mActivity,
								db.getThread_name(thread_id)) != null ? getContactName(
								mActivity, db.getThread_name(thread_id))
								.substring(0, 1).toUpperCase() : "");
						// Switches the screen to the picked contact's whole thread, with no
						// filtering or day labels, and takes number from its first row.
						conversation.clear();
						conversation.addAll(db.getConversations(thread_id));

						number = conversation.get(0).getNumber();
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(
								mActivity,
								getResources().getString(
										R.string.Sorry_No_Conversations_found),
								Toast.LENGTH_SHORT).show();
						thread_id = temp_thread_id;
					}
				} catch (Exception e) {
					Toast.makeText(
							mActivity,
							getResources()
									.getString(
											R.string.Please_select_the_phone_contact_only),
							Toast.LENGTH_SHORT).show();
				}
				c1.close();

				break;
			}
		}
	}

	/**
	 * This method send sms to receiver
	 */
	public void sendSms() {
		// Set before the number check, so it is true even when the send is refused.
		case_stmt = true;

		// number comes from the first message of the thread and is used unstripped. "+15551234567"
		// and "12345" pass, while "+1 555 1234" fails because of the spaces.
		if (number != null && isNumeric(number, true) == true) {
			// The database id for this number replaces the argument id.
			thread_id = db.getThread_id(number);
			messages = smsMgr.divideMessage(edt_smstext.getText().toString());
			// Read by the receiver as the sent time of the stored copy.
			calendar = Calendar.getInstance();
			ArrayList<PendingIntent> listOfIntents = new ArrayList<PendingIntent>();

			// One PendingIntent per part; each carries the address and the whole part list, which
			// the receiver compares with messages and number.
			for (int i = 0; i < messages.size(); i++) {
				Intent sentIntent = new Intent(SMS_SENT_ACTION);
				sentIntent.putExtra(SMS_ADDRESS_PARAM, number);
				sentIntent.putStringArrayListExtra(SMS_MSG_PARAM, messages);
				sentIntent.putExtra(SMS_DELIVERY_MSG_PARAM,
						messages.size() > 1 ? "Part " + i + " of SMS "
								: "SMS ");
				PendingIntent pi = PendingIntent.getBroadcast(
						mActivity, 0, sentIntent,
						PendingIntent.FLAG_CANCEL_CURRENT);
				listOfIntents.add(pi);
			}

			// No delivery intents are passed, so only the sent reports reach the receiver.
			smsMgr.sendMultipartTextMessage(number, null, messages,
					listOfIntents, null);
			// Keeps the receiver registered past onDestroyView until the report comes.
			awaitingReport = true;

		} else {
			Toast.makeText(getActivity(),
					getResources().getString(R.string.Not_a_proper_contact_number),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Wraps epoch millis in a Date through a default-timezone Calendar.
	 */
	public static Date millisToDate(long currentTime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(currentTime);
		Date date = calendar.getTime();
		return date;
	}

	/**
	 * Looks the number up through PhoneLookup and returns the first match's display name, or null
	 * when there is no match or the query returns no cursor.
	 */
	public String getContactName(Context context, String phoneNumber) {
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

	/**
	 * For loading the sms messages in the listview.
	 */

	private class ConversationOperation extends AsyncTask<String, Void, String> {
		/**
		 * k counts matches from this thread in the current page, up to ten.
		 */
		private int k = 0;
		ProgressDialog pd;
		boolean not_equal_flag = false;
		int startRow;

		public ConversationOperation(int row) {

			// A start of 0 is used as given; any other start skips one row, so 40 starts at 41.
			if (row == 0) {
				startRow = row;
			} else {
				startRow = row + 1;
			}

		}

		@Override
		protected String doInBackground(String... params) {
			Uri uri = Uri.parse("content://sms/");
			Cursor c = mActivity.getContentResolver().query(uri,
					null, null, null, null);
			// Replaced with new lists here, so the adapter from before keeps the old list until
			// onPostExecute sets a new adapter.
			conversation = new ArrayList<SmsInfo>();
			conves = new ArrayList<SmsInfo>();
			if (c.moveToFirst()) {
				// Walks the whole SMS provider, all threads, in its default order, starting at row
				// startRow. k counts only rows of this thread. When the tenth match has been taken,
				// the next iteration stores that row index in the outer nextRow and stops. If fewer
				// than ten matches exist, nextRow is left as it was.
				for (int i = startRow; i < c.getCount(); i++) {

					not_equal_flag = false;

					if (k >= 10) {
						nextRow = i;
						break;
					}

					// Rows without a thread id or a body are passed over but still count toward i.
					// The thread is the store's one this screen was opened with: sendSms and the
					// sent-result receiver put the database's into thread_id.
					if (c.getString(c.getColumnIndexOrThrow("thread_id")) != null
							&& c.getString(c.getColumnIndexOrThrow("body")) != null) {
						// Compared with the argument, not with the thread_id field, which sends
						// may have changed.
						if (getArguments().getString("thread_id").equalsIgnoreCase(
								c.getString(
										c.getColumnIndexOrThrow("thread_id"))
										.toString())) {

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

							if (c.getString(c.getColumnIndexOrThrow("address")) != null) {
								smsinfo.setNumber(c
										.getString(
												c.getColumnIndexOrThrow("address"))
										.toString());
							} else {
								smsinfo.setNumber(null);
							}

							smsinfo.setBody(c.getString(
									c.getColumnIndexOrThrow("body")).toString());
							smsinfo.setDate(c.getString(
									c.getColumnIndexOrThrow("date")).toString());

							smsinfo.setRead(c.getString(
									c.getColumnIndexOrThrow("read")).toString());
							// Two contact lookups per matched row: one gives the sender name and
							// the other the spam mark, "1" when no contact matches.
							smsinfo.setSenders_name(getContactName(mActivity
									.getApplicationContext(),
									c.getString(
											c.getColumnIndexOrThrow("address"))
											.toString()));

							if (getContactName(mActivity.getApplicationContext(),
									c.getString(c.getColumnIndexOrThrow("address"))
											.toString()) == null) {
								smsinfo.setSpam("1");
							} else {
								smsinfo.setSpam("0");
							}

							k++;
							conversation.add(smsinfo);
						}
					}

					// Moves the bar set up in onPreExecute by the number of matches so far.
					pd.setProgress(k);
					c.moveToNext();
				}
			}

			c.close();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			pd.dismiss();
			try {

				// An empty page leaves number as it was; the exception is only printed.
				number = conversation.get(0).getNumber();
			} catch (Exception e) {
				System.out.println("NUMBER " + e);
			}

			// Labels are set in scan order; the reversal below shows the list the other way round.
			prev_val = restoreDateStrings(conversation);
			// conves keeps the scan order for the next page to build on.
			conves.addAll(conversation);
			Collections.reverse(conversation);
			edt_smstext
					.addTextChangedListener(new CustomAutoCompleteTextChangedListener(
							mActivity));
			adapter = new GroupListAdaptorConver(mActivity, R.layout.sms_row,
					conversation);

			lv1.setAdapter(adapter);
			lv1.setSelection(conversation.size());
			lv1.onLoadMoreComplete();
			lv1.onRefreshComplete();
			
			try {
				// The first row after reversal names the thread for onFinishDownload; an empty
				// page throws and the title stays as it was.
				onFinishDownload(conversation.get(0).getNumber());
			} catch (Exception e) {
				
			}

		}

		@Override
		protected void onPreExecute() {
			// The dialog is created only while the outer nextRow is still 0. Its maximum of 10
			// matches the page size counted by k.
			if (nextRow == 0) {
				pd = new ProgressDialog(mActivity,
						ProgressDialog.THEME_HOLO_LIGHT);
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
		protected void onProgressUpdate(Void... values) {

		}
	}

	private class NextConversationOperation extends AsyncTask<String, Void, String> {
		private int k = 0;
		ProgressDialog pd;
		boolean not_equal_flag = false;

		int startRow;
		// The pages shown and the next one; conversation takes them in onPostExecute.
		ArrayList<SmsInfo> rows = new ArrayList<SmsInfo>();

		public NextConversationOperation(int row) {

			// Taken as given: the row where the last page stopped.
			startRow = row;

		}

		@Override
		protected String doInBackground(String... params) {
			Uri uri = Uri.parse("content://sms/");
			Cursor c = mActivity.getContentResolver().query(uri,
					null, null, null, null);
			// Begins with every page loaded so far, so the result holds them all plus the new one.
			rows.addAll(conves);
			if (c.moveToFirst()) {
				for (int i = 0; i < c.getCount(); i++) {

					not_equal_flag = false;

					if (k >= 10) {
						// Prints the row where this page stopped, which becomes the next start.
						System.out.println("value of i " + i);
						nextRow = i;
						break;
					}

					if (c.getString(c.getColumnIndexOrThrow("thread_id")) != null
							&& c.getString(c.getColumnIndexOrThrow("body")) != null) {
						if (getArguments().getString("thread_id").equalsIgnoreCase(
								c.getString(
										c.getColumnIndexOrThrow("thread_id"))
										.toString())) {

							// Rescans from row 0 but adds only matches at or after startRow, the row
							// where the previous page stopped. Earlier pages come back from
							// conves, so the list grows by up to ten older rows. For example, if
							// the first page stopped at row 40, this adds matches from row 40 on
							// and sets nextRow past the tenth of them.
							if (i >= startRow) {

								SmsInfo smsinfo = new SmsInfo();

								smsinfo.setS_id(c
										.getString(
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
										.getColumnIndexOrThrow("address")) != null) {
									smsinfo.setNumber(c.getString(
											c.getColumnIndexOrThrow("address"))
											.toString());
								} else {
									smsinfo.setNumber(null);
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
										mActivity.getApplicationContext(), c
												.getString(
														c.getColumnIndexOrThrow("address"))
												.toString()));

								if (getContactName(
										mActivity.getApplicationContext(), c
												.getString(
														c.getColumnIndexOrThrow("address"))
												.toString()) == null) {
									smsinfo.setSpam("1");
								} else {
									smsinfo.setSpam("0");
								}

								k++;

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
		protected void onPostExecute(String result) {
			// The adapter holds conversation, so it changes here, on the main thread.
			conversation.clear();
			conversation.addAll(rows);
			try {
				number = conversation.get(0).getNumber();
			} catch (Exception e) {
				System.out.println("NUMBER " + e);
			}

			// Labels the whole combined list again, since new rows can end runs of labels that the
			// old pages had.
			prev_val = restoreDateStrings(conversation);

			// conves gets the scan-order list, before the reversal below, ready for the next pull.
			conves.clear();
			conves.addAll(conversation);

			Collections.reverse(conversation);
			edt_smstext
					.addTextChangedListener(new CustomAutoCompleteTextChangedListener(
							mActivity));
			adapter.notifyDataSetChanged();
			// Sets the same adapter again after the notify, keeping the list bound to it.
			lv1.setAdapter(adapter);
			lv1.setSelection(conversation.size());
			lv1.onLoadMoreComplete();
			lv1.onRefreshComplete();
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}
	}

	@SuppressLint("DefaultLocale")
	public class CustomAutoCompleteTextChangedListener implements TextWatcher {
		public static final String TAG = "CustomAutoCompleteTextChangedListener.java";
		Context context;

		public CustomAutoCompleteTextChangedListener(Context context) {
			this.context = context;
		}

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence userInput, int start,
				int before, int count) {
			try {

				// Counts characters, not parts: 150 typed gives "10" and 170 gives "-10".
				String num = String.valueOf(160 - userInput.toString().length());

				txt_limit.setText(num);
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This is a custom adapter made for the conversation messages.
	 */
	class GroupListAdaptorConver extends ArrayAdapter<SmsInfo> {
		/**
		 * The same list object the fragment refills, so changes show after notifyDataSetChanged.
		 */
		private ArrayList<SmsInfo> evtslst;
		private Context c;

		public GroupListAdaptorConver(Context context, int textViewResourceId,
				ArrayList<SmsInfo> items) {
			super(context, textViewResourceId, items);
			this.evtslst = items;
			this.c = context;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			SmsInfo o = evtslst.get(position);
			if (v == null) {

				LayoutInflater vi = (LayoutInflater) mActivity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Every row uses sms_row_receive whatever resource id the constructor got;
				// direction comes from the gravity and colours set below.
				v = vi.inflate(R.layout.sms_row_receive, parent, false);

				holder = new ViewHolder();
				holder.message = (TextView) v
						.findViewById(R.id.message_text);
				holder.msg_rel = (RelativeLayout) v
						.findViewById(R.id.message_rel);
				holder.time = (TextView) v.findViewById(R.id.message_time);
				holder.txt_day = (TextView) v.findViewById(R.id.txt_day);
				v.setTag(holder);
			} else {
				// Recycled rows keep their holder, so every field is reset below for the new
				// position.
				holder = (ViewHolder) v.getTag();
			}

			holder.txt_day.setTypeface(typeFace);
			holder.message.setTypeface(typeFace);

			// Time of day only, as hours and minutes; the day is shown by the header above.
			Date date = millisToDate(Long.parseLong(o.getDate()));
			SimpleDateFormat localDateFormat = new SimpleDateFormat("HH:mm");
			String time = localDateFormat.format(date);

			holder.time.setText(time);

			// Type "1" is the SMS provider's received type: left, light bubble, dark text; any
			// other type goes right on blue with white text.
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

			holder.message.setText(o.getBody() + "\n");

			// A null label means an adjacent row carries this day's header, so this row hides its
			// own.
			if (o.getDate_str() == null) {
				holder.txt_day.setVisibility(View.GONE);
			} else {
				holder.txt_day.setVisibility(View.VISIBLE);
				holder.txt_day.setText(o.getDate_str());
			}

			return v;
		}

	}

	/**
	 * Cached child views of one row, stored as the row's tag.
	 */
	private static class ViewHolder {
		TextView message;
		RelativeLayout msg_rel;
		TextView time, txt_day;

	}
}
