package se.welriro;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * A {@link PreferenceFragment} that presents the synchronization settings. Its list shows its value as its summary.
 */
public class SettingsSyncronizationFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences_synchronization);

		getActivity().setTitle(getString(R.string.preferences_synchronization));
	}
}
