package se.welriro;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * A {@link PreferenceFragment} that presents the look and feel settings. Its list shows its value as its summary.
 */
public class SettingsLookAndFeelFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences_look_and_feel);

		getActivity().setTitle(getString(R.string.preferences_look_and_feel));
	}
}
