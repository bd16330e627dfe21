/*
 * Gives a PreferenceActivity the AppCompat action bar by passing view, menu, title and lifecycle
 * calls to an AppCompatDelegate. The delegate is made on first use and kept for the activity's
 * life. In onCreate the delegate acts before the platform activity; in the other lifecycle calls
 * it acts after.
 */
package com.ml.planik.android;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PreferenceActivity with the AppCompat action bar, through an AppCompatDelegate.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
	/**
	 * Read only through getAppCompatDelegate, which creates it when still null.
	 */
	private AppCompatDelegate appCompatDelegate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view factory must be installed before super.onCreate and any inflation, or views
		// inflated later wouldn't get their AppCompat versions.
		getAppCompatDelegate().installViewFactory();
		getAppCompatDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// The platform call runs first and the delegate follows; onPostResume,
		// onConfigurationChanged, onStop and onDestroy keep the same order.
		super.onPostCreate(savedInstanceState);
		getAppCompatDelegate().onPostCreate(savedInstanceState);
	}

	public ActionBar getSupportActionBar() {
		return getAppCompatDelegate().getSupportActionBar();
	}

	@Override
	public MenuInflater getMenuInflater() {
		return getAppCompatDelegate().getMenuInflater();
	}

	@Override
	public void setContentView(int layoutResID) {
		getAppCompatDelegate().setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		getAppCompatDelegate().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getAppCompatDelegate().setContentView(view, params);
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		getAppCompatDelegate().addContentView(view, params);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getAppCompatDelegate().onPostResume();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		// The delegate shows the title in its action bar, which the platform title doesn't reach.
		getAppCompatDelegate().setTitle(title);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getAppCompatDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStop() {
		super.onStop();
		getAppCompatDelegate().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getAppCompatDelegate().onDestroy();
	}

	@Override
	public void invalidateOptionsMenu() {
		// The menu belongs to the delegate's action bar, so it is rebuilt there and the platform
		// version isn't called.
		getAppCompatDelegate().invalidateOptionsMenu();
	}

	private AppCompatDelegate getAppCompatDelegate() {
		if (appCompatDelegate == null) {
			// No AppCompatCallback is given (null).
			appCompatDelegate = AppCompatDelegate.create(this, null);
		}
		return appCompatDelegate;
	}
}
