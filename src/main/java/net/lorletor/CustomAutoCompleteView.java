package net.lorletor;

import android.content.Context;
import android.widget.AutoCompleteTextView;

/**
 * The "To" field of Compose. Compose filters the contacts itself and sets a new adapter on every
 * change, so this view shows the adapter it is given as it is instead of filtering it again.
 */
public class CustomAutoCompleteView extends AutoCompleteTextView {

	public CustomAutoCompleteView(Context context) {
		super(context);
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		if (getAdapter() != null && getAdapter().getCount() > 0 && getWindowToken() != null) {
			showDropDown();
		}
	}
}
