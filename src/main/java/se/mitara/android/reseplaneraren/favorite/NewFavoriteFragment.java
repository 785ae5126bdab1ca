package se.mitara.android.reseplaneraren.favorite;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.travelplan.TravelPlanFragment;
import se.mitara.android.reseplaneraren.util.DialogHelper;

/**
 * Reuses the travel planner form to choose a from/to pair and search options, and saves them as a
 * favorite instead of running a search.
 */
public class NewFavoriteFragment extends TravelPlanFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        // The time/date picker, the radio group and the subscription and favorites buttons do not
        // apply to a saved favorite, so they are hidden.
        showPosition = false;

        root.findViewById(R.id.travelplan_timedate_wrapper).setVisibility(View.GONE);
        root.findViewById(R.id.radioGroup1).setVisibility(View.GONE);
        subscriptionsButton.setVisibility(View.GONE);
        favoritesButton.setVisibility(View.GONE);
        showGlobes = false;
        onlyShowStops = false;

        restorePoints();

        return root;
    }

    /**
     * The fragment is retained, so after its view is made again the fields show the points it
     * already holds; restorePoints is left empty and does not fill them.
     */
    private void setupViews() {
        if (fromPoint != null) {
            fromStopField.setText(fromPoint.name);
        }
        if (toPoint != null) {
            toStopField.setText(toPoint.name);
        }
    }

    /**
     * Left empty, so the form starts without previously used points.
     */
    @Override
    public void restorePoints() {
    }

    @Override
    public void startSearch() {
        // Both points must be set, and a route whose two points have the same name is rejected.
        // The check compares names only.
        if (!hasBothPoints()) {
            DialogHelper.showAlert(getActivity(), getString(R.string.choose_to_and_from_to_add_favorite), 999);
        } else if (fromPoint.name.equals(toPoint.name)) {
            DialogHelper.showAlert(getActivity(), getString(R.string.observ), getString(R.string.error_same_from_to), 999);
        } else {
            // trafficMeansMask is stored as trafficSum and transportModeCount as total. addFavorite
            // skips the save if an equal favorite already exists.
            AwesomeFavorite favorite = new AwesomeFavorite(fromPoint, toPoint, trafficMeansMask, checkedCount, transportModeCount, transportModeDescription, priority, changeTime, changeStop, walkingSpeed);
            AwesomeFavoriteStore.addFavorite(getActivity().getApplicationContext(), favorite);

            // The host activity closes only after a save; after rejected input it stays open.
            getActivity().finish();
        }
    }

    /**
     * @return true if both a from point and a to point are chosen
     */
    private boolean hasBothPoints() {
        return fromPoint != null && toPoint != null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The search action is relabelled Done because here it saves instead of searching.
        menu.findItem(R.id.menu_search).setTitle(R.string.done);
    }
}
