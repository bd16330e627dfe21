/*
 * Builds a smart-banner AdView inside a LinearLayout of the given activity, either right away or
 * after a delay posted to the main looper. The view stays hidden until its ad loads, then appears,
 * after a further delay if the callback asks for one. Each request lists test devices and, for
 * users in the EU, asks the AdMob adapter for non-personalized ads. The single adView field is
 * shared by pause, hide, resumeUnlessPurchased and destroy, which do nothing while it is still
 * null, for example before a delayed creation has run.
 */
package com.ml.planik.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ml.planik.FeatureManager;

final public class AdBanner {

	public interface AdDisplayCallback {
		/**
		 * Time to wait between the ad view is loaded and it is shown, in ms.
		 */
		int getDelayMs();
		/**
		 * Called after the ad has loaded or failed to load.
		 */
		void onAdFinished();
	}

	/**
	 * Assigned as the first step of createAdView and never cleared, so it stays non-null even when
	 * a later step of creation fails.
	 */
	private AdView adView;

	/**
	 * A delayMs of 0 or less builds the view on the calling thread; a positive value, such as 150,
	 * runs creation 150 ms later on the main looper.
	 */
	public AdBanner(int delayMs, final Activity activity, final int viewId, final String adUnitId, final AdDisplayCallback displayCallback) {
		if (delayMs <= 0) {
			createAdView(activity, viewId, adUnitId, displayCallback);
		} else {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					createAdView(activity, viewId, adUnitId, displayCallback);
				}
			}, delayMs);
		}
	}

	private static AdRequest buildAdRequest(Activity activity) {
        AdRequest.Builder builder = new AdRequest.Builder().addTestDevice("EMULATOR");

        // Test devices
        builder = builder.addTestDevice("6B8A989FE9A370C54B47AA019247BFCD")
                .addTestDevice("950B1FB63B3CB92D66644225BF6159A0")
                .addTestDevice("76C0C0AA8B7DBE46E0D5C192D488777C")
                .addTestDevice("C972C026526EC99AA7BBFA449B1D3E3B")
				.addTestDevice("BD8898F72D3795BC94BBC69E2A2C59CE")
				.addTestDevice("4EE425E8754040D184CB8B6D8BAE545B")
				;

        // Outside the EU no extras bundle is attached, so the plain request built above is used.
        if (EulaActivity.isInEu(activity)) {
            // Request non-personalized ads
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return builder.build();
	}

	/**
	 * Any Throwable from construction, listener setup or attaching to the layout is swallowed and
	 * null is returned. INVISIBLE still reserves the banner's space, unlike GONE, which the
	 * failure path uses.
	 */
	private AdView createAdView(final Activity activity, int viewId,
			String unitId, final AdDisplayCallback displayCallback) {
		try {
			adView = new AdView(activity);
			adView.setAdUnitId(unitId);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setVisibility(View.INVISIBLE);

			if (displayCallback != null) {
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						// Code to be executed when an ad finishes loading.
						// Introduce delay so the ad doesn't show immediately
						if (displayCallback.getDelayMs() <= 0) {
							adView.setVisibility(View.VISIBLE);
						} else {
							// onAdFinished below runs straight away, so the caller is told before
							// this delayed show happens.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									adView.setVisibility(View.VISIBLE);
								}
							}, displayCallback.getDelayMs());
						}
						displayCallback.onAdFinished();
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						// Code to be executed when an ad request fails.
						adView.setVisibility(View.GONE);
						displayCallback.onAdFinished();
					}
				});
			}
			
			// viewId must name a LinearLayout in the activity; any other type or a missing id
			// throws and ends in the outer catch.
			LinearLayout layout = (LinearLayout)activity.findViewById(viewId);
			layout.addView(adView);
			// A failing loadAd is caught here on its own, so the attached view is still returned.
			try {
				adView.loadAd(buildAdRequest(activity));
			} catch (Exception e) {
				// ignore
			}
			return adView;
		} catch (Throwable t) {
			// ignore
			return null;
		}
	}

	/**
	 * Pauses, then destroys, then sets GONE so the banner also gives up its layout space.
	 */
	public void hide() {
		if (adView != null) {
			adView.pause();
			adView.destroy();
			adView.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true only when a view exists and ads are still shown. When ads are no longer shown,
	 * for example after a purchase, the view is destroyed and collapsed, and false is returned, as
	 * it is when there is no view.
	 */
	public boolean resumeUnlessPurchased(FeatureManager featureManager) {
		if (adView != null) {
			if (featureManager.showsAds()) {
				adView.resume();
				return true;
			} else {
				adView.destroy();
				adView.setVisibility(View.GONE);
			}
		}
		return false;
	}

	public void pause() {
		if (adView != null) {
			adView.pause();
		}
	}

	/**
	 * Unlike hide, this leaves visibility unchanged and swallows any Throwable from destroy.
	 */
	public void destroy() {
		if (adView != null) {
			try {
				adView.destroy();
			} catch (Throwable t) {
				// ignore
			}
		}
	}
}
