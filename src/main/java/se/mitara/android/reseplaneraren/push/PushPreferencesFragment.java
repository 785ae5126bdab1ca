/*
 * Builds its preference screen from the push_preferences XML resource. PushPreferencesActivity
 * hosts it.
 */
package se.mitara.android.reseplaneraren.push;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import se.mitara.android.reseplaneraren.ogt.R;

public class PushPreferencesFragment extends PreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.push_preferences);
	}
}
