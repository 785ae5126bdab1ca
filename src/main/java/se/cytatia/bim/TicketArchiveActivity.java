/*
 * Shows the user's tickets on three swipeable tabs (active, inactive, consumed) and opens
 * TicketActivity for the chosen ticket. Tab and page changes, database change callbacks and a
 * tickets-added broadcast all send REFRESH_TICKET_LISTS to one weakly-referenced handler, which
 * asks TicketHandler to announce a ticket state change. When a ticket cannot be activated for lack
 * of a valid template, the handler requests fresh templates from the server. The reply is stored
 * in one database transaction on a worker thread, and activation is then retried on the UI thread.
 * Listeners and the receiver are registered in onResume and removed in onPause, so updates only
 * arrive while the screen is in front.
 */
package se.cytatia.bim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.db.TicketsChangedListener;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.domain.model.RefreshPatternResponse;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.fragment.SuperListFragment;
import se.cytatia.bim.fragment.TicketListActiveFragment;
import se.cytatia.bim.fragment.TicketListConsumedFragment;
import se.cytatia.bim.fragment.TicketListInactiveFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimOkDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.preferences.PrefsActivity;
import se.cytatia.bim.service.PendingTicketsHandler;
import se.cytatia.bim.service.TemplateHandler;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.service.TicketSynchHandler;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.DateTimeUtil;
import se.cytatia.bim.util.PrefUtil;

/**
 * Acts as the host that the ticket list fragments call back into, and as a database listener for
 * ticket changes.
 */
public class TicketArchiveActivity extends LocalizableSherlockFragmentActivity
		implements OnBimArchiveActivityFragmentListener, TicketsChangedListener {

	/* Extras + actions */
	public static final String ACTION_TICKETS_ADDED = "se.cytatia.bim.TICKETS_ADDED";
	/**
	 * An int extra giving the tab to select on start; a value outside 0..2 is ignored and tab 0
	 * stays selected.
	 */
	public static final String EXTRA_PAGE_TO_SHOW = "page_to_show";

	/**
	 * Milliseconds per hour (3,600,000), used to turn a millisecond age into whole hours.
	 */
	private static final int HOURS_DENOMINATOR = 1000 * 60 * 60;
	/**
	 * 400 days, or 9,600 hours; any computed ticket age above this is reported as unknown.
	 */
	private static final long UNBELIEVABLE_TICKET_AGE_HOURS = 400 * 24;

	private static final String TAG = "TicketArchiveActivity";
	public static final boolean DEBUG = false;
	public static final int PAGE_INDEX_INACTIVE_TICKETS = 1;

	public static Context appContext;
	private IntentFilter mTicketsAddedIntentFilter;
	private TicketsAddedReceiver mTicketsAddedReceiver;

	private boolean mHasSentInitialNetworkMessages;

	/**
	 * The pager widget, which handles animation and allows swiping horizontally
	 * between the ticket lists.
	 */
	private ViewPager viewPager;
	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	private ScreenSlidePagerAdapter pagerAdapter;
	private ActionBar actionBar;
	/**
	 * Message codes for mHandler; both are checked in MyHandler.handleMessage.
	 */
	protected static final int REFRESH_TICKET_TEMPLATES = 273;
	protected static final int REFRESH_TICKET_LISTS = 274;

	/**
	 * Created as a field initializer, so it is bound to the thread that constructs the activity,
	 * and its messages run there.
	 */
	private final MyHandler mHandler = new MyHandler(this);

	/**
	 * The fragments for pages 0, 1 and 2, in tab order; the adapter returns them by position, so
	 * this order must match the titles array.
	 */
	private ArrayList<SuperListFragment> tiketListFragments = new ArrayList<SuperListFragment>();
	private View progressBar = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTicketsAddedIntentFilter = new IntentFilter(ACTION_TICKETS_ADDED);

		if (BimConstants.DEBUG_TIME_KEEPING)
			Log.d(TAG,
					"Time of last successful clock sync - server local time: "
							+ DateTimeUtil.getServerLocalDateTimeFromUtc(PrefUtil
									.getTimeOfLastSuccessfulSync(getApplicationContext())));

		setContentView(R.layout.ticket_archive_activity_main);

		progressBar = findViewById(R.id.ticket_archive_progressBarLayout);

		final Intent intent = getIntent();
		String action = intent.getAction();
		// The pager, tabs and fragments are only set up for these two actions; any other action
		// leaves viewPager, pagerAdapter and actionBar null.
		if (action != null && action.length() > 0
				&& (action.equals(getString(R.string.start_ticket_archive_and_activate_ticket_action_intent))
				|| action.equals("se.cytatia.intent.action.ticketarchive"))) {

			viewPager = (ViewPager) findViewById(R.id.pager);
			// A limit of 3 keeps all three list fragments alive while swiping between them.
			viewPager.setOffscreenPageLimit(3);
			tiketListFragments.add(TicketListActiveFragment.newInstance(Ticket.getStatus(0)));
			tiketListFragments.add(TicketListInactiveFragment.newInstance(Ticket.getStatus(1)));
			tiketListFragments.add(TicketListConsumedFragment.newInstance(Ticket.getStatus(2)));

			// The action bar must exist before setUpViewPager adds tabs to it and its listener
			// selects navigation items.
			setUpActionBar();
			setUpViewPager();

			int pageToShow = intent.getIntExtra(EXTRA_PAGE_TO_SHOW, 0);
			if (pageToShow >= 0 && pageToShow < pagerAdapter.getCount()) {
				actionBar.setSelectedNavigationItem(pageToShow);
			}

			// For the activate action, the ticket at position 0 is opened straight away with
			// justActivated set to true.
			if (action.equals(getString(R.string.start_ticket_archive_and_activate_ticket_action_intent))) {
				startTicketActivity(0, true);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// These undo the registrations made in onResume, so no refresh is triggered while the
		// activity is paused.
		DatabaseAdapter.unregisterTicketsChangedListener(this);
		unregisterTicketsAddedReceiver();
	}

	private void registerTicketsAddedReceiver() {
		if (mTicketsAddedReceiver == null) {
			// A new receiver is created on each register after an unregister, because
			// unregisterTicketsAddedReceiver clears the field.
			mTicketsAddedReceiver = new TicketsAddedReceiver();
		}
		registerReceiver(mTicketsAddedReceiver, mTicketsAddedIntentFilter);
	}

	private void unregisterTicketsAddedReceiver() {
		if (mTicketsAddedReceiver != null) {
			unregisterReceiver(mTicketsAddedReceiver);
			mTicketsAddedReceiver = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	private void setUpActionBar() {
		actionBar = getBimActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(getString(R.string.ticket_archive_title_str));
	}

	private void setUpViewPager() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		pagerAdapter = new ScreenSlidePagerAdapter(fragmentManager);
		viewPager.setAdapter(pagerAdapter);
		// Swiping selects the matching tab and debounces a list refresh. Each page change cancels
		// any pending refresh and schedules a new one 10 s later, so several quick swipes lead to
		// a single refresh.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);

				mHandler.removeMessages(REFRESH_TICKET_LISTS);
				mHandler.sendEmptyMessageDelayed(REFRESH_TICKET_LISTS, 10000);
			}
		});

		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			actionBar.addTab(actionBar.newTab().setText(pagerAdapter.getPageTitle(i))
					.setTabListener(new ActionBar.TabListener() {
						@Override
						public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
						}

						@Override
						public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
							// The position check breaks the loop between tab and pager.
							// onPageSelected selects the tab, which calls back here, but the pager
							// is already on that page, so nothing more happens.
							if (viewPager.getCurrentItem() != tab.getPosition()) {
								viewPager.setCurrentItem(tab.getPosition());
							}
						}

						@Override
						public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
						}
					}));
		}
	}

	@Override
	public void enableProgressBar(boolean enable) {
		if (progressBar != null) {
			if (enable)
				progressBar.setVisibility(View.VISIBLE);
			else
				progressBar.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public String getActiveCardhash() {
		return null;
	}

	@Override
	public void onFinish(int finishMsgId) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.archive_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and inflated again on every prepare, so its items are never added
		// twice.
		menu.clear();
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.archive_menu, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;

		int menuItemId = item.getItemId();
		if (menuItemId == R.id.action_manage_creditcards_id) {
			startCardListActivity();

		}
		else if (menuItemId == R.id.action_settings_id) {
			// settings
			startActivity(new Intent(this, PrefsActivity.class));
		} else {
			// Any item not handled here, including the home button, goes to the superclass.
			retValue = super.onOptionsItemSelected(item);
		}

		return retValue;
	}

	@Override
	public ActionBar getBimActionBar() {
		return getSupportActionBar();
	}

	/**
	 * A simple pager adapter that represents the three ticket list fragments,
	 * in sequence.
	 */
	private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
		/**
		 * Built when the adapter is constructed. Its length of 3 drives getCount and the number of
		 * tabs, so it must stay equal to the size of tiketListFragments.
		 */
		private String[] titles = {
				getString(R.string.archive_screen_1_tab_title),
				getString(R.string.archive_screen_2_tab_title),
				getString(R.string.archive_screen_3_tab_title)
		};

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return tiketListFragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			return titles.length;
		}
	}

	@Override
	public void onMessage(int messageId) {
	}

	@Override
	public void onStartTicket(int pos, boolean justActivated) {
		startTicketActivity(pos, justActivated);
	}

	@Override
	public void onStartTicketNoValidPattern(int pos, Ticket ticket) {
		// The refresh is queued to mHandler instead of run directly, so it happens on the
		// handler's thread after the current fragment callback returns. The position and ticket
		// travel in arg1 and obj.
		Message msg = new Message();
		msg.what = REFRESH_TICKET_TEMPLATES;
		msg.arg1 = pos;
		msg.obj = ticket;
		mHandler.sendMessage(msg);
	}

	private void startTicketActivity(int pos, boolean justActivated) {
		Intent ticketIntent = new Intent(this, TicketActivity.class);
		ticketIntent.setAction(getString(R.string.start_ticket_activity_active_ticket_action_intent));
		Bundle bundle = new Bundle();
		bundle.putInt(getString(R.string.bundle_curent_ticket_pos_key), pos);
		bundle.putBoolean("JustActivatedTicket", justActivated);
		ticketIntent.putExtras(bundle);
		startActivity(ticketIntent);
	}

	private void startTicketActivityConsumedTicket(int pos) {
		Intent ticketIntent = new Intent(this, TicketActivity.class);
		ticketIntent.setAction("se.cytatia.bim.ticket.ticketarchiveactivity.consumed.ticket");
		Bundle bundle = new Bundle();
		bundle.putInt(getString(R.string.bundle_curent_ticket_pos_key), pos);
		ticketIntent.putExtras(bundle);
		startActivity(ticketIntent);
	}

	private void startCardListActivity() {
		Intent cardListIntent = new Intent(this, CardListActivity.class);
		startActivity(cardListIntent);
	}

	@Override
	public void onStartConsumedTicket(int pos) {
		startTicketActivityConsumedTicket(pos);
	}

	@Override
	public ArrayList<CreditCardInfo> getPanHash() {
		return null;
	}

	// Requests fresh templates for the ticket from the server while the
	// progress bar is shown; activation is retried once they have arrived.
	private void getRefreshTicketsPatternExe(int pos, Ticket ticket) {
		try {

			// The progress bar is shown before the request; it is hidden again in the callback's
			// onError or onTemplatesRefreshed.
			enableProgressBar(true);
			if (ticket != null) {
				String applicationId = PrefUtil.getApplicationAppidPref(TicketArchiveActivity.this);
				String deviceId = PrefUtil.getApplicationGuidPref(TicketArchiveActivity.this);

				ServerCommunicator.getInstance().refreshTicketPatternAsync(
						applicationId, deviceId,
						ticket.getTicketId(), ticket.getTicketGUID(),
						new RefreshTicketPatternCallback(ticket, pos),
						getResources().openRawResource(R.raw.keystore));
			}

		} catch (Exception e) {
			// Any exception raised while starting the request is reported to analytics and not
			// thrown further.
			AnalyticsTracker.getInstance().reportException(e);
		}
	}

	/**
	 * Keeps the ticket and its list position, so activation can be retried and the ticket opened
	 * once the template request ends.
	 */
	private class RefreshTicketPatternCallback implements OnHttpModelControlListener {
		private Ticket mTicket;
		private int mPos;

		public RefreshTicketPatternCallback(Ticket ticket, int pos) {
			mTicket = ticket;
			mPos = pos;
		}

		@Override
		public void onError(SHError reason) {
			// Hiding the bar and showing the dialog are posted to the UI thread, because view work
			// must happen there.
			runOnUiThread(new Runnable() {
				public void run() {
					enableProgressBar(false);
					activateTicketNoValidTemplateDialog(
							R.string.ticket_list_active_no_valid_template_dialog_title_str,
							R.string.ticket_list_active_no_valid_template_dialog_boody_str);
				}
			});

			// An error reply is reported as an "Offline" activation failure.
			maybeReportTicketActivationFailed(false, mTicket);
		}

		@Override
		public void onData(Object object, Object data) {
			// Writing to the database is moved to a worker thread, off the thread that delivered
			// the reply.
			new Thread(new Runnable() {
				@Override
				public void run() {
					DatabaseAdapter ticketCache = DatabaseAdapter.getInstance(TicketArchiveActivity.this);
					// Deleting the old templates and inserting the new ones share one transaction.
					// If an exception skips setTransactionSuccessful, endTransaction rolls back
					// both steps, and the stored templates stay as they were.
					ticketCache.beginTransaction();
					try {
						RefreshPatternResponse response = (RefreshPatternResponse) object;

						final ArrayList<TicketPattern> templateList = response.templateList;
						TemplateHandler templateHandler = TemplateHandler.getInstance(TicketArchiveActivity.this);
						// Replace the stored templates with the ones received from the server
						if (templateList.size() > 0) {
							ticketCache.deleteAllRowsTicketTemplateTable();
						}

						// Add the current templates to the local cache once they are stored, so a
						// failed write that is rolled back leaves the cached templates in place
						if (templateList != null && templateList.size() > 0) {
							ticketCache.bulkInsertTicketTemplate(templateList);

							templateHandler.flushTemplatesCache();
							templateHandler.addToTemplatesCache(templateList);
						}

						ticketCache.setTransactionSuccessful();
					} catch (Throwable e) {
						AnalyticsTracker.getInstance().reportException(new Exception(e));
					} finally {
						// Because this is in finally, the activation retry is posted whether the
						// write succeeded or failed.
						onTemplatesRefreshed();
						ticketCache.endTransaction();
					}
				}
			}).start();
		}

		@Override
		public void onCancel() {

		}

		protected void onTemplatesRefreshed() {
			runOnUiThread(new Runnable() {
				public void run() {
					enableProgressBar(false);
					// Runs on the UI thread. If activation succeeds, the ticket at mPos is opened
					// as just activated; otherwise an "Online" failure is reported and the
					// no-valid-template dialog is shown.
					if (TicketHandler.getInstance(TicketArchiveActivity.this)
							.activateTicket(mTicket)) {
						onStartTicket(mPos, true);

					} else {
						maybeReportTicketActivationFailed(true, mTicket);
						activateTicketNoValidTemplateDialog(
								R.string.ticket_list_active_no_valid_template_dialog_title_str,
								R.string.ticket_list_active_no_valid_template_dialog_boody_str);
					}
				}
			});
		}
	};

	/**
	 * Reports a failed activation to analytics, labelled by ticket age. Example: a ticket created
	 * 50 hours before the current server-local time gives 180,000,000 ms / 3,600,000 = 50, which
	 * is labelled "Failed <= 30 days" with value 50. An age of 800 hours is over 720, so it is
	 * labelled "Failed > 30 days".
	 */
	private void maybeReportTicketActivationFailed(boolean online, Ticket ticket) {
		long ageInHrs = -1;
		// A creation time of zero or less, a negative age, or an age over 9,600 hours all leave
		// ageInHrs at -1. The event is then sent with a null value and labelled "Failed <= 30
		// days".
		if (ticket.getTicketcreateDateTime() > 0) {
			ageInHrs = (BimConstants.getInstance().getTimeKeeper(TicketArchiveActivity.this).getCurrentServerLocalTime() - ticket
					.getTicketcreateDateTime()) / HOURS_DENOMINATOR;
			if (ageInHrs < 0l || ageInHrs > UNBELIEVABLE_TICKET_AGE_HOURS) {
				// Implausible age, report it as unknown
				ageInHrs = -1;
			}
		}

		String ageLabel = "Failed <= 30 days";
		if (ageInHrs > 24 * 30) {
			ageLabel = "Failed > 30 days";
		}

		if (online) {
			AnalyticsTracker.getInstance().reportEvent("Activation", ageLabel, "Online", ageInHrs >= 0 ? ageInHrs : null);
		} else {
			AnalyticsTracker.getInstance().reportEvent("Activation", ageLabel, "Offline", ageInHrs >= 0 ? ageInHrs : null);
		}
	}

	/*
	 * This dialog shows up if there is no valid template for the chosen ticket
	 */
	private void activateTicketNoValidTemplateDialog(int titleId, int bodyId) {

		final BimOkDialogFragment dialog = BimOkDialogFragment.newInstance(
				titleId, bodyId,
				R.string.dialog_ok_label);
		// Both buttons simply dismiss the dialog; nothing is retried from here.
		dialog.setCallback(new BimDialogFragmentListener() {
			@Override
			public void onPositiveButton() {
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
		dialog.show(getSupportFragmentManager(), "fire Tickets");
	}

	@Override
	public void setActiveCreditCardInfo(CreditCardInfo creditCard) {

	}

	/**
	 * Informs ticket handler
	 */
	private void triggOnTicketStateChanged() {
		// This is what a REFRESH_TICKET_LISTS message finally runs.
		TicketHandler ticketHandler = TicketHandler.getInstance(this);
		ticketHandler.triggOnTicketStateChanged();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The pending-ticket check and ticket sync run only on the first resume of this activity
		// instance. The clock sync below is asked for on every resume, and its doSyncIfNeeded call
		// decides whether it runs.
		if (!mHasSentInitialNetworkMessages) {
			PendingTicketsHandler.getInstance(this).checkIfThereIsPenndingTicketsToGet();
			TicketSynchHandler.getInstance(this).ticketSynch();
			mHasSentInitialNetworkMessages = true;
		}

		BimConstants.getInstance().getTimeKeeper(TicketArchiveActivity.this)
				.doSyncIfNeeded(getResources().openRawResource(R.raw.keystore));

		// Registered here and removed in onPause, so database changes only trigger refreshes while
		// the screen is in front.
		DatabaseAdapter.registerTicketsChangedListener(this);

		// Any pending refresh, including a delayed one from a page change, is cancelled and
		// replaced with an immediate one.
		mHandler.removeMessages(REFRESH_TICKET_LISTS);
		mHandler.sendEmptyMessage(REFRESH_TICKET_LISTS);

		registerTicketsAddedReceiver();
	}

	/**
	 * Holds the activity only through a WeakReference, so queued messages do not keep it
	 * reachable. If it has already been collected, the message is dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<TicketArchiveActivity> weakRef;

		public MyHandler(TicketArchiveActivity ref) {
			weakRef = new WeakReference<TicketArchiveActivity>(ref);
		}

		@Override
		public void handleMessage(Message msg) {
			TicketArchiveActivity ref = weakRef.get();
			if (ref != null) {
				switch (msg.what) {
					case REFRESH_TICKET_TEMPLATES: {
						ref.getRefreshTicketsPatternExe(msg.arg1, (Ticket) msg.obj);
						break;
					}
					// After triggering the refresh, control falls into default, which only breaks.
					case REFRESH_TICKET_LISTS: {
						ref.triggOnTicketStateChanged();
					}
					default:
						break;
				}

				super.handleMessage(msg);
			}
		}
	};

	@Override
	public void onTicketsChanged() {
		// Cancelling first merges a burst of change notifications into one refresh per queue pass,
		// and it also replaces any delayed refresh with an immediate one.
		mHandler.removeMessages(REFRESH_TICKET_LISTS);
		mHandler.sendEmptyMessage(REFRESH_TICKET_LISTS);
	}

	private class TicketsAddedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Null intents and broadcasts with any other action are ignored.
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			if (ACTION_TICKETS_ADDED.equals(action)) {
				onTicketsChanged();
			}
		}
	};

}
