/*
 * Shows the purchase options for the BASIC, FULL and FULLUPGRADE features and starts billing when
 * a button is tapped. Button text and tags are rebuilt from a fresh FeatureManager each time. A
 * button's tag is the SKU key to buy, and a null tag means the feature is already owned. Each
 * BillingManager callback repeats this refresh, and onPurchased also records whether the purchase
 * satisfies the caller, which finish reports as the activity result. Billing is created in
 * onCreate, refreshed on every resume and disconnected in onDestroy.
 */
package com.ml.planik.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.baas.tg302.R;
import com.ml.planik.FeatureManager;
import com.ml.planik.GeometryUtils;
import com.ml.planik.android.billing.BillingManager;

public class ShopActivity extends AppCompatActivity implements OnClickListener, BillingManager.BillingCallback {
	
	private BillingManager billing;
	private String skuExtra;
	private boolean purchased;
	private TextView rightButton;
	private TextView leftButton;

	/**
	 * The feature key goes in the "sku" extra, which onPurchased later compares against.
	 */
	public static void launch(Activity activity, FeatureManager.Feature feature, int requestCode) {
		Intent intent = new Intent(activity, ShopActivity.class);
		intent.putExtra("sku", feature.key);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Skipped when the user has basic or full access or the activity is finishing. The flag is
	 * saved before the dialog opens, so the dialog appears at most once even if it is dismissed.
	 */
	public static void showWelcomeIfNeeded(final Activity activity, FeatureManager featureManager) {
		if (
				featureManager.hasBasicAccess() ||
				featureManager.hasFullAccess() ||
				activity.isFinishing()) {
			return;
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		if (sp.getBoolean("welcomeShown", false)) {
			return;
		}
		// Prevent showing more than once per installation
		SharedPreferences.Editor spEditor = sp.edit();
		spEditor.putBoolean("welcomeShown", true);
		spEditor.apply();

		new AlertDialog.Builder(activity).setTitle(R.string.shop_welcome).setMessage(R.string.shop_welcome_message)
				.setPositiveButton(R.string.shop_welcome_message_show, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Android treats a negative request code like startActivity, so no result
						// is returned to the caller here.
						launch(activity, FeatureManager.Feature.BASIC, -1);
					}
				}).setNegativeButton(R.string.shop_welcome_message_skip, null).show();
	}

	/**
	 * There are three states: with full access both buttons read as active with no tag; with basic
	 * access the right button offers the upgrade; otherwise the buttons offer basic and full. A
	 * price replaces the button text only when it is non-blank, so the layout's text stays until
	 * SKU details arrive.
	 */
	private FeatureManager updatePurchaseButtons() {
		FeatureManager featureManager = FeatureManager.fromStore(SharedPreferencesStore.getInstance(this));
		String basicPrice = featureManager.getPrice(FeatureManager.Feature.BASIC);
		String fullUpgradePrice = featureManager.getPrice(FeatureManager.Feature.FULLUPGRADE);
		String fullPrice = featureManager.getPrice(FeatureManager.Feature.FULL);

		if (featureManager.hasFullAccess()) {
			leftButton.setText(R.string.shop_active);
			rightButton.setText(R.string.shop_active);
			leftButton.setTag(null);
			rightButton.setTag(null);
		} else if (featureManager.hasBasicAccess()) {
			leftButton.setText(R.string.shop_active);
			if (!GeometryUtils.isBlank(fullUpgradePrice)) {
				rightButton.setText(fullUpgradePrice);
			}
			leftButton.setTag(null);
			rightButton.setTag(FeatureManager.Feature.FULLUPGRADE.key);
		} else {
			if (!GeometryUtils.isBlank(basicPrice)) {
				leftButton.setText(basicPrice);
			}
			if (!GeometryUtils.isBlank(fullPrice)) {
				rightButton.setText(fullPrice);
			}
			leftButton.setTag(FeatureManager.Feature.BASIC.key);
			rightButton.setTag(FeatureManager.Feature.FULL.key);
		}
		View ads = findViewById(R.id.shop_ads);
		// The ad notice depends on owning FULL itself, checked through hasFeature, not on
		// hasFullAccess.
		ads.setVisibility(featureManager.hasFeature(FeatureManager.Feature.FULL) ? View.GONE : View.VISIBLE);
		return featureManager;
	}

	@Override
	public void onPurchasesLoaded() {
		updatePurchaseButtons();
	}

	@Override
	public void onPurchased(com.ml.planik.FeatureManager.Feature feature) {
		updatePurchaseButtons();
		// FULL and FULLUPGRADE always count, while BASIC counts only when the shop was opened for
		// BASIC. For example, opening it for FULL and buying BASIC leaves purchased false, so
		// RESULT_CANCELED is returned. Each call overwrites the previous value.
		purchased = feature == FeatureManager.Feature.FULL ||
				feature == FeatureManager.Feature.FULLUPGRADE ||
				(feature == FeatureManager.Feature.BASIC && FeatureManager.Feature.BASIC.key.equals(skuExtra));
	}

	@Override
	public void onPurchaseFailed(String sku, String message) {
		if (isFinishing()) {
			return;
		}
		BillingManager.showPurchaseFailedDialog(this, sku, message);
	}

	@Override
	public void onSkuDetailsLoaded() {
		updatePurchaseButtons();
	}

	@Override
	public void finish() {
		// Setting the result here covers every way the activity closes, including the Up button.
		setResult(purchased ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
		super.finish();
	}

	@Override
	public void onClick(View v) {
		// A null tag comes from a state where that feature is already owned, so only a tip is
		// shown.
		String tag = (String) v.getTag();
		if (tag != null) {
			// Start the purchase flow
			billing.purchase(tag);
		} else {
			Toast.makeText(this, R.string.shop_active_tip, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setContentView(R.layout.shop);

		leftButton = (TextView) findViewById(R.id.shop_button_left);
		rightButton = (TextView) findViewById(R.id.shop_button_right);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		// This must run after both button fields are set, because it writes to them. The
		// FeatureManager it returns is handed to BillingManager.
		FeatureManager fm = updatePurchaseButtons();
		billing = new BillingManager(this, fm, false);
		skuExtra = getIntent().getStringExtra("sku");
		purchased = false;

		// Hide the PDF entry below API 19
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			findViewById(R.id.shop_pdf).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.shop, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// billing is always set in onCreate, so it is non-null here.
		billing.endConnection();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.shop_menu_help:
			startActivity(new Intent(this, HelpActivity.class).putExtra("page", "pricing.html"));
			break;
		case android.R.id.home:
			// Respond to the action bar's Up/Home button
			finish();
			break;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on each resume triggers the billing callbacks, which then redraw the buttons.
		billing.refresh();
	}
}
