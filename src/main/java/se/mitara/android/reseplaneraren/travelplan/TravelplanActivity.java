/*
 * Hosts a single TravelPlanFragment in fragment_container and finds it again by the tag
 * "travelplan".
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.ogt.R;

public class TravelplanActivity extends BaseActivity {

	private TravelPlanFragment travelplanFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.travelplan_activity);
		final FragmentManager fragmentManager = getSupportFragmentManager();
		travelplanFragment = (TravelPlanFragment) fragmentManager.findFragmentByTag("travelplan");

		// After the activity is recreated, the fragment manager restores the tagged fragment, so a
		// new one is added only when none is found; this avoids stacking two copies.
		if (travelplanFragment == null) {
			travelplanFragment = new TravelPlanFragment();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(R.id.fragment_container, travelplanFragment, "travelplan");
			transaction.commit();
		}
	}
}
