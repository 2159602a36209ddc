/*
 * Hosts one settings screen, picked by the "fragment" intent extra, and applies a theme change
 * once the activity resumes after the theme preference was edited. A shared preference listener is
 * registered in onCreate and removed in onDestroy; it only raises a flag, and onResume consumes
 * it.
 */
package se.welriro;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import se.welriro.theme.ThemeUtils;

public class SettingsActivity extends AppCompatActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set when the theme preference changes and cleared in onResume, so each change applies the
	 * theme once.
	 */
	private boolean mChangeTheme = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before setContentView so that any theme it sets applies to the inflated layout.
		ThemeUtils.onActivityCreateSetTheme(this, true);

		setContentView(R.layout.settings_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment fragment;
		// A missing or unrecognised extra falls back to the main settings screen.
		String menu = getIntent().getStringExtra("fragment");

		if (menu == null) {
			fragment = new SettingsFragment();
		} else if (menu.equals(getString(R.string.preference_key_look_and_feel_menu))) {
			fragment = new SettingsLookAndFeelFragment();
		} else if (menu.equals(getString(R.string.preference_key_synchronization_menu))) {
			fragment = new SettingsSyncronizationFragment();
		} else if (menu.equals(getString(R.string.preference_key_web_browser_menu))) {
			fragment = new SettingsWebBrowserFragment();
		} else if (menu.equals(getString(R.string.preference_key_transparent_menu_icons_menu))) {
			fragment = new SettingsTransparentWebIconsFragment();
		} else if (menu.equals(getString(R.string.preference_key_other_menu))) {
			fragment = new SettingsOtherFragment();
		} else {
			fragment = new SettingsFragment();
		}
		ft.replace(R.id.container, fragment);
		ft.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The toolbar's up arrow simply closes this screen.
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mChangeTheme) {
			mChangeTheme = false;
			ThemeUtils.changeToTheme(this);
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so a destroyed activity is no longer notified.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals(getString(R.string.preference_key_theme))) {
			mChangeTheme = true;
		}
	}
}
