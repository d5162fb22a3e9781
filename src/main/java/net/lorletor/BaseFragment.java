package net.lorletor;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * Base of every screen shown in MainActivity's content frame; mActivity is that activity.
 */
public class BaseFragment extends Fragment {

	protected MainActivity mActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (MainActivity) activity;
	}
}
