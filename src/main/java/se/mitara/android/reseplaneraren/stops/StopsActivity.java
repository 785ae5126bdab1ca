/*
 * Hosts the stops screen by setting the stops_activity layout as its content when the activity is
 * created.
 */
package se.mitara.android.reseplaneraren.stops;

import android.os.Bundle;

import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.ogt.R;

public class StopsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stops_activity);
	}
}
