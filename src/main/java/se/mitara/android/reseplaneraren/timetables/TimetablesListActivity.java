/*
 * Shows the timetables that match a search, read from the intent as line text plus an optional
 * municipality and line type. onCreate reads these extras. loadTimetables then shows the loading
 * indicator and starts a background loader with the values packed in a bundle. The loader builds a
 * timetableQuery request, parses the XML reply with TimetableQueryHandler, and returns the result,
 * or null on failure. onLoadFinished passes it to showResults, which shows a server error, a
 * connection error or a sectioned list, and hides the loading indicator in every case.
 */
package se.mitara.android.reseplaneraren.timetables;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.LoadingActivity;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.timetables.xml.LineType;
import se.mitara.android.reseplaneraren.timetables.xml.Municipality;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableQueryHandler;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableQueryResult;
import se.mitara.android.reseplaneraren.util.DialogHelper;
import se.mitara.android.reseplaneraren.util.TravelUtils;

public class TimetablesListActivity extends LoadingActivity implements LoaderManager.LoaderCallbacks {

    private ListView listView;
    
    /**
     * These extra keys also serve as the bundle keys passed to the loader.
     */
    public static String LINE_EXTRA = "line";

    public static String MUNICIPALITY_EXTRA = "municipality";

    public static String LINE_TYPE_EXTRA = "linetype";

    private LineType lineType;
    private String lineName;
    private Municipality municipality;

    @Override
    public void onLoadFinished(Loader arg0, Object data) {
        showResults(arg0, (TimetableQueryResult)data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timetable_list);

        listView = (ListView) findViewById(android.R.id.list);

        if (getIntent().hasExtra(MUNICIPALITY_EXTRA)) {
            municipality = (Municipality) getIntent().getSerializableExtra(MUNICIPALITY_EXTRA);
        }
        if (getIntent().hasExtra(LINE_TYPE_EXTRA)) {
            lineType = (LineType) getIntent().getSerializableExtra(LINE_TYPE_EXTRA);
        }
        // Read without a hasExtra check; getStringExtra returns null when the extra is absent.
        lineName = getIntent().getStringExtra(LINE_EXTRA);

        loadTimetables();
    }    

    private void loadTimetables() {
        showLoading();

        // Destroying loader 0 first makes initLoader build a new loader with the current bundle
        // instead of reusing the old one.
        getSupportLoaderManager().destroyLoader(0);
        Bundle b = new Bundle();
        b.putString(LINE_EXTRA, lineName);
        if (lineType != null) {
            b.putString(LINE_TYPE_EXTRA, lineType.getLineTypeKey());
        } else {
            // Null is stored explicitly, so the loader reads null and leaves out the linetypekey
            // parameter.
            b.putString(LINE_TYPE_EXTRA, null);
        }
        if (municipality != null) {
            // The numeric id is turned into a string for the bundle.
            b.putString(MUNICIPALITY_EXTRA, "" + municipality.getId());
        } else {
            b.putString(MUNICIPALITY_EXTRA, null);
        }
        getSupportLoaderManager().initLoader(0, b, this).forceLoad();
    }

    @Override
    public Loader<TimetableQueryResult> onCreateLoader(int id, Bundle args) {
        return new TimetableQueryLoader(this, args.getString(LINE_TYPE_EXTRA), args.getString(LINE_EXTRA), args.getString(MUNICIPALITY_EXTRA));
    }

    public void showResults(Loader<TimetableQueryResult> loader, TimetableQueryResult ret) {
        if (ret != null) {
            // Any code above zero is a server error; otherwise the returned timetables fill the
            // list.
            if (Integer.parseInt(ret.code) > 0) {
                DialogHelper.showServerError(this, ret.message, Integer.parseInt(ret.code));
            } else {
                TimetableSectionAdapter adapter = new TimetableSectionAdapter(this, 
                        ret.timetables);
                listView.setAdapter(adapter);
            }
        } else {
            DialogHelper.showConnectionError(this);
        }
        // Runs after every branch, so the loading indicator never stays up.
        hideLoading();
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Runs the timetable search off the main thread using the three query values from the bundle.
     */
    public static class TimetableQueryLoader extends AsyncTaskLoader {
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
        public Object loadInBackground() {
            return fetchTimetables();
        }

        public TimetableQueryResult fetchTimetables() {
            try {
                String queryEndpointUrlStr = AppConfig.baseUrl
                        + "timetableQuery.asp?" + AppConfig.customerParam;

                // An empty search string adds no searchstring parameter. Only the search string is
                // URL-encoded; the id and key are appended as they are.
                if (!searchString.equals("")) {
                    queryEndpointUrlStr += "&searchstring=" + URLEncoder.encode(searchString, "UTF-8");
                }
                if (municipalityId != null) {
                    queryEndpointUrlStr += "&municipalityid=" + municipalityId;
                }
                if (lineTypeKey != null) {
                    queryEndpointUrlStr += "&linetypekey=" + lineTypeKey;
                }

                // The stream is read by the SAX parser below and closed in the finally block, even
                // if parsing throws.
                InputStream istream = TravelUtils.openUrl(queryEndpointUrlStr);

                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();

                XMLReader xr = sp.getXMLReader();

                TimetableQueryHandler timetableQueryHandler = new TimetableQueryHandler();
                xr.setContentHandler(timetableQueryHandler);

                try {
                    xr.parse(new InputSource(istream));
                } finally {
                    istream.close();
                }

                // getResponse may be null; showResults treats null the same as a connection error.
                return timetableQueryHandler.getResponse();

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
            // Each exception caught above is printed and reported as null; other runtime
            // exceptions propagate out of the loader.
            return null;
        }
    }
}
