/*
 * Shows the blocked keywords kept by DatabaseHandler in a list, with an add panel that the
 * floating image opens and closes. onCreateView builds the views, creates the shared
 * BillingProcessor and wires the listeners. The add button, which the keyboard's done action also
 * triggers, checks the text, then checks the purchase state: without the product only five
 * keywords may be stored, and a sixth attempt opens a popup that leads to FragmentPremium. Every
 * insert or removal rebuilds the list adapter from a fresh database query instead of changing the
 * current list.
 */
package net.lorletor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.ArrayList;

public class FragmentBlockedKeywords extends BaseFragment{
	
	private static final String ACTIVITY_NUMBER = "activity_num";
	private static final String LOG_TAG = "iabv3";
	/**
	 * Static, so every instance of this fragment shares one processor, and each onCreateView
	 * replaces it with a new one.
	 */
	static BillingProcessor bp;
	DatabaseHandler db;
	ListView lv;
	EditText edt_keywords;
	ArrayList<String> keywords;
	ImageView img_fab;
	Button btn_add;
	RelativeLayout rel_add_keywords;
	/**
	 * True while the add panel is open. A successful insert resets it, but other outcomes of the
	 * add button leave it true.
	 */
	Boolean open_add_keyword = false;
	private Typeface typeFace;
	ProgressDialog pd;
	View footer;
	PopupWindow popup;
	View view;
	private boolean readyToPurchase = false;
	
	/**
	 * Scales by densityDpi over the 160 dpi baseline and truncates, so 10 dp at 480 dpi gives 30
	 * px and at 240 dpi gives 15 px.
	 */
	public int convertDpToPixel(float dp)
	{
	 DisplayMetrics metrics = getResources().getDisplayMetrics();
	    float px = dp * (metrics.densityDpi / 160f);
	    return (int)px;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_blocked_keywords, null);
		img_fab = (ImageView) root.findViewById(R.id.img_add_keyword);
		rel_add_keywords = (RelativeLayout) root.findViewById(R.id.rel_keywords);
		lv = (ListView) root.findViewById(R.id.list);
		edt_keywords = (EditText) root.findViewById(R.id.edt_keywords);
		// The listener below routes the done action to the add button.
		edt_keywords.setImeOptions(EditorInfo.IME_ACTION_DONE);
		btn_add = (Button) root.findViewById(R.id.btn_add);
		db = new DatabaseHandler(mActivity);
		keywords = new ArrayList<String>();

		//FOR IN APP BILLING
		footer = LayoutInflater.from(getActivity()).inflate(R.layout.footer, null);
		// An empty key resource is passed to BillingProcessor as null rather than as an empty
		// string.
		String licenceKey = this.getResources().getString(R.purchaseInfo.licence_key);
		
		if (licenceKey.equals("")){
			licenceKey = null;
		}
		bp = new BillingProcessor(this.mActivity, licenceKey, new BillingProcessor.IBillingHandler() {
		    @Override
		    public void onProductPurchased(String productId, TransactionDetails details) {
		        // do nothing
		    }
		    @Override
		    public void onBillingError(int errorCode, Throwable error) {
		        // do nothing
		    }
		    @Override
		    public void onBillingInitialized() {
		    	// Only this callback changes state; the purchase and error callbacks do nothing.
		    	readyToPurchase = true;
		    }
		    @Override
		    public void onPurchaseHistoryRestored() {
		        for(String sku : bp.listOwnedProducts())
		            Log.d(LOG_TAG, "Owned Managed Product: " + sku);
		        for(String sku : bp.listOwnedSubscriptions())
		            Log.d(LOG_TAG, "Owned Subscription: " + sku);
		    }
		});

		
		img_fab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The fab is hidden while the panel is open, so the closing branch is reached
				// after the add button shows the fab again without inserting (empty text,
				// duplicate or limit popup) and leaves the flag true.
				if(open_add_keyword == false){
					rel_add_keywords.setVisibility(View.VISIBLE);
					img_fab.setVisibility(View.GONE);
					edt_keywords.requestFocus();
					setKeyboardVisibility(true, mActivity, edt_keywords);
					open_add_keyword = true;
				}else{
					rel_add_keywords.setVisibility(View.GONE);
					edt_keywords.setText("");
					open_add_keyword = false;
				}
			}
		});
		btn_add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The fab and keyboard are reset on every press, whatever the outcome of the
				// checks below.
				img_fab.setVisibility(View.VISIBLE);
				setKeyboardVisibility(false, mActivity, edt_keywords);
				// Checked as insertKeywords will store it, without its special characters.
				if (!edt_keywords.getText().toString().replaceAll("[^\\w\\s\\-_]","").isEmpty()) {
			
					
					//without the purchase only 5 blocked keywords are allowed
					if (bp.isPurchased(FragmentBlockedKeywords.this.getResources().getString(R.purchaseInfo.product_id)) == true) {
	                	// An exact string match against the stored list decides whether the
	                	// keyword is a duplicate.
	                	if (!db.getBlockedKeywords().contains(edt_keywords.getText().toString())) {
	                		db.insertKeywords(edt_keywords.getText().toString());
	                		lv.setAdapter(new GroupListAdaptor(mActivity, R.layout.blocked_words_list_view, db.getBlockedKeywords()));
	                		rel_add_keywords.setVisibility(View.GONE);
	                		open_add_keyword = false;
	                	}else{
	                		Toast.makeText(mActivity, getResources().getString(R.string.keywords_already_add), Toast.LENGTH_SHORT).show();
	                	}
	            	}else{
	            		// Counts stored keywords, so with four stored an insert is allowed and
	            		// makes five, and with five stored the next attempt gets the upgrade popup
	            		// instead.
	            		if(db.countKeywordRec()>=5){
	            			// Full screen and focusable. A background drawable is set because
	            			// PopupWindow needs one for outside touches to dismiss it on older
	            			// Android versions.
	            			popup = new PopupWindow(mActivity);
	            	  		popup.setFocusable(true);
	            	  		popup.setTouchable(true);
	            	  		popup.setOutsideTouchable(true); 
	            	  		popup.setBackgroundDrawable(new BitmapDrawable()); 
	            	  		popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
	            	  		popup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
	            	  		view = mActivity.getLayoutInflater().inflate(R.layout.block_user_alert, null);
		    				TextView txt_block_alert = (TextView) view.findViewById(R.id.txt_block_user_alert);
		    				TextView txt_block_user_name = (TextView) view.findViewById(R.id.txt_block_user_name);
		    				Button btn_accept = (Button) view.findViewById(R.id.btn_accept);
		    				Button btn_decline = (Button) view.findViewById(R.id.btn_decline);
		    				
		    				txt_block_alert.setText(getResources().getString(R.string.more_keyword_text));
		    				txt_block_user_name.setText(getResources().getString(R.string.more_keyword));
		    				btn_accept.setText(getResources().getString(R.string.upgrade)); 
		    				
		    				btn_accept.setOnClickListener(new View.OnClickListener() {
			    	            @Override
			    	            public void onClick(View v) {
			    	            	// Besides the fragment back stack, the class name is pushed on
			    	            	// the activity's mStack, which the activity keeps alongside
			    	            	// it.
			    	            	FragmentTransaction tx = mActivity.getSupportFragmentManager().beginTransaction(); 
			    	            	tx.replace(R.id.content_frame, new FragmentPremium());
			    	            	mActivity.mStack.push("net.lorletor.FragmentPremium"); 
			    	            	tx.addToBackStack(null);
			    	            	tx.commit();
			    	            	popup.dismiss();
			    	            }
			    	        });
		    				
		    				btn_decline.setText(getResources().getString(R.string.cancel));
		    				btn_decline.setOnClickListener(new View.OnClickListener() {
			    	            @Override
			    	            public void onClick(View v) {
			    	            	popup.dismiss();
			    	            }
			    	        });
		    				
		    				popup.setContentView(view);
	            	  	  	popup.showAtLocation(view, Gravity.CENTER, 0, 0);
	            		}else{
	            			// Both checkKeywordRec and the list lookup must find no match before
	            			// inserting, and either match gives the same toast.
	            			if (!db.checkKeywordRec(edt_keywords.getText().toString())) {
	            				if (!db.getBlockedKeywords().contains(edt_keywords.getText().toString())) {
	            					db.insertKeywords(edt_keywords.getText().toString());
	            					lv.setAdapter(new GroupListAdaptor(mActivity, R.layout.blocked_words_list_view, db.getBlockedKeywords()));
	            					rel_add_keywords.setVisibility(View.GONE);
	            					open_add_keyword = false;
	            				}else{
	            					Toast.makeText(mActivity, getResources().getString(R.string.keywords_already_add), Toast.LENGTH_SHORT).show();
	            				}
	            			}else{
	            				Toast.makeText(mActivity, getResources().getString(R.string.keywords_already_add), Toast.LENGTH_SHORT).show();
	            			}
	            		}
	            	}
				}
	        
				// Cleared after every press, including failed ones, so the user must retype after
				// a duplicate or the limit popup.
				edt_keywords.setText("");
			}
		});

		edt_keywords.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false lets the editor's default handling of the action run as well.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					btn_add.callOnClick();
				}
				return false;
			}
		});
	    
	    keywords =	db.getBlockedKeywords();
	    // The footer is added before setAdapter, which older Android versions require, and the
	    // false flag keeps it from being selectable.
	    lv.addFooterView(footer, null, false);
	    lv.setAdapter(new GroupListAdaptor(mActivity, R.layout.blocked_words_list_view, keywords));
		
		return root;
	}
	/**
	 * Shows the keyboard for the given field, or hides it using that field's window token.
	 */
	private static void setKeyboardVisibility(Boolean show, Activity activity, View edtText) { 
	    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE); 
	    if (show){
	    	imm.showSoftInput(edtText, InputMethodManager.SHOW_IMPLICIT);
	    }else{
		    imm.hideSoftInputFromWindow(edtText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	} 
	
	/**
	 * Holds the same list it was given. Changes are made by building a new adapter from a fresh
	 * query, not by editing this list.
	 */
	class GroupListAdaptor extends ArrayAdapter<String> {
		private ArrayList<String> evtslst;
		public GroupListAdaptor(Context context, int textViewResourceId, ArrayList<String> items) {
			super(context, textViewResourceId, items);
			this.evtslst = items;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View v = view;
			
				
			// Captured as final so the remove listener below deletes the word of this row.
			final String o = evtslst.get(position);
			 	ViewHolder holder;
			 	if (v == null){
			 		LayoutInflater vi = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 		v = vi.inflate(R.layout.blocked_words_list_view, parent, false);
			 		holder = new ViewHolder();
					holder.txt_word = (TextView)v.findViewById(R.id.txt_word);
					holder.btn_remove = (Button)v.findViewById(R.id.btn_remove);
					
					v.setTag(holder);
			 	}else{
			 			holder = (ViewHolder) v.getTag();
			 	}
				holder.txt_word.setTypeface(typeFace);
				holder.txt_word.setText(o);
				
				// Set again on every bind, because a recycled row would otherwise keep the
				// listener, and so the word, of its earlier position.
				holder.btn_remove.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						db.deleteBlockedKeyword(o);
						lv.setAdapter(new GroupListAdaptor(mActivity, R.layout.blocked_words_list_view, db.getBlockedKeywords()));
					}
				});
				    
			return v;
		}
	}
	/**
	 * Caches the row's views in its tag so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		TextView txt_word;
        Button btn_remove;
    }
	
}
