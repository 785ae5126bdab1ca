package se.mitara.android.reseplaneraren.stops;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import se.mitara.android.reseplaneraren.util.StopHistory;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.travelplan.TravelPlanFragment;

/**
 * Reuses the travel plan form to search departures from one stop; all destination controls are
 * hidden.
 */
public class StopsFragment extends TravelPlanFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		((TextView)rootView.findViewById(R.id.from_label)).setText(R.string.travel_alternatives_from_name);
		this.fromStopField.setText("");
		rootView.findViewById(R.id.to_label).setVisibility(View.GONE);
		toStopField.setVisibility(View.GONE);
		
		// These flags, the "Stoppref" preferences and the cleared fromPoint are set before
		// restorePoints, so it runs with them. The flags open the stop search in its stop mode.
		showGlobes = true;
		onlyShowStops = true;
		preferences = getActivity().getSharedPreferences("Stoppref", Context.MODE_PRIVATE);
		fromPoint = null;
		
		restorePoints();
		
		return rootView;
	}
	
	@Override
	public void startSearch() {
		Intent intent = new Intent();
		// Without a chosen stop, search does nothing.
		if (fromPoint != null) {
			StopHistory.save(getActivity().getApplicationContext(), fromPoint);
			intent.setClass(getActivity(), StopsResult.class);
			// The stop id must be numeric, or parseInt throws NumberFormatException.
			intent.putExtra("selPointFrkey", Integer.parseInt(fromPoint.id));
			// Departure sends 0, arrival sends 1.
			intent.putExtra("selDirection", departureRadioButton.isChecked() ? 0 : 1);
			intent.putExtra("station", fromPoint.name);
			// A trafficMeansMask of -1 or below adds no filter; otherwise it is sent as a string.
			if (trafficMeansMask > -1)
				intent.putExtra("transportMode", "" + trafficMeansMask);
			launchSearch(intent);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The return-trip item is removed, since this form has no destination.
		menu.removeItem(R.id.menu_retur);
	}
}
