/*
 * Builds the Blocked screen inside MainActivity's content frame. onCreateView retitles the shared
 * header, loads blocked threads from DatabaseHandler and lists them through GroupListAdaptor.
 * Tapping a thread marks it read, both in the phone's SMS store and in the database, and then
 * opens FragmentConversation with that thread id. The two buttons open the blocked people and
 * blocked keywords screens. Every onward screen goes through open, which keeps MainActivity.mStack
 * in step with the fragment back stack.
 */
package net.lorletor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The "Blocked" screen: threads of blocked or spam messages, counted the same way as
 * MenuListAdapter counts them, and the way to the blocked people and keywords.
 */
public class FragmentBlockedList extends BaseFragment {

	/**
	 * Same preferences file the rest of the app and the tests use; only its "Manual" key is read
	 * here.
	 */
	public static final String PREFS_NAME = "UserCredentials";
	ListView lv;
	ArrayList<SmsInfo> smsInfo;
	DatabaseHandler db;
	/**
	 * Loaded in onCreateView and read by GroupListAdaptor.getView for every row, so rows rely on
	 * onCreateView having run first.
	 */
	private Typeface typeFace, typeFace_light;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_blocked_list, null);
		typeFace = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Roboto-Regular.ttf");
		typeFace_light = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Roboto-Light.ttf");
		TextView txt_title = (TextView) mActivity.findViewById(R.id.txt_Title);
		txt_title.setTypeface(typeFace);
		txt_title.setText(getResources().getString(R.string.blocked));
		// imageBack is the header button MainActivity wires to Search; btn_initial is hidden, as
		// restoreHeader also does.
		mActivity.findViewById(R.id.imageBack).setVisibility(View.VISIBLE);
		mActivity.findViewById(R.id.btn_initial).setVisibility(View.GONE);

		db = new DatabaseHandler(mActivity);
		SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Any stored value for "Manual" selects the manual query; the tests store "blocked". When
		// the key is absent, the other query runs. Which rows each one returns is decided by
		// DatabaseHandler.
		if (settings.getString("Manual", null) != null)
			smsInfo = db.getBlockedInboxSmsManual();
		else
			smsInfo = db.getBlockedInboxSms();

		lv = (ListView) root.findViewById(R.id.list);
		lv.setAdapter(new GroupListAdaptor(mActivity, R.layout.sms_list_view, smsInfo));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter was built on this same list, so a click position indexes it
				// directly.
				SmsInfo o = smsInfo.get(position);
				mActivity.markSmsAsRead(o.getNumber(), o.getBody());
				// The phone store is matched by address and body; the database by thread id.
				// BlockingTest expects the thread's rows to read "1" afterwards.
				db.updateSms(o.getThread_id());
				Fragment fr = new FragmentConversation();
				Bundle args = new Bundle();
				args.putString("thread_id", o.getThread_id());
				fr.setArguments(args);
				open(fr, "net.lorletor.FragmentConversation");
			}
		});
		root.findViewById(R.id.btn_blocked_people).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(new FragmentBlockedPeople(), "net.lorletor.FragmentBlockedPeople");
			}
		});
		root.findViewById(R.id.btn_blocked_keywords).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(new FragmentBlockedKeywords(), "net.lorletor.FragmentBlockedKeywords");
			}
		});
		return root;
	}

	/** Shows a screen above this one; its class name goes on mStack with the back stack entry. */
	void open(Fragment fr, String name) {
		FragmentTransaction tx = mActivity.getSupportFragmentManager().beginTransaction();
		// The first pair animates this screen being replaced; the second pair animates the return
		// when back is pressed.
		tx.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
				R.anim.slide_in_left, R.anim.slide_out_right);
		tx.replace(R.id.content_frame, fr);
		// The null-named entry is what MainActivity.onBackPressed counts; showScreen pops them all
		// at once.
		tx.addToBackStack(null);
		// commit runs later, but the name is pushed now. onBackPressed pops one name per
		// back-stack entry, so each open must push exactly one.
		mActivity.mStack.push(name);
		tx.commit();
	}

	class GroupListAdaptor extends ArrayAdapter<SmsInfo> {

		public GroupListAdaptor(Context context, int resource, ArrayList<SmsInfo> items) {
			super(context, resource, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every view in the row is set again below.
			View v = convertView != null ? convertView : LayoutInflater.from(mActivity)
					.inflate(R.layout.sms_list_view, parent, false);
			SmsInfo o = getItem(position);
			TextView txt_sender_name = (TextView) v.findViewById(R.id.txt_sender_name);
			TextView txt_body = (TextView) v.findViewById(R.id.txt_body);
			txt_sender_name.setTypeface(typeFace);
			txt_body.setTypeface(typeFace_light);
			// With no sender name the row shows the number instead.
			txt_sender_name.setText(o.getSenders_name() == null ? o.getNumber() : o.getSenders_name());
			txt_body.setText(o.getBody());
			// A read value of "0", in any case, shows the unread marker. Any other value hides it
			// but keeps its space.
			v.findViewById(R.id.img_read).setVisibility(
					o.getRead().equalsIgnoreCase("0") ? View.VISIBLE : View.INVISIBLE);
			return v;
		}
	}
}
