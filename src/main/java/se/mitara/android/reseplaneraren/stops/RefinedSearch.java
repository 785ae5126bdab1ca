/*
 * Lets the user pick a stop or place by typing a search, and returns the pick to the calling
 * activity. Under two characters the list shows saved history below header rows for my position
 * and favorites. At two or more trimmed characters, loader 0 restarts a SearchLoader that runs
 * TravelUtils.searchLocations off the main thread and hands the result to showResults. A pick can
 * come from a list row, the my-position row, or a child activity (Stopmap or
 * RefinedSearchStopsList) via onActivityResult. Each path stores a point in a field that finish()
 * packs into the result. The shared resultsShown flag decides header visibility, whether the menu
 * is inflated and whether long-press deletes history.
 */
package se.mitara.android.reseplaneraren.stops;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.LoadingActivity;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.travelplan.xml.LocationSearchResult;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;
import se.mitara.android.reseplaneraren.util.StopHistory;
import se.mitara.android.reseplaneraren.util.TravelUtils;

public class RefinedSearch extends LoadingActivity
        implements LoaderManager.LoaderCallbacks, TextWatcher, View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    protected StopListAdapter mAdapter;
    String searchText;
    private EditText searchField;
    private ListView mListView;
    private Point mSelectedPoint;
    private Point mPointFrom;
    private Point mPointTo;
    private boolean showGlobes;
    private ViewGroup headerView;
    private boolean resultsShown = false;
    private boolean showPosition = true;
    private boolean mOnlyShowStops = false;

    /**
     * Replaces the adapter contents with the saved history, loaded with the mOnlyShowStops flag.
     */
    public void refreshAdapter(StopListAdapter adapter) {
        adapter.notifyDataSetChanged();
        adapter.setPoints(StopHistory.loadHistory(getApplicationContext(), mOnlyShowStops));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stops_detail);
        Intent starterIntent = getIntent();

        // With showGlobes set, search results keep only STOP_AREA points, the my-position arrow is
        // hidden, and tapping my position opens the nearby-stops list instead of returning a point
        // straight away.
        showGlobes = starterIntent.getBooleanExtra("showglobes", false);
        showPosition = starterIntent.getBooleanExtra("showposition", false);
        // mOnlyShowStops holds the "onlyshowstops" extra. It is passed on to history loading, the
        // search loader and the favorites list.
        mOnlyShowStops = starterIntent.getBooleanExtra("onlyshowstops", false);
        // The caller's request code arrives as an extra because startActivityForResult below
        // copies it into every launched intent.
        int requestCode = starterIntent.getIntExtra("requestCode", 0);

        // Set activity title
        if (requestCode == 0 && showGlobes) {
            setTitle(R.string.main_stop_button_text);
        } else if (requestCode == 1) {
            setTitle(R.string.refined_position_search_title_to);
        } else {
            setTitle(R.string.refined_position_search_title_from);
        }

        if (starterIntent.hasExtra("title")) {
            setTitle(starterIntent.getStringExtra("title"));
        }

        // Initiate and configure Search field
        searchField = (EditText) this.findViewById(R.id.stops_detail_searchfield);
        // The prefilled text is set before the TextWatcher is added at the end of onCreate, so it
        // does not start a search on its own.
        searchField.setText(starterIntent.getStringExtra("SEARCH_STRING"));
        searchField.setSelection(searchField.getText().length());
        if (requestCode == 0 && showGlobes) {
            searchField.setHint(R.string.travel_alternatives_from_name);
        }

        // Initiate and configure ListView
        mListView = (ListView) this.findViewById(R.id.stops_detail_list);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header is inflated against the list for layout params only and is not attached.
        // addHeaderView attaches it and marks it unselectable, which shifts adapter positions by
        // getHeaderViewsCount() in the click handlers.
        headerView = (ViewGroup) inflater.inflate(R.layout.refined_stop_adapter_header, mListView, false);

        ((TextView) headerView.findViewById(android.R.id.text1)).setText(R.string.latest_searches);
        ((TextView) headerView.findViewById(R.id.text_arrow)).setText(R.string.favorites);
        View myPosition = headerView.findViewById(R.id.my_position);
        myPosition.setOnClickListener(this);
        if (!showPosition) {
            myPosition.setVisibility(View.GONE);
        }
        if (!showGlobes) {
            headerView.findViewById(R.id.my_position_arrow).setVisibility(View.GONE);
        }
        headerView.findViewById(R.id.favorites).setOnClickListener(this);
        mListView.addHeaderView(headerView, null, false);

        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchField.setSelection(searchField.getText().length());
                }
            }
        });
        searchField.addTextChangedListener(this);
        mListView.setOnItemClickListener(this);
        mAdapter = new StopListAdapter(this, showGlobes);
        mListView.setAdapter(mAdapter);
        // Until the user types, the list shows saved history.
        this.refreshAdapter(mAdapter);

        mListView.setOnItemLongClickListener(this);
        mListView.setOnTouchListener(this);

    }

    @Override
    public void finish() {
        // The activity always reports RESULT_OK, even when nothing was picked. In that case the
        // intent carries none of the three point extras.
        Intent data = new Intent();
        if (mPointFrom != null) {
            data.putExtra("STOP_POINT_FROM", mPointFrom);
        }
        if (mPointTo != null) {
            data.putExtra("STOP_POINT_TO", mPointTo);
        }
        if (mSelectedPoint != null) {
            data.putExtra("STOP_POINT", mSelectedPoint);
        }
        setResult(RESULT_OK, data);

        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The menu is inflated unless the list is limited to stops and no search results are on
        // screen.
        if (!mOnlyShowStops || resultsShown) {
            MenuInflater inflater = getSupportMenuInflater();
            inflater.inflate(R.menu.refined_search, menu);
        }

        if (!AppConfig.stopMapMenuEnabled) {
            menu.removeItem(R.id.menu_map);
        }

        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_map: {
                // With results on screen, the map shows the adapter's current points. Otherwise
                // the map opens empty with a "choose on map" title. Both use request 1, and a pick
                // made there comes back through onActivityResult.
                if (resultsShown) {
                    Intent intent = new Intent();
                    intent.setClass(this, Stopmap.class);
                    intent.putExtra("points", mAdapter.getPoints());
                    startActivityForResult(intent, 1);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(this, Stopmap.class);
                    intent.putExtra("title_key", getString(R.string.choose_on_map));
                    startActivityForResult(intent, 1);
                }
                break;
            }

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An empty result is cleared and then replaced by history with the headers shown. A null
     * result gets the same treatment. Example: with showGlobes and only non-STOP_AREA points, the
     * result is non-empty but filtered is empty, so the headers stay hidden over an empty list.
     */
    protected synchronized void showResults(LocationSearchResult result) {
        if (result != null) {
            if (result.getPoints().isEmpty()) {
                mAdapter.clear();
            }
            ArrayList<Point> filtered = new ArrayList<>();
            if (showGlobes) {
                // Filter out places from the search results
                for (Point p : result.getPoints()) {
                    if (p.getType().equals(Point.STOP_AREA)) {
                        filtered.add(p);
                    }
                }
            } else {
                // Just use everything as is
                filtered.addAll(result.getPoints());
            }
            mAdapter.setPoints(filtered);
            mAdapter.notifyDataSetChanged();
            if (result.getPoints().isEmpty()) {
                this.setHeaderRowsVisible(false);
                refreshAdapter(mAdapter);
            } else {
                this.setHeaderRowsVisible(true);
            }
        } else {
            this.setHeaderRowsVisible(false);
            refreshAdapter(mAdapter);
        }
        // The menu is rebuilt because resultsShown may have changed, and onCreateOptionsMenu reads
        // it.
        supportInvalidateOptionsMenu();
        hideLoading();
    }

    /**
     * Handle visibility of the header views.
     */
    protected void setHeaderRowsVisible(final boolean areResultsShown) {
        // The argument is inverted here: true hides every header row, and false shows them. The
        // my-position row stays hidden whenever showPosition is false.
        final int v = areResultsShown ? View.GONE : View.VISIBLE;
        for (int i = 0; i < headerView.getChildCount(); i++) {
            View child = headerView.getChildAt(i);
            if (!showPosition && child.getId() == R.id.my_position) {
                child.setVisibility(View.GONE);
            } else {
                child.setVisibility(v);
            }
        }
        resultsShown = areResultsShown;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK reply copies whichever points it carries and finishes this activity too.
        // RefinedSearchStopsList always replies RESULT_OK, so leaving it without a pick also
        // closes this screen with no point set.
        if (resultCode == Activity.RESULT_OK) {
            if (data.hasExtra("STOP_POINT_FROM")) {
                mPointFrom = (Point) data.getSerializableExtra("STOP_POINT_FROM");
            }
            if (data.hasExtra("STOP_POINT_TO")) {
                mPointTo = (Point) data.getSerializableExtra("STOP_POINT_TO");
            }
            if (data.hasExtra("STOP_POINT")) {
                mSelectedPoint = (Point) data.getSerializableExtra("STOP_POINT");
            }
            finish();
        }
    }

    @Override
    public Loader<LocationSearchResult> onCreateLoader(int id, final Bundle args) {
        // The args keys must match those written in afterTextChanged.
        return new SearchLoader(this, args.getString("text"), args.getBoolean("showStopsOnly"));
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        deliverResult(loader, (LocationSearchResult) data);
    }

    public void deliverResult(Loader<LocationSearchResult> loader, LocationSearchResult result) {
        showResults(result);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void afterTextChanged(Editable s) {
        // Every edit clears the list first. The raw length is checked, then the trimmed length.
        // Example: " a " has three characters but trims to "a", so neither branch runs and the
        // list stays empty with no search and no history.
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter.notifyDataSetInvalidated();
            if (searchField.getText().length() >= 2) {
                searchText = searchField.getText().toString().trim();
                if (searchText.length() >= 2) {
                    showLoading();
                    this.setHeaderRowsVisible(false);
                    supportInvalidateOptionsMenu();
                    // The old loader is destroyed so restartLoader builds a fresh SearchLoader
                    // with the new text. forceLoad is needed because the loader does not start its
                    // own load.
                    getSupportLoaderManager().destroyLoader(0);
                    Bundle args = new Bundle();
                    args.putString("text", searchText);
                    args.putBoolean("showStopsOnly", mOnlyShowStops);
                    Loader loader = getSupportLoaderManager().restartLoader(0, args, this);
                    loader.forceLoad();
                }
            } else {
                // Below two characters, any running search is dropped and the history view comes
                // back.
                getSupportLoaderManager().destroyLoader(0);
                hideLoading();
                this.setHeaderRowsVisible(false);
                supportInvalidateOptionsMenu();
                refreshAdapter(mAdapter);
            }
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Child activities read this extra. RefinedSearchStopsList treats 1 as nearby stops and 2
        // as favorites.
        intent.putExtra("requestCode", requestCode);
        super.startActivityForResult(intent, requestCode);
    }

    public boolean onTouch(View view, MotionEvent m) {
        if (view == mListView) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
        // Returning false leaves the touch to the list, so scrolling and clicks still work after
        // the keyboard is hidden.
        return false;
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int pos,
                                   long arg3) {
        boolean handled = false;
        // Deletion is offered only while the history is shown. With search results on screen,
        // false is returned and the long press is not consumed.
        if (!resultsShown) {
            AlertDialog.Builder builder = new AlertDialog.Builder(RefinedSearch.this);
            builder.setTitle(R.string.remove_journey);
            builder.setMessage(R.string.remove_journey_message);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The header count is subtracted to turn the list position into an adapter
                    // index. The point is removed from both the stored history and the adapter's
                    // list.
                    Point point = mAdapter.getPoint(pos - mListView.getHeaderViewsCount());
                    StopHistory.removeFromHistory(RefinedSearch.this, point);
                    mAdapter.points.remove(point);
                    mAdapter.notifyDataSetChanged();
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
        // Header rows are unselectable, so pos is a data row and the subtraction gives its adapter
        // index.
        pos -= mListView.getHeaderViewsCount();
        mSelectedPoint = mAdapter.getPoint(pos);
        this.finish();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_position: {
                if (!showGlobes) {
                    // Skip searching globes
                    mSelectedPoint = new Point();
                    mSelectedPoint.name = getString(R.string.my_position);
                    mSelectedPoint.id = "-1";
                    mSelectedPoint.type = Point.LOCATION;
                    mSelectedPoint.x = "";
                    mSelectedPoint.y = "";
                    this.finish();
                } else {
                    // Otherwise continue to 'nearby stops'
                    Intent intent = new Intent(this, RefinedSearchStopsList.class);
                    intent.putExtra("showglobes", showGlobes);
                    startActivityForResult(intent, 1);
                }
                break;
            }
            case R.id.favorites: {
                // Request 2 makes RefinedSearchStopsList show favorites. onlyshowstops limits them
                // to stop points.
                Intent intent = new Intent(this, RefinedSearchStopsList.class);
                intent.putExtra("showglobes", showGlobes);
                intent.putExtra("onlyshowstops", mOnlyShowStops);
                startActivityForResult(intent, 2);
                break;
            }

        }
    }

    /**
     * The loader is created by onCreateLoader and started by forceLoad in afterTextChanged.
     * loadInBackground runs on a worker thread and the result reaches onLoadFinished.
     */
    public static class SearchLoader extends AsyncTaskLoader {
        String searchText;
        boolean stopsOnly;

        @Override
        public Object loadInBackground() {
            return loadResult();
        }

        public SearchLoader(final Context context, final String text, final boolean showStopsOnly) {
            super(context);
            searchText = text;
            stopsOnly = showStopsOnly;
        }

        public LocationSearchResult loadResult() {
            // The second argument is the negation of stopsOnly, so a stops-only search passes
            // false.
            return TravelUtils.searchLocations(searchText, !stopsOnly);
        }
    }
}
