package se.mitara.android.reseplaneraren.push;

import android.os.Bundle;

import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.ogt.R;

/**
 * Opened from PushActivity's settings menu item. PushPreferencesFragment is a platform fragment,
 * which the support library's layout inflation cannot hold, so it goes in through the platform's
 * fragment manager.
 */
public class PushPreferencesActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_preferences_activity);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.push_preferences_container, new PushPreferencesFragment()).commit();
		}
	}
}
