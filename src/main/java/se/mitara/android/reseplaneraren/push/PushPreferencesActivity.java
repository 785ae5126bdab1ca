package se.mitara.android.reseplaneraren.push;

import android.os.Bundle;

import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.ogt.R;

/**
 * Opened from PushActivity's settings menu item. It only sets its layout.
 */
public class PushPreferencesActivity extends se.mitara.android.reseplaneraren.BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_preferences_activity);
	}
}
