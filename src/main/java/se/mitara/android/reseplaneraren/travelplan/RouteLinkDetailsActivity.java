/*
 * Shows the stops of one route link as a list, each with its scheduled time and any real-time
 * deviation. onCreate takes the link key and title from the intent and calls loadRouteLink. That
 * method restarts loader 0, whose RouteLinkLoader downloads and parses the line results off the
 * main thread. onLoadFinished passes the parsed LineResult to showRouteDetails, which shows an
 * error dialog or fills the header and the list. RouteDetailsAdapter then builds each row from a
 * RouteStop and its first real-time entry, and AppConfig.mapEnabled changes the row text.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import debug.log.AppLog;
import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.LoadingActivity;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.travelplan.xml.LineResult;
import se.mitara.android.reseplaneraren.travelplan.xml.LineResultHandler;
import se.mitara.android.reseplaneraren.travelplan.xml.RealTimeInfo;
import se.mitara.android.reseplaneraren.travelplan.xml.RouteStop;
import se.mitara.android.reseplaneraren.util.DialogHelper;
import se.mitara.android.reseplaneraren.util.TravelUtils;

/**
 * The loader callbacks are raw, so onLoadFinished receives a plain Object and casts it to
 * LineResult.
 */
@SuppressWarnings("rawtypes")
public class RouteLinkDetailsActivity extends LoadingActivity implements
		LoaderManager.LoaderCallbacks {

	/**
	 * routeKey and title come from the intent extras and stay null when the intent has none. title
	 * only fills the line header.
	 */
	private String routeKey;
	private String title;
	private TextView lineText;
	private TextView dateText;
	private ListView listView;
	/**
	 * Replaced by a new adapter on every load that returns stops.
	 */
	private RouteDetailsAdapter adapter;

	/**
	 * Keeps a reference to the stop list it is given. Row positions are indexes into that list.
	 */
	public class RouteDetailsAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<RouteStop> items;
		private LayoutInflater inflater;

		public RouteDetailsAdapter(Context context, ArrayList<RouteStop> items) {
			super();

			this.items = items;
			this.inflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int index) {
			return getStopTime(index);
		}

		public RouteStop getStopTime(int index) {
			return items.get(index);
		}

		@Override
		public long getItemId(int index) {
			// The id is the position itself, so ids change when the list changes.
			return index;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Only a new row is inflated and searched for its views. A recycled row gets its
			// holder back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.route_detail_row, null);
				holder.stopView = (TextView) convertView
						.findViewById(R.id.stop);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.time);
				holder.infoView = (TextView) convertView
						.findViewById(R.id.info);
				holder.triangleView = (ImageView) convertView
						.findViewById(R.id.triangle);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			RouteStop stopTime = getStopTime(position);

			holder.stopView.setText(stopTime.name);
			// Stops whose plain flag is false show their time in italics.
			if (!stopTime.plain)
				holder.timeView.setText((TravelUtils.italicText(TravelUtils
						.getTimePart(stopTime.time))));
			else
				holder.timeView.setText(TravelUtils.getTimePart(stopTime.time));

			// Default icon and no strike-through set first, so a recycled row never keeps the
			// icon or the strike-through from the stop it showed before.
			holder.triangleView.setImageResource(TravelUtils
					.getTransportIcon(-1, -1));
			holder.timeView.setPaintFlags(holder.timeView.getPaintFlags()
					& (~Paint.STRIKE_THRU_TEXT_FLAG));

			// A stop without real-time info shows no triangle and no info text. A stop with info
			// uses only the first entry in its list.
			if (!stopTime.hasRealTimeInfo()) {
				holder.triangleView.setVisibility(View.INVISIBLE);
				holder.infoView.setVisibility(View.INVISIBLE);
			} else
			if (stopTime.realTime.realTimeInfoList.size() > 0) {
				holder.infoView.setVisibility(View.VISIBLE);
				RealTimeInfo timeInfo = stopTime.realTime.realTimeInfoList
						.get(0);
				holder.triangleView.setImageResource(TravelUtils
						.getTransportIcon(timeInfo.depDeviationAffect,
								timeInfo.depTimeDeviation));

				boolean showText = false;

				// Each of the following blocks checks depDeviationAffect on its own. The blocks
				// that match set the info text and mark the triangle to be shown.
				if (RealTimeInfo.PASSED_ID == timeInfo.depDeviationAffect) {
					if(AppConfig.mapEnabled){
						showText = true;
						holder.infoView.setText(TravelUtils.formatTimeWithOffset(
								stopTime.time, timeInfo.depTimeDeviation + ""));
					}else {
						showText = true;
						holder.infoView.setText(getString(R.string.dep)
							+ " "
							+ TravelUtils.formatTimeWithOffset(stopTime.time,
									timeInfo.depTimeDeviation + ""));		
					}
						
				}

				// On time needs both NONE_ID and a deviation of exactly 0. NONE_ID with a nonzero
				// deviation sets no text here.
				if (RealTimeInfo.NONE_ID == timeInfo.depDeviationAffect
						&& timeInfo.depTimeDeviation == 0) {
					if(AppConfig.mapEnabled){
						showText = true;
					}else{
						showText = true;
						holder.infoView.setText(TravelUtils.italicText(context
							.getString(R.string.on_time)));
					}
					
				}

				if (RealTimeInfo.NON_CRITICAL_ID == timeInfo.depDeviationAffect) {
					if(AppConfig.mapEnabled){
						showText = true;
						holder.infoView.setText(TravelUtils.italicText(TravelUtils.formatTimeWithOffset(
								stopTime.time, timeInfo.depTimeDeviation + "")));
					}else {
						showText = true;
						holder.infoView.setText(TravelUtils
							.italicText(getString(R.string.new_time)
									+ " "
									+ TravelUtils.formatTimeWithOffset(
											stopTime.time,
											timeInfo.depTimeDeviation + "")));
					}
						
				}

				if (RealTimeInfo.CRITICAL_ID == timeInfo.depDeviationAffect) {
					showText = true;
					// A critical entry counts as cancelled when it is flagged as cancelled or has
					// no departure deviation. Otherwise it shows the time with the deviation
					// applied, in italics.
					if (timeInfo.canceled || !timeInfo.hasDepTimeDeviation()) {
							holder.infoView.setText(R.string.canceled);
					} else {

						if(AppConfig.mapEnabled)
							holder.infoView.setText(TravelUtils.italicText(TravelUtils.formatTimeWithOffset(
									stopTime.time, timeInfo.depTimeDeviation + "")));
						else
							holder.infoView
								.setText(TravelUtils
								.italicText(getString(R.string.new_time)
								+ " "
								+ TravelUtils.formatTimeWithOffset(
											stopTime.time,
											timeInfo.depTimeDeviation + "")));
					}
				}

				// The triangle is visible only when one of the four cases above matched.
				if (showText) {
					holder.triangleView.setVisibility(View.VISIBLE);
				} else {
					holder.triangleView.setVisibility(View.INVISIBLE);
				}

				
				// In map mode, the info text and strike-through appear only for a nonzero
				// deviation.
				if(AppConfig.mapEnabled){
					//show status
					if(timeInfo.depTimeDeviation != 0 && stopTime.hasRealTimeInfo()){
						holder.infoView.setVisibility(View.VISIBLE);
						holder.timeView.setPaintFlags(holder.timeView
								.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						
					}else{
						//don't show status
						holder.infoView.setVisibility(View.GONE);
						holder.timeView.setPaintFlags(holder.timeView
								.getPaintFlags()
								& (~Paint.STRIKE_THRU_TEXT_FLAG));
					}

				}
			}
			
			// In map mode the triangle is always visible, even for stops without real-time info,
			// which overrides the choices above.
			if(AppConfig.mapEnabled){
				holder.triangleView.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		// Used to scroll the list to the last delayed stop
		public int findLastDelayedPosition() {
			// Starts at 0, so a list with no matching stop scrolls to the top. For six stops where
			// the stops at 1 and 4 have PASSED_ID, the loop keeps overwriting the index and
			// returns 4.
			int index = 0;
			for (int i = 0; i < items.size(); i++) {
				RouteStop stopTime = getStopTime(i);
				// Only the first real-time entry of each stop is checked.
				if (stopTime.hasRealTimeInfo()
						&& stopTime.realTime.realTimeInfoList.get(0).depDeviationAffect == RealTimeInfo.PASSED_ID) {
					index = i;
				}
			}
			return index;
		}

		/**
		 * Caches the four views of a row so getView does not call findViewById again on recycled
		 * rows.
		 */
		public class ViewHolder {
			public TextView stopView;
			public TextView timeView;
			public TextView infoView;
			public ImageView triangleView;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.routelink_details);

		listView = (ListView) findViewById(R.id.list);

		lineText = (TextView) findViewById(R.id.line);
		dateText = (TextView) findViewById(R.id.date);

		// Without extras, the load runs with a null key.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			routeKey = extras.getString("route_link_key");
			title = extras.getString("title");
		}

		loadRouteLink();
	}

	public void loadRouteLink() {
		showLoading();

		// initLoader would reuse an existing loader 0 and ignore the new arguments. Destroying it
		// first means each call, the reload menu item included, creates a fresh RouteLinkLoader.
		getSupportLoaderManager().destroyLoader(0);
		Bundle data = new Bundle();
		data.putString("route_link_key", routeKey);
		// AsyncTaskLoader does not start loading on its own unless onStartLoading does so, and
		// this loader does not override it. forceLoad starts the background fetch.
		getSupportLoaderManager().initLoader(0, data, this).forceLoad();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.route_detail, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_reload:
			loadRouteLink();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Loader<LineResult> onCreateLoader(int id, Bundle args) {
		// The loader takes the key from the arguments that loadRouteLink built, not from the
		// routeKey field.
		return new RouteLinkLoader(this, args.getString("route_link_key"));
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		showRouteDetails(loader, (LineResult) data);

	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	public void showRouteDetails(Loader<LineResult> loader, LineResult result) {
		if (result != null) {
			// A result code above 0 shows the server message in an error dialog. A code of 0 or
			// less counts as success.
			if (Integer.parseInt(result.resultCode) > 0) {
				DialogHelper.showError(this, result.message,
						Integer.parseInt(result.resultCode));
			} else {
				// On success with an empty or missing stop list, the header and the list keep
				// their previous contents.
				if (result.stops != null && result.stops.size() > 0) {
					lineText.setText(getString(R.string.route_detail_line,
							title));
					dateText.setText(getString(R.string.route_detail_date,
							TravelUtils.getDatePart(result.stops.get(0).time)));

					adapter = new RouteDetailsAdapter(this, result.stops);
					listView.setAdapter(adapter);

					// Scrolls to the row that findLastDelayedPosition picks.
					listView.setSelection(adapter.findLastDelayedPosition());
				}
			}
		} else {
			DialogHelper.showNetworkError(this);
		}

		// Runs on every path, so the loading indicator from showLoading is always removed.
		hideLoading();
	}

	/**
	 * As a static nested class it holds no reference to the activity. It keeps only the context
	 * passed to the loader and the key.
	 */
	private static class RouteLinkLoader extends AsyncTaskLoader {

		String key;

		public RouteLinkLoader(Context context, String key) {
			super(context);

			this.key = key;
		}

		@Override
		public Object loadInBackground() {
			return fetchLineResults();
		}

		public LineResult fetchLineResults() {
			try {
				// The key goes into the query unencoded, followed by the customer query and the
				// current language.
				String url = AppConfig.baseUrl
						+ "LineResults.asp?key=" + key + AppConfig.customerQuery
						+ "&lang=" + AppConfig.currentLanguage();
				AppLog.log(url);

				InputStream is = TravelUtils.openUrl(url);

				SAXParserFactory parserFactory = SAXParserFactory.newInstance();
				SAXParser parser = parserFactory.newSAXParser();
				XMLReader xmlreader = parser.getXMLReader();
				LineResultHandler handler = new LineResultHandler();
				xmlreader.setContentHandler(handler);
				// The stream is closed even when parsing throws. The exception then reaches the
				// catch blocks below.
				try {
					xmlreader.parse(new InputSource(is));
				} finally {
					is.close();
				}

				return handler.getResult();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}

			// Any caught failure returns null, and showRouteDetails turns null into a network
			// error dialog.
			return null;
		}
	}
}
