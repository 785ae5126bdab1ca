/*
 * Searches for journeys with parameters from its intent and lists them. refreshData records the
 * update time through TimestampedActivity and starts SearchTask with the URL from searchUrl. The
 * task downloads and parses the reply with TravelAlternativesHandler and loads the line type icons
 * off the UI thread, and showJourneys then fills TravelAlternativesAdapter or shows an error.
 * Tapping a row passes the journey and both point names to JourneyDetails. The timestamp is saved
 * when each search starts, not when its answer arrives.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import javax.xml.parsers.ParserConfigurationException;

import debug.log.AppLog;
import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.travelplan.xml.Journey;
import se.mitara.android.reseplaneraren.travelplan.xml.RouteLink;
import se.mitara.android.reseplaneraren.travelplan.xml.TravelAlternativesHandler;
import se.mitara.android.reseplaneraren.travelplan.xml.TravelAlternativesResult;
import se.mitara.android.reseplaneraren.util.DialogHelper;
import se.mitara.android.reseplaneraren.util.TravelUtils;

/**
 * The journeys between the two points of a search from TravelPlanFragment, in sections by date. A
 * tap on a journey opens its legs. The search runs again when the screen comes back after five
 * minutes.
 */
public class TravelAlternatives extends TimestampedActivity implements AdapterView.OnItemClickListener {

	private TravelAlternativesAdapter adapter;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.travel_alternatives);
		// The title joins the two names with " - "; an absent name shows as "null".
		setTitle(getIntent().getStringExtra("from_name") + " - " + getIntent().getStringExtra("to_name"));

		listView = (ListView) findViewById(R.id.travel_alternatives_list);
		adapter = new TravelAlternativesAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// The first search runs as soon as the screen is built.
		refreshData();
	}

	@Override
	public void refreshData() {
		saveLastUpdated();
		new SearchTask().execute(searchUrl(getIntent()));
	}

	/** The search's query: the extras of TravelPlanFragment.startSearch and launchSearch. */
	static String searchUrl(Intent intent) {
		// The base URL, page, customer parameter and current language always come first.
		StringBuilder url = new StringBuilder(AppConfig.baseUrl + "resultspage.asp?" + AppConfig.customerParam
				+ "&lang=" + AppConfig.currentLanguage());
		// String extras are URL-encoded and left out when absent; a selpointfr of "A B", for
		// example, becomes "&selpointfr=A+B".
		String[] keys = { "selpointfr", "selpointto", "inpTime", "inpDate", "transportMode" };
		for (String key : keys) {
			if (intent.getStringExtra(key) != null) {
				url.append("&").append(key).append("=").append(URLEncoder.encode(intent.getStringExtra(key)));
			}
		}
		// Numeric options are always sent, as 0 when the extra is missing.
		url.append("&selDirection=").append(intent.getIntExtra("selDirection", 0));
		url.append("&priority=").append(intent.getIntExtra("option_priority", 0));
		url.append("&changeTime=").append(intent.getIntExtra("option_change_time", 0));
		url.append("&changeStop=").append(intent.getIntExtra("option_change_stop", 0));
		url.append("&walkingSpeed=").append(intent.getIntExtra("option_walking_speed", 0));
		return url.toString();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter's item at the tapped position.
		showJourney(adapter.getItem(position));
	}

	/** Opens the legs of a journey. */
	public void showJourney(Journey journey) {
		Intent intent = new Intent(this, JourneyDetails.class);
		intent.putExtra(JourneyDetails.JOURNEY, journey);
		intent.putExtra("from_name", getIntent().getStringExtra("from_name"));
		intent.putExtra("to_name", getIntent().getStringExtra("to_name"));
		startActivity(intent);
	}

	protected void showJourneys(TravelAlternativesResult result) {
		if (result == null) {
			// null means the download or parse failed.
			DialogHelper.showNetworkError(this);
		} else if (Integer.parseInt(result.resultCode) > 0) {
			DialogHelper.showError(this, result.message, Integer.parseInt(result.resultCode));
		} else {
			String date = getIntent().getStringExtra("inpDate");
			// Only a six-digit yymmdd date is used: "20" goes in front and dashes are added,
			// giving "20yy-mm-dd" as the adapter's reference date.
			if (date != null && date.length() == 6) {
				adapter.setReferenceDate("20" + date.substring(0, 2) + "-" + date.substring(2, 4) + "-" + date.substring(4));
			}
			// The old rows go before the new ones are added, so a repeated search replaces the
			// list rather than extending it.
			adapter.clear();
			adapter.addAll(result.journeys);
			// Set only after a successful reply, so the empty text does not show during the first
			// load.
			listView.setEmptyView(findViewById(R.id.travel_alternatives_empty));
		}
		// Every branch ends by hiding the loading indicator shown in onPreExecute.
		hideLoading();
	}

	class SearchTask extends AsyncTask<String, Void, TravelAlternativesResult> {
		@Override
		protected void onPreExecute() {
			showLoading();
		}

		@Override
		protected TravelAlternativesResult doInBackground(String... urls) {
			// Logs the full request URL.
			AppLog.log(urls[0]);
			try {
				InputStream is = TravelUtils.openUrl(urls[0]);
				XMLReader reader = TravelUtils.createXmlReader();
				TravelAlternativesHandler handler = new TravelAlternativesHandler();
				reader.setContentHandler(handler);
				try {
					reader.parse(new InputSource(is));
				} finally {
					// Closed in finally so the stream is released even when parsing throws.
					is.close();
				}
				TravelAlternativesResult result = handler.getResult();
				// The rows show the icons of the journeys' line types.
				for (Journey journey : result.journeys) {
					for (RouteLink link : journey.routeLinks) {
						TravelUtils.loadIcon(link.line.lineTypeName);
					}
				}
				return result;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			// Reached only after a caught exception; showJourneys turns the null into the network
			// error.
			return null;
		}

		@Override
		protected void onPostExecute(TravelAlternativesResult result) {
			showJourneys(result);
		}
	}
}
