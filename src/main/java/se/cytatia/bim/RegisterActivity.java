/*
 * Runs the registration flow as a small state machine. onCreate records the launch intent's action
 * and extras in prefs. onResume waits for or runs a database migration, and handleInitialState
 * then picks a step from prefs. Most steps are inner State objects whose init swaps in a fragment,
 * starts a server request or leaves for a ticket screen; their onFinish reacts to ids that
 * fragments send through onFinish, which queues them on a Handler. setState records the furthest
 * step reached, onDestroy reports registration or cancellation from it, and saved instance state
 * keeps the step, title and flags across configuration changes.
 */
package se.cytatia.bim;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.lang.ref.WeakReference;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.db.DatabaseHelper;
import se.cytatia.bim.fragment.RegisterFragment;
import se.cytatia.bim.fragment.RegisterInitFragment;
import se.cytatia.bim.fragment.RegisterNewPhoneFragment;
import se.cytatia.bim.fragment.SuperFragment;
import se.cytatia.bim.fragment.UserAgreementFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.EncPrefUtil;
import se.cytatia.bim.util.LogcatEventReporter;
import se.cytatia.bim.util.PrefUtil;
import se.cytatia.bim.util.datastructure.VersionStringUtils;

public class RegisterActivity extends LocalizableSherlockFragmentActivity implements OnRegisterActivityFragmentListener {
	/**
	 * Holds the activity only weakly, so a message handled after the activity is gone is dropped
	 * instead of reaching a dead screen.
	 */
	private final MyHandler mHandler = new MyHandler(this);

	/**
	 * The what value of messages whose arg1 carries a finish id; handleMessage ignores every other
	 * what.
	 */
	protected static final int ON_MSG = 257;

	/**
	 * Compared with the action saved in prefs: for a registered app it routes to the new phone
	 * step, and startMainActivity then sets RESULT_OK before opening the archive.
	 */
	public static final String REGISTER_NEW_PHONENUMBER_ACTION = "se.cytatia.bim.register_new_phonenumber";

	/**
	 * For a registered app, this action only displays the agreement; acceptance prefs and the next
	 * button are left as they are.
	 */
	public static final String SHOW_USER_AGREEMENT_ACTION = "se.cytatia.bim.show_user_agreement";

	/**
	 * Boolean extra; when true, startMainActivity finishes without starting a ticket screen.
	 */
	public static final String EXTRA_DISABLE_REDIRECT = "disable_redirect";

	/**
	 * Selects the archive screen in startMainActivity and the Archive label of analytics events.
	 */
	private static final String TICKETARCHIVE_START_ACTION = "se.cytatia.bim.ticketarchive.START";

	/**
	 * Selects the purchase screen and the Purchase label; it is also the screen used for unknown
	 * actions.
	 */
	private static final String TICKETPURCHASE_START_ACTION = "se.cytatia.bim.ticketpurchase.START";

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate.
	 */
	private static final String SAVED_STATE = "register_state";
	private static final String SAVED_FURTHEST_STATE = "register_furthest_state";
	private static final String SAVED_ONLY_VIEWING_AGREEMENT = "register_only_viewing_agreement";
	private static final String SAVED_TITLE = "register_title";

	// Debugging
	private static final boolean DEBUG = false;
	private static final String TAG = "Bim";

	/**
	 * Declaration order matters, because setState only raises mFurthestVisitedState to a later
	 * ordinal. For example, going from ENTER_PHONE_NUMBER_STATE (ordinal 3) to
	 * REGISTER_NEW_PHONE_STATE (ordinal 2) leaves the furthest step at 3.
	 */
	protected enum RegisterActivityState {
		INIT_STATE, USER_AGREEMENT_STATE, REGISTER_NEW_PHONE_STATE, ENTER_PHONE_NUMBER_STATE, ENTER_ACTIVATION_CODE, ALREADY_REGISTRED_STATE, FINISH_STATE, MIGRATION_STATE
	}

	/**
	 * Set once routing starts in onResume or a saved step is restored, so the route from prefs
	 * runs at most once per activity instance.
	 */
	private boolean mHasHandledMigration;

	private ActionBar actionBar;

	/**
	 * Fragment now in the content container; back presses are forwarded to it with onMessage(2).
	 */
	private SuperFragment curentFragment;

	/**
	 * Snapshot taken in onCreate; checkRegisterBehavior compares it with the state at destroy to
	 * tell a new registration from a cancelled one.
	 */
	private boolean mAppRegisteredAtActivityStart;
	/**
	 * True when prefs already held an action before this launch wrote its own;
	 * checkForLibraryUpdate uses it to tell a fresh install from an upgrade.
	 */
	private boolean mHasStartedAppBefore;
	/**
	 * Set on the agreement-only route; UserAgreementState then shows the agreement without
	 * touching acceptance prefs or the next button.
	 */
	private boolean mOnlyViewingUserAgreement;
	private boolean mRedirectOnFinish = true;

	/**
	 * Looked up again after each setContentView, since a new layout replaces the old view;
	 * enableProgressBar skips the call while this is null.
	 */
	private View progressBar = null;
	private View mMigrationProgressText;

	/**
	 * Checked for null in setState and checkRegisterBehavior, because the value restored from the
	 * bundle may be null.
	 */
	private RegisterActivityState mFurthestVisitedState = RegisterActivityState.INIT_STATE;

	public interface onState {
		public void onFinish(int argId);
	}

	/**
	 * Null until onPrepareOptionsMenu first runs; states that change it directly depend on the
	 * menu having been prepared.
	 */
	private MenuItem menuItem = null;

	/**
	 * Placeholder while the database migrates: init does nothing and the empty title disables the
	 * next button.
	 */
	public class MigrationState extends State {

		public MigrationState(RegisterActivityState stateId) {
			super(stateId);
		}

		@Override
		public void onFinish(int argId) {
		}

		@Override
		public void init() {
		}

		@Override
		public String getNextButtonTittle() {
			return "";
		}

	}

	/**
	 * Welcome step. Back ends the activity; confirming shows the progress bar and moves to the
	 * agreement step, which hides the bar once the server answers.
	 */
	public class InitState extends State {

		public InitState(RegisterActivityState stateId) {
			super(stateId);
		}

		public void onFinish(int argId) {
			// Any other id is ignored, so the welcome screen stays up.
			if (FinishMsgId.REGISTER_ON_BACK == argId || state == null) {
				finish();
			} else if (FinishMsgId.CONFIRM_OK == argId) {
				enableProgressBar(true);
				setState(userAgreementState);
			}

		}

		public String getNextButtonTittle() {
			// Disables the item directly; the empty title would also make onPrepareOptionsMenu
			// disable it.
			menuItem.setEnabled(false);
			return "";
		}

		@Override
		public void init() {
			startRegisterInitFragment();
		}
	}

	/**
	 * Fetches the current agreement version from the server, then either skips to registration or
	 * shows the agreement until the user confirms it.
	 */
	public class UserAgreementState extends State {

		public UserAgreementState(RegisterActivityState stateId) {
			super(stateId);
		}

		public void onFinish(int argId) {
			if (FinishMsgId.REGISTER_USER_AGREEMENT_CONFIRM_OK == argId) {
				// Acceptance is stored before leaving, so a later launch with the same version
				// skips this step.
				PrefUtil.saveUserAceptedUserAgreementVersion(RegisterActivity.this, true);
				setState(registerationState);
			} else if (FinishMsgId.REGISTER_USER_AGREEMENT_CONFIRM_NOT_CONFIRMED == argId) {

			} else if (FinishMsgId.REGISTER_USER_AGREEMENT_DISPLAYED == argId) {
				// In view-only mode the next button is left alone, because there is nothing to
				// confirm.
				if (!mOnlyViewingUserAgreement) {
					menuItem.setTitle(getString(R.string.register_screen_user_agreement_actionbar_next_button_str));
					// Enabled only when the string resource is not empty.
					menuItem.setEnabled(!menuItem.getTitle().equals(""));
				}
			} else if (FinishMsgId.REGISTER_ON_BACK == argId) {
				finish();
			} else if (FinishMsgId.ON_ERROR == argId) {
				finish();
			}
		}

		public String getNextButtonTittle() {
			return "";
		}

		@Override
		public void init() {
			// Stays visible until the server answers; both onError and onData hide it.
			enableProgressBar(true);

			String appid = PrefUtil.getApplicationAppidPref(RegisterActivity.this);
			String guid = PrefUtil.getApplicationGuidPref(RegisterActivity.this);
			// Asynchronous request using the stored appid and guid, with the raw keystore resource
			// passed for the connection; onData receives the version as an Integer.
			ServerCommunicator.getInstance().sendGetCurrentUserAgreementAsync(appid, guid, new OnHttpModelControlListener() {

				public void onError(SHError error) {
					try {
						enableProgressBar(false);
						showErrorDialog(error);
					} catch (Exception e) {
						AnalyticsTracker.getInstance().reportException(e);
					}

				}

				public void onData(Object argData, Object argOwner) {
					try {
						// A failed cast or a later exception is caught and reported, and the
						// remaining steps of this answer are skipped.
						int oldVersion = (Integer) argData;

						enableProgressBar(false);
						if (mOnlyViewingUserAgreement) {
							actionBar.setTitle(getString(R.string.register_screen_user_agreement_actionbar_title_str));
							String url = ServerCommunicator.getInstance().buildUserAgreementUrl((Integer) argData);
							startUserAgreementWebView(url);
						} else {
							// Skips the agreement when it was accepted and the server version is
							// not newer. For example, with stored version 3 accepted, server
							// version 3 goes to registration, while 4 shows the agreement again.
							if (PrefUtil.isUserUserAgreementAcepted(RegisterActivity.this)
									&& (oldVersion <= PrefUtil.getCurentUserAgreementVersion(RegisterActivity.this))) {
								setState(registerationState);
							} else {
								actionBar.setTitle(getString(R.string.register_screen_user_agreement_actionbar_title_str));
								// The new version is stored and acceptance cleared before display,
								// so leaving without confirming shows the agreement again on the
								// next launch.
								PrefUtil.saveUserAgreementVersion(RegisterActivity.this, (Integer) argData);
								PrefUtil.saveUserAceptedUserAgreementVersion(RegisterActivity.this, false);
								String url = ServerCommunicator.getInstance().buildUserAgreementUrl((Integer) argData);
								startUserAgreementWebView(url);
							}
						}

					} catch (Exception e) {
						AnalyticsTracker.getInstance().reportException(e);
					}
				}

				public void onCancel() {

				}
			}, getResources().openRawResource(R.raw.keystore));

		}
	}

	/**
	 * Phone number step; init defers to checkRegistration, which reads the intent action rather
	 * than the one saved in prefs.
	 */
	public class RegisterationState extends State {

		public RegisterationState(RegisterActivityState stateId) {
			super(stateId);
		}

		@Override
		public void onFinish(int argId) {
			if (FinishMsgId.REGISTER_ON_BACK == argId) {
				finish();
			}
		}

		@Override
		public void init() {
			checkRegistration();
		}

		@Override
		public String getNextButtonTittle() {
			return getString(R.string.register_screen_actionbar_next_button_str);
		}

	}

	/**
	 * New phone number step for an app that is already registered; back returns RESULT_CANCELED to
	 * the caller.
	 */
	public class RegisterNewState extends State {

		public RegisterNewState(RegisterActivityState stateId) {
			super(stateId);
		}

		@Override
		public void onFinish(int argId) {
			if (FinishMsgId.REGISTER_ON_BACK == argId) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}

		@Override
		public void init() {
			// The layout is set again, so the progress bar has to be looked up anew before the
			// fragment is shown.
			setContentView(R.layout.register_activity);
			actionBar.setTitle(getString(R.string.register_new_phone_screen_actionbar_title_str));
			progressBar = findViewById(R.id.register_activity_progressBarLayout);
			registerNewPhoneFragment();
		}

		@Override
		public String getNextButtonTittle() {
			return getString(R.string.register_screen_actionbar_next_button_str);
		}

	}

	/**
	 * Nothing to show: init goes straight on to the ticket screen and finishes this activity.
	 */
	public class AlreadyRgistredState extends State {

		public AlreadyRgistredState(RegisterActivityState stateId) {
			super(stateId);
		}

		@Override
		public void onFinish(int argId) {
			if (FinishMsgId.REGISTER_ON_BACK == argId) {
				finish();
			}
		}

		@Override
		public void init() {
			startMainActivity();
		}

		@Override
		public String getNextButtonTittle() {
			menuItem.setEnabled(false);
			return "";
		}

	}

	/**
	 * Created once per activity; states are compared by identity, as onBackPressed does with
	 * migrationState.
	 */
	private State migrationState = new MigrationState(RegisterActivityState.MIGRATION_STATE);

	private State initState = new InitState(RegisterActivityState.INIT_STATE);

	private State userAgreementState = new UserAgreementState(RegisterActivityState.USER_AGREEMENT_STATE);

	private State alreadyRgistredState = new AlreadyRgistredState(RegisterActivityState.ALREADY_REGISTRED_STATE);

	private State registerNewState = new RegisterNewState(RegisterActivityState.REGISTER_NEW_PHONE_STATE);

	private State registerationState = new RegisterationState(RegisterActivityState.ENTER_PHONE_NUMBER_STATE);

	/**
	 * stateId serves both as the saved-state key and as the ordinal used to track progress. An
	 * empty next button title disables the menu item.
	 */
	public abstract class State implements onState {
		RegisterActivityState stateId;

		public State(RegisterActivityState stateId) {
			this.stateId = stateId;
		}

		public RegisterActivityState getId() {
			return stateId;
		}

		@Override
		public void onFinish(int argId) {
		}

		public abstract String getNextButtonTittle();

		public abstract void init();
	}

	/**
	 * Null until onCreate sets the migration state; onResume, onSaveInstanceState and
	 * onPrepareOptionsMenu check for that.
	 */
	private State state = null;

	@Override
	public void onBackPressed() {
		// Back is ignored while migrating, so the user cannot leave mid-migration.
		if (state != migrationState) {
			enableProgressBar(false);
			// The fragment decides what back means for its screen; without a fragment the activity
			// ends.
			if (curentFragment != null)
				curentFragment.onMessage(2);
			else
				finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// An action saved by an earlier launch tells that the app has started before. Then this
		// launch's action and extras are written to prefs, so later steps read them from prefs.
		// Extras are saved only when an action is present, and only those the intent carries.
		final Intent intent = getIntent();
		final String action = intent.getAction();
		final Bundle extras = intent.getExtras();
		// Read before this launch's action is saved; otherwise the flag would be true whenever the
		// intent has an action.
		mHasStartedAppBefore = !TextUtils.isEmpty(PrefUtil.getCurrentActionToPref(this));
		if (action != null) {
			saveCurrentActionToPref(action);
			if (extras != null) {
				saveCurrentBundleToPref(extras);
			}
		}

		super.onCreate(savedInstanceState);

		// Without the database libraries the activity ends before any state is set, so no routing
		// runs.
		final boolean loadedLibs = DatabaseAdapter.loadLibs(this);
		if (!loadedLibs) {
			showReinstallAppDialog();
			finish();
			return;
		}

		BimConstants.getInstance().getTimeKeeper(this).handleAppStart();

		mRedirectOnFinish = !getIntent().getBooleanExtra(EXTRA_DISABLE_REDIRECT, false);

		setContentView(R.layout.register_activity);

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setTitle("");
		actionBar.setIcon(null);

		// Migration is the first state, so back presses are ignored and onResume sees a non-null
		// state. MigrationState.init does nothing, and it is not counted as a step reached.
		state = migrationState;
		// Made anew after a configuration change: the fragment manager brings back the step's
		// fragment, so the step is taken up again instead of being routed from the start.
		final Object savedStateId = savedInstanceState != null ? savedInstanceState.getSerializable(SAVED_STATE) : null;
		if (savedStateId != null) {
			// Only these four steps are taken up again. For any other saved step the state stays
			// migrationState and mHasHandledMigration stays false, so onResume routes from prefs
			// again.
			for (State saved : new State[] { initState, userAgreementState, registerationState, registerNewState }) {
				if (saved.getId() == savedStateId) {
					state = saved;
					mHasHandledMigration = true;
				}
			}
			mFurthestVisitedState = (RegisterActivityState) savedInstanceState.getSerializable(SAVED_FURTHEST_STATE);
			mOnlyViewingUserAgreement = savedInstanceState.getBoolean(SAVED_ONLY_VIEWING_AGREEMENT);
			actionBar.setTitle(savedInstanceState.getCharSequence(SAVED_TITLE));
			// Found by container id because the fragment manager has re-added it after the
			// configuration change.
			curentFragment = (SuperFragment) getSupportFragmentManager().findFragmentById(R.id.register_activity_bim_fragment_content);
		}

		mAppRegisteredAtActivityStart = isAppRegistred();

		progressBar = findViewById(R.id.register_activity_progressBarLayout);
		mMigrationProgressText = findViewById(R.id.register_activity_migration_progress_text);

		// Static flag, so the logcat reporter is added only once while the class stays loaded, not
		// once per activity instance.
		if (!sAddedListeners) {
			sAddedListeners = true;
			AnalyticsTracker.getInstance().addListener(new LogcatEventReporter());
		}
		if (TICKETARCHIVE_START_ACTION.equals(action)) {
			AnalyticsTracker.getInstance().reportEvent("Behaviour", "Entered BIM", "Archive");
		} else if (TICKETPURCHASE_START_ACTION.equals(action)) {
			AnalyticsTracker.getInstance().reportEvent("Behaviour", "Entered BIM", "Purchase");
		}

		// Runs after mHasStartedAppBefore is known, which it needs.
		checkForLibraryUpdate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved when onCreate returned before setting a state.
		if (state != null) {
			outState.putSerializable(SAVED_STATE, state.getId());
			outState.putSerializable(SAVED_FURTHEST_STATE, mFurthestVisitedState);
			outState.putBoolean(SAVED_ONLY_VIEWING_AGREEMENT, mOnlyViewingUserAgreement);
			outState.putCharSequence(SAVED_TITLE, actionBar.getTitle());
		}
	}

	/**
	 * Shown by a separate activity because this one finishes right after starting it.
	 */
	private void showReinstallAppDialog() {
		final Intent intent = new Intent(this, BimGlobalDialogActivity.class);
		intent.setAction("se.cytatia.bim.BimGlobalDialogActivity.ACTION_SHOW_DIALOG");
		intent.putExtra("title", getString(R.string.error_dialog_reinstall_title));
		intent.putExtra("message", getString(R.string.error_dialog_reinstall_body));
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the first onResume of an instance routes; later resumes leave the current step
		// alone.
		if (state != null && !mHasHandledMigration) {
			mHasHandledMigration = true;
			// If another migration is running, it is awaited; if one is needed, it runs here. Both
			// paths route from onPostExecute on the main thread.
			if (DatabaseHelper.isCurrentlyMigratingDatabase()) {
				actionBar.setTitle(getString(R.string.register_activity_migrating_database_title));
				handleWaitingOnMigrate();
			} else if (DatabaseHelper.shouldDatabaseBeMigrated(getApplicationContext())) {
				actionBar.setTitle(getString(R.string.register_activity_migrating_database_title));
				migrateDatabase();
			} else {
				handleInitialState();
			}
		}
	}

	/**
	 * The migration runs on a background thread. The state stays migrationState until
	 * onPostExecute, so back presses stay ignored meanwhile.
	 */
	private void migrateDatabase() {
		showMigrationProgress();

		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				DatabaseHelper.migrateDatabase(getApplicationContext());
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				hideMigrationProgress();
				handleInitialState();
			}
		}.execute();
	}

	/**
	 * Blocks only the background thread until the other migration finishes, then routes just as
	 * migrateDatabase does.
	 */
	private void handleWaitingOnMigrate() {
		showMigrationProgress();

		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				DatabaseHelper.waitForMigrationToFinish();
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				hideMigrationProgress();
				handleInitialState();
			}
		}.execute();
	}

	/**
	 * Checks in order: not initiated goes to welcome, not registered goes to phone number, and
	 * otherwise the saved action picks the new phone step, agreement-only view or the ticket
	 * screens. The action comes from prefs, so it may be one saved by an earlier launch when this
	 * intent had none.
	 */
	private void handleInitialState() {
		String currentAction = PrefUtil.getCurrentActionToPref(this);
		if (!getInitiatedValue()) {
			// On first run, a fixed value is stored encrypted under the last-sync-duration key.
			EncPrefUtil.encryptAndSavePref(this, R.string.pref_key_last_synch_duration_key, String.valueOf(99999));
			// start
			actionBar.setTitle(getString(R.string.register_screen_actionbar_register_title_str));
			setState(initState);
		} else if (!isAppRegistred()) // app is not registered
		{
			setState(registerationState);
		} else if (!TextUtils.isEmpty(currentAction) && currentAction.equals(REGISTER_NEW_PHONENUMBER_ACTION)) {
			// start by register new phone
			setState(registerNewState);
						
		} else if (!TextUtils.isEmpty(currentAction) && currentAction.equals(SHOW_USER_AGREEMENT_ACTION)) {
			// only show the user agreement
			mOnlyViewingUserAgreement = true;
			setState(userAgreementState);
		} else {
			setState(alreadyRgistredState);
		}
	}

	/**
	 * Pairs with showMigrationProgress around both migration paths.
	 */
	private void hideMigrationProgress() {
		mMigrationProgressText.setVisibility(View.GONE);
		enableProgressBar(false);
	}

	private void showMigrationProgress() {
		mMigrationProgressText.setVisibility(View.VISIBLE);
		enableProgressBar(true);
	}

	/**
	 * Compares the stored library version with "5.4.0". A fresh install with nothing stored just
	 * stores it; an app started before with nothing stored stores it and reports an update.
	 * Otherwise -1 stores and reports, 1 stores only, and 0 or any other result changes nothing.
	 */
	private void checkForLibraryUpdate() {
		final String savedVersion = PrefUtil.getStoredLibraryVersionPref(this);
		if (!"5.4.0".equals(savedVersion)) {
			if (!mHasStartedAppBefore && TextUtils.isEmpty(savedVersion)) {
				PrefUtil.setStoredLibraryVersionPref(this, "5.4.0");
			} else if (mHasStartedAppBefore && TextUtils.isEmpty(savedVersion)) {
				PrefUtil.setStoredLibraryVersionPref(this, "5.4.0");
				AnalyticsTracker.getInstance().reportEvent("Updates", "Library updated", "5.4.0");
			} else {
				switch (VersionStringUtils.compareVersions(savedVersion, "5.4.0")) {
				case -1:
					PrefUtil.setStoredLibraryVersionPref(this, "5.4.0");
					AnalyticsTracker.getInstance().reportEvent("Updates", "Library updated", "5.4.0");
					break;
				case 0:
					break;
				case 1:
					PrefUtil.setStoredLibraryVersionPref(this, "5.4.0");
					break;
				}
			}
		}
	}

	/**
	 * Starts the analytics activity tracking that onStop ends.
	 */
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
	protected void onDestroy() {
		// The registration outcome is reported before the activity is torn down. A configuration
		// change makes the activity anew and goes on with the same step, so it neither reports nor
		// finishes.
		if (!isChangingConfigurations()) {
			checkRegisterBehavior();
		}
		super.onDestroy();
		if (!isChangingConfigurations()) {
			finish();
		}
	}

	private boolean getInitiatedValue() {
		return PrefUtil.getIsInitiated(this);
	}

	private void saveCurrentActionToPref(String argAction) {
		PrefUtil.setCurrentActionToPref(this, argAction);
	}

	/**
	 * Only "lang" and "JourneyTicketKey" are copied; a missing key leaves the earlier pref value
	 * in place.
	 */
	private void saveCurrentBundleToPref(Bundle argBundle) {
		if (argBundle.containsKey("lang"))
			PrefUtil.setApplicationLangPref(this, argBundle.getString("lang"));
		if (argBundle.containsKey("JourneyTicketKey"))
			PrefUtil.setJtkToPref(this, argBundle.getString("JourneyTicketKey"));
	}

	/**
	 * Rebuilt on each call so the next button reflects the current state; an empty title from the
	 * state disables it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (state == null)
			return super.onPrepareOptionsMenu(menu);
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.register_menu, menu);
		menuItem = menu.findItem(R.id.ic_register_next);
		menuItem.setTitle(state.getNextButtonTittle());
		menuItem.setEnabled(!menuItem.getTitle().equals(""));
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * curentFragment is updated with the transaction, so the next back press goes to the new
	 * screen; each screen is also added to the back stack.
	 */
	private void startRegisterInitFragment() {
		final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		curentFragment = RegisterInitFragment.newInstance(PrefUtil.getApplicationLangPref(this));

		fragmentTransaction.replace(R.id.register_activity_bim_fragment_content, curentFragment, "RegisterInitFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	private void startRegisterFragment() {
		final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

		curentFragment = RegisterFragment.newInstance(PrefUtil.getApplicationLangPref(this));

		fragmentTransaction.replace(R.id.register_activity_bim_fragment_content, curentFragment, "RegisterFragment");

		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	private void registerNewPhoneFragment() {
		final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

		curentFragment = RegisterNewPhoneFragment.newInstance(PrefUtil.getApplicationLangPref(this));

		fragmentTransaction.replace(R.id.register_activity_bim_fragment_content, curentFragment,
				"RegisterNewPhoneFragment");

		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();

		// Clears any earlier new number so this step starts empty.
		PrefUtil.setNewRegistredPhoneNumber(this, "");
	}

	private void startUserAgreementWebView(String argUrl) {
		final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		curentFragment = UserAgreementFragment.newInstance(argUrl);

		// The tag differs from the class name; lookups by tag must use this string.
		fragmentTransaction.replace(R.id.register_activity_bim_fragment_content, curentFragment,
				"TicketPurchaseWebViewFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	@Override
	public void enableProgressBar(boolean argShow) {
		if (progressBar != null) {
			if (argShow) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the bar's layout space, so the content does not shift.
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Requires the confirmed flag plus a non-empty appid and a guid longer than 5 characters; for
	 * example, the flag set with guid "abc" gives false.
	 */
	private boolean isAppRegistred() {
		if (PrefUtil.getIsApplicationRegistredAndConfirmedPref(this)) {
			if (PrefUtil.getApplicationAppidPref(this).length() > 0 && PrefUtil.getApplicationGuidPref(this).length() > 5) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Picks the target screen from the action saved in prefs, and always finishes this activity;
	 * the target is started only when redirect is allowed.
	 */
	private void startMainActivity() {
		String origin = PrefUtil.getCurrentActionToPref(this);
		Intent intent;

		if (origin.equals(TICKETPURCHASE_START_ACTION)) {
			intent = new Intent(RegisterActivity.this, TicketPurchaseActivity.class);
		} else if (origin.equals(TICKETARCHIVE_START_ACTION)) {
			intent = new Intent(RegisterActivity.this, TicketArchiveActivity.class);
			intent.setAction("se.cytatia.intent.action.ticketarchive");
		} else if (origin.equals(REGISTER_NEW_PHONENUMBER_ACTION)) {
			setResult(RESULT_OK);
			intent = new Intent(RegisterActivity.this, TicketArchiveActivity.class);
			intent.setAction("se.cytatia.intent.action.ticketarchive");
		} else {
			// default is purchase
			intent = new Intent(RegisterActivity.this, TicketPurchaseActivity.class);
		}

		if (mRedirectOnFinish) {
			startActivity(intent);
		}
		this.finish();
	}

	/**
	 * Called by a fragment once registration succeeds; goes to the same exit as the
	 * already-registered step.
	 */
	@Override
	public void onRegistration() {
		startMainActivity();
	}

	/**
	 * Finish ids are queued rather than handled in place, so the state sees them after the calling
	 * fragment's code has returned, on the main looper.
	 */
	@Override
	public void onFinish(int argId) {
		if (state.getId() != RegisterActivityState.FINISH_STATE) {
			Message msg = new Message();
			msg.arg1 = argId;
			msg.what = ON_MSG;
			mHandler.sendMessage(msg);
		}

	}

	/**
	 * Uses the intent's action, not the saved one: with no action nothing happens and the screen
	 * stays as it is. The catch block repeats the same choice with a different title after
	 * reporting the exception.
	 */
	private void checkRegistration() {
		// Check action from Intent
		final Intent intent = getIntent();
		String action = intent.getAction();

		if (action != null) {
			if (action.equals(REGISTER_NEW_PHONENUMBER_ACTION)) {
				// Start by register new phone
				setContentView(R.layout.register_activity);
				actionBar.setTitle(getString(R.string.register_new_phone_screen_actionbar_title_str));
				progressBar = findViewById(R.id.register_activity_progressBarLayout);
				// The state stays registerationState while the new phone fragment is shown.
				registerNewPhoneFragment();

			} else {
				// Check if app is registered
				try {
					if (isAppRegistred()) {
						startMainActivity();
					} else {
						setContentView(R.layout.register_activity);
						actionBar.setTitle(getString(R.string.register_screen_actionbar_alt_register_title_str));

						progressBar = findViewById(R.id.register_activity_progressBarLayout);

						// First login after installation REGISTER
						startRegisterFragment();

					}
				} catch (Exception e) {
					AnalyticsTracker.getInstance().reportException(e);
					if (isAppRegistred()) {
						startMainActivity();
					} else {
						setContentView(R.layout.register_activity);
						actionBar.setTitle(getString(R.string.register_screen_actionbar_register_title_str));

						progressBar = findViewById(R.id.register_activity_progressBarLayout);

						// First login after installation REGISTER
						startRegisterFragment();

					}
				}

			}
		}
	}

	/**
	 * The state is assigned before init because init can itself move to another state, and the
	 * latest call must win. For example, USER_AGREEMENT_STATE (1) to ENTER_PHONE_NUMBER_STATE (3)
	 * raises the furthest step.
	 */
	public void setState(State state) {
		this.state = state;
		if (mFurthestVisitedState == null || state.stateId.ordinal() > mFurthestVisitedState.ordinal()) {
			mFurthestVisitedState = state.stateId;
		}
		this.state.init();
	}

	/**
	 * Static, so queued messages do not keep the activity alive through an outer reference.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<RegisterActivity> weakRef;

		public MyHandler(RegisterActivity activity) {
			weakRef = new WeakReference<RegisterActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final RegisterActivity activity = weakRef.get();
			if (activity != null) {
				switch (msg.what) {
				case ON_MSG:
					// Goes to whichever state is current when the message is handled, not when it
					// was posted.
					activity.state.onFinish(msg.arg1);
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}

		}
	}

	private static boolean sAddedListeners;

	/**
	 * Maps the furthest step to a label, leaving it null for steps not listed. Not registered at
	 * start or at destroy reports a cancellation; registered during this activity reports a
	 * registration. Nothing is reported when the app was already registered or the action was
	 * neither archive nor purchase.
	 */
	private void checkRegisterBehavior() {
		String where = null;
		if (mFurthestVisitedState == null) {
			where = "Welcome";
		} else {
			switch (mFurthestVisitedState) {
			case INIT_STATE:
				where = "Welcome";
				break;
			case USER_AGREEMENT_STATE:
				where = "Agreement";
				break;
			case ENTER_PHONE_NUMBER_STATE:
				where = "Phone number";
				break;
			case ENTER_ACTIVATION_CODE:
				where = "Activation code";
				break;

			default:
				break;
			}
		}
		if (!mAppRegisteredAtActivityStart && !isAppRegistred()) {
			String action = PrefUtil.getCurrentActionToPref(this);
			if (TICKETARCHIVE_START_ACTION.equals(action)) {
				AnalyticsTracker.getInstance().reportEvent("Registration", "Cancelled - Archive", where);
			} else if (TICKETPURCHASE_START_ACTION.equals(action)) {
				AnalyticsTracker.getInstance().reportEvent("Registration", "Cancelled - Purchase", where);
			}
		} else if (!mAppRegisteredAtActivityStart && isAppRegistred()) {
			String action = PrefUtil.getCurrentActionToPref(this);

			if (TICKETARCHIVE_START_ACTION.equals(action)) {
				AnalyticsTracker.getInstance().reportEvent("Registration", "Registered", "Archive");
			} else if (TICKETPURCHASE_START_ACTION.equals(action)) {
				AnalyticsTracker.getInstance().reportEvent("Registration", "Registered", "Purchase");
			}
		}
	}

	/**
	 * OK ends the activity; the negative button only dismisses the dialog, leaving the current
	 * screen.
	 */
	private void showErrorDialog(SHError error) {
		final BimErrorDialogFragment errorDialogFrag = BimErrorDialogFragment.newInstance(error.getLabel(), error.getDetailLabel(),
				R.string.dialog_default_ok, 0);
		errorDialogFrag.setCallback(new BimDialogFragmentListener() {
			public void onPositiveButton() {
				errorDialogFrag.dismiss();
				finish();
			};

			public void onNegativeButton() {
				errorDialogFrag.dismiss();
			};

			public void onDismiss() {
			};
		});
		errorDialogFrag.show(getSupportFragmentManager(), "");
	}

	@Override
	public ActionBar getBimActionBar() {
		return getSupportActionBar();
	}

	/**
	 * The code screen sets the activation-code step directly, without the ordinal comparison in
	 * setState.
	 */
	@Override
	public void onRegisterPhoneNumberScreenShown(int screenId) {
		if (screenId == RegisterFragment.REGISTER_CODE_SCREEN) {
			// Any other screen id leaves the furthest step unchanged.
			mFurthestVisitedState = RegisterActivityState.ENTER_ACTIVATION_CODE;
		}
	}
}
