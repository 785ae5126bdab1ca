/*
 * Shows the user's saved credit cards in a list and lets one be deleted from a long-press context
 * menu. getCards builds a new CreditCardListAdapter from the pan hashes that CreditCardHandler
 * holds, once when the activity is created and again after each deletion. A deletion is confirmed
 * in an AlertDialog, removes the card by its pan hash and refreshes the list, and when no card
 * remains the stored authentication PIN is reset.
 */
package se.cytatia.bim.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import se.cytatia.bim.OnBimActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.adapter.CreditCardListAdapter;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.service.CreditCardHandler;
import se.cytatia.bim.util.PrefUtil;

public class CardListFragment extends SuperListFragment
{
	private static final boolean DEBUG = false;
	
	private final String TAG = "CardListFragment";
	
	private View mRoot;

	/**
	 * Replaced rather than updated by each getCards call.
	 */
	protected CreditCardListAdapter adapter;

	/** {@inheritDoc} */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mRoot = inflater.inflate(R.layout.card_list_fragment, container, false);

		return mRoot;
	}

	/** {@inheritDoc} */
	public void onResume()
	{
		// Done in onResume because getListView needs the inflated view; the empty view replaces
		// the list while the adapter has no rows.
		registerForContextMenu(getListView());
		
		getListView().setEmptyView(mRoot.findViewById(R.id.card_list_empty_list));

		super.onResume();
	}

	///////////////////////////////////////////////////////////////////////////
	// The Menu //
	///////////////////////////////////////////////////////////////////////////

	
	/** {@inheritDoc} */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		
		super.onListItemClick(l, v, position, id);
	}
	
	/** {@inheritDoc} */
	public void onActivityCreated(Bundle savedInstanceState)
	{
		
		super.onActivityCreated(savedInstanceState);
		
		// Runs here and not in onCreateView because setListAdapter needs the list view, which
		// exists once onCreateView has returned.
		getCards();
	}

	private void getCards()
	{
		// Reads the current hashes at call time, so a call after a deletion rebuilds the list
		// without the removed card.
		adapter  =  new CreditCardListAdapter
		(
			this.getActivity() ,R.layout.ticket_purchase_credit_card_dropdown_view
			,R.id.ticket_purchase_credit_card_row_name  , CreditCardHandler.getInstance
			(
				this.getActivity()
			).getPanHash()
		);
	
		setListAdapter(adapter);
	}
	
	/** {@inheritDoc} */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The cast only checks that the host implements the listener; the reference is not
			// kept.
			@SuppressWarnings("unused")
			OnBimActivityFragmentListener listener = (OnBimActivityFragmentListener)activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnBimActivityFragmentListener");
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.card_list_menu, menu);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

		// The long-pressed row's CreditCardInfo, found by the position in the menu info, gives the
		// menu header its name.
		menu.setHeaderTitle(((CreditCardInfo)getListView().getItemAtPosition(info.position)).getName());
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
	    switch (item.getItemId()) 
	    {
	    	case R.id.action_delete_credit_card_id:
	    		deleteCreditCard((CreditCardInfo)getListView().getItemAtPosition(info.position));
	    	break;
	    }
	    
	// Returns true for every item, so no selection is passed on to other handlers.
	return true;
	}
	
	private void deleteCreditCard(final CreditCardInfo creditCardInfo)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(creditCardInfo.getName());
		alert.setMessage(getString(R.string.card_list_delete_card_confirmation));

		alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Deletion happens only on the Yes button; the No button just closes the dialog.
				CreditCardHandler.getInstance(getActivity()).deletePanHash(creditCardInfo.getPanHash());
			
				getCards();
			
				// No cards left: reset the PIN so a new one has to be chosen
			
				if(CreditCardHandler.getInstance(getActivity()).getPanHash().size()==0)
				{
					PrefUtil.setAutheticationPinCode(getActivity(), getString(R.string.default_pref_string));
				}
			}
		});

		alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		});
	
		alert.show();
	}
	
}
