/*
 * Offers an in-app purchase of one product through the anjlab BillingProcessor and shows whether
 * it is owned. onCreateView restyles the activity's title bar and creates the processor with a
 * license key and product id from resources. It wires the upgrade button to start the purchase and
 * the no-ads button to consume it. Billing callbacks and the consume click call updateButton,
 * which switches the upgrade button between an owned label and the purchase image.
 * onActivityResult gives the processor the first chance at each result, and onDestroy releases it.
 */
package net.lorletor;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

public class FragmentPremium extends BaseFragment{
	
	private static final String LOG_TAG = "iabv3";
	private static final String ACTIVITY_NUMBER = "activity_num";
	TextView txt_title,txt_price;
	ImageView img_act_left,img_act_right;
	Button btn_initial,btn_no_ads;
	private Typeface typeFace,typeFace_light;
	/**
	 * Static, so one processor is shared by all instances; each onCreateView replaces it, and
	 * onDestroy releases whichever processor it holds at that moment.
	 */
	static BillingProcessor bp;
	private boolean readyToPurchase = false;
	Button btn_upgrade;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	ViewGroup root = (ViewGroup) inflater
				.inflate(R.layout.premium, null);
    	
    	   txt_title = (TextView) mActivity.findViewById(R.id.txt_Title);
    	   txt_price = (TextView) root.findViewById(R.id.txt_price);
		   typeFace = Typeface.createFromAsset(mActivity.getAssets(),
					"fonts/Roboto-Regular.ttf");
		   typeFace_light=Typeface.createFromAsset(mActivity.getAssets(),
					"fonts/Roboto-Light.ttf");
		   txt_title.setTypeface(typeFace);
		   txt_title.setText(getResources().getString(R.string.premium));
		 
		   img_act_left = (ImageView) mActivity.findViewById(R.id.imageNotf);
		   img_act_right = (ImageView) mActivity.findViewById(R.id.imageBack);
		   btn_initial = (Button) mActivity.findViewById(R.id.btn_initial);
		   
		   img_act_right.setVisibility(View.VISIBLE);
		   btn_initial.setVisibility(View.GONE);
		   
	
			btn_upgrade = (Button) root.findViewById(R.id.btn_upgrade);
			btn_no_ads= (Button) root.findViewById(R.id.btn_no_ads);
			String LICENSE_KEY=getResources().getString(R.purchaseInfo.licence_key);
	if (LICENSE_KEY.equals("")) {
			LICENSE_KEY=null;
		}
	
			// updateButton runs after billing initializes, after a purchase completes, after
			// history is restored, or when the no-ads button is pressed; until then the buttons
			// keep their layout appearance.
			bp = new BillingProcessor(mActivity, LICENSE_KEY, new BillingProcessor.IBillingHandler() {

				@Override
				public void onProductPurchased(String productId, TransactionDetails details) {
					updateButton();
				}
				@Override
				public void onBillingError(int errorCode, Throwable error) {
					
				}

				@Override
				public void onBillingInitialized() {
					readyToPurchase = true;
					updateButton();
				}
				@Override
				public void onPurchaseHistoryRestored() {
					// Logs each owned product and subscription id before refreshing the button.
					for (String sku : bp.listOwnedProducts())
					{
						Log.d(LOG_TAG, "Owned Managed Product: " + sku);
					}

					for (String sku : bp.listOwnedSubscriptions())
					{
						Log.d(LOG_TAG, "Owned Subscription: " + sku);
					}
					updateButton();
				}
				

			});
	

		btn_upgrade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					bp.purchase(mActivity, getResources().getString(R.purchaseInfo.product_id));
			}
		});
		
		btn_no_ads.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					bp.consumePurchase(getResources().getString(R.purchaseInfo.product_id));
					updateButton();
			}
		});
	
		return root;
	
	
}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		if (bp != null) {
			bp.release();
		}

		super.onDestroy();
	}

	
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results the processor recognizes as its own stop here; everything else goes to the default
    // fragment handling.
    if (bp.handleActivityResult(requestCode, resultCode, data)) {
        return;
    } else {
       super.onActivityResult(requestCode, resultCode, data);
    }
}
	private void showToast(String message) {
		Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
	}

	private void updateButton() {
			// The owned check uses the same product_id resource as purchase and consume, so all
			// three act on one product.
			if (bp.isPurchased(getResources().getString(R.purchaseInfo.product_id))) {
				
				
				btn_upgrade.setBackgroundResource(R.color.transparent);
				btn_upgrade.setText(getResources().getString(R.string.already_upgraded));
				btn_upgrade.setTextColor(Color.parseColor("#edff41"));
				btn_upgrade.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
				// Hiding the price leaves only the owned label; the else branch brings the price
				// back when the product is not owned.
				txt_price.setVisibility(View.GONE);
			
			} else {
				btn_upgrade.setBackgroundResource(R.drawable.upgrade_bttn);
				btn_upgrade.setText("");
				txt_price.setVisibility(View.VISIBLE);
				}
	}
}
