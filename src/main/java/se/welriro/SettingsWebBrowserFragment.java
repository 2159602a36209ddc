package se.welriro;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

/**
 * A {@link PreferenceFragment} that presents the web browser settings.
 */
public class SettingsWebBrowserFragment extends PreferenceFragment {

	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		// Turns the stored value into the text shown under the preference title.
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				// Gives -1 for a value not among the entry values, such as the "" used when
				// nothing is stored yet, and the summary then becomes empty.
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				if (index >= 0) {
					stringValue = listPreference.getEntries()[index]
							.toString();
				} else {
					stringValue = "";
				}
				// The two browser choices get a longer explanatory summary instead of their entry
				// label. The comparison is made after the value has been mapped to its entry text.
				if (stringValue.equals(getActivity().getString(R.string.custom_tabs_browser))) {
					stringValue = getActivity().getString(R.string.custom_tabs_browser_summary);
				} else if (stringValue.equals(getActivity().getString(R.string.webview_browser))) {
					stringValue = getActivity().getString(R.string.webview_browser_summary);
				}
			}
			preference.setSummary(stringValue);

			// Returning true lets the new value be stored.
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupSimplePreferencesScreen();

		getActivity().setTitle(getString(R.string.preferences_web_browser));

		// Opens the transparent menu icons page in a new SettingsActivity, which picks the page by
		// matching this same key in its "fragment" extra.
		Preference myPref = findPreference(getString(R.string.preference_key_transparent_menu_icons_menu));
		myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(),
						SettingsActivity.class);
				intent.putExtra("fragment", getString(R.string.preference_key_transparent_menu_icons_menu));
				startActivity(intent);
				// Marks the click as handled.
				return true;
			}
		});
	}

	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 * 
	 * @see #sBindPreferenceSummaryToValueListener
	 */
	private void bindPreferenceSummaryToValue(Preference preference) {
		// Set the listener to watch for value changes.
		preference
				.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		// Trigger the listener immediately with the preference's
		// current value.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(
				preference,
				PreferenceManager.getDefaultSharedPreferences(
						preference.getContext()).getString(preference.getKey(),
						""));
	}

	/**
	 * Loads the web browser preferences and binds their summaries.
	 */
	private void setupSimplePreferencesScreen() {
		
		// Add the web browser preferences.
		addPreferencesFromResource(R.xml.preferences_web_browser);

		// Bind the summaries of the preferences to their values. When their
		// values change, their summaries are updated to reflect the new value.
		bindPreferenceSummaryToValue(findPreference(getActivity().getString(R.string.preference_key_screen_orientation)));
		bindPreferenceSummaryToValue(findPreference(getActivity().getString(R.string.preference_key_text_size)));
		bindPreferenceSummaryToValue(findPreference(getActivity().getString(R.string.preference_key_webbrowser)));
		
	}
}
