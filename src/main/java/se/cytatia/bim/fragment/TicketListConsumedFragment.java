/*
 * Lists the consumed tickets from TicketHandler. A tap passes the row position to the host through
 * onStartConsumedTicket. A long press opens a dialog that can delete the ticket from the database
 * by its id. onActivityCreated registers for ticket state changes (removed in onDestroy), fills
 * ticketList and wraps it in an adapter, and OnTicketStateChanged reloads it when notified. The
 * empty-list icon and texts show when the list has no entries, and the host must implement
 * OnBimArchiveActivityFragmentListener.
 */
package se.cytatia.bim.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import se.cytatia.bim.OnBimArchiveActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.adapter.TicketListActiveConsumedAdapter;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.fragment.dialog.BimDialogFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.service.OnTicketStateChange;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.util.AnalyticsTracker;

public class TicketListConsumedFragment extends SuperListFragment implements
		AdapterView.OnItemLongClickListener, OnTicketStateChange {

	/**
	 * The status goes into the arguments under the key that getActiveTicketStatus reads, so it
	 * survives re-creation.
	 */
	public static TicketListConsumedFragment newInstance(
			Ticket.TicketStatus ticketStatus) {
		TicketListConsumedFragment fragment = new TicketListConsumedFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("TicketListFragment-TicketStatus-type",
				ticketStatus);
		fragment.setArguments(bundle);
		return fragment;
	}

	protected Ticket.TicketStatus getActiveTicketStatus() {
		return (Ticket.TicketStatus) getArguments().getSerializable(
				"TicketListFragment-TicketStatus-type");
	}

	/**
	 * The same list instance is handed to each adapter and is refilled in place rather than
	 * replaced.
	 */
	private ArrayList<Ticket> ticketList = new ArrayList<Ticket>();

	protected TicketListActiveConsumedAdapter adapter;

	private OnBimArchiveActivityFragmentListener listener;
	
	private View mRoot;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.ticket_list_fragment, container, false);
				
		emptyIcon  = (ImageView) mRoot.findViewById(R.id.ticket_list_empty_list_imageview);
		emptyHeader  = (TextView) mRoot.findViewById(R.id.ticket_list_empty_list_header_txt);
		emptyBoody   = (TextView) mRoot.findViewById(R.id.ticket_list_empty_list_boody_txt);
		
		return mRoot;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// This passes the row position, not a ticket id, so the host must index the same
		// consumed-ticket order that getConsumedTicketList returned.
		listener.onStartConsumedTicket(position);
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Asks the user whether the long-clicked consumed ticket should be
	 * removed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The database id is taken from the adapter row at the moment of the long press. The
		// delete then works on that id and not on the position.
		final long _id = adapter.getItem(position).get_Id();
		showDeleteDialog(_id, position);
		// Returning true consumes the long press, so no plain item click follows it.
		return true;
	}

	private void showDeleteDialog(final long _id, final int position) {

		final BimDialogFragment dialog = BimDialogFragment.newInstance(
				R.string.ticket_list_consumed_dialog_title_str,
				R.string.ticket_list_consumed_dialog_boody_str,
				R.string.ticket_list_consumed_dialog_positive_button_str,
				R.string.ticket_list_consumed_dialog_negative_button_str);

		dialog.setCallback(new BimDialogFragmentListener() {
			@Override
			public void onPositiveButton() {
				// The positive button deletes by database id and then closes the dialog; the
				// negative button only closes it.
				TicketHandler.getInstance(getActivity())
						.removeConsumedTicketFromDb(_id);
				dialog.dismiss();
			}

			@Override
			public void onNegativeButton() {
				dialog.dismiss();
			}

			@Override
			public void onDismiss() {
			}
		});
		// The dialog is shown through the support fragment manager of the host activity.
		dialog.show(getActivity().getSupportFragmentManager(), "fire Tickets");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Any exception during setup is reported to analytics and the empty-list views are shown
		// instead of a list.
		try {
			// Registered here and removed in onDestroy; keep both calls paired. This runs again
			// each time the view is made anew, so an earlier registration is removed first.
			TicketHandler.getInstance(getActivity()).removeForTicketState(this);
			TicketHandler.getInstance(getActivity()).registerForTicketState(
					this);

			// Get list, in place of what an earlier view of this fragment showed
			ticketList.clear();
			// Clearing first and then reloading keeps a re-created view from showing the tickets
			// twice.
			ArrayList<Ticket> ticketsFromDb = TicketHandler.getInstance(getActivity())
					.getConsumedTicketList();
			/*
			 * Only API level 8 and up can handle addAll on ArrayList, we wont
			 * throw an exception when using lower API levels.
			 */
			if (android.os.Build.VERSION.SDK_INT > 7) {
				ticketList.addAll(ticketsFromDb);
			} else {
				for (Ticket ticket : ticketsFromDb) {
					ticketList.add(ticket);
				}
			}

			// Empty list resources show if ticketList contains 0 entires
			if (ticketList.size() == 0) {
				setEmptyListResources(View.VISIBLE);
			} else {
				setEmptyListResources(View.INVISIBLE);
			}

			// A new adapter is made each time the view is created, always wrapping the same
			// ticketList.
			adapter = new TicketListActiveConsumedAdapter(getActivity(),
					R.layout.ticket_list_row_active_consumed, ticketList);
			setListAdapter(adapter);
			// The long-click listener goes on the ListView directly, because only plain clicks
			// reach onListItemClick. getListView is valid here because the view already exists.
			getListView().setOnItemLongClickListener(this);
		} catch (Exception ex) {
			AnalyticsTracker.getInstance().reportException(ex);
			setEmptyListResources(View.VISIBLE);
		}
	}

	/**
	 * These are assigned in onCreateView, so setEmptyListResources works only after that has run.
	 */
	private ImageView emptyIcon;
	private TextView emptyHeader;
	private TextView emptyBoody;

	/**
	 * Set empty list resources to given visibility.
	 * 
	 * Must have correct visibility values.
	 * 
	 * @param visibility
	 */
	private void setEmptyListResources(int visibility) {
		emptyIcon.setVisibility(visibility);
		emptyHeader.setVisibility(visibility);
		emptyBoody.setVisibility(visibility);

		// The image and texts are set whatever the visibility, so the views already hold their
		// content while hidden.
		emptyIcon.setImageResource(R.drawable.ticket_archive_empty_list);
		emptyHeader
				.setText(getString(R.string.ticket_archive_consumed_ticket_list_header_txt));
		emptyBoody
				.setText(getString(R.string.ticket_archive_consumed_ticket_list_boody_txt));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This pairs with the registration in onActivityCreated, so the handler stops calling back
		// a destroyed fragment.
		TicketHandler.getInstance(getActivity()).removeForTicketState(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A cast failure is rethrown with a message that names the interface the host lacks.
			listener = (OnBimArchiveActivityFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnBimArchiveActivityFragmentListener");
		}
	}

	@Override
	public void OnTicketStateChanged() {
		try {
			// The adapter exists only after onActivityCreated has run. A notification before that
			// throws here and ends in the catch block.
			adapter.clear();
			// Get list
			ArrayList<Ticket> ticketsFromDb = TicketHandler.getInstance(getActivity())
					.getConsumedTicketList();
			/*
			 * Only API level 8 and up can handle addAll on ArrayList, we wont
			 * throw an exception when using lower API levels.
			 */
			if (android.os.Build.VERSION.SDK_INT > 7) {
				// The reloaded tickets are appended to ticketList, the list backing the adapter.
				ticketList.addAll(ticketsFromDb);
			} else {
				for (Ticket ticket : ticketsFromDb) {
					ticketList.add(ticket);
				}
			}
			// Notifying the adapter makes the ListView redraw from the refilled data.
			adapter.notifyDataSetChanged();
			// Empty list resources show if ticketList contains 0 entires
			if (ticketList.size() == 0) {
				// With 0 tickets the empty views show; with 3 they become INVISIBLE, which still
				// keeps their layout space, unlike GONE.
				setEmptyListResources(View.VISIBLE);
			} else {
				setEmptyListResources(View.INVISIBLE);
			}

		} catch (Exception ex) {
			// The exception is reported to analytics, and on this path the empty-list views are
			// hidden.
			AnalyticsTracker.getInstance().reportException(ex);
			setEmptyListResources(View.INVISIBLE);
		}
	}
}
