package se.welriro;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

/**
 * The main settings page: each entry opens its page in a new SettingsActivity, which picks the
 * page by the entry's key in its "fragment" extra.
 */
public class SettingsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		getActivity().setTitle(getString(R.string.preferences_main));

		int[] menuKeys = {R.string.preference_key_look_and_feel_menu, R.string.preference_key_synchronization_menu,
				R.string.preference_key_web_browser_menu, R.string.preference_key_other_menu};
		for (int menuKey : menuKeys) {
			final String key = getString(menuKey);
			findPreference(key).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getActivity(), SettingsActivity.class);
					intent.putExtra("fragment", key);
					startActivity(intent);
					return true;
				}
			});
		}
	}
}
