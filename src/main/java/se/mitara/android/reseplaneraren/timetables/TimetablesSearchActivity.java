/*
 * Lets the user find timetables by traffic type, municipality and line text, then download or open
 * the one tapped. On creation, loader 0 fetches the line types and municipalities as XML and fills
 * the two spinners, each with a default entry put first. Every later spinner selection or text
 * change asks isSearchReady and, when at least one filter is set, rebuilds loader 1 with the
 * filters in a Bundle. TimetableQueryCallbacks sorts that result into a TimetableSectionAdapter. A
 * tap downloads the timetable through TimetableDownloadTask unless it is already stored, and
 * onTimetableDownloaded then opens it.
 */
package se.mitara.android.reseplaneraren.timetables;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import debug.log.AppLog;
import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.EmptyView;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.timetables.xml.LineType;
import se.mitara.android.reseplaneraren.timetables.xml.LineTypesHandler;
import se.mitara.android.reseplaneraren.timetables.xml.LineTypesResponse;
import se.mitara.android.reseplaneraren.timetables.xml.Municipality;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableQueryHandler;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableQueryResult;
import se.mitara.android.reseplaneraren.util.DialogHelper;
import se.mitara.android.reseplaneraren.util.TimetableFiles;
import se.mitara.android.reseplaneraren.util.TimetableInfoComparator;
import se.mitara.android.reseplaneraren.util.TravelUtils;

public class TimetablesSearchActivity extends TimetablesBaseActivity
			implements AdapterView.OnItemClickListener,
					   AdapterView.OnItemSelectedListener,
					   View.OnTouchListener,
					   TextWatcher,
					   LoaderManager.LoaderCallbacks {
	/**
	 * These keys carry the filters from searchTimetables to TimetableQueryCallbacks.onCreateLoader
	 * through the loader's Bundle.
	 */
	public static String lineTypeKey = "linetype";
	public static String municipalityKey = "municipality";
	public static String lineKey = "line";

	private Spinner trafficSpinner, municipalitySpinner;
	private EditText lineField;
	private EmptyView emptyView;
	private ListView listView;
	/**
	 * Replaced by the full municipality list from the line-types response, and used whenever the
	 * chosen line type lists none of its own.
	 */
	private ArrayList<Municipality> municipalities =
			new ArrayList<Municipality>();
	private TimetableInfo selectedTimetable;
	private TimetableQueryCallbacks queryCallbacks;
	/**
	 * Tracks the visibility of loadingView, set by showLoading and hideLoading.
	 */
	protected boolean loading;
	View loadingView;

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onTimetableTypesLoaded(loader, (LineTypesResponse) data);
	}

	protected void showLoading() {
		initLoadingView();
		loadingView.setVisibility(View.VISIBLE);
		loading = true;
	}

	protected void hideLoading() {
		initLoadingView();
		loadingView.setVisibility(View.GONE);
		loading = false;
	}

	/**
	 * Looked up on first use, so either showLoading or hideLoading can run first.
	 */
	private void initLoadingView() {
		if (loadingView == null) {
			loadingView = findViewById(R.id.secondary_loading);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.timetable_search);

		trafficSpinner = (Spinner) findViewById(R.id.traffic_spinner);
		trafficSpinner.setOnItemSelectedListener(this);

		municipalitySpinner = (Spinner) findViewById(R.id.municipality_spinner);
		municipalitySpinner.setOnItemSelectedListener(this);

		lineField = (EditText) findViewById(R.id.line_field);
		lineField.addTextChangedListener(this);

		// Set up timetable list
		emptyView = (EmptyView) findViewById(android.R.id.empty);
		emptyView.setText(R.string.no_results);
		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		listView.setEmptyView(emptyView);
		// Touching the list hides the soft keyboard opened by the line field.
		listView.setOnTouchListener(this);

		queryCallbacks = new TimetableQueryCallbacks();

		loadTimetableTypes();
	}

	private void loadTimetableTypes() {
		showProgress();
		// Destroying first makes initLoader build a new loader rather than hand back an existing
		// one. forceLoad is needed because an AsyncTaskLoader does not start loading by itself.
		getSupportLoaderManager().destroyLoader(0);

		getSupportLoaderManager().initLoader(0, null, this).forceLoad();
	}

	@Override
	public Loader<LineTypesResponse> onCreateLoader(int id, Bundle args) {
		return new TimetableTypesLoader(this);
	}

	public void onTimetableTypesLoaded(Loader<LineTypesResponse> l,
			LineTypesResponse lineTypesResponse) {

		if (lineTypesResponse != null) {
			// code arrives as text. Only a positive code is a server error; zero, a negative
			// code or no code at all fills the spinners.
			if (lineTypesResponse.code != null
					&& Integer.parseInt(lineTypesResponse.code) > 0) {
				DialogHelper.showServerError(this, lineTypesResponse.message,
						Integer.parseInt(lineTypesResponse.code), true);
			} else {
				ArrayList<LineType> lineTypes = lineTypesResponse.lineTypes;
				// The default entries below are inserted into the response's own lists, which also
				// back the spinner adapters.
				municipalities = lineTypesResponse.allMunicipalities;

				lineTypes.add(0, new LineType(this));
				ArrayAdapter<LineType> trafficAdapter =
						new ArrayAdapter<LineType>(this,
								android.R.layout.simple_spinner_item,
								android.R.id.text1,
								lineTypesResponse.lineTypes);
				trafficAdapter.setDropDownViewResource(
						android.R.layout.simple_spinner_dropdown_item);
				trafficSpinner.setAdapter(trafficAdapter);

				municipalities.add(0, new Municipality(this));
				ArrayAdapter<Municipality> municipalityAdapter =
						new ArrayAdapter<Municipality>(this,
								android.R.layout.simple_spinner_item,
								android.R.id.text1,
								municipalities);
				municipalityAdapter.setDropDownViewResource(
						android.R.layout.simple_spinner_dropdown_item);
				municipalitySpinner.setAdapter(municipalityAdapter);
			}
		} else {
			DialogHelper.showConnectionError(this, true);
		}
		// Runs on every branch, including both error dialogs.
		hideProgress();
	}

	@Override
	public void onLoaderReset(Loader loader) {

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Only a traffic choice rebuilds the municipality spinner; a municipality choice goes
		// straight to the search check.
		switch (parent.getId()) {
		case R.id.traffic_spinner:
			LineType lineType = (LineType) trafficSpinner.getAdapter()
					.getItem(position);

			ArrayList<Municipality> municipalities;

			// A line type with no municipalities of its own offers the full list instead.
			if (lineType.getMunicipalities().isEmpty()) {
				municipalities = this.municipalities;
			} else {
				municipalities = lineType.getMunicipalities();
			}

			Municipality municipality = new Municipality(this);

			// The default entry is added only when the list has no equal entry. The add changes
			// the shared list itself, either the field or the line type's own list, so later
			// selections find it already there.
			if (!municipalities.contains(municipality)) {
				municipalities.add(0, municipality);
			}
			
			// The current municipality's index in the new list lets the choice survive the adapter
			// swap. When it is absent (-1), the new adapter's default selection stands.
			int i = municipalities.indexOf(
					municipalitySpinner.getSelectedItem());
			AppLog.debug("Index: " + i);
			
			ArrayAdapter<Municipality> municipalityAdapter =
					new ArrayAdapter<Municipality>(this,
							android.R.layout.simple_spinner_item,
							android.R.id.text1,
							municipalities);
			municipalityAdapter.setDropDownViewResource(
					android.R.layout.simple_spinner_dropdown_item);
			municipalitySpinner.setAdapter(municipalityAdapter);
			
			if (i != -1) {
				municipalitySpinner.setSelection(i, true);
			}

			break;
		}

		if (isSearchReady()) {
			searchTimetables();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	private void searchTimetables() {
		LineType lineType = (LineType) trafficSpinner.getSelectedItem();
		Municipality municipality =
				(Municipality) municipalitySpinner.getSelectedItem();

		showLoading();
		// The loader's filters come from the args only when it is created, so loader 1 is
		// destroyed first. Otherwise initLoader would keep the loader with the previous filters.
		getSupportLoaderManager().destroyLoader(1);
		
		Bundle args = new Bundle();
		// The trimmed text is always put, even when empty, and fetchTimetables then leaves the
		// search string out of the URL.
		args.putString(lineKey, lineField.getText().toString().trim());

		// Omit line type if -1 is selected
		if (lineType != null && !lineType.getLineTypeKey().equals("-1")) {
			args.putString(lineTypeKey, lineType.getLineTypeKey());
		} else {
			args.putString(lineTypeKey, null);
		}

		// Omit municipality if -1 is selected
		if (municipality != null && municipality.getId() != -1) {
			args.putString(municipalityKey, "" + municipality.getId());
		} else {
			args.putString(municipalityKey, null);
		}

		getSupportLoaderManager().initLoader(1, args, queryCallbacks)
				.forceLoad();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position,
			long id) {
		// Kept so onTimetableDownloaded, which runs after the asynchronous download, knows which
		// timetable to open.
		selectedTimetable = (TimetableInfo) adapterView.getAdapter().getItem(position);

		// An already stored timetable is registered and opened at once, through the same callback
		// a finished download uses.
		if (!selectedTimetable.isDownloaded(this)) {
			TimetableDownloadTask task = new TimetableDownloadTask(this);
			task.execute(selectedTimetable);
		} else {
			TimetableFiles.addTimetable(this, selectedTimetable);
			onTimetableDownloaded(true);
		}
	}

	@Override
	protected void onTimetableDownloaded(Boolean result) {
		if (result) {
			TimetableFiles.openTimetable(this, selectedTimetable);
		}

		selectedTimetable = null;
	}

	private class TimetableQueryCallbacks implements LoaderManager.LoaderCallbacks {

		@Override
		public void onLoadFinished(Loader l, Object response) {
			onTimetablesLoaded(l, (TimetableQueryResult) response);
		}

		@Override
		public void onLoaderReset(Loader loader) {
		}

		@Override
		public Loader onCreateLoader(int id, Bundle args) {
			return new TimetableQueryLoader(TimetablesSearchActivity.this,
					args.getString(lineTypeKey),
					args.getString(lineKey),
					args.getString(municipalityKey));
		}

		public void onTimetablesLoaded(Loader l, TimetableQueryResult response) {
			if (response != null) {
				// A positive code is a server error; zero or a negative code shows the results.
				if (Integer.parseInt(response.code) > 0) {
					DialogHelper.showServerError(TimetablesSearchActivity.this,
							response.message,
							Integer.parseInt(response.code));
				} else {
					// Sorted in place, so the adapter shows the order set by
					// TimetableInfoComparator.
					Collections.sort(response.timetables, new TimetableInfoComparator());
					TimetableSectionAdapter adapter =
							new TimetableSectionAdapter(
									TimetablesSearchActivity.this,
									response.timetables);
					listView.setAdapter(adapter);
				}
			} else {
				DialogHelper.showConnectionError(TimetablesSearchActivity.this);
			}

			// Runs on every branch, so the loading view never stays up after a response.
			hideLoading();
		}

	}

	/**
	 * Being static, the loader keeps no reference to the activity. Each listed exception is logged
	 * and yields null, which onTimetableTypesLoaded shows as a connection error.
	 */
	public static class TimetableTypesLoader
			extends
				AsyncTaskLoader<LineTypesResponse> {

		public TimetableTypesLoader(Context context) {
			super(context);
		}

		@Override
		public LineTypesResponse loadInBackground() {
			return fetchTimetableTypes();
		}

		public LineTypesResponse fetchTimetableTypes() {
			LineTypesResponse response = null;

			try {
				InputStream stream = TravelUtils.openUrl(AppConfig.baseUrl
						+ "timetableTypes.asp?" + AppConfig.customerQuery
						+ "&lang=" + AppConfig.currentLanguage());
				XMLReader xr = SAXParserFactory.newInstance().newSAXParser()
						.getXMLReader();
				LineTypesHandler lineTypesHandler = new LineTypesHandler(
						getContext());
				xr.setContentHandler(lineTypesHandler);
				// The finally closes the stream even when parsing fails.
				try {
					xr.parse(new InputSource(stream));
				} finally {
					stream.close();
				}

				response = lineTypesHandler.getResponse();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}

			return response;
		}

	}

	/**
	 * The filters are fixed when the loader is built, which is why searchTimetables destroys
	 * loader 1 before each search.
	 */
	public static class TimetableQueryLoader
			extends
				AsyncTaskLoader<TimetableQueryResult> {
		String municipalityId;
		String lineTypeKey;
		String searchString;

		public TimetableQueryLoader(Context context, String lineTypeKey,
				String searchString, String municipalityId) {
			super(context);
			this.municipalityId = municipalityId;
			this.lineTypeKey = lineTypeKey;
			this.searchString = searchString;
		}

		@Override
		public TimetableQueryResult loadInBackground() {
			return fetchTimetables();
		}

		public TimetableQueryResult fetchTimetables() {
			TimetableQueryResult response = null;

			try {
				// Example: a search string of "4 A", municipality id "12" and no line type give
				// timetableQuery.asp?<customer query>&searchstring=4+A&municipalityid=12, since
				// URLEncoder turns the space into '+'.
				String url = AppConfig.baseUrl + "timetableQuery.asp?"
						+ AppConfig.customerQuery;

				// searchString must not be null; searchTimetables always supplies the trimmed
				// field text.
				if (!searchString.equals("")) {
					url += "&searchstring="
							+ URLEncoder.encode(searchString, "UTF-8");
				}

				if (municipalityId != null) {
					url += "&municipalityid=" + municipalityId;
				}

				if (lineTypeKey != null) {
					url += "&linetypekey=" + lineTypeKey;
				}

				AppLog.debug(url);

				InputStream stream = TravelUtils.openUrl(url);

				XMLReader xr = SAXParserFactory.newInstance().newSAXParser()
						.getXMLReader();
				TimetableQueryHandler timetableQueryHandler =
						new TimetableQueryHandler();
				xr.setContentHandler(timetableQueryHandler);
				try {
					xr.parse(new InputSource(stream));
				} finally {
					stream.close();
				}

				response = timetableQueryHandler.getResponse();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}

			return response;
		}

	}

	@Override
	public void afterTextChanged(Editable s) {
		if (isSearchReady()) {
			searchTimetables();
		}
	}

	/**
	 * True unless all three filters are unset: municipality id -1, line type key "-1" and an empty
	 * field. Example: municipality id 5 with the others unset gives true. Before the spinners have
	 * adapters, getSelectedItem returns null, and the caught NullPointerException leaves the
	 * result false. The length is of the untrimmed text, so a lone space counts as a filter even
	 * though searchTimetables sends it trimmed to empty.
	 */
	public boolean isSearchReady() {
		boolean searchReady = false;

		try {
			Municipality municipality =
					(Municipality) municipalitySpinner.getSelectedItem();
			LineType lineType = (LineType) trafficSpinner.getSelectedItem();
			searchReady = !((municipality.getId() == -1) 
					&& lineType.getLineTypeKey().equals("-1") 
					&& (lineField.getText().length() <= 0));
		} catch (NullPointerException e) {
		}

		return searchReady;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (view == listView) {
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(lineField.getWindowToken(), 0);
		}

		// Returning false leaves the touch unconsumed, so the list still scrolls and handles item
		// clicks.
		return false;
	}
}
