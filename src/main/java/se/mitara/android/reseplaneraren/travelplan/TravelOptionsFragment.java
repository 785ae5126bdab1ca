/*
 * Shows and edits the travel search options. onCreate reads the current values from the hosting
 * activity's intent, and onCreateView binds the views and checks the matching radio buttons and
 * switch. The menu's done item sends the choices back as the activity result and finishes the
 * activity. Traffic-mean totals, mask and description arrive through callbacks from the base
 * class; showTravelOptions stores them in fields so that returnResult sends them back with the
 * same extra keys that were read.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import se.mitara.android.reseplaneraren.ogt.R;

public class TravelOptionsFragment extends BaseTravelFragment {

	@Bind(R.id.travelplan_traficmenasbutton)
	protected Button trafficMeansButton;
	@Bind(R.id.travelplan_traficmeans_description)
	protected TextView trafficMeansDescription;
	@Bind(R.id.travel_options_walkingspeed_group)
	protected RadioGroup walkingSpeedGroup;
	@Bind(R.id.travel_options_changetime_group)
	protected RadioGroup changeTimeGroup;
	@Bind(R.id.travel_options_priority_group)
	protected RadioGroup priorityGroup;
	@Bind(R.id.travel_options_switch_stop)
	protected Switch switchStopSwitch;

	/**
	 * These hold the intent values only until the views are set up; returnResult reads the radio
	 * groups and the switch instead.
	 */
	private int priority;
	private int changeTime;
	private int changeStop;
	private int walkingSpeed;
	private String transportModeDescription;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		final Intent intent = getActivity().getIntent();
		// trafficMeansMask, checkedCount and transportModeCount are inherited from
		// BaseTravelFragment; a missing extra gives 0.
		trafficMeansMask = intent.getIntExtra("option_traffic_means", 0);
		priority = intent.getIntExtra("option_priority", 0);
		changeTime = intent.getIntExtra("option_change_time", 0);
		changeStop = intent.getIntExtra("option_change_stop", 0);
		walkingSpeed = intent.getIntExtra("option_walking_speed", 0);
		checkedCount = intent.getIntExtra("option_transport_modes_checked", 0);
		// transportModeCount, the total number of transport modes, is shown as the second number
		// of "count of total".
		transportModeCount = intent.getIntExtra("option_transport_modes_count", 0);
		transportModeDescription = intent.getStringExtra("transport_mode_description");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.travel_options_fragment, container, false);
		ButterKnife.bind(this, view);

		trafficMeansButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadTrafficMeans();
			}
		});

		((Checkable) priorityGroup.getChildAt(priority)).setChecked(true);
		((Checkable) changeTimeGroup.getChildAt(changeTime)).setChecked(true);

		// The radio buttons are ordered slow, normal, fast while the stored values are normal = 0, slow = 1, fast = 2
		int wsIndex = (walkingSpeed == 0) ? 1 : (walkingSpeed == 1) ? 0
				: (walkingSpeed == 2) ? 2 : 1;
		((Checkable) walkingSpeedGroup.getChildAt(wsIndex)).setChecked(true);

		// Priority and change time were used directly as child indexes above, so their values must
		// lie within each group's child count; the switch is on only when changeStop is 1.
		switchStopSwitch.setChecked(changeStop == 1);

		showTravelOptions(transportModeCount, checkedCount, trafficMeansMask, transportModeDescription);

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.travel_options, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_done:
			returnResult();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTrafficMeansChanged(String[] names, int checkedCount, int mask, String description) {
		// The number of names becomes the total in the count-of-total text.
		showTravelOptions(names.length, checkedCount, mask, description);
	}

	@Override
	protected void setLoading(boolean loading) {
		// While loading, the button is disabled so no new selection can start, and the description
		// shows the loading text.
		if (loading) {
			trafficMeansDescription.setText(R.string.loading_travel_options);
			trafficMeansButton.setEnabled(false);
		} else {
			trafficMeansDescription.setText("");
			trafficMeansButton.setEnabled(true);
		}
	}

	@Override
	public void onTrafficMeansReady() {
		// Once the traffic means are ready, the stored values are shown again and the button is
		// re-enabled.
		showTravelOptions(transportModeCount, checkedCount, trafficMeansMask, transportModeDescription);
		trafficMeansButton.setEnabled(true);
	}
	
	@Override
	protected void onTrafficMeansFailed() {
		setLoading(false);
	}

	public void showTravelOptions(int total, int count, int mask, String description) {
		transportModeCount = total;
		checkedCount = count;
		trafficMeansMask = mask;
		transportModeDescription = description;

		// With both zero the description is cleared; otherwise, for example, 3 checked of 7 fills
		// the d_of_d string with 3 and 7.
		if (count == 0 && total == 0) {
			trafficMeansDescription.setText(null);
		} else {
			trafficMeansDescription.setText(String.format(getString(R.string.d_of_d), count, total));
		}
	}

	public void returnResult() {
		final Intent intent = new Intent();
		intent.putExtra("option_traffic_means", trafficMeansMask);
		intent.putExtra("option_priority", getPriority());
		intent.putExtra("option_change_time", getChangeTime());
		intent.putExtra("option_change_stop", getChangeStop());
		intent.putExtra("option_walking_speed", getWalkingSpeed());
		intent.putExtra("option_transport_modes_checked", checkedCount);
		intent.putExtra("option_transport_modes_count", transportModeCount);
		intent.putExtra("transport_mode_description", transportModeDescription);
		// The hosting activity is finished right after its result is set, so the caller receives
		// these extras.
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}

	private int getWalkingSpeed() {
		// Normal, or no checked button at all, maps to 0, slow to 1 and fast to 2, which matches
		// the index mapping used in onCreateView.
		int value = 0;
		switch (walkingSpeedGroup.getCheckedRadioButtonId()) {
		case R.id.travel_options_walkingspeed_slow:
			value = 1;
			break;
		case R.id.travel_options_walkingspeed_fast:
			value = 2;
			break;
		}
		return value;
	}

	private int getChangeStop() {
		int value = 0;
		if (switchStopSwitch.isChecked()) {
			value = 1;
		}
		return value;
	}

	private int getChangeTime() {
		// Plus five maps to 1, plus ten to 2, and any other checked button or none to 0.
		int value = 0;
		switch (changeTimeGroup.getCheckedRadioButtonId()) {
		case R.id.travel_options_changetime_plus_five:
			value = 1;
			break;
		case R.id.travel_options_changetime_plus_ten:
			value = 2;
			break;
		}
		return value;
	}

	private int getPriority() {
		// Only the fewest-changes button gives 1; every other choice gives 0.
		int value = 0;
		switch (priorityGroup.getCheckedRadioButtonId()) {
		case R.id.travel_options_priority_fewest_changes:
			value = 1;
			break;
		}
		return value;
	}

}
