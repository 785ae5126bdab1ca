package se.mitara.android.reseplaneraren;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

/**
 * Base of the map screens: a map with stop markers. markers.get(i) shows stopPoints.get(i), and a
 * tap on its info window returns that point to the caller as "STOP_POINT". In picking mode a tap
 * on the map puts a marker there for a point at that position (latitude in x, longitude in y).
 */
public class BaseMapActivity extends LoadingActivity implements GoogleMap.OnInfoWindowClickListener,
		GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {

	protected GoogleMap map;
	protected MapView mapView;
	protected List<Marker> markers = new ArrayList<Marker>();
	protected ArrayList<Point> stopPoints;
	private Marker pickedMarker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_map);
		String title = getIntent().getStringExtra("title_key");
		if (title != null) {
			setTitle(title);
		}
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		map = mapView.getMap();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}

	protected Marker addStopMarker(MarkerOptions options) {
		Marker marker = map.addMarker(options);
		markers.add(marker);
		return marker;
	}

	protected void showMarkerAt(int index) {
		if (index >= 0 && index < markers.size()) {
			markers.get(index).showInfoWindow();
		}
	}

	/** True when a tap on the map picks a position. */
	public boolean isPickingMode() {
		return false;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		int index = markers.indexOf(marker);
		if (stopPoints != null && index >= 0 && index < stopPoints.size()) {
			Intent data = new Intent();
			data.putExtra("STOP_POINT", stopPoints.get(index));
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onMapClick(LatLng position) {
		if (!isPickingMode()) {
			return;
		}
		if (stopPoints == null) {
			stopPoints = new ArrayList<Point>();
		}
		if (pickedMarker != null) {
			stopPoints.remove(markers.indexOf(pickedMarker));
			markers.remove(pickedMarker);
			pickedMarker.remove();
		}
		Point point = new Point();
		point.id = "-1";
		point.type = Point.LOCATION;
		point.x = String.valueOf(position.latitude);
		point.y = String.valueOf(position.longitude);
		point.name = String.format(Locale.US, "%.5f, %.5f", position.latitude, position.longitude);
		stopPoints.add(point);
		pickedMarker = addStopMarker(new MarkerOptions().position(position).title(point.name));
		pickedMarker.showInfoWindow();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}
}
