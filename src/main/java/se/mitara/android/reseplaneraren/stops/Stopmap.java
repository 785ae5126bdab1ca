/*
 * Shows transit points on a map in one of three modes chosen from the launching intent. With the
 * "nearby" flag it builds a location client, waits for one fix, then fetches the nearest stop
 * areas in the background and adds them as markers. With a "points" list it converts each point
 * from grid coordinates to latitude and longitude and colours its marker by type. Otherwise it
 * frames the service area. The client connects in onStart and disconnects in onStop, and
 * pendingLocationUpdates carries a location request across the gap until onConnected runs.
 */
package se.mitara.android.reseplaneraren.stops;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewTreeObserver;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import geo.Rt90Converter;
import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.BaseMapActivity;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.stops.xml.NearestStopArea;
import se.mitara.android.reseplaneraren.stops.xml.NearestStopsResult;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;
import se.mitara.android.reseplaneraren.util.DialogHelper;
import se.mitara.android.reseplaneraren.util.TravelUtils;

public class Stopmap extends BaseMapActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		LocationListener,
		GoogleMap.OnInfoWindowClickListener,
		GoogleMap.OnMapClickListener,
		GoogleMap.OnMarkerClickListener {
	
	private GoogleApiClient apiClient;
	/**
	 * Set when a location request is made before the client is connected, and cleared by
	 * onConnected when it makes that request.
	 */
	private boolean pendingLocationUpdates;
	Rt90Converter projection;
	private LocationRequest locationRequest;
	LatLng position;
	private Location lastLocation;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		if (map != null) {
			map.setMyLocationEnabled(true);
			map.setOnInfoWindowClickListener(this);
			map.setOnMapClickListener(this);
			map.setOnMarkerClickListener(this);

			// convert returns latitude at index 0 and longitude at index 1, and every marker
			// position below is built in that order.
			projection = new Rt90Converter();
			projection.setProjection("rt90_2.5_gon_v");
			
			Intent intent = getIntent();
			stopPoints = (ArrayList<Point>)intent.getSerializableExtra("points");
			if (intent != null) {
				Log.i("STOPMAP", "Start handling intent");
				if (intent.getBooleanExtra("nearby", false)) {
					// The client must exist before startLocationUpdates dereferences it; it was
					// only just built and is not yet connected, so the request is deferred until
					// onStart connects the client.
					createApiClient();
					startLocationUpdates();
				} else if (stopPoints != null && !stopPoints.isEmpty()) {
					for (Point point : stopPoints) {
						double[] mapPoint = projection.convert(Double.parseDouble(point.x),
								Double.parseDouble(point.y));
						position = new LatLng(mapPoint[0], mapPoint[1]);
						MarkerOptions markerOptions = new MarkerOptions();
						markerOptions.position(position).title(point.name).snippet(point.getTypeDescriptionLabel(this));
						// Addresses get hue 273, places hue 7, and any other type the green hue,
						// so the point kinds can be told apart.
						if (point.getTypeDescriptionLabel(this).equals(getString(R.string.address)))
							markerOptions.icon(BitmapDescriptorFactory.defaultMarker(273f));
						else if (point.getTypeDescriptionLabel(this).equals(getString(R.string.place)))
							markerOptions.icon(BitmapDescriptorFactory.defaultMarker(7f));
						else
							markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
						addStopMarker(markerOptions);
					}
					// Framing happens after all markers are added, so the camera covers every
					// point.
					TravelUtils.zoomToMarkersWhenReady(markers, map, mapView);
					showMarkerAt(0);
				} else {
					// newLatLngBounds needs the map view to have a size, so the camera move waits
					// for layout, and the listener removes itself so it runs only once.
					if (mapView.getViewTreeObserver().isAlive()) {
						mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								if (mapView.getViewTreeObserver().isAlive())
									mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								map.moveCamera(CameraUpdateFactory.newLatLngBounds(AppConfig.serviceBounds, 0));
							}
						});
					}
				}
			}
		}
	}
	
	/**
	 * Loads the stop areas nearest to the last known location and shows them on the map.
	 */
	@SuppressWarnings("all")
	public void loadNearbyStops() {
		new AsyncTask() {

			@Override
			protected void onPreExecute() {
				showLoading();
			}

			@Override
			protected Object doInBackground(Object[] params) {
				// The network fetch runs off the UI thread; the markers are then added in
				// onPostExecute on the UI thread.
				return loadNearestStops((Void[])params);
			}

			@Override
			protected void onPostExecute(Object result) {
				showNearestStops((NearestStopsResult)result);
			}

			protected void showNearestStops(NearestStopsResult stopsResult) {
				// A null result or null stopAreas gives the generic error. A positive code shows
				// the server's message instead of markers.
				if (stopsResult == null || stopsResult.stopAreas == null) {
					DialogHelper.showDefaultError(Stopmap.this);
				} else if (Integer.parseInt(stopsResult.code) > 0) {
					DialogHelper.showMessage(Stopmap.this, stopsResult.message,
							Integer.parseInt(stopsResult.code), true);
				} else {
					// Replacing stopPoints with stop areas only makes isPickingMode return false
					// for this result.
					stopPoints = new ArrayList<Point>();
					for (final NearestStopArea s : stopsResult.stopAreas) {
						double[] mapPoint = projection.convert(Double.parseDouble(s.x),
								Double.parseDouble(s.y));
						LatLng pos = new LatLng(mapPoint[0], mapPoint[1]);
						
						Point p = new Point();
						p.name = s.name;
						p.id = s.id;
						p.type = Point.STOP_AREA;
						// Coordinates are kept as strings, in the same form the points list from
						// the intent uses.
						p.x = "" + s.x;
						p.y = "" + s.y;
						stopPoints.add(p);
						
						addStopMarker(new MarkerOptions().position(pos).title(s.name)
								.snippet(getString(R.string.travel_alternatives_from_name)));
					}
					showMarkerAt(0);
				}
				hideLoading();
			}

			protected NearestStopsResult loadNearestStops(Void... args) {
				NearestStopsResult result = null;
				if (lastLocation != null) {
					Double lat = lastLocation.getLatitude();
					Double lng = lastLocation.getLongitude();
					// The latitude is sent as x and the longitude as y, with the customer query
					// appended last.
					String s = AppConfig.baseUrl + "neareststation.asp?x=" + lat + "&y=" + lng
							+ AppConfig.customerQuery;
					result = TravelUtils.fetchStops(s);
				} else {
					// With no location, build a code "2" result so the user sees the position
					// message rather than the generic error.
					result = new NearestStopsResult();
					// Code "2" parses to a value above zero and stopAreas is not null, so
					// showNearestStops shows this message rather than the generic error.
					result.code = "2";
					result.message = getString(R.string.unable_to_determine_position);
					result.stopAreas = new ArrayList<NearestStopArea>();
				}
				return result;
			}
			
		}.execute(new Void[0]);
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		super.onInfoWindowClick(marker);
	}

	/**
	 * True when the shown points include one that is not a stop area.
	 */
	@Override
	public boolean isPickingMode() {
		// A null list counts as picking mode, and so does any point that is not a stop area; only
		// an all-stop-area list gives false.
		if (stopPoints != null) {
			for (Point point : stopPoints) {
				if (!point.type.equals(Point.STOP_AREA))
					return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		if (apiClient != null) {
			apiClient.disconnect();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Does nothing unless a request was deferred, so the repeated call from onResume cannot
		// request twice.
		if (pendingLocationUpdates) {
			pendingLocationUpdates = false;
			startLocationUpdates();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		if (apiClient != null) {
			apiClient.disconnect();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// One fix is enough: after the first callback the updates are removed and the client
		// disconnected, so stops load at most once per request. A null location just ends the
		// request without loading.
		if (location != null) {
			lastLocation = location;
			loadNearbyStops();
		}
		stopLocationUpdates();
		if (apiClient != null) {
			apiClient.disconnect();
		}
	}

	protected synchronized void createApiClient() {
		apiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
				.addApi(LocationServices.API).build();
		createLocationRequest();
	}

	private void createLocationRequest() {
		locationRequest = new LocationRequest();
		// Updates are asked for every 10 seconds at high accuracy, but accepted as often as every
		// 5 seconds.
		locationRequest.setInterval(10000L);
		locationRequest.setFastestInterval(5000L);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	protected void startLocationUpdates() {
		// While the client is still connecting, the request is only flagged, and onConnected makes
		// it later.
		if (apiClient.isConnected()) {
			LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
		} else {
			pendingLocationUpdates = true;
		}
	}

	protected void stopLocationUpdates() {
		// Uses the same listener instance that requestLocationUpdates registered, so that
		// registration is the one removed.
		LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (apiClient != null) {
			// Connecting leads to onConnected, which makes any request flagged before the
			// connection was ready.
			apiClient.connect();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A request that a pause removed before the first fix is made again.
		if (apiClient != null && apiClient.isConnected()) {
			onConnected(null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stop location updates, but don't disconnect the client. Without a fix yet, the
		// request is made again once the client reconnects.
		if (apiClient != null && apiClient.isConnected()) {
			stopLocationUpdates();
			if (lastLocation == null) {
				pendingLocationUpdates = true;
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (apiClient != null) {
			// Any request still needed stays flagged, because onPause runs first and sets the flag
			// when no fix has arrived, so the next onStart and onConnected can make it again.
			apiClient.disconnect();
		}
	}
	
}
