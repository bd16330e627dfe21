/*
 * Gate screen shown before the plan list: it presents the EULA text, stores acceptance in the
 * default shared preferences, then opens ListActivity. Its static helpers guess the user's region
 * from the SIM country, the network country and the time zone, and decide whether the EULA still
 * needs accepting. A BillingManager, refreshed on each resume, reports purchase state through the
 * callback methods. When the feature store says ads are no longer shown, the ad-removal button is
 * hidden and the message is swapped. Buying goes through ShopActivity with request code 1000,
 * which onActivityResult handles.
 */
package com.ml.planik.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baas.tg302.R;
import com.ml.planik.FeatureManager;
import com.ml.planik.android.billing.BillingManager;
import com.ml.planik.android.activity.list.ListActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Shows the EULA and lets the user accept it or buy removal of ads.
 */
public class EulaActivity extends Activity implements BillingManager.BillingCallback {

	/**
	 * Two-letter codes compared against uppercased SIM or network country ISO values; the set
	 * includes European countries beyond the EU and alternate codes such as EL and UK.
	 */
	private static final Set<String> euCountryCodes = new HashSet<String>(Arrays.asList("AT", "BE", "BG", "HR", "CH", "CY", "CZ",
			"DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES",
			"SE", "GB", "GF", "PF", "TF", "IS", "LI", "NO", "EL", "UK", "ME", "IS", "AL", "RS", "TR", "MK"));
	private static final Set<String> ukUsCountryCodes = new HashSet<String>(Arrays.asList("GB", "UK", "US"));

	private Button disableAdsButton;
	private TextView messageView;
	private BillingManager adsController;

	/**
	 * Renders the string resource as HTML, so the links it contains become clickable through the
	 * movement method set in onCreate.
	 */
	private void setMessage2(int text) {
		messageView.setText(Html.fromHtml(getResources().getString(text)));
	}

	/**
	 * Checks whether the phone is in the EU (or Europe). When in doubt, returns
	 * <code>true</code>.
	 */
	public static boolean isInEu(Activity activity) {
		// result and doubtful start true. doubtful becomes false only if reading the SIM country
		// does not throw, and becomes true again if the network lookup throws.
		boolean result = true;
		boolean doubtful = true;
		try {
			TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			String country = tm.getSimCountryIso();
			if (country != null && country.length() == 2) {
				country = country.toUpperCase(Locale.ENGLISH);
				if (euCountryCodes.contains(country))
					return true;
			}
			doubtful = false;
		} catch (Throwable t) {
		}
		try {
			TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			// The network country is consulted only on phone types other than CDMA and none; on
			// those two types this step decides nothing.
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				String country = tm.getNetworkCountryIso();
				if (country != null && country.length() == 2) {
					country = country.toUpperCase(Locale.ENGLISH);
					if (euCountryCodes.contains(country))
						return true;
				}
			}
		} catch (Throwable t) {
			doubtful = true;
		}
		// Short time zone ids are treated as unknown and count as EU.
		try {
			// Europe/Paris lowercases to europe/paris, 12 characters containing euro, so the
			// method returns true. UTC is shorter than 10 characters and leaves result true.
			String tz = TimeZone.getDefault().getID().toLowerCase(Locale.ENGLISH);
			if (tz.length() >= 10) {
				if (tz.contains("euro"))
					return true;
				// Reached for a long zone id without euro: America/New_York, for example, yields
				// false only when neither telephony lookup threw, and true otherwise.
				result = doubtful;
			}
		} catch (Throwable t) {
		}
		return result;
	}

	/**
	 * Checks whether the user is in the US or the UK.
	 */
	public static boolean isInUsOrUk(Context context) {
		boolean result = true;
		boolean doubtful = true;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String country = tm.getSimCountryIso();
			if (country != null && country.length() == 2) {
				country = country.toUpperCase(Locale.ENGLISH);
				// Unlike isInEu, a usable SIM country decides the answer outright, whether or not
				// it is in the set.
				return ukUsCountryCodes.contains(country);
			}
			doubtful = false;
		} catch (Throwable t) {
		}
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				String country = tm.getNetworkCountryIso();
				if (country != null && country.length() == 2) {
					country = country.toUpperCase(Locale.ENGLISH);
					return ukUsCountryCodes.contains(country);
				}
			}
			// Reached when the network lookup gave no answer: the result is false if the SIM read
			// succeeded and true if it threw. An exception in this block skips the assignment and
			// keeps true.
			result = doubtful;
		} catch (Throwable t) {
		}
		return result;
	}

	/**
	 * Returns <code>true</code> if either EULA was accepted or the device is
	 * outside of the EU.
	 */
	public static boolean isEulaNotRequired(SharedPreferences preferences, Activity activity) {
		// Short-circuits, so the region check runs here only when isEulaSatisfied returned false.
		return isEulaSatisfied(preferences, activity) || !isInEu(activity);
	}

	/**
	 * Returns true if EULA was accepted or is not necessary.
	 */
	public static boolean isEulaSatisfied(SharedPreferences preferences, Activity activity) {
		// Reads the eulaAccepted flag, which the accept button writes to the default shared
		// preferences; callers must pass those preferences for an acceptance to count.
		return preferences.getBoolean("eulaAccepted", false) || !isInEu(activity);
	}

	@Override
	public void onSkuDetailsLoaded() {
	}

	@Override
	public void onPurchasesLoaded() {
		// Acts only when ads are off. Nothing is undone when the store still shows ads, so the
		// button and the message chosen in onCreate stay as they are.
		if (!FeatureManager.fromStore(SharedPreferencesStore.getInstance(this)).showsAds()) {
			disableAdsButton.setVisibility(View.INVISIBLE);
			setMessage2(R.string.eula_message_no_ads);
			Toast.makeText(this, "Banner ads disabled", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onPurchased(FeatureManager.Feature feature) {
		// A completed purchase of any feature reruns the ad check, which hides the button only if
		// ads are now off.
		onPurchasesLoaded();
	}

	@Override
	public void onPurchaseFailed(String title, String message) {
		if (isFinishing()) {
			// No dialog while the activity is finishing.
			return;
		}
		BillingManager.showPurchaseFailedDialog(this, title, message);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1000 matches the request code passed to ShopActivity.launch by the ad-removal button;
		// only a RESULT_OK return rechecks the ad state.
		if (requestCode == 1000) {
			if (resultCode == Activity.RESULT_OK) {
				onPurchasesLoaded();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eula);
		// FLAG_TRANSLUCENT_STATUS exists only from API level 19.
		if (Build.VERSION.SDK_INT >= 19) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		final Button eulaButton = (Button) findViewById(R.id.eula_button);
		eulaButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hiding the button and showing progress prevents a second tap during the delay
				// before leaving.
				eulaButton.setVisibility(View.INVISIBLE);
				findViewById(R.id.eula_progress).setVisibility(View.VISIBLE);
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(EulaActivity.this).edit();
				editor.putBoolean("eulaAccepted", true);
				// apply writes to disk asynchronously, but the in-memory preferences already hold
				// the flag when the next activity reads them.
				editor.apply();
				// After 500 ms, ListActivity is started and this activity is finished, so Back
				// does not return to the EULA.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						startActivity(new Intent(EulaActivity.this, ListActivity.class));
						finish();
					}
				}, 500);
			}
		});
		messageView = (TextView) findViewById(R.id.eula_message);
		messageView.setMovementMethod(LinkMovementMethod.getInstance());
		// EU devices get the EU wording, chosen by the same region check that decides whether the
		// EULA is required.
		setMessage2(isInEu(this) ? R.string.eula_message_eu : R.string.eula_message);

		FeatureManager featureManager = FeatureManager.fromStore(SharedPreferencesStore
				.fromPreferences(PreferenceManager.getDefaultSharedPreferences(this)));
		// This activity is passed as the billing callback. The manager is first refreshed in
		// onResume, which always follows onCreate.
		adsController = new BillingManager(this, featureManager, true);
		disableAdsButton = (Button) findViewById(R.id.disable_ads_button);

		disableAdsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShopActivity.launch(EulaActivity.this, FeatureManager.Feature.BASIC, 1000);
			}
		});

		PlanDatabase.getInstance(this).open().endSession();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, including after the shop closes, so BillingManager
		// can re-check purchases each time.
		adsController.refresh();
	}
}
