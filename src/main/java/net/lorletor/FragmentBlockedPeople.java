/*
 * Lets the user view and edit a list of blocked people stored through DatabaseHandler.
 * onCreateView loads that list into a ListView and wires the add image to the system contact
 * picker. onActivityResult looks up the picked contact's phone number, normalizes it and shows a
 * full-screen popup offering to block or unblock it, depending on whether the database already
 * holds that number. A row's remove button and the popup's accept button change the database and
 * then call refresh, which rebuilds the adapter from a fresh query. The act_result flag on the
 * host activity is set before the picker starts and cleared once its result is handled.
 */
package net.lorletor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class FragmentBlockedPeople extends BaseFragment {

	GroupListAdaptor adapter;
	ListView lv;
	ArrayList<SmsInfo> blocked_people;
	ViewGroup root;
	View view;
	ImageView img_fab;
	PopupWindow popup;
	DatabaseHandler db;
	private Typeface typeFace;
	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int PICK_CONTACT = 1;
	/**
	 * Normalized number of the last picked contact; the popup's accept listener reads this field
	 * when clicked, not when the popup is built.
	 */
	String p_number;
	final public static String PREFS_NAME = "UserCredentials";
	public static Activity act;
	String[] titleT;
	ProgressDialog pd;
	View footer;
	private SharedPreferences settings;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = (ViewGroup) inflater.inflate(R.layout.fragment_blocked_people,
				null);

		typeFace = Typeface.createFromAsset(mActivity.getAssets(),
				"fonts/Roboto-Regular.ttf");
		
		db = new DatabaseHandler(mActivity);
		img_fab = (ImageView) root.findViewById(R.id.img_add_keyword);
		lv = (ListView) root.findViewById(R.id.list);
		blocked_people = new ArrayList<SmsInfo>();
		footer =  LayoutInflater.from(getActivity()).inflate(R.layout.footer, null);
		
		settings = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		popup = new PopupWindow(mActivity);

		img_fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_PICK,
						ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(i, PICK_CONTACT);
				// Marks a pending pick so that onActivityResult acts only on a result that follows
				// this click.
				mActivity.act_result = true;
			}
		});

		// Replaces the empty list made above; the adapter below keeps this list as its backing
		// data.
		blocked_people = db.getBlockedPeople();
		// The footer is added before setAdapter, which ListView on older Android versions
		// requires, and is marked not selectable.
		lv.addFooterView(footer,null,false);
		adapter = new GroupListAdaptor(mActivity, R.layout.blocked_words_list_view,
				blocked_people);
		lv.setAdapter(adapter);

		return root;

	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {

		// Only PICK_CONTACT results are handled; other request codes fall through without effect.
		switch (reqCode) {
		case (PICK_CONTACT):
			if (resultCode == Activity.RESULT_OK) {

				if (mActivity.act_result == true) {

					Uri contactData = data.getData();
					// Reads the _ID of the picked contact; id stays null if the cursor has no row.
					Cursor c = mActivity.managedQuery(contactData, null, null,
							null, null);
					String id = null;
					if (c.moveToFirst()) {
						id = c.getString(c
								.getColumnIndex(ContactsContract.Contacts._ID));
					}

					// Fetches the phone rows of that contact, filtered by MIME type to phone
					// numbers; column 1 of the projection is the number.
					Cursor c1 = mActivity
							.getContentResolver()
							.query(ContactsContract.Data.CONTENT_URI,
									new String[] {
											ContactsContract.CommonDataKinds.Phone._ID,
											ContactsContract.CommonDataKinds.Phone.NUMBER,
											ContactsContract.CommonDataKinds.Phone.TYPE,
											ContactsContract.CommonDataKinds.Phone.LABEL, },
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID
											+ "=? AND "
											+ ContactsContract.Data.MIMETYPE
											+ "='"
											+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
											+ "'", new String[] { String
											.valueOf(id) }, null);
					c1.moveToFirst();

					try {
						// Throws when the contact has no phone row, so control jumps to the catch
						// and its toast instead of building the popup.
						c1.getString(1);
						// The name lookup uses the raw number before normalization; name can be
						// null when no contact matches it.
						final String name = getContactName(
								mActivity.getApplicationContext(),
								c1.getString(1));
						// Strips spaces, parentheses and hyphens, so "(012) 345-6789" becomes
						// "0123456789"; this form is the key passed to checkPeopleRec,
						// insertBlockedPeople and deleteBlockedPeople.
						p_number = c1.getString(1).trim()
								.replaceAll(" ", "");
						p_number = p_number.replaceAll("[()]", "");
						p_number = p_number.replaceAll("-", "");

						// Initialize Popup Window.
						popup.setFocusable(true);
						popup.setTouchable(true);
						popup.setOutsideTouchable(true);
						// A background drawable is set so that touches outside the popup can
						// dismiss it.
						popup.setBackgroundDrawable(new BitmapDrawable());

						// Fit Popup Window to full screen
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

						// Picks the block wording when the number is not stored yet and the
						// unblock wording when it is.
						if (db.checkPeopleRec(p_number) == false) {

							txt_block_alert
									.setText(getResources().getString(
											R.string.block_name_text_a)
											+ " "
											+ getResources().getString(
													R.string.block_name_text_b));
							txt_block_user_name.setText(getResources()
									.getString(R.string.block_name)
									+ " " + name);

						} else {

							txt_block_alert
									.setText(getResources().getString(
											R.string.unblock_name_text_a));
							txt_block_user_name.setText(getResources()
									.getString(R.string.unblock_name)
									+ " "
									+ name);

						}

						btn_accept
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {

										// Re-checks the database at click time, so the button
										// toggles the record: insert when absent, delete when
										// present.
										if (db.checkPeopleRec(p_number) == false) {

											db.insertBlockedPeople(p_number,
													name);
											refresh();
											popup.dismiss();

										} else {
											db.deleteBlockedPeople(p_number);
											refresh();
											popup.dismiss();
										}

									}
								});
						btn_decline
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										popup.dismiss();

									}
								});

						popup.setContentView(view);
						popup.showAtLocation(view, Gravity.CENTER, 0, 0);

					} catch (Exception e) {
						System.out.println(e);
						Toast.makeText(
								mActivity,
								getResources().getString(
										R.string.Please_select_the_phone_contact_only),
								Toast.LENGTH_SHORT).show();

					}
					// Reached whether or not the popup was built, because the catch absorbs any
					// failure above.
					c1.close();

					// Clears the pending flag so a repeated result is ignored until the add image
					// is tapped again.
					mActivity.act_result = false;

				}
			}
			break;
		}
	}

	/**
	 * Builds a new adapter from a fresh database read rather than updating the old one; the
	 * adapter field still refers to the first adapter.
	 */
	public void refresh() {
		lv.setAdapter(new GroupListAdaptor(mActivity, R.layout.blocked_words_list_view,db.getBlockedPeople()));
	}
	
	/**
	 * Scales dp by densityDpi/160 and truncates, so 10 dp at 320 dpi gives 10 × 2 = 20 px.
	 */
	public int convertDpToPixel(float dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	/**
	 * Finds the display name for a number through PhoneLookup's filter URI; returns null when the
	 * query gives no cursor or no row, and closes the cursor otherwise.
	 */
	public String getContactName(Context context, String phoneNumber) {
		ContentResolver cr = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(
				PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		Cursor cursor = cr
				.query(uri,
						new String[] { PhoneLookup.DISPLAY_NAME },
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

	// Initialise the adaptor to populate the list view
	class GroupListAdaptor extends ArrayAdapter<SmsInfo> {

		/**
		 * The same list handed to the superclass, kept so that getView can index it directly.
		 */
		private ArrayList<SmsInfo> evtslst;

		public GroupListAdaptor(Context context, int textViewResourceId,
				ArrayList<SmsInfo> objects) {
			super(context, textViewResourceId, objects);
			this.evtslst = objects;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Reuses convertView when one is given and reads its cached child views from the tag;
			// only a freshly inflated row looks them up with findViewById.
			View v = convertView;

			final SmsInfo o = evtslst.get(position);
			ViewHolder holder;

			if (v == null) {

				LayoutInflater vi;
				vi = (LayoutInflater) mActivity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.blocked_words_list_view, parent, false);

				holder = new ViewHolder();
				holder.txt_name = (TextView) v.findViewById(R.id.txt_word);
				holder.btn_remove = (Button) v.findViewById(R.id.btn_remove);

				v.setTag(holder);

			} else {
				holder = (ViewHolder) v.getTag();
			}

			holder.txt_name.setTypeface(typeFace);			
			holder.txt_name.setText(o.getSenders_name());
			// The listener is replaced on every bind so it captures the item now shown in this
			// row, including recycled rows.
			holder.btn_remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
                      // Deletes the record by the row's stored number; refresh then shows the
                      // remaining entries from a fresh query.
                      db.deleteBlockedPeople(o.getNumber());
					  GroupListAdaptor.this.notifyDataSetChanged();
					  refresh();
				}
			});

			return v;

		}

	}

	// Place object references in cache
	private static class ViewHolder {
		/**
		 * Child views cached per row view through setTag.
		 */
		TextView txt_name;
		Button btn_remove;
	}

}
