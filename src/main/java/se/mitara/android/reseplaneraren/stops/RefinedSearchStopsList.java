/*
 * Shows a list of points to pick from, chosen by the requestCode extra. Mode 1 finds nearby stops:
 * it gets one position fix from the fused location API through a GoogleApiClient, then fetches
 * nearest stops from the web service in an AsyncTask. Mode 2 lists the unique from and to points
 * of saved favorites. The client connects in onStart and disconnects in onStop.
 * startLocationUpdates either requests updates at once or sets pendingLocationUpdates, which
 * onConnected then acts on. The first fix loads the stops and ends updates. The picked point goes
 * into selectedPoint, which finish() returns.
 */
package se.mitara.android.reseplaneraren.stops;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.EmptyView;
import se.mitara.android.reseplaneraren.LoadingActivity;
import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.favorite.AwesomeFavorite;
import se.mitara.android.reseplaneraren.favorite.AwesomeFavoriteStore;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.stops.xml.NearestStopArea;
import se.mitara.android.reseplaneraren.stops.xml.NearestStopsResult;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;
import se.mitara.android.reseplaneraren.util.DialogHelper;
import se.mitara.android.reseplaneraren.util.TravelUtils;

/**
 * Lists nearby stops or saved favorites to choose from.
 */
public class RefinedSearchStopsList extends LoadingActivity
        implements AdapterView.OnItemClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private ListView listView;
    private StopsAdapter adapter;
    private Point selectedPoint;
    private boolean showMapOption;
    private int requestCode;
    private EmptyView emptyView;
    private boolean onlyShowStops;

    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private Location currentLocation;
    private boolean pendingLocationUpdates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stops_list);

        emptyView = (EmptyView) findViewById(android.R.id.empty);
        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(emptyView);

        Intent intent = getIntent();
        // The initial showglobes value decides the adapter's per-row globe buttons. The mode
        // switch below then overwrites showMapOption, so the menu follows the mode instead.
        showMapOption = intent.getBooleanExtra("showglobes", false);
        onlyShowStops = intent.getBooleanExtra("onlyshowstops", false);
        requestCode = intent.getIntExtra("requestCode", 0);

        adapter = new StopsAdapter(this, showMapOption);
        listView.setAdapter(adapter);
        this.buildApiClient();
        switch (requestCode) {
            case 1:
                setTitle(R.string.my_position);
                emptyView.setText(R.string.unable_to_find_nearby_stops);
                showLoading();
                // The client only connects in onStart, so this call normally just sets
                // pendingLocationUpdates, and onConnected makes the real request.
                startLocationUpdates();
                showMapOption = true;
                break;
            case 2:
                setTitle(R.string.favorites);
                if (onlyShowStops) {
                    emptyView.setText(R.string.no_saved_stops);
                } else {
                    emptyView.setText(R.string.no_saved_places);
                }

                addFavoriteStops();
                showMapOption = false;
                break;
        }
    }

    private void addFavoriteStops() {
        java.util.List<AwesomeFavorite> favorites = AwesomeFavoriteStore.loadFavorites();
        for (AwesomeFavorite awesomeFavorite : favorites) {
            // Duplicates are skipped through contains, which relies on Point.equals. With
            // onlyShowStops, only points whose getPointType() is 0 are added.
            if (!adapter.getPoints().contains(awesomeFavorite.getFromPoint())) {
                if (onlyShowStops) {
                    if (awesomeFavorite.getFromPoint().getPointType() == 0) {
                        adapter.addPoint(awesomeFavorite.getFromPoint());
                    }
                } else {
                    adapter.addPoint(awesomeFavorite.getFromPoint());
                }
            }
            if (!adapter.getPoints().contains(awesomeFavorite.getToPoint())) {
                if (onlyShowStops) {
                    if (awesomeFavorite.getToPoint().getPointType() == 0) {
                        adapter.addPoint(awesomeFavorite.getToPoint());
                    }
                } else {
                    adapter.addPoint(awesomeFavorite.getToPoint());
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.supportInvalidateOptionsMenu();
        // A request that a pause removed before the first fix is made again.
        if (apiClient.isConnected()) {
            onConnected(null);
        }
    }


    @Override
    public void finish() {
        Intent data = new Intent();
        // RESULT_OK is always sent, so the caller treats even a pick-less exit as success and
        // finishes too.
        if (selectedPoint != null) {
            data.putExtra("STOP_POINT", selectedPoint);
        }
        setResult(RESULT_OK, data);

        super.finish();
    }

    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        Object item = adapter.getPoint(position);
        // The adapter holds Point values, so both branches store the same kind of point and
        // finish.
        if (item instanceof NearestStopArea) {
            NearestStopArea stop = (NearestStopArea) item;
            selectedPoint = stop;
            this.finish();
        } else if (item instanceof Point) {
            Point stop = (Point) item;
            selectedPoint = stop;
            this.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Replies from Stopmap finish this activity only when they carry a picked point.
            if (data.hasExtra("STOP_POINT")) {
                selectedPoint = (Point) data.getSerializableExtra("STOP_POINT");
                finish();
            }
        }
    }

    public void loadNearbyStops() {
        AsyncTask<Void, Void, NearestStopsResult> asyncTask = new AsyncTask<Void, Void, NearestStopsResult>() {

            @Override
            protected NearestStopsResult doInBackground(Void... params) {
                {
                    NearestStopsResult result = null;
                    // currentLocation is read on the worker thread. When it is null, a synthetic
                    // result with code "2" is returned so onPostExecute shows an error dialog
                    // instead of a list.
                    if (currentLocation != null) {
                        Double lat = currentLocation.getLatitude();
                        Double lng = currentLocation.getLongitude();
                        // Latitude goes in the x parameter and longitude in y. A null return from
                        // fetchStops leads to the service error dialog.
                        result = TravelUtils.fetchStops(AppConfig.baseUrl + "neareststation.asp?" +
                                "x=" + lat + "&y=" + lng + AppConfig.customerQuery);
                    } else {
                        // Position can not be determined
                        result = new NearestStopsResult();
                        result.code = "2";
                        result.message = getString(R.string.unable_to_determine_position);
                    }
                    return result;
                }
            }

            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected void onPostExecute(NearestStopsResult result) {
                if (result != null) {
                    // code must be a numeric string; anything else throws
                    // NumberFormatException here. Zero or less means success.
                    if (Integer.parseInt(result.code) > 0) {
                        DialogHelper.showErrorDialog(RefinedSearchStopsList.this, result.message,
                                Integer.parseInt(result.code));
                    } else {
                        // Stops are appended, not replaced, so each call adds its list to whatever
                        // is already shown.
                        for (NearestStopArea stop : result.stopAreas) {
                            adapter.addPoint(stop);
                        }
                    }
                } else {
                    DialogHelper.showServiceErrorDialog(RefinedSearchStopsList.this);
                }
                hideLoading();
            }
        };
        asyncTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        if (showMapOption) {
            MenuInflater inflater = getSupportMenuInflater();
            inflater.inflate(R.menu.refined_search, menu);
        }
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_map: {
                // The map opens only when there is at least one point and the mode allows the map.
                if (adapter != null && adapter.getPoints() != null && !adapter.isEmpty() && showMapOption) {
                    this.showStopMap();
                }
                break;
            }

        }
        return super.onOptionsItemSelected(item);
    }


    public void showStopMap() {
        Intent intent = new Intent();
        intent.setClass(this, Stopmap.class);
        intent.putExtra("points", adapter.getPoints());
        // Request 0 comes back through onActivityResult, which finishes with the point picked on
        // the map.
        startActivityForResult(intent, 0);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (apiClient != null) {
            apiClient.disconnect();
        }
        // Without a position the lookup shows that it can not be determined and hides loading.
        if (requestCode == 1 && currentLocation == null) {
            loadNearbyStops();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The flag is cleared before the request so a second onConnected, such as the one onResume
        // makes, does not ask twice.
        if (pendingLocationUpdates) {
            pendingLocationUpdates = false;
            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Nothing reconnects here. The client connects again in the next onStart.
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first fix is used: updates are removed and the client disconnected right after,
        // even when location is null.
        if (location != null) {
            currentLocation = location;
            loadNearbyStops();
        }
        stopLocationUpdates();
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    /**
     * This must run before any call to startLocationUpdates or stopLocationUpdates, because both
     * use apiClient without a null check.
     */
    protected synchronized void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        createLocationRequest();
    }

    /**
     * Requests high-accuracy location updates.
     */
    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        // Intervals are in milliseconds: 10 s preferred and 5 s fastest. They matter only until
        // the first fix ends updates.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected void startLocationUpdates() {
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        } else {
            // The request waits for onConnected, which clears this flag and calls back here.
            pendingLocationUpdates = true;
        }
    }

    protected void stopLocationUpdates() {
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        } else {
            // A client that is not yet connected is disconnected, which stops a connection still
            // in progress.
            apiClient.disconnect();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        apiClient.connect();
    }

    /**
     * Updates are removed on pause only if the client is connected. onStop then disconnects it.
     * Without a fix yet, the request is made again once the client reconnects.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (apiClient.isConnected()) {
            stopLocationUpdates();
            if (requestCode == 1 && currentLocation == null) {
                pendingLocationUpdates = true;
            }
        }
    }

    @Override
    protected void onStop() {
        // This pairs with connect() in onStart. Updates that were never removed are dropped when
        // the client disconnects.
        super.onStop();
        apiClient.disconnect();
    }

    /**
     * The class is inner so showOnMap can launch Stopmap for a result from this activity.
     */
    public class StopsAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        boolean showMapButton;
        ArrayList<Point> points = new ArrayList<Point>();
        Context context;

        public StopsAdapter(Context c, boolean showMapButton) {
            context = c;
            this.showMapButton = showMapButton;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public ArrayList<Point> getPoints() {
            return points;
        }

        @Override
        public int getCount() {
            return points.size();
        }

        @Override
        public Object getItem(int position) {
            return getPoint(position);
        }

        public Point getPoint(int position) {
            return points.get(position);
        }

        public void addPoint(Point point) {
            points.add(point);
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. Clicks are resolved by position through getPoint.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Rows are recycled: a new view is inflated only when there is none to reuse.
            if (convertView == null) {
                view = inflater.inflate(R.layout.refined_stop_adapter_grouprow, parent, false);
            }
            Point point = getPoint(position);

            TextView name = (TextView) view.findViewById(R.id.kalle);
            TextView distance = (TextView) view.findViewById(R.id.subtitle);

            if (point instanceof NearestStopArea) {
                NearestStopArea nearestStopArea = (NearestStopArea) point;
                name.setText(nearestStopArea.name);
                // For NearestStopArea rows the subtitle shows the distance with an "m" suffix, for
                // example 120 gives "120 m". Other points set only the name.
                distance.setText(nearestStopArea.distance + " m");
                distance.setVisibility(View.VISIBLE);
            } else {
                name.setText(point.name);
            }

            ImageView globe = (ImageView) view.findViewById(R.id.glob);
            // The point is stored in the view's tag so the click listener opens the map for this
            // row's point, even after the view is recycled.
            globe.setTag(point);
            globe.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Point p = (Point) v.getTag();
                    showOnMap(p);
                }
            });

            if (!showMapButton) {
                globe.setVisibility(View.GONE);
            }


            return view;
        }

        protected void showOnMap(Point point) {
            Intent intent = new Intent(RefinedSearchStopsList.this, Stopmap.class);
            // The map gets a one-item list with just this point, under request 0, so a pick made
            // there finishes this activity through onActivityResult.
            ArrayList<Point> loc = new ArrayList<Point>();
            loc.add(point);
            intent.putExtra("points", loc);
            startActivityForResult(intent, 0);
        }

    }


}
