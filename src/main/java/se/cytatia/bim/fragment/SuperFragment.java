package se.cytatia.bim.fragment;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Super class for uniform Fragment behaviour.
 * 
 * Provides onMessage(int) for communication with activity Fragments bound to.
 * Provides getData() for getting data from activity Fragments bound to.
 * 
 */
public abstract class SuperFragment extends SherlockFragment {

	/**
	 * By default messages are ignored; subclasses override to react.
	 */
	public void onMessage(int msg) {
		// empty
	}

	/**
	 * Used e.g. to get ticket data.
	 */
	public Object getData() {
		// Returns null unless a subclass overrides it.
		return null;
	}
}
