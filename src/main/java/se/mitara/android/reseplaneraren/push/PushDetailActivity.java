/*
 * Shows the lines of one push subscription and lets them be removed or reloaded. The subscription
 * is identified by the seq string passed in the "seq" extra. onCreate stores that seq and starts
 * LinesLoader, which fetches and parses the subscription's XML off the main thread. onLoadFinished
 * passes the result to onLinesLoaded, which fills the list through showLines or shows an error.
 * RemoveLinesTask calls the server once per line with the same seq and, on success, drops those
 * lines from the adapter's items without reloading. subscriptionSeq is set once in onCreate and
 * read by both the loader and the removal task.
 */
package se.mitara.android.reseplaneraren.push;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.EmptyView;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.push.data.LineItem;
import se.mitara.android.reseplaneraren.push.data.LinesParser;
import se.mitara.android.reseplaneraren.push.data.LinesResponse;
import se.mitara.android.reseplaneraren.timetables.TimetablesBaseActivity;
import se.mitara.android.reseplaneraren.util.DialogHelper;
import se.mitara.android.reseplaneraren.util.TravelUtils;
import se.mitara.android.reseplaneraren.ogt.R;
import debug.log.AppLog;

public class PushDetailActivity
        extends TimetablesBaseActivity
        implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {

    private ListView listView;
    private EmptyView emptyView;
    /**
     * Null until the first successful load; showLines replaces it rather than updating it.
     */
    private LineAdapter adapter;

    /**
     * Kept exactly as received and concatenated into the request URLs unchanged.
     */
    protected String subscriptionSeq;

    @Override
    public void onLoadFinished(Loader arg0, Object data) {
        // Raw LoaderCallbacks passes data as Object. onCreateLoader only creates a LinesLoader, so
        // it is a LinesResponse or null.
        onLinesLoaded(arg0, (LinesResponse) data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.timetable_list);

        emptyView = (EmptyView) findViewById(android.R.id.empty);
        emptyView.setText(R.string.no_lines_in_subscription);

        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(emptyView);

        Bundle extras = getIntent().getExtras();
        // PushActivity puts the seq as a String, so getString reads it back.
        subscriptionSeq = extras.getString("seq");

        // The load starts here only, not on resume. After that, only the reload menu item fetches
        // the lines again.
        reloadLines();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void showLines(ArrayList<? extends PushListItem> lines) {
        emptyView.setText(R.string.no_lines_in_subscription);
        adapter = new LineAdapter(this, lines);
        listView.setAdapter(adapter);

        // Re-runs onPrepareOptionsMenu after the list changes.
        supportInvalidateOptionsMenu();
    }

    /**
     * Removes lines on a background thread under an indeterminate dialog that cannot be cancelled.
     * The lines field records what was requested, so onPostExecute can drop those items from the
     * list.
     */
    private class RemoveLinesTask extends AsyncTask<LineItem, Integer, LinesResponse> {

        private ProgressDialog progressDialog;
        private ArrayList<LineItem> lines;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(PushDetailActivity.this,
                    getString(R.string.unregistering_subscription),
                    getString(R.string.loading), true, false);
        }

        @Override
        protected LinesResponse doInBackground(LineItem... items) {
            return removeLines(items);
        }

        @Override
        protected void onPostExecute(LinesResponse response) {
            showRemoveResult(response);
        }

        protected LinesResponse removeLines(LineItem... items) {
            try {

                // Written on the background thread and read on the UI thread in showRemoveResult,
                // after doInBackground has returned.
                lines = new ArrayList<LineItem>(Arrays.asList(items));
                LinesResponse response = null;

                // One request per line, sending the subscription seq and the line id. response
                // keeps only the latest parsed result. With no items the loop never runs and null
                // comes back, which is shown as a connection error.
                for (LineItem line : lines) {
                    final InputStream urlResponse = TravelUtils
                            .openUrl(AppConfig.baseUrl
                                    + "1/removeLine.aspx?dev="
                                    + ReseplanerarenApplication.getRegistrationId()
                                    + "&Seq="
                                    + subscriptionSeq
                                    + "&Id="
                                    + line.id);

                    final SAXParserFactory spf = SAXParserFactory.newInstance();
                    final SAXParser sp;
                    sp = spf.newSAXParser();
                    final XMLReader xr = sp.getXMLReader();
                    // Set before parse, since reader features cannot change once parsing has
                    // begun.
                    disableExternalEntities(xr);
                    LinesParser parser = new LinesParser();

                    xr.setContentHandler(parser);
                    try {
                        xr.parse(new InputSource(urlResponse));
                    } finally {
                        // Closes the stream even when parsing throws.
                        urlResponse.close();
                    }

                    response = parser.getResponse();
                    // A null parse result stops the remaining requests.
                    if (response == null) {
                        break;
                    }
                }

                return response;
            } catch (final MalformedURLException e) {
                e.printStackTrace();
            } catch (final ProtocolException e) {
                e.printStackTrace();
            } catch (final IOException e) {
                e.printStackTrace();
            } catch (final SAXException e) {
                e.printStackTrace();
            } catch (final ParserConfigurationException e) {
                e.printStackTrace();
            }
            // Reached only after a caught exception, which the UI reports like a null response.
            return null;
        }

        protected void showRemoveResult(LinesResponse response) {
            // Dismissed first so every branch below runs without the dialog.
            progressDialog.dismiss();
            if (response != null) {
                // Any nonzero code is a server error here, and the list is left as it was.
                if (response.errorCode != 0) {
                    DialogHelper.showErrorDialog(PushDetailActivity.this, response.errorCode,
                            response.errorMessage);
                } else {
                    // Starts from the adapter's item list, or an empty list when no adapter exists
                    // yet.
                    ArrayList items = new ArrayList<LineItem>();
                    if (adapter != null) {
                        items = adapter.getItems();
                    }

                    for (LineItem line : lines) {
                        items.remove(line);
                    }

                    showLines(items);
                }
            } else {
                DialogHelper.showConnectionErrorDialog(PushDetailActivity.this);
            }
        }

    }

    public void removeLine(LineItem line) {
        // A new task per call, as an AsyncTask can execute only once.
        new RemoveLinesTask().execute(line);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.push_menu, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both items from the shared push_menu are hidden on this screen, leaving the menu's other
        // items, such as reload.
        menu.findItem(R.id.menu_search).setVisible(false);
        menu.findItem(R.id.menu_settings).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_reload:
            reloadLines();
            break;
        default:
            break;
        }

        // Reached for every item, including reload.
        return super.onOptionsItemSelected(item);
    }

    private void reloadLines() {
        // Destroying first makes initLoader build a new LinesLoader instead of returning the old
        // loader and result. forceLoad starts it, because the loader does not start itself.
        getSupportLoaderManager().destroyLoader(0);
        getSupportLoaderManager().initLoader(0, null, this).forceLoad();
        // Paired with hideProgress in onLinesLoaded.
        showProgress();
    }

    @Override
    protected void onNetworkStateChanged(Boolean networkStateAvailable) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Static, so it cannot read the activity's field. The seq comes in through the constructor
     * instead.
     */
    public static class LinesLoader extends AsyncTaskLoader<LinesResponse> {
        private String subscriptionSeq;

        @Override
        public LinesResponse loadInBackground() {
            return loadLines();
        }

        public LinesLoader(Context context, String subscriptionSeq) {
            super(context);
            this.subscriptionSeq = subscriptionSeq;
        }

        public LinesResponse loadLines() {
            LinesResponse result = null;
            try {
                String url = AppConfig.baseUrl + "1/getsingleprenumeration.aspx?dev="
                        + ReseplanerarenApplication.getRegistrationId() + "&seq=" + subscriptionSeq;
                // Writes the full request URL, including the registration id, to AppLog.
                AppLog.log("url: " + url);
                final InputStream in = TravelUtils.openUrl(url);

                final SAXParserFactory spf = SAXParserFactory.newInstance();
                final SAXParser sp;
                sp = spf.newSAXParser();
                final XMLReader xr = sp.getXMLReader();
                disableExternalEntities(xr);
                LinesParser parser = new LinesParser();

                xr.setContentHandler(parser);
                try {
                    xr.parse(new InputSource(in));
                } finally {
                    in.close();
                }

                // result stays null when any exception below is caught.
                result = parser.getResponse();

            } catch (final MalformedURLException e) {
                e.printStackTrace();
            } catch (final ProtocolException e) {
                e.printStackTrace();
            } catch (final IOException e) {
                e.printStackTrace();
            } catch (final SAXException e) {
                e.printStackTrace();
            } catch (final ParserConfigurationException e) {
                e.printStackTrace();
            }

            return result;
        }

    }

    @Override
    public Loader<LinesResponse> onCreateLoader(int id, Bundle args) {
        // The seq is captured when the loader is built. Because reloadLines destroys the loader
        // each time, every load reads the current field.
        return new LinesLoader(this, subscriptionSeq);
    }

    public void onLinesLoaded(Loader<LinesResponse> linesLoader, LinesResponse data) {
        hideProgress();

        if (data != null) {
            // Only positive codes count as errors. A zero or negative code still shows the lines.
            if (data.errorCode > 0) {
                DialogHelper.showErrorDialog(this, data.errorMessage, data.errorCode);
            } else {

                showLines(data.lines);
            }
        } else {
            // On failure, the empty view shows the load error text and any earlier adapter stays
            // in place.
            DialogHelper.showConnectionErrorDialog(this);
            emptyView.setText(R.string.could_not_load_information_from_server_error_message);
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onLoaderReset(Loader arg0) {
    }

    // Keeps the parser from resolving external entities in the server response.
    private static void disableExternalEntities(XMLReader reader) {
        // Each standard SAX flag is set separately, so a parser rejecting one still gets the
        // other.
        String[] features = { "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities" };
        for (String feature : features) {
            try {
                reader.setFeature(feature, false);
            } catch (SAXException e) {
                // Feature not supported by this parser.
            }
        }
    }
}
