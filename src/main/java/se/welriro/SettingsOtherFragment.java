/*
 * Inflates the other-settings preference screen from XML and sets the activity title to its name.
 */
package se.welriro;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * A {@link PreferenceFragment} that presents the other settings.
 */
public class SettingsOtherFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences_other);

		getActivity().setTitle(getString(R.string.preferences_other));
	}
}
