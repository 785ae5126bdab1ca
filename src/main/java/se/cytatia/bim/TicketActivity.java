/*
 * Shows tickets full-screen as swipeable pages: either the active tickets, most recently activated
 * first, or one consumed ticket, chosen by the intent action. onCreate takes the list and start
 * position from the intent extras or from the saved state, then startTicketPagerFragment builds a
 * pager whose adapter caches one fragment per position and whose listener tells fragments when
 * they become active or inactive. When the intent marks a ticket as just activated, the ticket on
 * the first shown page is checked with the server. A refusal may show a dialog, then deletes that
 * ticket locally and closes the screen.
 */
package se.cytatia.bim;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.InputStream;
import java.util.ArrayList;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.domain.model.OkToActivateTicketResponse;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.fragment.TicketFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

public class TicketActivity extends LocalizableSherlockFragmentActivity implements OnFragmentActivityListener {
    
    protected static final boolean DEBUG = false;

    protected static final String TAG = "TicketActivity";

    /**
     * Boolean intent extra that maybeCheckTicketValidity reads; when true, the ticket on the
     * starting page is checked with the server.
     */
    public static final String EXTRA_JUST_ACTIVATED_TICKET = "JustActivatedTicket";
    
    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back on recreation.
     */
    private static final String SAVED_STATE_TICKET_LIST_KEY = "TicketActivity-current-ticket-list";
    private static final String SAVED_STATE_TICKET_POS_IN_LIST_KEY = "TicketActivity-current-ticket-pos-in-list";
    
    /**
     * Tickets in page order; stays null when the action matches neither case or extras are
     * missing, and then no pager is built.
     */
    private ArrayList<Ticket> ticketList;
    /**
     * Filled only on the consumed-ticket path, where the pager gets a one-element list holding the
     * chosen entry.
     */
    private ArrayList<Ticket> consumedTicketList = null;
    /**
     * Start position from the intent extras or saved state; this, not the page the user swiped to,
     * is what gets saved.
     */
    private int curentTicketPos = 0;
    /**
     * Start page after the 999666 check; TicketPageChangeListener copies it when constructed and
     * the adapter compares pages with it to decide on the arrow.
     */
    private int currentPos = 0;
    
    private ViewPager pager;
    private TicketsStatePagerAdapter pagerAdapter;
    
    @Override
    public void onBackPressed () {
        // Back closes this activity directly through finish.
        finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// FLAG_SECURE keeps the ticket out of screenshots. The title feature must be requested
    	// before setContentView, or Android throws.
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ticket_activity);
        
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            getSupportActionBar().hide();
        }
        
        // Any exception while choosing the list is reported to analytics and swallowed, leaving
        // the activity without a pager.
        try {
            if (savedInstanceState == null) {
	            Intent intent = getIntent();
	            Bundle extras = intent.getExtras();
	            String action = intent.getAction();
	            if (action != null) {
	                if (action.equals("se.cytatia.bim.ticket.ticketarchiveactivity.consumed.ticket")) {
	                    consumedTicketList = TicketHandler.getInstance(TicketActivity.this).getConsumedTicketList();
	                    // With an empty consumed list or no extras, ticketList stays null.
	                    // Example: extra 2 shows the third consumed ticket as the only page.
	                    if (consumedTicketList.size() > 0 && extras != null) {
	                        curentTicketPos = extras.getInt(getString(R.string.bundle_curent_ticket_pos_key));
	                        ticketList = new ArrayList<Ticket>();
	                        ticketList.add(consumedTicketList.get(curentTicketPos));
	                    }
	                } else if (action.equals(getString(R.string.start_ticket_activity_active_ticket_action_intent))) {
	                    if(extras != null) {
	                        // Active tickets come from getTickets, and the position extra indexes
	                        // that list.
	                        ticketList = getTickets();
	                        curentTicketPos = extras.getInt(getString(R.string.bundle_curent_ticket_pos_key));
	                    }
	                }
	            }
            } else {
                // On recreation, the intent is not read again; the cast relies on
                // onSaveInstanceState storing an ArrayList.
                ticketList = (ArrayList<Ticket>) savedInstanceState.getSerializable(SAVED_STATE_TICKET_LIST_KEY);
                curentTicketPos = savedInstanceState.getInt(SAVED_STATE_TICKET_POS_IN_LIST_KEY);
            }
            if (ticketList != null && ticketList.size() > 0) {
                startTicketPagerFragment();
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().reportException(e);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // On every resume the time keeper may sync, given a newly opened stream of the raw
        // keystore resource.
        BimConstants.getInstance().getTimeKeeper(this).doSyncIfNeeded(getResources().openRawResource(R.raw.keystore));
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
    
    /**
     * Copies the active tickets into a new list; on an exception it reports it and returns what
     * was copied so far, possibly nothing.
     */
    private ArrayList<Ticket> getTickets() {
        ArrayList<Ticket> ticketList = new ArrayList<Ticket>();
	    try {
            final ArrayList<Ticket> activeTickets = TicketHandler.getInstance(TicketActivity.this).getActiveTicketListMostRecentActivationFirst();
            // Above SDK 7 addAll is used, otherwise an element-by-element loop; both give the same
            // list.
            if (android.os.Build.VERSION.SDK_INT > 7) {
            	ticketList.addAll(activeTickets);
            } else {
            	for (Ticket t : activeTickets) {
            		ticketList.add(t);
            	}
            }
        } catch (Exception e) {
			AnalyticsTracker.getInstance().reportException(e);
		}
		return ticketList;
	}
    
    private void startTicketPagerFragment() {
    	pager = (ViewPager) findViewById(R.id.ticket_activity_pager);
		// Keeps up to three pages on each side of the current one alive.
		pager.setOffscreenPageLimit(3);
		pagerAdapter = new TicketsStatePagerAdapter(getSupportFragmentManager(), ticketList);
		pager.setAdapter(pagerAdapter);
		currentPos = curentTicketPos;
		// A position of 999666 opens the first page instead.
		if (currentPos == 999666) {
		    currentPos = 0;
		}
		pager.setCurrentItem(currentPos);
		// The listener is created after currentPos is set, so its currentPage starts at the
		// opening page.
		pager.setOnPageChangeListener(new TicketPageChangeListener());
		// Runs only when a pager was built, that is, with at least one ticket.
		maybeCheckTicketValidity();
    }
    
    private void maybeCheckTicketValidity() {
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra(EXTRA_JUST_ACTIVATED_TICKET, false)) {
            // Bounds check so a position from the extras outside the list sends no request.
            if (currentPos >= 0 && currentPos < ticketList.size()) {
                verifyTicketValidityAsync(ticketList.get(currentPos));
            }
        }
    }
    
    /**
     * Pages over a fixed array copied from the list at construction, so the page count never
     * changes afterwards.
     */
    private class TicketsStatePagerAdapter extends FragmentStatePagerAdapter {

		private Ticket[] ticketArray = null;
		private TicketFragment[] tkFragmentArray;
		
		public TicketsStatePagerAdapter(FragmentManager fm, ArrayList<Ticket> list) {
			super(fm);
			ticketArray = new Ticket[list.size()];
			list.toArray(ticketArray);
			tkFragmentArray = new TicketFragment[list.size()];
		}

		@Override
		public Fragment getItem(int pos) {
			final Ticket ticket = ticketArray[pos];
			final TicketFragment fragment;
			// Example: three tickets opened at page 0 give pages 1 and 2 the arrow. Because
			// fragments are cached, this is decided only when a page is first created.
			final boolean showAnimatedArrow = ticketArray.length>1 && currentPos != pos;
			// Fragments are cached per position, so repeated getItem calls return the same
			// instance.
			if (tkFragmentArray[pos] != null) {
				fragment = tkFragmentArray[pos];
			} else {
				// Label such as "2 / 3" for position 1 of three tickets.
				fragment = TicketFragment.newInstance(ticket, (pos+1)+" / "+ticketArray.length, showAnimatedArrow);
				tkFragmentArray[pos] = fragment;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return ticketArray.length;
		}
	}
    
    private class TicketPageChangeListener implements OnPageChangeListener {

    	/**
    	 * -1 means no page, and onPageSelected then skips the inactive call.
    	 */
    	private int oldPage = -1;
    	private int currentPage = currentPos;
    	
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int pos) {
			// currentPage starts at the page first shown, so the first selection makes that page
			// inactive. The shown fragments come from the pager's adapter, which also holds those
			// it brought back after the activity was recreated.
			oldPage = currentPage;
			currentPage = pos; // current ticket index
			if (oldPage > -1) {
				TicketFragment fragment;
				try {
					// instantiateItem returns the fragment the adapter already manages for that
					// page. A NullPointerException is ignored so the newly selected page is still
					// made active.
					fragment = (TicketFragment) pagerAdapter.instantiateItem(pager, oldPage);
					if (fragment != null) {
						fragment.onMadeInactive();
					}
				} catch (NullPointerException e) {
				}
			}
			if (currentPage > -1) {
				TicketFragment fragment;
				try {
					fragment = (TicketFragment) pagerAdapter.instantiateItem(pager, currentPage);
					if (fragment != null) {
						fragment.onMadeActive();
					}
				} catch (NullPointerException e) {
				}
			}
		}
    }
    
    /**
     * Listener callbacks the activity ignores: finish messages and progress bar requests.
     */
    @Override
	public void onFinish(int finishMsgId) {
    }
    
    @Override
	public void enableProgressBar(boolean flag) {
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved without tickets, so a recreated activity reads a null list and shows no
        // pager.
        if (ticketList != null && ticketList.size() > 0) {
            outState.putSerializable(SAVED_STATE_TICKET_LIST_KEY, ticketList);
            outState.putInt(SAVED_STATE_TICKET_POS_IN_LIST_KEY, curentTicketPos);
        }
    }
    
    /**
     * Sends the app id, app GUID, ticket id and ticket GUID with the keystore stream; the answer
     * reaches a handler bound to this ticket id.
     */
    private void verifyTicketValidityAsync(final Ticket ticket) {
        final String applicationAppId = PrefUtil.getApplicationAppidPref(this);
        final String applicationGuid = PrefUtil.getApplicationGuidPref(this);
        final String ticketGuid = ticket.getTicketGUID();
        final InputStream inputStream = getResources().openRawResource(R.raw.keystore);
        final String ticketId = ticket.getTicketId();
        final OnHttpModelControlListener httpHandler = new TicketValidityResultHandler(ticketId);
        ServerCommunicator.getInstance().getOkToActivateTicket(
                applicationAppId,
                applicationGuid,
                ticketId,
                ticketGuid,
                httpHandler,
                inputStream);
    }
    
    private class TicketValidityResultHandler implements OnHttpModelControlListener {

        /**
         * Id of the checked ticket, used to delete it if the server refuses.
         */
        String mTicketId;
        
        public TicketValidityResultHandler(String ticketId) {
            mTicketId = ticketId;
        }
        
        /**
         * Cancellation and errors are ignored, so the ticket stays shown.
         */
        @Override
        public void onCancel() {
        }

        @Override
        public void onError(SHError error) {
        }

        @Override
        public void onData(Object object, Object extra) {
            final OkToActivateTicketResponse resp = (OkToActivateTicketResponse) object;
            // Only a refusal acts; an approval changes nothing.
            if (!resp.getIsOkToActivate()) {
                // The dialog needs both title and body to be non-empty, but the deletion and
                // finish happen either way.
                if (!TextUtils.isEmpty(resp.getMessageTitle()) && !TextUtils.isEmpty(resp.getMessageBody())) {
                    Intent intent = new Intent(TicketActivity.this.getApplicationContext(), BimGlobalDialogActivity.class);
                    intent.setAction("se.cytatia.bim.BimGlobalDialogActivity.ACTION_SHOW_DIALOG");
                    intent.putExtra("title", resp.getMessageTitle());
                    intent.putExtra("message", resp.getMessageBody());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                // The ticket is removed from the local database before the screen closes.
                TicketHandler.getInstance(TicketActivity.this.getApplicationContext()).removeTicketFromDbByTicketId(mTicketId);
                finish();
            }
        }
        
    }
    
}
