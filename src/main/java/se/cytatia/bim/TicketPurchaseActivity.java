/*
 * Runs the ticket purchase screen as a small state machine whose State objects react to numeric
 * finish ids. onCreate enters the init state, which loads ticket types from the server, and the
 * reply opens either the user agreement page or the purchase fragment. Fragments report through
 * onFinish, which posts the id to a handler; the handler hands it to whatever state is current at
 * delivery, and that state swaps fragments or states or starts the PSP or confirm activity.
 * onActivityResult chains the PSP result into the confirm activity and the confirm result into the
 * ticket archive. The states share the loaded ticket types, the stored-card flag, the journey
 * ticket key and the current fragment.
 */
package se.cytatia.bim;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.domain.model.PreparePayment;
import se.cytatia.bim.domain.model.TicketTypesContainer;
import se.cytatia.bim.fragment.CardAuthFragment;
import se.cytatia.bim.fragment.SuperFragment;
import se.cytatia.bim.fragment.TicketPurchaseFragment;
import se.cytatia.bim.fragment.UserAgreementPurchaseFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.fragment.dialog.BimOkDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.PendingTicketsHandler;
import se.cytatia.bim.swish.SwishHelper;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

public class TicketPurchaseActivity extends LocalizableSherlockFragmentActivity implements OnBimTicketPurchaseActivityFragmentListener {

	/**
	 * Sent to the confirm activity as a serializable extra; startTicketPurchaseConfirmActivity
	 * also records whether it is Swish through SwishHelper.
	 */
	public enum PaymentType {
		RegisteredCard,
		UnregisteredCard, 
		Swish 
	};
	
	/**
	 * Request code for RegisterActivity, started from the unregistered-user dialog; its result
	 * goes to onUserReregistered instead of the purchase chain.
	 */
	private static final int REREGISTER_ACTIVITY_REQ_CODE = 50;
	/**
	 * PSP_REQ_CODE and CONFIRM_REQ_CODE choose the next step in onActivityResult, and
	 * EXIT_RESULT_CODE returned by either activity closes this one.
	 */
	public static final int PSP_REQ_CODE = 60, CONFIRM_REQ_CODE = 70, OK_RESULT_CODE = 80, EXIT_RESULT_CODE = 90;
	
	public static final int START_TICET_PURCHASE_MSG = 0;
	public static final int ERROR_MSG = 1;
	/**
	 * Handler message kinds: ON_MSG carries a finish id in arg1, and ENABLE_PROGRESS_BAR carries a
	 * Boolean in obj.
	 */
	protected static final int ON_MSG = 257;
	protected static final int ENABLE_PROGRESS_BAR = 258;
	
	private View progressBar = null;
	private ActionBar actionBar;
	private DatabaseAdapter dbAdapter = null;
	private FragmentManager fragmentManager;

	/**
	 * Target of onMessage. Only the purchase and user agreement fragment starters set it, so it
	 * stays null until one of them has run.
	 */
	private SuperFragment currentFragment = null;
	private final MyHandler mHandler = new MyHandler(this);

	// States --------------------------------------------
	protected enum TicketPurchaseState {
		TICKET_PURCHASE_INIT_STATE, 
		TICKET_PURCHASE_STATE, 
		TICKET_PURCHASE_CREDITCARD_OUTH_STATE, 
		TICKET_PSP_STATE, 
		USER_AGREEMENT_STATE,
		PURCHASE_AGREEMENT_STATE,
		TICKET_PURCHASE_CONFIRM_STATE, 
		REGISTER_CARD_OUTH_STATE, 
		REGISTER_CARD_STATE, 
		ON_FINISH
	};

	private MenuItem menuItem = null;
	/**
	 * Filled by the ticket types reply. States that leave card authentication test it for null to
	 * choose between refetching and returning to the purchase state.
	 */
	TicketTypesContainer ticketTypesContainer = null;
	boolean containStoredCreditCard = false;
	private String journeyTicketKey;

	/**
	 * Each state is created once and reused, so re-entering a state runs its init again on the
	 * same object.
	 */
	private final State purchaseInitState = new PurchaseInitState(TicketPurchaseState.TICKET_PURCHASE_INIT_STATE);
	private final State purchaseState = new PurchaseState(TicketPurchaseState.TICKET_PURCHASE_STATE);
	private final State purchaseCreditCardOuthState = new PurchaseCreditCardAuthState(TicketPurchaseState.TICKET_PURCHASE_CREDITCARD_OUTH_STATE);
	private final State userAgreementState = new UserAgreementState(TicketPurchaseState.USER_AGREEMENT_STATE);

	private State state = purchaseInitState;

	public interface onState {
		public void onFinish(int message);
	}

	/**
	 * Holds the activity weakly, so queued or delayed messages do not keep it reachable; a message
	 * that arrives after the activity is gone is dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<TicketPurchaseActivity> weakRef;

		public MyHandler(TicketPurchaseActivity activity) {
			weakRef = new WeakReference<TicketPurchaseActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TicketPurchaseActivity activity = weakRef.get();

			if (activity != null) {
				switch (msg.what) {
				case ON_MSG:
					// The id goes to the state that is current when the message is handled, which
					// may differ from the state current when onFinish posted it.
					activity.state.onFinish(msg.arg1);
					break;
				case ENABLE_PROGRESS_BAR:
					activity.enableProgressBar((Boolean) msg.obj);
				}
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * State object for controlling the Ticket Purchase.
	 */
	public abstract class State implements onState {
		TicketPurchaseState stateId;

		public State(TicketPurchaseState state) {
			this.stateId = state;
		}

		public TicketPurchaseState getId() {
			return this.stateId;
		}

		public abstract void init();
		
		public boolean onBack() {
			return false;
		}
		
		@Override
		public void onFinish(int message) {
			
		};
	}
	
	@Override
	public void onBackPressed() {
		// Drops a pending delayed progress toggle so the bar cannot reappear after back has been
		// handled.
		mHandler.removeMessages(ENABLE_PROGRESS_BAR);
		final int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
		// With one back stack entry, popping would leave the content area empty, so the whole
		// activity is closed instead.
		if(backStackCount==1) {
			enableProgressBar(false);
			finishApp();
		} else {
			if(!state.onBack()) {
				enableProgressBar(false);
				super.onBackPressed();
			}
		}
	}
	
	private void finishApp(){
		enableProgressBar(true);
		finish();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The Swish app returns by reopening this activity with its scheme URI. The id is routed
		// like a fragment message, and only PurchaseState acts on it, by opening the confirm
		// activity for Swish.
		if(intent.getData()!=null){
			if(SwishHelper.getScheme(this).equals(intent.getData().toString())){
				onFinish(FinishMsgId.TICKET_PURCHASE_PREPARE_PAYMENT_WITH_SWISH_OK);
			}
		} 
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fresh launch carrying the Swish URI sets RESULT_OK and finishes; finish does not
		// return early, so the rest of onCreate still runs.
		checkSwishResult(getIntent());
		
		setContentView(R.layout.ticket_purchase_activity_main);
		actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.ticket_purchase_title_str));
		actionBar.setDisplayHomeAsUpEnabled(false);

		progressBar = findViewById(R.id.ticket_purchase_progressBarLayout);
		String action = getIntent().getAction();

		dbAdapter = DatabaseAdapter.getInstance(getApplicationContext());

		// Only a launch without an action starts the flow, and fragmentManager is assigned only
		// here, so the fragment starters that use that field depend on this branch.
		if(action==null){
			fragmentManager = getSupportFragmentManager();
			dbAdapter = DatabaseAdapter.getInstance(getApplicationContext());
			setState(purchaseInitState);
		}
	}
	
	private void checkSwishResult(Intent intent) {
		if(intent.getData()!=null){
			if(SwishHelper.getScheme(this).equals(intent.getData().toString())){
				setResult(RESULT_OK);
				finish();
			}
		}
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("TicketPurchaseActivity-current-state", state.getId());
	}

	@Override
	public void enableProgressBar(boolean enable) {
		if (progressBar != null) {
			if (enable) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void enableProgressBarWithDelay(boolean enable) {
		final Message msg = new Message();
		msg.what = ENABLE_PROGRESS_BAR;
		msg.obj = enable;
		mHandler.removeMessages(ENABLE_PROGRESS_BAR);
		mHandler.sendMessageDelayed(msg, 300);
	}

	// FRAGMENTS ---------------------------------------------------------------------------

	private void startTicketPurchaseFragment(TicketTypesContainer ticketTypesContainer, boolean containStoredCreditCard, String journeyTicketKey) {
		final FragmentTransaction trans = fragmentManager.beginTransaction();
		ticketPurchaseFragment = TicketPurchaseFragment.newInstance(ticketTypesContainer, containStoredCreditCard, journeyTicketKey);
		currentFragment = ticketPurchaseFragment;
		trans.replace(R.id.ticket_purchase_bim_fragment_content, ticketPurchaseFragment , "TicketPurchaseFragment");
		trans.addToBackStack(null);
		trans.commit();
	}

	/**
	 * Leaves currentFragment unchanged, so onMessage calls keep going to the fragment shown before
	 * the card fragment.
	 */
	private void startCardAuthFragment(){
		final FragmentTransaction trans = fragmentManager.beginTransaction();
		final CardAuthFragment cardAuthFragment = CardAuthFragment.newInstance();
		trans.replace(R.id.ticket_purchase_bim_fragment_content, cardAuthFragment, "CreditcardManagerFragment");
		trans.addToBackStack(null);
		trans.commit();
	}

	/**
	 * Uses getSupportFragmentManager directly, so it does not depend on the fragmentManager field.
	 */
	private void startUserAgreementPurchaseWebView(String url) {
		final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		final UserAgreementPurchaseFragment userAgreementFragment = UserAgreementPurchaseFragment.newInstance(url);
		currentFragment = userAgreementFragment;
		transaction.replace(R.id.ticket_purchase_bim_fragment_content, userAgreementFragment, "UserAgreementFragment");
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	@Override
	public void onFinish(int message) {
		if (state.getId() != TicketPurchaseState.ON_FINISH) {
			final Message msg = new Message();
			msg.arg1 = message;
			msg.what = ON_MSG;
			mHandler.sendMessage(msg);
		}
	}

	private TicketPurchaseFragment ticketPurchaseFragment;

	// State ----------------------------------------------------------

	/**
	 *  Initial state of the ticket purchase
	 *  
	 */
	public class PurchaseInitState extends State {

		public PurchaseInitState(TicketPurchaseState state) {
			super(state);
		}

		@Override
		public void onFinish(int message) {
		}

		@Override
		public void init() {
			setState(purchaseState);
			getTicketTypesExe();
		}
	}

	/**
	 *  The state with the fragment {@link TicketPurchaseFragment}
	 *  
	 */
	public class PurchaseState extends State {

		public PurchaseState(TicketPurchaseState state) {
			super(state);
		}

		@Override
		public void init() {
			actionBar.setTitle(getString(R.string.ticket_purchase_title_str));
		}

		@Override
		public void onFinish(int message) {
			// 22 comes after re-registration for a stored card: its PIN is asked again before the
			// payment is prepared anew.
			if (message == FinishMsgId.TICKET_PURCHASE_WITH_REGISTRED_CARD || message == FinishMsgId.TICKET_PURCHASE_RESET_SAVED_CREDITCARD_AUTHENTICATION) {
				setState(purchaseCreditCardOuthState);
			
			} else if (message == FinishMsgId.TICKET_PURCHASE_PREPARE_PAYMENT_OK) {
				// getData is cast to PreparePayment, and its URL opens the PSP activity, whose
				// result then leads to the confirm activity for an unregistered card.
				final PreparePayment payment = (PreparePayment) ticketPurchaseFragment.getData();
				startTicketPurchasePSPActivity(payment.getUrl());
			} else if(message == FinishMsgId.TICKET_PURCHASE_PREPARE_PAYMENT_WITH_SWISH_OK) {
				// Swish payment: continue to the confirm activity
				startTicketPurchaseConfirmActivity(PaymentType.Swish);
			}
		}
	}

	@Override
	public ActionBar getBimActionBar(){
		return getSupportActionBar();
	}
	
	/**
	 * The state with the fragment {@link CardAuthFragment}
	 * 
	 */
	public class PurchaseCreditCardAuthState extends State {

		public PurchaseCreditCardAuthState(TicketPurchaseState state) {
			super(state);
		}

		@Override
		public void init() {
			startCardAuthFragment();
		}

		@Override
		public void onFinish(int message) {
			if (message == FinishMsgId.OUTH_CARD_SECURITY_PIN_OK) {
				// Remove the card fragment and let the purchase fragment continue
				getSupportFragmentManager().popBackStack();
				ticketPurchaseFragment.onMessage(1);

			} else if (message == FinishMsgId.TICKET_PURCHASE_PREPARE_PAYMENT_OK) {
				final PreparePayment payment = (PreparePayment) ticketPurchaseFragment.getData();
				startTicketPurchasePSPActivity(payment.getUrl());
			} else if (message == FinishMsgId.TICKET_PURCHASE_PREPARE_PAYMENT_WITH_PREREGISTERED_CARD_OK) {
				startTicketPurchaseConfirmActivity(PaymentType.RegisteredCard);
			} else if (message == FinishMsgId.TICKET_PURCHASE_RESET_SAVED_CREDITCARD_AUTHENTICATION) {
				setState(purchaseState);
			} else if (message == FinishMsgId.OUTH_CARD_SECURITY_NO_RETRIES) {
				// Null ticket types means nothing was loaded, so the init state fetches them
				// again; entering that state starts the fetch before the card fragment is popped
				// synchronously below.
				if (ticketTypesContainer == null) {
					setState(purchaseInitState);
				} else {
					setState(purchaseState);
				}
				getSupportFragmentManager().popBackStackImmediate();
			} else if (message == FinishMsgId.ON_ERROR) {
				if (ticketTypesContainer == null) {
					setState(purchaseInitState);
				} else {
					setState(purchaseState);
				}
			}
		}

		@Override
		public boolean onBack() {
			getSupportFragmentManager().popBackStack();
			if (ticketTypesContainer == null) {
				setState(purchaseInitState);
			} else {
				setState(purchaseState);
			}
			return true;
		}
	}

	/**
	 * The state with the fragment {@link UserAgreementPurchaseFragment}
	 * 
	 */
	public class UserAgreementState extends State {

		public UserAgreementState(TicketPurchaseState state) {
			super(state);
		}

		@Override
		public void init() {
		}

		@Override
		public void onFinish(int message) {
			if (message == FinishMsgId.REGISTER_USER_AGREEMENT_CONFIRM_OK) {
				// menuItem is assigned only in onPrepareOptionsMenu. Any exception here is
				// reported to analytics, steps done before it stay done, and the state does not
				// change.
				try {
					getSupportFragmentManager().popBackStackImmediate();
					menuItem.setVisible(false);
					menuItem.setEnabled(false);
					// Records the version the server sent as the accepted one, so the reply check
					// in getTicketTypesExe passes on later purchases until the server version
					// grows.
					PrefUtil.saveUserAgreementVersion(TicketPurchaseActivity.this, ticketTypesContainer.getUserAgreementVersion());
					PrefUtil.saveUserAceptedUserAgreementVersion(TicketPurchaseActivity.this, true);
					startTicketPurchaseFragment(ticketTypesContainer, containStoredCreditCard, journeyTicketKey);
					setState(purchaseState);
				} catch (Exception e) {
					AnalyticsTracker.getInstance().reportException(e);
				}
			} else if (message == FinishMsgId.REGISTER_USER_AGREEMENT_CONFIRM_NOT_CONFIRMED) {

			} else if (message == FinishMsgId.REGISTER_USER_AGREEMENT_DISPLAYED) {
				menuItem.setVisible(true);
				menuItem.setEnabled(true);
				menuItem.setTitle(getString(R.string.register_screen_user_agreement_actionbar_next_button_str));
			} else if (message == FinishMsgId.REGISTER_ON_BACK) {
				menuItem.setVisible(false);
				menuItem.setEnabled(false);
			} else if (message == FinishMsgId.ON_ERROR) {
				finish();
			}  
		}

		public String getNextButtonTittle() {
			return "";
		}

		@Override
		public boolean onBack() {
			finish();
			return true;
		}
	}

	// Ui --------------------------------------------------------
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and inflated again each time, so menuItem is a fresh item whose
		// visibility returns to what the menu resource declares until a state changes it.
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.purchase_menu, menu);
		menuItem = menu.findItem(R.id.ic_user_agreement_accept);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onMessage(int message) {
		// Forwards to the most recently started purchase or agreement fragment.
		currentFragment.onMessage(message);
	}

	private void startTicketArchiveActivity() {
		// Opens the archive on its inactive tickets page and closes this activity.
		final Intent intent = new Intent(this, TicketArchiveActivity.class);
		intent.setAction("se.cytatia.intent.action.ticketarchive");
		intent.putExtra("page_to_show", TicketArchiveActivity.PAGE_INDEX_INACTIVE_TICKETS);
		startActivity(intent);
		finish();
	}

	@Override
	public String getActiveCardhash() {
		return dbAdapter.getActiveCreditCardInfo().getPanHash();
	}

	@Override
	public void setActiveCreditCardInfo(CreditCardInfo creditCardInfo) {
		dbAdapter.setActiveCreditCardInfo(creditCardInfo);
	}

	@Override
	public ArrayList<CreditCardInfo> getPanHash() {
		return dbAdapter.getPanHash();
	}

	@Override
	public void onCurrentCreditCardInfo(CreditCardInfo creditCardInfo) {
		// Do nothing
	}

	/**
	 * Reads the app id, guid and journey ticket key from preferences, keeps the key for later
	 * fragment starts, shows the progress bar, and requests ticket types using the bundled
	 * keystore stream.
	 */
	private void getTicketTypesExe() {
		final String appid = PrefUtil.getApplicationAppidPref(this);
		final String guid = PrefUtil.getApplicationGuidPref(this);
		journeyTicketKey = PrefUtil.getJtkToPref(this);
		enableProgressBar(true);

		ServerCommunicator.getInstance().getTicketTypesAsync(
				appid, 
				guid, 
				journeyTicketKey, 
				new OnHttpModelControlListener() {

					@Override
					public void onError(SHError error) {
						// A failed fetch shows the error dialog, whose dismissal closes the
						// activity.
						try {
							enableProgressBar(false);
							showErrorDialog(error);
						} catch (Exception e) {
							AnalyticsTracker.getInstance().reportException(e);
						}
					}


					@Override
					public void onData(final Object data, Object requestId) {
						try {
							enableProgressBar(false);
							PendingTicketsHandler.getInstance(TicketPurchaseActivity.this).checkIfThereIsPenndingTicketsToGet();
							final CreditCardInfo creditCardInfo = dbAdapter.getActiveCreditCardInfo();
							// True only when a stored card exists and is marked active, and the
							// flag is reset first on every reply.
							containStoredCreditCard = false;
							if(creditCardInfo!=null){
								if(creditCardInfo.isActive()){
									containStoredCreditCard = true;
								}
							}
							if (state.getId() != TicketPurchaseState.ON_FINISH) {
								ticketTypesContainer = (TicketTypesContainer)data;
								// The agreement is shown when it was never accepted or the server
								// version is newer: a stored version 3 with a server version 4
								// opens the page and clears the accepted flag first.
								if (!PrefUtil.isUserUserAgreementAcepted(TicketPurchaseActivity.this) || ticketTypesContainer.getUserAgreementVersion()>PrefUtil.getCurentUserAgreementVersion(TicketPurchaseActivity.this)) {
									actionBar.setTitle(getString(R.string.register_screen_user_agreement_actionbar_title_str));
									PrefUtil.saveUserAceptedUserAgreementVersion(TicketPurchaseActivity.this, false);
									final String url = ServerCommunicator.getInstance().buildUserAgreementUrl(ticketTypesContainer.getUserAgreementVersion());
									startUserAgreementPurchaseWebView(url);
									setState(userAgreementState);
								} else {
									startTicketPurchaseFragment(ticketTypesContainer, containStoredCreditCard, journeyTicketKey);
									setState(purchaseState);
								}
							}
						} catch (Exception e) {
							AnalyticsTracker.getInstance().reportException(e);
						} 
					}

					@Override
					public void onCancel() {
						// Do nothing
					}

				}, getResources().openRawResource(R.raw.keystore));
	}

	private void showErrorDialog(SHError error) {
		// Both buttons only dismiss the dialog, and dismissal by any path closes the activity.
		final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(error.getLabel(), error.getDetailLabel(), R.string.dialog_default_ok, 0);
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
				finish();
			}
		});
		dialog.show(getSupportFragmentManager(),"");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}

	private void startTicketPurchasePSPActivity(String pspUrl) {
		// The URL travels under a key taken from a string resource, and the result returns through
		// onActivityResult with PSP_REQ_CODE.
		final Intent psp = new Intent(this, TicketPurchasePSPActivity.class);
		final Bundle bundle = new Bundle();
		bundle.putString(getString(R.string.bundle_psp_url_key), pspUrl);
		psp.putExtras(bundle);
		startActivityForResult(psp, PSP_REQ_CODE);
	}

	private void startTicketPurchaseConfirmActivity(PaymentType paymentType) {
		SwishHelper.setWasLastPaymentSwish(this, paymentType == PaymentType.Swish);
		final Intent intent = new Intent(this, TicketPurchaseConfirmActivity.class);
		final Bundle bundle = new Bundle();
		bundle.putSerializable(getString(R.string.pref_key_ticket_purchase_confirm_activity_payment_type), paymentType);
		// The e-mail entered at payment preparation is added only when the current fragment is the
		// purchase fragment.
		if (currentFragment instanceof TicketPurchaseFragment) {
			bundle.putString("email_prepare_payment", ((TicketPurchaseFragment) currentFragment).getEmailAtPreparePayment());
		}
		
		intent.putExtras(bundle);
		startActivityForResult(intent, CONFIRM_REQ_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A re-registration result reaches the purchase fragment only on RESULT_OK and only when
		// that fragment is current.
		if (requestCode == REREGISTER_ACTIVITY_REQ_CODE) {
			if(currentFragment instanceof TicketPurchaseFragment) {
				if (resultCode == RESULT_OK) {
					((TicketPurchaseFragment) currentFragment).onUserReregistered();
				}
			}
		} else {
			// Here a result code equal to EXIT_RESULT_CODE closes the activity, whatever the request.
			if(resultCode == EXIT_RESULT_CODE){
				finish();
			} else if (requestCode == PSP_REQ_CODE) {
				startTicketPurchaseConfirmActivity(PaymentType.UnregisteredCard);
			} else if(requestCode == CONFIRM_REQ_CODE) {
				startTicketArchiveActivity();
				finish();
			} 
		}

	};

	/**
	 * The state is assigned before init runs, so an init that calls setState itself wins.
	 * setState(purchaseInitState) ends with purchaseState current, its title set, and the fetch
	 * started.
	 */
	public void setState(State state) {
		this.state = state;
		this.state.init();
	}

	@Override
	public void onPurchaseWithUnregisteredUser() {
		BimOkDialogFragment unregisteredFragment = BimOkDialogFragment.newInstance(R.string.ticket_purchase_unregistered_title_str, R.string.ticket_purchase_unregistered_body_str, R.string.dialog_ok_label);
		
		BimDialogFragmentListener okDialogListener = new BimDialogFragmentListener() {
			
			@Override
			public void onPositiveButton() {
				Intent intent = new Intent(TicketPurchaseActivity.this, RegisterActivity.class);
				intent.setAction("se.cytatia.bim.register_new_phonenumber");
				intent.putExtra("disable_redirect", true);
				startActivityForResult(intent, REREGISTER_ACTIVITY_REQ_CODE);
			}
			
			@Override
			public void onNegativeButton() {
				// Empty
			}
			
			@Override
			public void onDismiss() {
				// Empty
			}
		};
		unregisteredFragment.setCallback(okDialogListener);
		
		setState(purchaseState);
		unregisteredFragment.show(fragmentManager, "unregistered");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Opens the keystore resource on every resume and hands it to the time keeper, which
		// decides whether a sync runs.
		final InputStream keyStore = getResources().openRawResource(R.raw.keystore);
		BimConstants.getInstance().getTimeKeeper(this).doSyncIfNeeded(keyStore);
	}
}
