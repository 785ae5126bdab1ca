/*
 * Lists the timetables saved on the device, opens one when tapped, and lets the user delete
 * several at once through an action mode with checkable rows. When the view is created, a
 * background loader asks the server whether any saved timetable is outdated, sending each file
 * name together with its file's last-modified date. The loader result reaches handleUpdateResult
 * through onLoadFinished. In silent mode it only asks the user when updates exist; otherwise it
 * manages a progress dialog, shows errors or a toast, and downloads updates directly. The adapter
 * is rebuilt from storage on resume and whenever edit mode ends.
 */
package se.mitara.android.reseplaneraren.timetables;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.EmptyView;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableQueryHandler;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableQueryResult;
import se.mitara.android.reseplaneraren.util.DialogHelper;
import se.mitara.android.reseplaneraren.util.TimetableFiles;
import se.mitara.android.reseplaneraren.util.TravelUtils;

public class TimetablesFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

    private ListView listView;
    private EmptyView emptyView;
    private ActionMode actionMode;
    private ProgressDialog progressDialog;
    
    @Override
    public void onLoadFinished(Loader arg0, Object data) {
        // The callbacks are declared raw, so the result arrives as Object and is cast here; it may
        // be null when fetching failed.
        handleUpdateResult(arg0, (TimetableQueryResult)data);
    }

    /**
     * While the action mode is active, the list is in multiple choice mode and item clicks are
     * detached. Ending the mode reverses both and reloads the list.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(R.string.edit_timetables);
            // Indent the title with a few spaces
            mode.setTitle("    " + mode.getTitle());
            // Multiple choice mode makes the ListView track checked positions and call setChecked
            // on the checkable rows; invalidateViews redraws the rows.
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.invalidateViews();
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = getSherlockActivity().getSupportMenuInflater();
            inflater.inflate(R.menu.timetables_context_menu, menu);
            return true;
        }

        // Called to refresh the action menu. Always called after onCreateActionMode,
        // but may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu is not changed here.
            return false; 
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean success = false;
            
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    // Positions missing from this map read as false, so only ticked rows are
                    // collected. For example, with three rows where 0 and 2 are ticked, toDelete
                    // holds items 0 and 2.
                    SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
                    ArrayList<TimetableInfo> toDelete = new ArrayList<TimetableInfo>();
                    for (int i = 0; i < ((TimetableCheckableAdapter)listView.getAdapter()).getTimetables().size(); i++) {
                        if (checkedItems.get(i)) {
                            toDelete.add((TimetableInfo)listView.getAdapter().getItem(i));
                        }
                    }
                    // The delete happens before finish, because onDestroyActionMode reloads the
                    // list from storage and must see only the remaining files.
                    TimetableFiles.deleteTimetables(getActivity(), toDelete);
                    mode.finish();
                    success = true;
                    break;
                default:
                    break;
            }
            return success;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            // Building a new adapter clears every tick and refreshes the options menu, so Edit
            // disappears once no timetables remain.
            refreshAdapter();
            listView.setOnItemClickListener(TimetablesFragment.this);
            actionMode = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.timetable_list, null);
        emptyView = (EmptyView)v.findViewById(android.R.id.empty);
        emptyView.setText(R.string.no_saved_timetables);
        listView = (ListView)v.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(emptyView);
        // Silent check: no progress dialog is shown, and the user is only asked if updates are
        // found.
        checkForUpdates(TimetableFiles.loadTimetables(getActivity()), true);
        return v;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        refreshAdapter();
    }
    
    private void refreshAdapter() {
        ArrayList<TimetableInfo> files = TimetableFiles.loadTimetables(getActivity());
        TimetableCheckableAdapter adapter = new TimetableCheckableAdapter(getActivity(), files, this);
        listView.setAdapter(adapter);
        // Rebuilds the options menu so onCreateOptionsMenu can drop Edit when the list is empty.
        getActivity().invalidateOptionsMenu();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.timetables_menu, menu);

        // Edit is removed when there is no adapter yet or the adapter has no rows.
        if (listView.getAdapter() == null || listView.getAdapter().isEmpty()) {
            menu.removeItem(R.id.menu_edit);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                Intent intent = new Intent();
                intent.setClass(getActivity(), TimetablesSearchActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_edit:
                enterEditMode();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    private void enterEditMode() {
        // A row tap would open the timetable, so taps are switched off while editing;
        // onDestroyActionMode restores them.
        listView.setOnItemClickListener(null);
        actionMode = ((SherlockFragmentActivity)getActivity()).startActionMode(actionModeCallback);
    }

    void checkForUpdates(ArrayList<TimetableInfo> files, boolean silent) {
        if (!silent) {
            // Any dialog still showing from an earlier check is dismissed before being replaced.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.updating));
            progressDialog.show();
        }
        // Destroying loader 0 first makes initLoader build a new loader from this bundle instead
        // of reusing the old one with its old arguments. forceLoad then starts it.
        getLoaderManager().destroyLoader(0);
        Bundle b = new Bundle();
        b.putSerializable("timetables", files);
        b.putBoolean("silent", silent);
        getLoaderManager().initLoader(0, b, this).forceLoad();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
            long id) {
        TimetableInfo info = (TimetableInfo)listView.getAdapter()
                .getItem(position);
        TimetableFiles.openTimetable(getActivity(), info);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,
            boolean isChecked) {
        // Ticking a row outside edit mode starts edit mode. While editing, actionMode is non-null
        // and nothing more happens.
        if (actionMode == null && isChecked) {
            enterEditMode();
        }
    }

    @Override
    public Loader<TimetableQueryResult> onCreateLoader(int id, Bundle args) {
        // The silent flag is kept on the loader as well, so handleUpdateResult can still read it
        // when the result is null.
        return new TimetableUpdateLoader(getActivity(), (ArrayList<TimetableInfo>) args.getSerializable("timetables"), args.getBoolean("silent"));
    }
    @Override
    public void onLoaderReset(Loader loader) {
    }

    public void handleUpdateResult(Loader<TimetableQueryResult> loader, final TimetableQueryResult result) {
        if (result != null) {
            // Any code above zero counts as a server error. The code must be numeric, or parseInt
            // throws; a code of "0" goes on to check the list.
            if (Integer.parseInt(result.code) > 0) {
                if (!result.silent) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    DialogHelper.showServerError(getActivity(), result.message, Integer.parseInt(result.code));
                }
            } else if (result.timetables.isEmpty()) {
                // An empty list means every saved timetable is current.
                if (!result.silent) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(getActivity(), R.string.update_complete, Toast.LENGTH_SHORT).show();
                }
            } else {
                if (result.silent) {
                    // Builds the prefix, then the names joined by ", " and ended with ".", then
                    // the question. For timetables A and B, the middle reads "A, B.".
                    String message = getString(R.string.timetable_new_version_available);
                    for (int i = 0; i < result.timetables.size(); i++) {
                        message += result.timetables.get(i).getName();
                        if (i == result.timetables.size()-1) {
                            message += ".";                
                        } else {
                            message += ", ";                
                        }
                    }
                    message += getString(R.string.do_you_want_to_update);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // The dialog is not cancelable, so the user must answer yes or no.
                    builder.setTitle(R.string.Update); 
                    builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            TimetableDownloadTask dwnTask = new TimetableDownloadTask(getActivity(), true);
                            dwnTask.execute(result.timetables.toArray(new TimetableInfo[result.timetables.size()]));
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // A non-silent check was started on request, so updates download without
                    // asking.
                    TimetableDownloadTask dwnTask = new TimetableDownloadTask(getActivity(), true);
                    dwnTask.execute(result.timetables.toArray(new TimetableInfo[result.timetables.size()]));
                }
            }
        } else {
            // A null result means the fetch or the parse failed. The silent flag is read from the
            // loader because there is no result to carry it.
            if (!((TimetableUpdateLoader)loader).silent) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                DialogHelper.showConnectionError(getActivity());
            }
        }
    }

    /**
     * Performs the update query off the main thread; its result is handed back through
     * onLoadFinished.
     */
    public static class TimetableUpdateLoader extends AsyncTaskLoader {
        private ArrayList<TimetableInfo> timetables;
        public boolean silent;
        
        public TimetableUpdateLoader(Context context,
                ArrayList<TimetableInfo> timetables, boolean silent) {
            super(context);
            this.timetables = timetables;
            this.silent = silent;
        }
        
        public TimetableQueryResult fetchUpdates() {
            try {
                // The tables value lists filename#date pairs joined by "#". For files a and b it
                // decodes to a#dateA#b#dateB.
                String queryEndpointUrlStr = AppConfig.baseUrl
                        + "timetableUpdates.asp?" + AppConfig.customerParam + "&tables=";

                SimpleDateFormat df = TravelUtils.createDateFormat("yyyy-MM-dd");

                for (int i = 0; i < timetables.size(); i++) {
                    TimetableInfo tabell = timetables.get(i);
                    String toAdd = "" + tabell.getFilename() + "#";
                    File file = new File(tabell.getAbsoluteFile(getContext()));
                    Calendar c = TravelUtils.getSwedishCalendar();
                    // The file's last-modified time is sent as the date of the local copy,
                    // formatted as yyyy-MM-dd.
                    c.setTimeInMillis(file.lastModified());
                    toAdd += df.format(c.getTime());
                    if (i != timetables.size()-1) {
                        toAdd += "#";
                    }
                    // Each piece is encoded on its own, so the "#" separators also go out encoded
                    // as %23.
                    queryEndpointUrlStr += URLEncoder.encode(toAdd, "UTF-8");
                }
                
                InputStream istream = TravelUtils.openUrl(queryEndpointUrlStr);

                
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();

                XMLReader xr = sp.getXMLReader();

                TimetableQueryHandler timetableQueryHandler = new TimetableQueryHandler();
                xr.setContentHandler(timetableQueryHandler);

                // The stream is closed even when parsing throws.
                try {
                    xr.parse(new InputSource(istream));
                } finally {
                    istream.close();
                }

                TimetableQueryResult result = timetableQueryHandler.getResponse();
                // A handler with no response is treated the same as a failed fetch.
                if (result == null) {
                    return null;
                }
                // Copies the flag onto the result so handleUpdateResult knows how to report.
                result.silent = this.silent;
                return result;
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
            // Each exception caught above is printed and ends here as null; other runtime
            // exceptions propagate out of the loader.
            return null;
        }
        
        @Override
        public Object loadInBackground() {
            return fetchUpdates();
        }
    }
}
