/*
 * Shows the inactive tickets in an archive screen and lets the user activate one after a
 * confirmation dialog. onActivityCreated loads the tickets from TicketHandler into ticketList and
 * wraps it in the adapter, and OnTicketStateChanged reloads it on handler callbacks while the
 * fragment is registered between onStart and onStop. List taps and adapter row clicks both lead to
 * activateTicketDialog, whose positive button activates the ticket and reports the outcome to the
 * host activity through the listener captured in onAttach. Empty-state views found in onCreateView
 * are toggled by setEmptyListResources, so onCreateView must run before any reload.
 */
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
import se.cytatia.bim.adapter.OnClickBimListener;
import se.cytatia.bim.adapter.TicketListInactiveAdapter;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.ValidTime;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.service.OnTicketStateChange;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.DateTimeUtil;

/**
 * Serves as the adapter's row-click callback and as a ticket-state observer of TicketHandler.
 */
public class TicketListInactiveFragment extends SuperListFragment implements OnClickBimListener, OnTicketStateChange
{
    @SuppressWarnings("unused")
    private static final boolean DEBUG = false;
    @SuppressWarnings("unused")
    private static final String TAG = "TicketListInactiveFragment";

    /**
     * Fragment-manager tag under which the confirmation dialog is shown.
     */
    private static final String ACTIVE_TICKET_FRAGMENT_TAG = "fire Tickets";

    /**
     * Created in onActivityCreated and null before that; onClick and OnTicketStateChanged use it
     * without a null check.
     */
    protected TicketListInactiveAdapter adapter;
    /**
     * Final, so the adapter built over it keeps the same list across reloads.
     */
    private final ArrayList<Ticket> ticketList = new ArrayList<Ticket>();
    private OnBimArchiveActivityFragmentListener listener;
    private View mRoot;
    /**
     * Set when a dialog opens and cleared by each dialog callback, so only one confirmation dialog
     * is open at a time.
     */
    private boolean mShowingActivateTicketDialog;
    
    private ImageView emptyIcon;
    private TextView emptyHeader;
    private TextView emptyBoody;

    /**
     * The argument key written here must match the one read in getActiveTicketStatus.
     */
    public static TicketListInactiveFragment newInstance(Ticket.TicketStatus status)
    {
        TicketListInactiveFragment fragment = new TicketListInactiveFragment();
        
        Bundle bundle = new Bundle();
        bundle.putSerializable("TicketListFragment-TicketStatus-type", status);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * getArguments() is only non-null when the fragment was created through newInstance.
     */
    protected Ticket.TicketStatus getActiveTicketStatus()
    {
        return (Ticket.TicketStatus) getArguments().getSerializable("TicketListFragment-TicketStatus-type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRoot = inflater.inflate(R.layout.ticket_list_fragment, container, false);
        
        emptyIcon = (ImageView) mRoot.findViewById(R.id.ticket_list_empty_list_imageview);
        emptyHeader = (TextView) mRoot.findViewById(R.id.ticket_list_empty_list_header_txt);
        emptyBoody = (TextView) mRoot.findViewById(R.id.ticket_list_empty_list_boody_txt);
        
        return mRoot;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // The host is told to finish right after the dialog is shown, before the user answers it;
        // the answer is handled later in the dialog callback.
        activateTicketDialog(position, adapter.getItem(position));

        listener.onFinish(FinishMsgId.DEFAULT);

        super.onListItemClick(l, v, position, id);
    }

    private void activateTicketDialog(final int position, final Ticket ticket)
    {
        // hardening on double clicks...
        if (!mShowingActivateTicketDialog)
        {
            mShowingActivateTicketDialog = true;

            // Get the two time stamps we will show to user
            ValidTime calculatedActivationTime = TicketHandler.getInstance(getActivity())
                    .getCalculatedActivationTime(ticket);

            String startDateTime = DateTimeUtil.getServerLocalDateTimeFromUtc(calculatedActivationTime.getStart());
            String endDateTime = DateTimeUtil.getServerLocalDateTimeFromUtc(calculatedActivationTime.getEnd());

            final BimErrorDialogFragment dialog = BimErrorDialogFragment
                    .newInstance(getString(R.string.ticket_list_active_dialog_title_str),
                            getString(R.string.ticket_list_active_dialog_boody_str, startDateTime, endDateTime),
                            R.string.ticket_list_active_dialog_positive_button_str,
                            R.string.ticket_list_active_dialog_negative_button_str);
            dialog.setCallback(new BimDialogFragmentListener()
            {
                @Override
                public void onPositiveButton()
                {
                    // activateTicket returns whether activation succeeded; a failure passes the
                    // ticket to onStartTicketNoValidPattern instead of onStartTicket.
                    if (TicketHandler.getInstance(getActivity()).activateTicket(ticket))
                    {
                        listener.onStartTicket(999666,
                                true);
                    }
                    else
                    {
                        listener.onStartTicketNoValidPattern(999666, ticket);
                    }
                    // Clearing the flag after dismissing lets the next tap open a new dialog.
                    dialog.dismiss();
                    mShowingActivateTicketDialog = false;
                }

                @Override
                public void onNegativeButton()
                {
                    dialog.dismiss();
                    mShowingActivateTicketDialog = false;
                }

                @Override
                public void onDismiss()
                {
                    // Covers a dismissal through neither button, so the guard flag cannot stay
                    // set.
                    mShowingActivateTicketDialog = false;
                }

            });
            dialog.show(getActivity().getSupportFragmentManager(), ACTIVE_TICKET_FRAGMENT_TAG);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        try
        {
            ArrayList<Ticket> ticketsFromDb = TicketHandler.getInstance(getActivity()).getInactiveTicketList();
            // In place of what an earlier view of this fragment showed
            ticketList.clear();

            // Above API level 7 addAll is used; older levels copy item by item, with the same
            // result.
            if (Build.VERSION.SDK_INT > 7)
                ticketList.addAll(ticketsFromDb);
            else
            {
                for (Ticket ticket : ticketsFromDb)
                    ticketList.add(ticket);
            }
            
            
            if(ticketList.size() == 0){
                setEmptyListResources(View.VISIBLE);
            } else{
                setEmptyListResources(View.INVISIBLE);
            }
            
            
            // Passing this as the click listener routes row clicks to onClick.
            adapter = new TicketListInactiveAdapter(getActivity(), R.layout.ticket_list_row_inactive, ticketList, this);

            setListAdapter(adapter);
            getListView().setSelector(R.drawable.ticket_list_row_selector_bg);
        }
        catch (Exception e)
        {
            // On any failure while loading, the error is reported and the empty-state views are
            // shown; the list adapter may then stay unset.
            AnalyticsTracker.getInstance().reportException(e);
            setEmptyListResources(View.VISIBLE);
        }

    }

    /**
     * All three empty-state views share one visibility; image and texts are set only when showing,
     * so hiding keeps their previous contents.
     */
    private void setEmptyListResources(int visibility){
        emptyIcon.setVisibility(visibility);
        emptyHeader.setVisibility(visibility);
        emptyBoody.setVisibility(visibility);
        
        if(visibility == View.VISIBLE){
            emptyIcon.setImageResource(R.drawable.ticket_archive_empty_list);
            emptyHeader.setText(getString(R.string.ticket_archive_inactive_ticket_list_header_txt));
            emptyBoody.setText(getString(R.string.ticket_archive_inactive_ticket_list_boody_txt));
        }
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        // Registered on each start so state changes refresh the list while visible.
        TicketHandler.getInstance(getActivity()).registerForTicketState(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Unregistering here stops state callbacks while the fragment is stopped. onStart
        // registers it again, so it is registered once while started.
        TicketHandler.getInstance(getActivity()).removeForTicketState(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Removes the observer again in case it is still registered at destruction.
        TicketHandler.getInstance(getActivity()).removeForTicketState(this);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The host activity must implement the archive listener; otherwise attaching fails
            // with a ClassCastException.
            listener = (OnBimArchiveActivityFragmentListener) activity;

        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnBimActivityFragmentListener");
        }

    }

    @Override
    public void OnTicketStateChanged()
    {
        try
        {

            // Clearing goes through the adapter before the fresh tickets are appended to
            // ticketList.
            adapter.clear();

            ArrayList<Ticket> ticketsFromDb = TicketHandler.getInstance(getActivity()).getInactiveTicketList();
            if (Build.VERSION.SDK_INT > 7)
                ticketList.addAll(ticketsFromDb);
            else
            {
                for (Ticket ticket : ticketsFromDb)
                    ticketList.add(ticket);
            }
            adapter.notifyDataSetChanged();
            
            // Toggles the empty-state views from the reloaded count, as onActivityCreated does.
            if(ticketList.size() == 0){
                setEmptyListResources(View.VISIBLE);
            } else{
                setEmptyListResources(View.INVISIBLE);
            }
            
            adapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            AnalyticsTracker.getInstance().reportException(e);
            // Here a failure reports the exception and hides the empty-state views.
            setEmptyListResources(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(int position)
    {
        // Same path as a list item click: opens the dialog, then tells the host to finish with the
        // default message.
        activateTicketDialog(position, adapter.getItem(position));
        listener.onFinish(FinishMsgId.DEFAULT);

    }

    @Override
    public void onResume()
    {
        // Does nothing beyond the superclass; the list is refreshed by state callbacks, not on
        // resume.
        super.onResume();
    }
}
