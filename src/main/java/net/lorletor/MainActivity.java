package net.lorletor;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

/**
 * The main screen: a header shared by all screens, the content frame that shows them, and the
 * drawer that switches between Inbox, Blocked, Settings and Premium.
 */
public class MainActivity extends FragmentActivity {

	private static final int SEARCH = 2;
	private static final String[] SCREENS = { "net.lorletor.FragmentMainSMS",
			"net.lorletor.FragmentBlockedList", "net.lorletor.FragmentSettings",
			"net.lorletor.FragmentPremium" };

	/** Class name of the drawer screen shown; MenuListAdapter highlights by it. */
	public static String frag = SCREENS[0];
	/** Conversations FragmentMainSMS caches while the first import runs. */
	public static ArrayList<SmsInfo> smsInfo;
	/** Class names of the screens shown: the drawer screen at the bottom, then each one added. */
	public Stack<String> mStack = new Stack<String>();
	/** Set by FragmentBlockedPeople before the contact picker, checked on its result. */
	public boolean act_result = false;

	DrawerLayout mDrawerLayout;
	ListView mDrawerList;
	MenuListAdapter mMenuAdapter;
	ImageView img_act_left, img_act_right;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		img_act_left = (ImageView) findViewById(R.id.imageNotf);
		img_act_right = (ImageView) findViewById(R.id.imageBack);
		mMenuAdapter = new MenuListAdapter(this, getResources().getStringArray(R.array.drawer_items));
		mDrawerList.setAdapter(mMenuAdapter);
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showScreen(position);
				mDrawerLayout.closeDrawer(mDrawerList);
			}
		});
		img_act_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, Search.class);
				intent.putExtra("type", frag);
				startActivityForResult(intent, SEARCH);
			}
		});
		showScreen(0);
	}

	/** Shows a drawer screen alone: the back stack is emptied and mStack holds only its name. */
	void showScreen(int position) {
		getSupportFragmentManager().popBackStackImmediate(null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
		restoreHeader();
		frag = SCREENS[position];
		mStack.clear();
		mStack.push(frag);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, Fragment.instantiate(this, frag)).commit();
		mMenuAdapter.notifyDataSetChanged();
	}

	/** Gives back the header that FragmentConversation and FragmentHowto change. */
	void restoreHeader() {
		img_act_left.setImageResource(R.drawable.menu_icon);
		img_act_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
					mDrawerLayout.closeDrawer(mDrawerList);
				} else {
					mMenuAdapter.notifyDataSetChanged();
					mDrawerLayout.openDrawer(mDrawerList);
				}
			}
		});
		img_act_right.setVisibility(View.VISIBLE);
		findViewById(R.id.btn_initial).setVisibility(View.GONE);
		findViewById(R.id.img_contct).setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SEARCH && resultCode == RESULT_OK) {
			String thread_id = data.getStringExtra("thread_id");
			new DatabaseHandler(this).updateSms(thread_id);
			Fragment fr = new FragmentConversation();
			Bundle args = new Bundle();
			args.putString("thread_id", thread_id);
			fr.setArguments(args);
			FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
			tx.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
					R.anim.slide_in_left, R.anim.slide_out_right);
			tx.replace(R.id.content_frame, fr);
			tx.addToBackStack(null);
			mStack.push("net.lorletor.FragmentConversation");
			tx.commit();
		} else if (requestCode == SEARCH && mStack.size() == 1) {
			// Search may have deleted conversations: the drawer screen lists them afresh.
			showScreen(Arrays.asList(SCREENS).indexOf(frag));
		}
	}

	@Override
	public void onBackPressed() {
		if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
			mDrawerLayout.closeDrawer(mDrawerList);
		} else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			mStack.pop();
			restoreHeader();
			super.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyApplication.activityPaused();
	}

	/**
	 * Deletes from the phone's SMS store every conversation that has a message from the number, as
	 * DatabaseHandler.isSameNumber compares them.
	 */
	public void deleteMessage(String number) {
		Cursor c = getContentResolver().query(Uri.parse("content://sms/"), null, null, null, null);
		while (c.moveToNext()) {
			String address = c.getString(2);
			if (address != null && DatabaseHandler.isSameNumber(address, number)) {
				getContentResolver().delete(
						Uri.parse("content://sms/conversations/" + c.getString(1)), null, null);
			}
		}
		c.close();
	}

	/** Marks the message with this address and body read in the phone's SMS store. */
	public void markSmsAsRead(String number, String body) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		getContentResolver().update(Uri.parse("content://sms/"), values,
				"address = ? AND body = ?", new String[] { number, body });
	}
}
