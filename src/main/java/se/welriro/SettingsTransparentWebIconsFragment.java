package se.welriro;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * A {@link PreferenceFragment} that presents the transparent menu icons settings.
 */
public class SettingsTransparentWebIconsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences_transparent_menu_icons);

		getActivity().setTitle(getString(R.string.preferences_transparent_menu_icons));
	}
}
