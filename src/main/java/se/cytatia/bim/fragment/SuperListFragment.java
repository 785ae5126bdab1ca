/*
 * Empty list base on SherlockListFragment, extended by the ticket list fragments.
 */
package se.cytatia.bim.fragment;

import com.actionbarsherlock.app.SherlockListFragment;

public class SuperListFragment extends SherlockListFragment {

}
