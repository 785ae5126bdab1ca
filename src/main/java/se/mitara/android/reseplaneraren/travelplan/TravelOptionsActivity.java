package se.mitara.android.reseplaneraren.travelplan;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.ogt.R;

/**
 * Hosts the travel options. The fragment reads the options from this activity's intent and sets
 * its result.
 */
public class TravelOptionsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.travelplan_activity);
		FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager.findFragmentByTag("options") == null) {
			fragmentManager.beginTransaction()
					.add(R.id.fragment_container, new TravelOptionsFragment(), "options")
					.commit();
		}
	}
}
