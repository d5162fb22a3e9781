/*
 * Shows the SMS inbox as one list entry per conversation thread, with a swipe action that deletes
 * a thread, a tap that marks it read and opens FragmentConversation, and a button that opens
 * Compose. On first run it starts BackgroundProcessService and stores existing_sms. Until the
 * background_process_complete preference is set, InboxOperation and NextInboxOperation build the
 * list straight from the SMS content provider, ten conversations per page, and keep a copy in
 * MainActivity.smsInfo. After that, showList reads DatabaseHandler instead. The smsInfo field is
 * the list the adapter wraps and the one every click handler indexes by position, so it is changed
 * in place and the adapter is then notified.
 */
package net.lorletor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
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
import java.util.List;

@SuppressLint("NewApi")
public class FragmentMainSMS extends BaseFragment {
	ListView mDrawerList;
	DrawerLayout mDrawerLayout;
	ActionBarDrawerToggle mDrawerToggle;
	MenuListAdapter mMenuAdapterT;
	/**
	 * The list the GroupListAdaptor wraps and that click handlers index by row position.
	 * InboxOperation replaces it with a new list. Every other path clears and refills it in place,
	 * so an adapter already wrapping it sees the change.
	 */
	public ArrayList<SmsInfo> smsInfo;
	public static Activity act;
	SwipeMenuListView lv;
	ImageView img_fab;
	private Typeface typeFace;
	private Typeface typeFace_light;
	GroupListAdaptor adapter;
	Button btn_initial;
	private SharedPreferences.Editor edit;
	String[] titleT;
	/**
	 * Name of the private preferences file read here for the existing_sms,
	 * background_process_complete, Auto and Manual keys.
	 */
	public static final String PREFS_NAME = "UserCredentials";
	FrameLayout frame;
	private SharedPreferences settings;
	DatabaseHandler db;
	private float lastTranslate = 0.0f;
	ImageView img_act_left, img_act_right;
	public ArrayList<SmsInfo> smsIn;
	TextView txt_title;
	RelativeLayout relay_main;
	/**
	 * Filled by showList, where addresses records each unread sender once so that read_count
	 * counts senders rather than messages. Both end each showList call back at their empty state.
	 */
	int read_count = 0;
	ArrayList<String> addresses;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent, so the root's own layout parameters are not applied here; the
		// fragment manager attaches the view.
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_main_sms, null);
		// The title, action images and initial button belong to the activity's layout, not this
		// fragment's root, so this screen rewrites shared views.
		txt_title = (TextView) mActivity.findViewById(R.id.txt_Title);
		typeFace = Typeface.createFromAsset(mActivity.getAssets(),
				"fonts/Roboto-Regular.ttf");
		typeFace_light = Typeface.createFromAsset(mActivity.getAssets(),
				"fonts/Roboto-Light.ttf");
		txt_title.setTypeface(typeFace);
		txt_title.setText(getResources().getString(R.string.inbox));
		img_act_left = (ImageView) mActivity.findViewById(R.id.imageNotf);
		img_act_right = (ImageView) mActivity.findViewById(R.id.imageBack);
		btn_initial = (Button) mActivity.findViewById(R.id.btn_initial);
		relay_main = (RelativeLayout) root.findViewById(R.id.rel_lay);
		frame = (FrameLayout) root.findViewById(R.id.content_frame);
		titleT = new String[] { "Blocked", "Settings", "Premium" };
		// Resets the shared action-bar views for this screen: the back image is shown and the
		// initial button hidden.
		img_act_right.setVisibility(View.VISIBLE);
		btn_initial.setVisibility(View.GONE);
		settings = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		smsInfo = new ArrayList<SmsInfo>();
		addresses = new ArrayList<String>();
		db = new DatabaseHandler(mActivity);

		lv = (SwipeMenuListView) root.findViewById(R.id.list);
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						mActivity);
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.parseColor("#00d1fe")));
				// set item width
				deleteItem.setWidth(dp2px(70));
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
			public boolean onMenuItemClick(int position, SwipeMenu menu,
					int index) {
				// index is the item's position in the swipe menu; the creator above adds a single
				// item, so 0 is delete.
				switch (index) {
				case 0:
					// delete

					if (settings.getString("existing_sms",
							null) != null
							&& settings
									.getString(
											"background_process_complete",
											null) == null) {

						// While background processing is unfinished the list comes from the
						// provider, not the database. The row is therefore hidden by recording its
						// number in the temp-deleted table, which both load tasks check, and by
						// removing it from the in-memory list.
						String number = smsInfo.get(position).getNumber();
						db.insertTempDeletedData(number);
						// The number was read first because after this removal the same position
						// holds the following row.
						smsInfo.remove(position);
						// The copy shown when this screen is made again loses the row too.
						MainActivity.smsInfo = new ArrayList<SmsInfo>(smsInfo);
						lv.requestLayout();
						adapter.notifyDataSetChanged();

						mActivity.deleteMessage(number);
						lv.setAdapter(adapter);
					} else {
						// Once processing is complete, the thread id is looked up from the number
						// and deleted from the database, then showList reloads from the database.
						// The number is read again before showList replaces the list contents.
						db.deleteSms(db.getThread_id(smsInfo
								.get(position).getNumber()));
						mActivity.deleteMessage(smsInfo.get(position)
								.getNumber());
						showList();
					}

					break;

				}
				return false;
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The activity marks the message read first, then the change is mirrored locally.
				// On the provider path only the in-memory entry's flag changes. On the database
				// path, updateSms marks the thread and showList redraws the list and the unread
				// count.
				mActivity.markSmsAsRead(smsInfo.get(position).getNumber(), smsInfo.get(position).getBody());

				if (settings.getString("existing_sms",
						null) != null
						&& settings
								.getString(
										"background_process_complete",
										null) == null) {
					smsInfo.get(position).setRead("1");
				} else {
					db.updateSms(smsInfo.get(position)
							.getThread_id());
					showList();
				}

				Fragment fr = new FragmentConversation();
				FragmentTransaction tx = mActivity
						.getSupportFragmentManager().beginTransaction();
				// The first two animations play when opening the conversation; the last two play
				// when the back stack pops back to this list.
				tx.setCustomAnimations(R.anim.slide_in_right,
						R.anim.slide_out_left, R.anim.slide_in_left,
						R.anim.slide_out_right);
				tx.replace(R.id.content_frame, fr);
				Bundle args = new Bundle();
				// thread_id is the only argument FragmentConversation receives.
				args.putString("thread_id", smsInfo
						.get(position).getThread_id());
				fr.setArguments(args);
				tx.addToBackStack(null);
				mActivity.mStack
						.push("net.lorletor.FragmentConversation");
				tx.commit();

			}
		});

		img_fab = (ImageView) root.findViewById(R.id.imageView1);

		// First run only: existing_sms is absent until this block stores it, so the service is
		// started once for these preferences. commit writes the value before returning.
		if (settings.getString("existing_sms", null) == null) {
			Intent intent = new Intent(mActivity,
					BackgroundProcessService.class);
			mActivity.startService(intent);
			edit = settings.edit();
			edit.putString("existing_sms", "true");
			edit.commit();
		}

		// existing_sms set but background_process_complete unset means processing has not
		// finished, so the list is built from the SMS provider. Otherwise showList reads the
		// database.
		if (settings.getString("existing_sms", null) != null
				&& settings.getString("background_process_complete", null) == null) {
			// MainActivity.smsInfo is the copy the load tasks keep updated; when it exists it is
			// reused instead of rescanning the provider.
			if (MainActivity.smsInfo == null) {
				// From Honeycomb on, plain execute runs AsyncTasks one at a time on a shared
				// serial executor. The thread pool lets this scan start without waiting behind
				// other tasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new InboxOperation(0).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new InboxOperation(0).execute();
				}

				// Load-more is registered only on this branch, so NextInboxOperation relies on the
				// adapter field that InboxOperation's onPostExecute sets.
				lv.setOnLoadMoreListener(new SwipeMenuListView.OnLoadMoreListener() {

					@Override
					public void onLoadMore() {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							new NextInboxOperation(nextRow).executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							new NextInboxOperation(nextRow).execute();
						}
					}
				});
			} else {
				smsInfo.clear();
				smsInfo.addAll(MainActivity.smsInfo);
				// Kept in the field because the delete handler and NextInboxOperation notify it
				// after changing smsInfo.
				adapter = new GroupListAdaptor(mActivity,
						R.layout.sms_list_view, smsInfo);
				lv.setAdapter(adapter);

			}
		} else {
			showList();
		}

		img_fab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mActivity, Compose.class);
				startActivity(intent);
				// overridePendingTransition is called right after startActivity so that the
				// slide-up animations apply to that transition.
				mActivity.overridePendingTransition(R.anim.slide_in_up,
						R.anim.slide_out_up);
			}
		});

		return root;
	}

	public void setCallback(CallBack callback) {
		mCallback = callback;
	}

	public interface CallBack {
		public void openDrawer();
	}

	private CallBack mCallback;
	int nextRow = 0;

	/**
	 * Reads every SMS row, with no filter or sort, and maps _id, address, body, read and date into
	 * new SmsInfo objects. The loop walks getCount() rows from the first, so an empty cursor
	 * returns an empty list.
	 */
	public List<SmsInfo> getAllSms(String folderName) {
		List<SmsInfo> lstSms = new ArrayList<SmsInfo>();
		SmsInfo objSms = new SmsInfo();

		Uri uri = Uri.parse("content://sms/");

		ContentResolver contentResolver = mActivity.getContentResolver();
		final String[] projection = null;
		final String selection = null;
		final String[] selectionArgs = null;
		final String sortOrder = null;
		final Cursor c = contentResolver.query(uri, projection, selection,
				selectionArgs, sortOrder);
		int totalSMS = c.getCount();
		if (c.moveToFirst()) {
			for (int i = 0; i < totalSMS; i++) {
				objSms = new SmsInfo();
				objSms.setS_id(c.getString(c.getColumnIndexOrThrow("_id")));
				objSms.setNumber(c.getString(c
						.getColumnIndexOrThrow("address")));
				objSms.setBody(c.getString(c.getColumnIndexOrThrow("body")));
				objSms.setRead(c.getString(c.getColumnIndex("read")));
				objSms.setDate(c.getString(c.getColumnIndexOrThrow("date")));

				lstSms.add(objSms);
				c.moveToNext();
			}
		}
		c.close();

		return lstSms;
	}

	/**
	 * densityDpi / 160 is the dp scale: 10 dp at 320 dpi gives 10 × 2 = 20 px. The cast truncates,
	 * so 10.5 px becomes 10.
	 */
	public int convertDpToPixel(float dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	/**
	 * Reloads smsInfo from the database, recounts unread senders for the title and launcher badge,
	 * and sets a fresh adapter. That adapter is not stored in the adapter field.
	 */
	public void showList() {
		if (settings.getString("Auto", null) != null) {
			smsInfo.clear();
			smsInfo.addAll(db.getAllInboxSms());
		} else {
			smsInfo.clear();
			smsInfo.addAll(db.getAllInboxSms());
		}

		// Each branch here clears the list again, so this check alone decides the final contents.
		// With Manual set it loads getAllInboxSmsManual, otherwise getAllInboxSms, whatever the
		// Auto check loaded.
		if (settings.getString("Manual", null) != null) {
			smsInfo.clear();
			smsInfo.addAll(db.getAllInboxSmsManual());
		} else {
			smsInfo.clear();
			smsInfo.addAll(db.getAllInboxSms());
		}
		read_count = 0;
		// Counts unread senders, not messages. Three unread rows from one number and one from
		// another give read_count 2 and a title such as Inbox (2).
		for (int i = 0; i < smsInfo.size(); i++) {
			if (smsInfo.get(i).getRead().equalsIgnoreCase("0")
					&& !addresses.contains(smsInfo.get(i).getNumber())) {
				read_count += 1;
				addresses.add(smsInfo.get(i).getNumber());
			}
		}

		if (read_count > 0) {
			txt_title.setText(getResources().getString(R.string.inbox) + " ("
					+ read_count + ")");
			BadgeUtils.setBadge(mActivity, read_count);
			// Clearing only here is enough, because when read_count is 0 nothing was added to
			// addresses.
			addresses.clear();
		} else {
			BadgeUtils.clearBadge(mActivity);
			txt_title.setText(getResources().getString(R.string.inbox));
		}

		lv.setAdapter(new GroupListAdaptor(mActivity,
				R.layout.sms_list_view, smsInfo));
	}

	@SuppressLint("NewApi")
	class GroupListAdaptor extends ArrayAdapter<SmsInfo> {

		private ArrayList<SmsInfo> evtslst;
		private Bitmap mOrigBitmap;

		public GroupListAdaptor(Context context, int textViewResourceId,
				ArrayList<SmsInfo> items) {
			super(context, textViewResourceId, items);
			evtslst = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			final SmsInfo o = evtslst.get(position);

			// Rows are recycled. A view is inflated and its children cached in a ViewHolder tag
			// only when convertView is null; otherwise the cached holder is reused.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mActivity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.sms_list_view, parent, false);
				holder = new ViewHolder();
				holder.img_read = (ImageView) v.findViewById(R.id.img_read);

				holder.txt_time = (TextView) v.findViewById(R.id.txt_time);
				holder.txt_sender_name = (TextView) v
						.findViewById(R.id.txt_sender_name);
				holder.txt_body = (TextView) v.findViewById(R.id.txt_body);
				holder.rel_front = (RelativeLayout) v.findViewById(R.id.front1);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			// Typefaces are set on every bind because a recycled row may still carry the bold
			// faces of an unread message it showed before.
			holder.txt_time.setTypeface(typeFace);
			holder.txt_sender_name.setTypeface(typeFace);
			holder.txt_body.setTypeface(typeFace_light);

			// A read flag of "0" marks unread, as in showList's count: the dot image shows and
			// both texts use the default bold face. INVISIBLE keeps the image's space in the
			// layout.
			if (o.getRead().equalsIgnoreCase("0")) {
				holder.img_read.setVisibility(View.VISIBLE);
				holder.txt_sender_name.setTypeface(Typeface.DEFAULT_BOLD);
				holder.txt_body.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				holder.img_read.setVisibility(View.INVISIBLE);
				holder.txt_sender_name.setTypeface(typeFace);
				holder.txt_body.setTypeface(typeFace_light);
			}

			if (o.getSenders_name() == null) {
				holder.txt_sender_name.setText(o.getNumber());
			} else {
				holder.txt_sender_name.setText(o.getSenders_name());
			}

			holder.txt_body.setText(o.getBody());

			// The date string is parsed as epoch milliseconds; a non-numeric value throws
			// NumberFormatException.
			Date date = millisToDate(Long.parseLong(o.getDate()));
			// Three cutoffs are taken relative to now: 24, 48 and 168 hours (7 days) back. Setting
			// the calendar to its own time leaves it unchanged.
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

			// A message 30 hours old falls before the 24-hour cutoff and after the 48-hour one, so
			// it shows the yesterday string. One 3 days old shows its full weekday name, and one
			// 10 days old shows the day.month.year form.
			if (date.after(hours24ago)) {
				SimpleDateFormat localDateFormat = new SimpleDateFormat("HH:mm");
				String time = localDateFormat.format(date);
				holder.txt_time.setText(time);
			}

			if (date.before(hours24ago) && date.after(hours48ago)) {
				holder.txt_time
						.setText(getResources().getString(R.string.yesterday));
			}

			if (date.before(hours48ago) && date.after(hours168ago)) {
				SimpleDateFormat formatter = new SimpleDateFormat("EEEE");
				String day = formatter.format(date);
				holder.txt_time.setText(day);
			}

			if (date.before(hours168ago)) {
				SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyy");
				String date_str = formatter.format(date);
				holder.txt_time.setText(date_str);
			}
			return v;
		}
	}

	/**
	 * A per-row cache of child views, stored as the row's tag so that getView skips findViewById
	 * on recycled rows.
	 */
	private static class ViewHolder {

		ImageView img_read;
		TextView txt_time, txt_body, txt_sender_name;
		RelativeLayout rel_front;
		Button btn_delete;
	}

	/**
	 * Converts epoch milliseconds to a Date through a Calendar in the default time zone. The
	 * resulting instant is the same as new Date(currentTime).
	 */
	public static Date millisToDate(long currentTime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(currentTime);
		Date date = calendar.getTime();
		return date;
	}

	/**
	 * Queries PhoneLookup's filter URI with the number encoded as a path segment and returns the
	 * first match's display name. It returns null when the query gives no cursor or no row, and
	 * the load tasks then mark the row as spam "1".
	 */
	public String getContactName(final Context context, final String phoneNumber) {
		ContentResolver cr = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		Cursor cursor = cr.query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
				null, null, null);
		String contactName = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				contactName = cursor.getString(cursor
						.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			}
			cursor.close();
		}
		return contactName;
	}

	// Loads up to ten conversations from the SMS provider, one entry per thread.
	private class InboxOperation extends AsyncTask<String, Void, String> {
		/**
		 * Non-cancelable horizontal progress dialog, set to k after each scanned cursor row.
		 */
		ProgressDialog pd;
		private int k = 0;
		boolean not_equal_flag = false;
		int startRow;

		public InboxOperation(int row) {
			startRow = row;
		}

		@Override
		protected String doInBackground(String... params) {

			Uri uri = Uri.parse("content://sms/");

			ContentResolver contentResolver = mActivity.getContentResolver();
			final String[] projection = null;
			final String selection = null;
			final String[] selectionArgs = null;
			final String sortOrder = null;
			final Cursor c = contentResolver.query(uri, projection, selection,
					selectionArgs, sortOrder);
			// smsInfo is replaced here, off the main thread, with a new list that onPostExecute
			// wraps in a fresh adapter. Handlers that read the field afterwards see this list.
			smsInfo = new ArrayList<SmsInfo>();
			smsIn = new ArrayList<SmsInfo>();
			// On an empty cursor moveToFirst fails, nothing is scanned and the list stays empty.
			if (c.moveToFirst()) {

				// Iterates the shared cursor while i counts up from startRow; k counts only the
				// conversations actually accepted.
				for (int i = startRow; i < c.getCount(); i++) {
					not_equal_flag = false;
					// Ten accepted conversations end one page, matching pd.setMax(10). Resetting
					// nextRow sends the next load-more back to its base offset.
					if (k >= 10) {
						System.out.println("value of i " + i);
						nextRow = 0;
						break;
					}
					// The flag ends true only when the list is non-empty and no accepted entry
					// shares this row's thread_id. With an empty list this loop does not run and
					// the flag stays false, which is why the size() == 0 block below handles the
					// first entry.
					for (int j = 0; j < smsInfo.size(); j++) {

						if (c.getString(c.getColumnIndexOrThrow("thread_id")) == null) {

							not_equal_flag = true;
						} else if (c.getString(c.getColumnIndexOrThrow("thread_id"))
								.toString().equalsIgnoreCase(
										smsInfo.get(j).getThread_id())) {

							not_equal_flag = false;
							break;
						} else {
							not_equal_flag = true;
						}
					}
					// A row is accepted only when it has a thread_id, an address and a body, its
					// address is not in the temp-deleted list, it resolves to a contact name, and
					// neither checkPeopleRec nor checkKeywordRec matches. Rows without a contact
					// name are marked spam "1" but are never added, so listed entries always carry
					// spam "0".
					if (not_equal_flag) {
						// An empty or failed temp-deleted lookup becomes a list holding only
						// "sms", so only an address equal to that text is skipped.
						ArrayList<String> temp_deleted = new ArrayList<String>();
						try {

							temp_deleted = db.getTempDeleted();
							if (temp_deleted.size() == 0) {
								temp_deleted.add("sms");
							}
						} catch (Exception e) {
							temp_deleted.add("sms");
						}
						if (c.getString(c.getColumnIndexOrThrow("thread_id")) != null
								&& c.getString(c.getColumnIndexOrThrow("address")) != null
								&& c.getString(c.getColumnIndexOrThrow("body")) != null
								&& !temp_deleted
										.contains(c.getString(
												c.getColumnIndexOrThrow("address"))
												.toString())) {
							SmsInfo smsinfo = new SmsInfo();
							smsinfo.setS_id(c.getString(
									c.getColumnIndexOrThrow("_id")).toString());
							smsinfo.setThread_id(c.getString(
									c.getColumnIndexOrThrow("thread_id"))
									.toString());
							smsinfo.setType(c.getString(c
									.getColumnIndexOrThrow("type")).toString());
							smsinfo.setStatus(c.getString(
									c.getColumnIndexOrThrow("status")).toString());
							if (c.getString(c.getColumnIndexOrThrow("address")) == null) {
								smsinfo.setNumber(null);
							} else {
								smsinfo.setNumber(c.getString(c
										.getColumnIndexOrThrow("address")).toString());
							}

							smsinfo.setBody(c.getString(
									c.getColumnIndexOrThrow("body")).toString());
							smsinfo.setDate(c.getString(c.getColumnIndexOrThrow("date"))
									.toString());

							smsinfo.setRead(c.getString(c.getColumnIndexOrThrow("read"))
									.toString());
							smsinfo.setSenders_name(getContactName(
									mActivity.getApplicationContext(), c.getString(
											c.getColumnIndexOrThrow("address"))
											.toString()));

							if (smsinfo.getSenders_name() == null) {
								smsinfo.setSpam("1");
							} else {
								smsinfo.setSpam("0");
							}
							if (smsinfo.getSenders_name() != null) {

								if (!db.checkPeopleRec(smsinfo.getNumber())) {
									if (!db.checkKeywordRec(smsinfo.getBody())) {
										k++;
										smsInfo.add(smsinfo);

									}
								}

							}
							// A copy goes to MainActivity.smsInfo after every row that passes the
							// null and deleted checks, so later changes to smsInfo do not reach
							// the cached list.
							ArrayList<SmsInfo> sif = new ArrayList<SmsInfo>();
							sif.addAll(smsInfo);
							MainActivity.smsInfo = sif;

						}
					}
					// Handles the first conversation with the same checks as the block above. Once
					// one entry is accepted, this block is skipped and later rows go through the
					// thread_id check.
					if (smsInfo.size() == 0) {
						ArrayList<String> temp_deleted = new ArrayList<String>();
						try {

							temp_deleted = db.getTempDeleted();
							if (temp_deleted.size() == 0) {
								temp_deleted.add("sms");
							}

						} catch (Exception e) {
							temp_deleted.add("sms");
						}
						if (c.getString(c.getColumnIndexOrThrow("thread_id")) != null
								&& c.getString(c.getColumnIndexOrThrow("address")) != null
								&& c.getString(c.getColumnIndexOrThrow("body")) != null
								&& !temp_deleted
										.contains(c.getString(
												c.getColumnIndexOrThrow("address"))
												.toString())) {
							SmsInfo smsinfo = new SmsInfo();
							smsinfo.setS_id(c.getString(
									c.getColumnIndexOrThrow("_id")).toString());
							smsinfo.setThread_id(c.getString(
									c.getColumnIndexOrThrow("thread_id"))
									.toString());
							smsinfo.setType(c.getString(c
									.getColumnIndexOrThrow("type")).toString());
							smsinfo.setStatus(c.getString(
									c.getColumnIndexOrThrow("status")).toString());
							if (c.getString(c.getColumnIndexOrThrow("address")) == null) {
								smsinfo.setNumber(null);
							} else {
								smsinfo.setNumber(c.getString(c
										.getColumnIndexOrThrow("address")).toString());
							}

							smsinfo.setBody(c.getString(
									c.getColumnIndexOrThrow("body")).toString());
							smsinfo.setDate(c.getString(c.getColumnIndexOrThrow("date"))
									.toString());

							smsinfo.setRead(c.getString(c.getColumnIndexOrThrow("read"))
									.toString());
							smsinfo.setSenders_name(getContactName(
									mActivity.getApplicationContext(), c.getString(
											c.getColumnIndexOrThrow("address"))
											.toString()));

							if (smsinfo.getSenders_name() == null) {
								smsinfo.setSpam("1");
							} else {
								smsinfo.setSpam("0");
							}
							if (smsinfo.getSenders_name() != null) {

								if (!db.checkPeopleRec(smsinfo.getNumber())) {
									if (!db.checkKeywordRec(smsinfo.getBody())) {
										k++;
										smsInfo.add(smsinfo);

									}
								}

							}
							ArrayList<SmsInfo> sif = new ArrayList<SmsInfo>();
							sif.addAll(smsInfo);
							MainActivity.smsInfo = sif;

						}
					}

					pd.setProgress(k);
					// The cursor is advanced by hand to stay in step with i, which only bounds the
					// loop.
					c.moveToNext();
				}
			}
			c.close();

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread: it closes the dialog, ends the list's load-more state and
			// wraps the rebuilt smsInfo in an adapter. The adapter is stored in the field for the
			// later notifies.
			pd.dismiss();
			lv.onLoadMoreComplete();
			adapter = new GroupListAdaptor(mActivity, R.layout.sms_list_view,
					smsInfo);
			lv.setAdapter(adapter);

		}

		@Override
		protected void onPreExecute() {

			pd = new ProgressDialog(mActivity, ProgressDialog.THEME_HOLO_LIGHT);
			pd.setCancelable(false);
			pd.setMessage(getResources().getString(R.string.Loading_messages));
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setProgress(0);
			pd.setMax(10);
			pd.show();
			pd.setProgress(0);

		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}
	}

	/**
	 * Loads up to ten more conversations, scanning from cursor position startRow and skipping
	 * threads already in rows. The results reach smsInfo only in onPostExecute.
	 */
	@SuppressWarnings("deprecation")
	private class NextInboxOperation extends AsyncTask<String, Void, String> {
		ProgressDialog pd;
		private int k = 0;
		boolean not_equal_flag = false;
		int startRow;
		// The rows on screen and those found after them; the list view's own list changes only
		// in onPostExecute, on the main thread.
		ArrayList<SmsInfo> rows;
		int shown;

		/**
		 * startRow ends up one past the value passed in. Only the local parameter is incremented;
		 * the field nextRow is not changed.
		 */
		public NextInboxOperation(int row) {

			row += 1;
			startRow = row;
		}

		@Override
		protected String doInBackground(String... params) {

			Uri uri = Uri.parse("content://sms/");

			ContentResolver contentResolver = mActivity.getContentResolver();
			final String[] projection = null;
			final String selection = null;
			final String[] selectionArgs = null;
			final String sortOrder = null;
			final Cursor c = contentResolver.query(uri, projection, selection,
					selectionArgs, sortOrder);

			// moveToPosition fails when startRow is at or past the row count, so nothing loads and
			// onPostExecute appends nothing. nextRow is only set to 0 in this class, so each load
			// starts at position 1 and relies on the thread_id check against rows to skip
			// conversations already listed.
			if (c.moveToPosition(startRow)) {

				for (int i = startRow; i < c.getCount(); i++) {
					not_equal_flag = false;
					if (k >= 10) {
						System.out.println("value of i " + i);
						nextRow = 0;
						break;
					}
					for (int j = 0; j < rows.size(); j++) {

						if (c.getString(c.getColumnIndexOrThrow("thread_id")) == null) {

							not_equal_flag = true;
						} else if (c.getString(c.getColumnIndexOrThrow("thread_id"))
								.toString().equalsIgnoreCase(
										rows.get(j).getThread_id())) {

							not_equal_flag = false;
							break;
						} else {
							not_equal_flag = true;
						}
					}
					if (not_equal_flag) {
						// Unlike InboxOperation, an empty temp-deleted result is used as it is;
						// the "sms" entry is added only when the lookup throws.
						ArrayList<String> temp_deleted = new ArrayList<String>();
						try {

							temp_deleted = db.getTempDeleted();

						} catch (Exception e) {
							temp_deleted.add("sms");
						}
						if (c.getString(c.getColumnIndexOrThrow("thread_id")) != null
								&& c.getString(c.getColumnIndexOrThrow("address")) != null
								&& c.getString(c.getColumnIndexOrThrow("body")) != null
								&& !temp_deleted
										.contains(c.getString(
												c.getColumnIndexOrThrow("address"))
												.toString())) {
							SmsInfo smsinfo = new SmsInfo();
							smsinfo.setS_id(c.getString(
									c.getColumnIndexOrThrow("_id")).toString());
							smsinfo.setThread_id(c.getString(
									c.getColumnIndexOrThrow("thread_id"))
									.toString());
							smsinfo.setType(c.getString(c
									.getColumnIndexOrThrow("type")).toString());
							smsinfo.setStatus(c.getString(
									c.getColumnIndexOrThrow("status")).toString());
							if (c.getString(c.getColumnIndexOrThrow("address")) == null) {
								smsinfo.setNumber(null);
							} else {
								smsinfo.setNumber(c.getString(c
										.getColumnIndexOrThrow("address")).toString());
							}

							smsinfo.setBody(c.getString(
									c.getColumnIndexOrThrow("body")).toString());
							smsinfo.setDate(c.getString(c.getColumnIndexOrThrow("date"))
									.toString());

							smsinfo.setRead(c.getString(c.getColumnIndexOrThrow("read"))
									.toString());
							smsinfo.setSenders_name(getContactName(
									mActivity.getApplicationContext(), c.getString(
											c.getColumnIndexOrThrow("address"))
											.toString()));

							if (smsinfo.getSenders_name() == null) {
								smsinfo.setSpam("1");
							} else {
								smsinfo.setSpam("0");
							}
							if (smsinfo.getSenders_name() != null) {

								if (!db.checkPeopleRec(smsinfo.getNumber())) {
									if (!db.checkKeywordRec(smsinfo.getBody())) {
										k++;
										rows.add(smsinfo);

									}
								}

							}
							ArrayList<SmsInfo> sif = new ArrayList<SmsInfo>();
							sif.addAll(rows);
							MainActivity.smsInfo = sif;

						}
					}
					// Reached only when neither the screen nor this run holds any conversation
					// yet.
					if (rows.size() == 0) {
						ArrayList<String> temp_deleted = new ArrayList<String>();
						try {

							temp_deleted = db.getTempDeleted();

						} catch (Exception e) {
							temp_deleted.add("sms");
						}
						if (c.getString(c.getColumnIndexOrThrow("thread_id")) != null
								&& c.getString(c.getColumnIndexOrThrow("address")) != null
								&& c.getString(c.getColumnIndexOrThrow("body")) != null
								&& !temp_deleted
										.contains(c.getString(
												c.getColumnIndexOrThrow("address"))
												.toString())) {
							SmsInfo smsinfo = new SmsInfo();
							smsinfo.setS_id(c.getString(
									c.getColumnIndexOrThrow("_id")).toString());
							smsinfo.setThread_id(c.getString(
									c.getColumnIndexOrThrow("thread_id"))
									.toString());
							smsinfo.setType(c.getString(c
									.getColumnIndexOrThrow("type")).toString());
							smsinfo.setStatus(c.getString(
									c.getColumnIndexOrThrow("status")).toString());
							if (c.getString(c.getColumnIndexOrThrow("address")) == null) {
								smsinfo.setNumber(null);
							} else {
								smsinfo.setNumber(c.getString(c
										.getColumnIndexOrThrow("address")).toString());
							}

							smsinfo.setBody(c.getString(
									c.getColumnIndexOrThrow("body")).toString());
							smsinfo.setDate(c.getString(c.getColumnIndexOrThrow("date"))
									.toString());

							smsinfo.setRead(c.getString(c.getColumnIndexOrThrow("read"))
									.toString());
							smsinfo.setSenders_name(getContactName(
									mActivity.getApplicationContext(), c.getString(
											c.getColumnIndexOrThrow("address"))
											.toString()));

							if (smsinfo.getSenders_name() == null) {
								smsinfo.setSpam("1");
							} else {
								smsinfo.setSpam("0");
							}
							if (smsinfo.getSenders_name() != null) {

								if (!db.checkPeopleRec(smsinfo.getNumber())) {
									if (!db.checkKeywordRec(smsinfo.getBody())) {
										k++;
										rows.add(smsinfo);

									}
								}

							}
							ArrayList<SmsInfo> sif = new ArrayList<SmsInfo>();
							sif.addAll(rows);
							MainActivity.smsInfo = sif;

						}
					}

					c.moveToNext();
				}
			}
			c.close();

			return null;
		}

		/**
		 * Runs on the main thread, so appending to smsInfo here does not overlap with the adapter
		 * reading it during layout.
		 */
		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String result) {

			// The adapter wraps smsInfo, so the new rows go into it and notifying it is enough.
			smsInfo.addAll(rows.subList(shown, rows.size()));
			lv.onLoadMoreComplete();
			lv.requestLayout();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				adapter.notifyDataSetChanged();
			else
				adapter.notifyDataSetChanged();

		}

		@Override
		protected void onPreExecute() {
			// The snapshot is taken on the main thread before doInBackground starts, and shown
			// marks where the new rows begin. For example, 10 shown and 4 found gives subList(10,
			// 14).
			rows = new ArrayList<SmsInfo>(smsInfo);
			shown = rows.size();
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}
	}

	/**
	 * Converts using the display's float density, so 70 dp at density 2.0 gives 140 px, the width
	 * of the swipe delete item. The cast truncates any fraction.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
}
