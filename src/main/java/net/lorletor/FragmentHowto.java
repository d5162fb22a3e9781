/*
 * Shows a static how-to text in the host activity's content area. It also restyles the title bar
 * owned by the activity, setting its text and font, and turns the left image into a back arrow
 * that forwards to the activity's onBackPressed.
 */
package net.lorletor;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class FragmentHowto extends BaseFragment {

	TextView txt_title, txt_howto;
	ImageView img_act_left;
	private Typeface typeFace;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater
				.inflate(R.layout.fragment_howto, null);

		// Title and left image live in the activity layout, not in root, so they are found through
		// mActivity.
		txt_title = (TextView) mActivity.findViewById(R.id.txt_Title);
		typeFace = Typeface.createFromAsset(mActivity.getAssets(),
				"fonts/Roboto-Regular.ttf");
		txt_title.setTypeface(typeFace);
		txt_title.setText(getResources().getString(R.string.howto));

		txt_howto = (TextView) root.findViewById(R.id.textViewHowto);
		txt_howto.setText(getResources().getString(R.string.howto_content));
		img_act_left = (ImageView) mActivity.findViewById(R.id.imageNotf);
		img_act_left.setImageResource(R.drawable.back_arrow);
		img_act_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.onBackPressed();
			}
		});

		return root;

	}

}
