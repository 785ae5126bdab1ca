package se.cytatia.bim.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import se.cytatia.bim.OnBimArchiveActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.adapter.TicketListActiveConsumedAdapter;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.service.OnTicketStateChange;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.util.AnalyticsTracker;

/**
 * Lists active tickets and rebuilds the list whenever TicketHandler reports a ticket-state change.
 * Tapping a row starts that ticket.
 */
public class TicketListActiveFragment extends SuperListFragment implements
		OnTicketStateChange {

	/**
	 * The status is kept in the arguments; getActiveTicketStatus returns null for instances not
	 * built here.
	 */
	public static TicketListActiveFragment newInstance(Ticket.TicketStatus ticketStatus) {
		TicketListActiveFragment fragment = new TicketListActiveFragment();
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
	 * The adapter is handed this list, so refreshes fill it in place and then notify the adapter.
	 */
	private ArrayList<Ticket> ticketList = new ArrayList<Ticket>();

	protected TicketListActiveConsumedAdapter adapter;

	private OnBimArchiveActivityFragmentListener listener;

	private View mRoot;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.ticket_list_fragment, container,
				false);

		// setEmptyListResources uses these views, so it must not run before onCreateView.
		emptyIcon = (ImageView) mRoot
				.findViewById(R.id.ticket_list_empty_list_imageview);
		emptyHeader = (TextView) mRoot
				.findViewById(R.id.ticket_list_empty_list_header_txt);
		emptyBoody = (TextView) mRoot
				.findViewById(R.id.ticket_list_empty_list_boody_txt);

		return mRoot;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The row position goes to the activity unchanged as the ticket index.
		listener.onStartTicket(position, false);
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// Registered here and removed in onDestroy; keep both calls paired. This runs again
			// each time the view is made anew, so an earlier registration is removed first.
			TicketHandler.getInstance(getActivity()).removeForTicketState(this);
			TicketHandler.getInstance(getActivity()).registerForTicketState(
					this);

			// Get list, in place of what an earlier view of this fragment showed
			ticketList.clear();
			ArrayList<Ticket> ticketsFromDb = TicketHandler.getInstance(getActivity())
					.getActiveTicketList();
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

			adapter = new TicketListActiveConsumedAdapter(getActivity(),
					R.layout.ticket_list_row_active_consumed, ticketList);
			setListAdapter(adapter);
		} catch (Exception ex) {
			AnalyticsTracker.getInstance().reportException(ex);
			setEmptyListResources(View.VISIBLE);
		}
	}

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
		// Texts and icon are set only when showing. Hiding keeps whatever they held before.
		emptyIcon.setVisibility(visibility);
		emptyHeader.setVisibility(visibility);
		emptyBoody.setVisibility(visibility);

		if (visibility == View.VISIBLE) {
			emptyIcon.setImageResource(R.drawable.ticket_archive_empty_list);
			emptyHeader
					.setText(getString(R.string.ticket_archive_active_ticket_list_header_txt));
			emptyBoody
					.setText(getString(R.string.ticket_archive_active_ticket_list_boody_txt));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters so TicketHandler stops notifying a destroyed fragment.
		TicketHandler.getInstance(getActivity()).removeForTicketState(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnBimArchiveActivityFragmentListener.
			listener = (OnBimArchiveActivityFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnBimActivityFragmentListener");
		}
	}

	@Override
	public void OnTicketStateChanged() {
		// Rebuilds the list from TicketHandler on every state change.
		try {
			adapter.clear();
			// Get list
			ArrayList<Ticket> ticketsFromDb = TicketHandler.getInstance(getActivity())
					.getActiveTicketList();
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
			adapter.notifyDataSetChanged();
		} catch (Exception ex) {
			AnalyticsTracker.getInstance().reportException(ex);
			// A failed refresh hides the empty-list state, while a failed first load shows it.
			setEmptyListResources(View.INVISIBLE);
		}
	}
}
