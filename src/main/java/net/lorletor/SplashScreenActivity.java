/*
 * Decides on each app start whether to go straight to MainActivity or to show an interstitial ad
 * first. It sets up a BillingProcessor with the licence key from resources, where an empty key
 * becomes null, and skips ads once the product is purchased. Otherwise a launch counter in the
 * "LaunchInformation" preferences counts starts; once it passes 5 it is reset to 1 and an ad is
 * loaded, and MainActivity starts when the ad loads or fails to load. startApplication finishes
 * this activity, so it does not stay on the back stack.
 */
package net.lorletor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class SplashScreenActivity extends Activity{

	private SharedPreferences settings;
	Intent intent;
	InterstitialAd mInterstitialAd;

	static BillingProcessor bp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);

		intent = new Intent(this, MainActivity.class);

		settings = getSharedPreferences("LaunchInformation", Context.MODE_PRIVATE);

		String licence_key = getResources().getString(R.purchaseInfo.licence_key);

		if(licence_key.equals((""))){

			licence_key = null;

		}

		bp = new BillingProcessor(this,licence_key ,(new BillingProcessor.IBillingHandler() {

			@Override
			public void onBillingInitialized() {

			}

			@Override
			public void onProductPurchased(String productId,
					TransactionDetails details) {

			}

			@Override
			public void onPurchaseHistoryRestored() {
			}

			@Override
			public void onBillingError(int errorCode, Throwable error) {
			}
		}));



		if(bp.isPurchased(getResources().getString(R.purchaseInfo.product_id))){

			startApplication();
			
		}else{

			// -1 means no count is stored yet. Example: launches 1 to 6 store 1 to 6 with no ad,
			// launch 7 reads 6, shows an ad and stores 1, and launch 13 shows the next ad.
			int launch_count = settings.getInt("LaunchCount",-1);

			if(launch_count == -1)
			{
				settings.edit().putInt("LaunchCount", 1).commit();
				startApplication();
			}else if(launch_count <=5){
				settings.edit().putInt("LaunchCount", (launch_count+1)).commit();
				startApplication();
			}else{

				settings.edit().putInt("LaunchCount", 1).commit();

				mInterstitialAd = new InterstitialAd(this);

				mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

				AdRequest adRequest = new AdRequest.Builder().build();

				mInterstitialAd.loadAd(adRequest);

				mInterstitialAd.setAdListener(new AdListener() {

					@Override
					public void onAdLoaded() {

						// startApplication runs before show(), so MainActivity is started before
						// the ad is displayed.
						if (mInterstitialAd.isLoaded()) {

							startApplication();
							mInterstitialAd.show();
						}

					}

					@Override
					public void onAdOpened() {
						
						
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						System.out.println("failed to load ad!");
						startApplication();

					}
				});
			}
		}

	}

	void startApplication(){

		startActivity(intent);
		finish();

	}

}
