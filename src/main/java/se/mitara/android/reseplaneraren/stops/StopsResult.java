/*
 * Shows the lines that the departures page returns for one stop. onCreate reads the stop's key,
 * direction, time, date and optional transport mode from the intent, builds the request URL and
 * starts DepartureTask. The task downloads and parses the XML in the background with
 * DepartureHandler, then on the UI thread shows a connection error, the server's error, or the
 * rows through LineAdapter. The list shows the no-departures view while it has no rows.
 */
package se.mitara.android.reseplaneraren.stops;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.EmptyView;
import se.mitara.android.reseplaneraren.LoadingActivity;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.stops.xml.DepartureHandler;
import se.mitara.android.reseplaneraren.travelplan.xml.Line;
import se.mitara.android.reseplaneraren.util.DialogHelper;
import se.mitara.android.reseplaneraren.util.TravelUtils;

/**
 * Departures (selDirection 0) or arrivals (1) at the stop that StopsFragment chose, from the time
 * that its form gives, in the order the server sends them.
 */
public class StopsResult extends LoadingActivity {

	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stops_list);
		Intent intent = getIntent();
		setTitle(intent.getStringExtra("station"));

		EmptyView emptyView = (EmptyView) findViewById(android.R.id.empty);
		emptyView.setText(R.string.no_departures);
		listView = (ListView) findViewById(android.R.id.list);
		listView.setEmptyView(emptyView);

		// Missing int extras become 0; the time and date are appended as given, without URL
		// encoding.
		String url = AppConfig.baseUrl + "departures.asp?selPointFrKey=" + intent.getIntExtra("selPointFrkey", 0)
				+ "&selDirection=" + intent.getIntExtra("selDirection", 0)
				+ "&inpTime=" + intent.getStringExtra("inpTime") + "&inpDate=" + intent.getStringExtra("inpDate");
		// The transport mode parameter is sent only when the caller set that extra.
		if (intent.hasExtra("transportMode")) {
			url += "&transportMode=" + intent.getStringExtra("transportMode");
		}
		// The customer query goes last, after the optional parameter.
		new DepartureTask().execute(url + AppConfig.customerQuery);
	}

	/**
	 * A null handler is a connection failure; a code above 0 is the server's error.
	 */
	private class DepartureTask extends AsyncTask<String, Void, DepartureHandler> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the download starts; every path of onPostExecute hides
			// it again.
			showLoading();
		}

		@Override
		protected DepartureHandler doInBackground(String... url) {
			try {
				InputStream in = TravelUtils.openUrl(url[0]);
				XMLReader reader = TravelUtils.createXmlReader();
				DepartureHandler handler = new DepartureHandler();
				reader.setContentHandler(handler);
				try {
					reader.parse(new InputSource(in));
				} finally {
					// Closed in finally so the stream is released even when parsing throws.
					in.close();
				}
				return handler;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(DepartureHandler result) {
			hideLoading();
			// A reply without a Code element is treated like a failed connection too.
			if (result == null || result.code == null) {
				DialogHelper.showConnectionError(StopsResult.this);
			} else if (Integer.parseInt(result.code) > 0) {
				DialogHelper.showServerError(StopsResult.this, result.message, Integer.parseInt(result.code));
			} else {
				listView.setAdapter(new LineAdapter(StopsResult.this, result.lines));
			}
		}
	}

	/**
	 * One row a departure: time, line, direction and stop point.
	 */
	static class LineAdapter extends ArrayAdapter<Line> {

		LineAdapter(Context context, List<Line> lines) {
			// R.id.time is the view the base class fills with the item's text; getView overwrites
			// it with the time right after.
			super(context, R.layout.stops_result_row, R.id.time, lines);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base class inflates or reuses the row, so the four texts below are set on every
			// call.
			View view = super.getView(position, convertView, parent);
			Line line = getItem(position);
			((TextView) view.findViewById(R.id.time)).setText(TravelUtils.getTimePart(line.journeyDateTime));
			((TextView) view.findViewById(R.id.line)).setText(line.getLineDescription());
			((TextView) view.findViewById(R.id.towards)).setText(line.towards);
			((TextView) view.findViewById(R.id.stop_point)).setText(line.getStopPoint());
			return view;
		}
	}
}
