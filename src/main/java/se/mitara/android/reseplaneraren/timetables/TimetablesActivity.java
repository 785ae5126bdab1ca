/*
 * Shows the timetables_activity layout after TimetablesBaseActivity's onCreate setup has run.
 */
package se.mitara.android.reseplaneraren.timetables;

import android.os.Bundle;

import se.mitara.android.reseplaneraren.ogt.R;

public class TimetablesActivity extends TimetablesBaseActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timetables_activity);
    }
}
