/*
 * Builds the settings screen and keeps three choices in the SharedPreferences file named
 * UserCredentials, the same file name FragmentBlockedPeople opens. The presence of a key is what
 * counts. Auto and Manual form a pair where selecting one writes it and removes the other. Vibrate
 * toggles on each click and also switches the system vibrate setting for the ringer and for
 * notifications. Other rows open the system ringtone picker, send an email through a chooser, or
 * replace this fragment with FragmentHowto on the back stack; button backgrounds mirror the stored
 * keys.
 */
package net.lorletor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class FragmentSettings extends BaseFragment {

	TextView txt_title;
	ImageView img_act_left, img_act_right;
	Button btn_initial, btn_automated, btn_manual, btn_vibration;
	RelativeLayout rel_automated, rel_manual, rel_ringtone, rel_vibration,rel_howto,rel_contactus;
	private SharedPreferences settings;
	private Typeface typeFace, typeFace_light;
	final public static String PREFS_NAME = "UserCredentials";
	Boolean vibration_flag = false;
	AudioManager audio = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.settings, null);

		// Title, right image and initial button belong to the activity layout; this screen shows
		// the right image and hides the initial button.
		txt_title = (TextView) mActivity.findViewById(R.id.txt_Title);
		typeFace = Typeface.createFromAsset(mActivity.getAssets(),
				"fonts/Roboto-Regular.ttf");
		typeFace_light = Typeface.createFromAsset(mActivity.getAssets(),
				"fonts/Roboto-Light.ttf");
		txt_title.setTypeface(typeFace);
		txt_title.setText(getResources().getString(R.string.settings));

		img_act_left = (ImageView) mActivity.findViewById(R.id.imageNotf);
		img_act_right = (ImageView) mActivity.findViewById(R.id.imageBack);
		btn_initial = (Button) mActivity.findViewById(R.id.btn_initial);

		img_act_right.setVisibility(View.VISIBLE);
		btn_initial.setVisibility(View.GONE);
		settings = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		rel_automated = (RelativeLayout) root.findViewById(R.id.rel_automated);
		btn_automated = (Button) root.findViewById(R.id.btn_block);

		rel_manual = (RelativeLayout) root.findViewById(R.id.rel_manual);
		btn_manual = (Button) root.findViewById(R.id.btn_manual);

		rel_ringtone = (RelativeLayout) root.findViewById(R.id.rel_ringtone);

		rel_vibration = (RelativeLayout) root.findViewById(R.id.rel_vibration);
		btn_vibration = (Button) root.findViewById(R.id.btn_vibration);

		rel_howto = (RelativeLayout) root.findViewById(R.id.rel_howto);
		rel_contactus = (RelativeLayout) root.findViewById(R.id.rel_contact);
		rel_ringtone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(
						RingtoneManager.ACTION_RINGTONE_PICKER);

				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
						RingtoneManager.TYPE_NOTIFICATION);

				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
						getResources().getString(R.string.select_tone));

				// Preselects the current default notification sound in the picker.
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
						RingtoneManager.getActualDefaultRingtoneUri(mActivity,
								RingtoneManager.TYPE_NOTIFICATION));
				// Request code 5 is the case matched in onActivityResult.
				startActivityForResult(intent, 5);

			}

		});
		rel_contactus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						// The message/rfc822 type narrows the chooser to apps that handle email;
						// if no activity can be started, the catch shows a toast instead.
						emailIntent.setType("message/rfc822");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] { getString(R.string.mail_to) });
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
								getString(R.string.mail_subject));
	
						try {
							startActivity(Intent.createChooser(emailIntent,
									getString(R.string.mail_application_caption)));
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(mActivity,
									getString(R.string.mail_client_not_found),
									Toast.LENGTH_SHORT).show();
						}
			}
		});
		rel_howto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fr = new FragmentHowto();
				FragmentTransaction tx = mActivity.getSupportFragmentManager()
						.beginTransaction();
				tx.setCustomAnimations(R.anim.slide_in_right,
						R.anim.slide_out_left, R.anim.slide_in_left,
						R.anim.slide_out_right);
				tx.replace(R.id.content_frame, fr);
				// The fragment back stack entry and the class name pushed onto the activity's
				// mStack are recorded together for this one navigation, before commit.
				tx.addToBackStack(null);
				mActivity.mStack.push("net.lorletor.FragmentHowto");
				tx.commit();

			}

		});
		

		audio = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
		
		// Redraws the vibration button from the stored key; writing or removing the key again
		// leaves the stored state as it was.
		if(settings.getString("Vibrate", null)!=null){
			btn_vibration.setBackgroundResource(R.drawable.selected_icon);
			settings.edit().putString("Vibrate", "blocked").commit();
		}else{
			btn_vibration.setBackgroundResource(R.drawable.unselected);
			settings.edit().remove("Vibrate").commit();
		}
		// When neither Auto nor Manual is stored, automated shows selected and manual unselected,
		// so automated is the displayed default; with only Manual stored, the next check overrides
		// this and selects manual.
		if (settings.getString("Auto", null) != null) {
			btn_automated.setBackgroundResource(R.drawable.selected_icon);
		} else {
			btn_automated.setBackgroundResource(R.drawable.selected_icon);
			btn_manual.setBackgroundResource(R.drawable.unselected);
		}

		if (settings.getString("Manual", null) != null) {
			btn_manual.setBackgroundResource(R.drawable.selected_icon);
			btn_automated.setBackgroundResource(R.drawable.unselected);
		} else {
			btn_manual.setBackgroundResource(R.drawable.unselected);
		}

		// The row and its button share one listener, so a tap on either behaves the same.
		rel_vibration.setOnClickListener(vibrationClickListener);
		btn_vibration.setOnClickListener(vibrationClickListener);

		rel_automated.setOnClickListener(automatedClickListener);
		btn_automated.setOnClickListener(automatedClickListener);

		rel_manual.setOnClickListener(manualClickListener);
		btn_manual.setOnClickListener(manualClickListener);

		return root;

	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent intent) {
		// Cancelled pickers return here before the request code is looked at.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case 5: // ringtone settings
			Uri uri = intent
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

			// Make sure the user selected a ringtone
			if (uri != null) {
				
				Toast.makeText(mActivity, R.string.changed, Toast.LENGTH_SHORT)
						.show();
				RingtoneManager.setActualDefaultRingtoneUri(mActivity,
						RingtoneManager.TYPE_NOTIFICATION, uri);
			}
			break;
		}
	}

	View.OnClickListener automatedClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Acts only when Auto is absent, so tapping an already selected automated choice
			// changes nothing; selecting it removes Manual to keep the two exclusive.
			if (settings.getString("Auto", null) == null) {
				settings.edit().putString("Auto", "blocked").commit();
				btn_automated
						.setBackgroundResource(R.drawable.selected_icon);
				settings.edit().remove("Manual").commit();
				btn_manual.setBackgroundResource(R.drawable.unselected);
			}

		}
	};

	View.OnClickListener manualClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Mirror of the automated listener: stores Manual and clears Auto, and does nothing
			// when Manual is already stored.
			if (settings.getString("Manual", null) == null) {
				settings.edit().putString("Manual", "blocked").commit();
				btn_manual.setBackgroundResource(R.drawable.selected_icon);
				settings.edit().remove("Auto").commit();
				btn_automated.setBackgroundResource(R.drawable.unselected);
				
			}

		}
	};

	View.OnClickListener vibrationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Stored Vibrate means on, so a click removes it and turns ringer and notification
			// vibration off; an absent key means off, so a click stores it and turns both on.
			if (settings.getString("Vibrate", null) != null) {
				settings.edit().remove("Vibrate").commit();
					audio.setVibrateSetting( AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
					audio.setVibrateSetting( AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
				btn_vibration.setBackgroundResource(R.drawable.unselected);
			} else {
				settings.edit().putString("Vibrate", "blocked").commit();
							audio.setVibrateSetting( AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
							audio.setVibrateSetting( AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
				
				btn_vibration.setBackgroundResource(R.drawable.selected_icon);

			}

		}
	};
}
