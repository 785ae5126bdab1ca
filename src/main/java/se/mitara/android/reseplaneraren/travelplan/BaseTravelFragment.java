/*
 * Fetches the list of traffic means from the server on a background task, builds a selection
 * dialog from it and shows it. Later requests reuse the cached dialog instead of fetching again.
 * Subclasses supply setLoading, onTrafficMeansReady and onTrafficMeansFailed, which the load calls
 * on the main thread, and may override excludesCars to drop car entries. onPause cancels an
 * unfinished load and onResume restarts it, so loadTask and reloadOnResume change together across
 * the lifecycle. A positive trafficMeansMask overrides the default checked state of each entry.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.os.AsyncTask;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.List;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.util.soap.MeansOfTransport;
import se.mitara.android.reseplaneraren.util.soap.TrafficMeansEntry;
import se.mitara.android.reseplaneraren.util.DialogHelper;
import se.mitara.android.reseplaneraren.util.TrafficMeansDialog;
import se.mitara.android.reseplaneraren.util.TravelUtils;

public abstract class BaseTravelFragment extends SherlockFragment implements TrafficMeansDialog.TrafficMeansListener {
    /**
     * Holds the most recent load so onPause can tell whether one is still running; it keeps its
     * value after the load finishes.
     */
    private AsyncTask<Void, Integer, MeansOfTransport> loadTask = null;
    /**
     * Set only by onPause when it cancels a running load, and cleared by onResume before a new
     * load starts, so one pause leads to at most one reload.
     */
    private boolean reloadOnResume = false;
    /**
     * Null until a load succeeds; once set, loadTrafficMeans shows this same dialog again instead
     * of fetching.
     */
    protected TrafficMeansDialog trafficMeansDialog;
	public int transportModeCount = 0;
	public int checkedCount = 0;
	/**
	 * Bit set of selected traffic means ids. Values not above zero, such as the starting -1, leave
	 * the server's default checks in place, as the loop in showTrafficMeans shows.
	 */
	protected int trafficMeansMask = -1;
    
	abstract protected void setLoading(boolean isLoading);
	abstract protected void onTrafficMeansReady();
	abstract protected void onTrafficMeansFailed();
	
    /**
     * Does nothing here; this fragment is the dialog's listener, so a subclass that needs the
     * names, count, mask and description chosen there overrides it.
     */
    @Override
    public void onTrafficMeansChanged(String[] names, int checkedCount, int mask,
            String description) {
    }
    
    /**
     * A load not yet finished is cancelled. A cancelled AsyncTask does not reach onPostExecute, even
     * when its answer is already waiting on the main thread, so onResume starts the load again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            reloadOnResume = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (reloadOnResume) {
            reloadOnResume = false;
            loadTrafficMeans();
        }
    }
    
    /**
     * A dialog built once keeps its list for the life of the fragment. Only when none exists is a
     * new AsyncTask made; its callbacks run on the main thread around the network fetch in
     * doInBackground.
     */
    protected void loadTrafficMeans() {
        if (trafficMeansDialog != null) {
            trafficMeansDialog.show(this.getFragmentManager(), "TraficMeansSelector");
        } else {
            loadTask = new AsyncTask<Void, Integer, MeansOfTransport>() {
                private String[] names;
                private boolean[] checked;
                private Integer[] ids;

                @Override
                protected void onPreExecute() {
                    setLoading(true);
                }

                @Override
                protected MeansOfTransport doInBackground(Void... params) {
                    return fetchModes(params);
                }

                @Override
                protected void onPostExecute(MeansOfTransport result) {
                    showTrafficMeans(result);
                }

                protected MeansOfTransport fetchModes(Void... params) {
                    // The URL joins the configured base, the customer parameter and the current
                    // language, so the names come back in the app's language.
                    String url = AppConfig.baseUrl + "trafficmeans.asp?" + AppConfig.customerParam + "&lang=" + AppConfig.currentLanguage();
                    
                    return TravelUtils.fetchTransportModes(url);
                }

                protected void showTrafficMeans(MeansOfTransport meansOfTransport) {
                    super.onPostExecute(meansOfTransport);

                    List<String> selectedNames = new ArrayList<String>();
                    List<Boolean> entryChecked = new ArrayList<Boolean>();
                    List<Integer> selectedIds = new ArrayList<Integer>();
                    
                    // A null result or a missing list counts as a failure and shows the generic
                    // error, with no dialog built.
                    if(meansOfTransport == null || meansOfTransport.getTransportModes() == null) {
	                    onTrafficMeansFailed();
	                    DialogHelper.showError(getActivity());
                    } else if(meansOfTransport.code != null && !meansOfTransport.code.equals("") && Integer.parseInt(meansOfTransport.code) > 0) {
                    	onTrafficMeansFailed();
                    	DialogHelper.showError(getActivity(), meansOfTransport.message, Integer.parseInt(meansOfTransport.code));
                    } else {
	                    for (TrafficMeansEntry trafficMeans : meansOfTransport.getTransportModes()) {
	                    	// When excludesCars is true, entries named "Bil" or "Car" are skipped;
	                    	// every other entry is kept with its default check and its id, which
	                    	// must parse as an integer.
	                    	if (excludesCars()) {
		                    	if(trafficMeans.getName().equals("Bil") || trafficMeans.getName().equals("Car")) {
		                    		continue;
		                    	} 
		                    	selectedNames.add(trafficMeans.getName());
		                        entryChecked.add(trafficMeans.isDefaultChecked());
		                        selectedIds.add(Integer.parseInt(trafficMeans.id));
		                    } else {
		                    	selectedNames.add(trafficMeans.getName());
	                            entryChecked.add(trafficMeans.isDefaultChecked());
	                            selectedIds.add(Integer.parseInt(trafficMeans.id));
		                    }
	                    }
	                    // The three arrays stay parallel: index i in names, checked and ids
	                    // describes the same entry.
	                    names = selectedNames.toArray(new String[selectedNames.size()]);
	                    checked = new boolean[entryChecked.size()];
	                    ids = selectedIds.toArray(new Integer[selectedIds.size()]);
	                    int i = 0;
	                    for(boolean check : entryChecked) {
	                    	checked[i] = check;
	                    	// With a positive mask, the mask decides each check instead of the
	                    	// default. For example, mask 5 checks ids 1 and 4 but not 2, since 5 &
	                    	// 2 is 0.
	                    	if(trafficMeansMask > 0) {
	                    		checked[i] = isMaskSet(ids[i]);
	                    	}
	                    	i++;
	                    }
	                    trafficMeansDialog = TrafficMeansDialog.newInstance(names, checked, ids);
	                    trafficMeansDialog.setListener(BaseTravelFragment.this);
	                    //only show the dialog if the activity that created the dialog
	                    //is still available.
	                    try {
	                    	trafficMeansDialog.show(getFragmentManager(), "TraficMeansSelector");
	                    } catch(IllegalStateException e) { e.printStackTrace(); }
	                    // The exception from show is caught above, so this runs whether or not the
	                    // dialog appeared, and the dialog stays cached for the next call.
	                    onTrafficMeansReady();
                    }
                }
            };
            // execute runs onPreExecute first, which turns on the loading state before the fetch
            // starts.
            loadTask.execute();
        }
    }
    
    /**
     * Whether cars are left out of the offered traffic means.
     * @return True if driving (car) should be excluded. False otherwise.
     */
    protected boolean excludesCars() {
    	return false;
    }
    
    /**
     * True when the mask and the id share any bit. Example: mask 6 with id 2 gives true. Mask -1
     * gives true for any positive id.
     */
    public boolean isMaskSet(int id) {
    	return (trafficMeansMask & id) > 0;
    }
}
