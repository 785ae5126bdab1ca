package se.mitara.android.reseplaneraren.stops;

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
		this.fromField.setText("");
		rootView.findViewById(R.id.to_label).setVisibility(View.GONE);
		toField.setVisibility(View.GONE);
		toMapButton.setVisibility(View.GONE);
		swapButton.setVisibility(View.GONE);
		
		// These flags, the "Stoppref" preferences and the cleared fromPoint are set before
		// restoreFromPreferences, so it runs with them.
		fromOnly = true;
		stopsOnly = true;
		skipDestination = true;
		// Mode 0 is MODE_PRIVATE.
		preferences = getActivity().getSharedPreferences("Stoppref", 0);
		fromPoint = null;
		
		restoreFromPreferences();
		
		return rootView;
	}
	
	@Override
	public void search() {
		Intent intent = new Intent();
		// Without a chosen stop, search does nothing.
		if (fromPoint != null) {
			StopHistory.save(getActivity().getApplicationContext(), fromPoint);
			intent.setClass(getActivity(), StopsResult.class);
			// The stop id must be numeric, or parseInt throws NumberFormatException.
			intent.putExtra("selPointFrkey", Integer.parseInt(fromPoint.id));
			// A checked toggle sends 0, unchecked sends 1.
			intent.putExtra("selDirection", directionToggle.isChecked() ? 0 : 1);
			intent.putExtra("station", fromPoint.name);
			// A transportMode of -1 or below adds no filter; otherwise it is sent as a string.
			if (transportMode > -1)
				intent.putExtra("transportMode", "" + transportMode);
			startSearch(intent);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The return-trip item is removed, since this form has no destination.
		menu.removeItem(R.id.menu_retur);
	}
}
