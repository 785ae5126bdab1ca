/*
 * Runs the card security step of a ticket purchase. It takes the card passed in by the caller,
 * shows CardAuthFragment, and answers that fragment's callbacks through the listener interface.
 * The fragment reads the stored cards and the active card through getPanHash, getActiveCardhash
 * and setActiveCreditCardInfo, which go straight to DatabaseAdapter. It may also replace the
 * pending card through onCurrentCreditCardInfo. When the fragment reports a good PIN, the pending
 * card's hash is stored and the activity finishes with CARD_AUTH_CODE; Back finishes it with
 * TicketPurchaseActivity.EXIT_RESULT_CODE. No result Intent is set, so the caller tells these
 * outcomes apart by result code alone.
 */
package se.cytatia.bim;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.fragment.CardAuthFragment;
import se.cytatia.bim.service.CreditCardHandler;

public class TicketPurchaseCardAuthActivity extends LocalizableSherlockFragmentActivity implements
        OnBimTicketPurchaseActivityFragmentListener {

    private static String TAG = "TicketPurchaseConfirmActivity";

    private static final boolean DEBUG = false;

    private View progressBar = null;

    private DatabaseAdapter dbAdapter = null;

    private ActionBar actionBar;

    /**
     * Result code for a completed authorisation. TicketPurchaseConfirmActivity compares the
     * returned code with its own constant of the same value, 555, so the two must stay equal.
     */
    private final int CARD_AUTH_CODE = 555;

    /**
     * The card whose hash is stored after a good PIN. onCreate sets it from the intent extras, and
     * onCurrentCreditCardInfo overwrites it, so the latest card the fragment reports wins. It
     * stays null if the intent has no extras.
     */
    private CreditCardInfo creditCardInfo = null;

    @Override
    public void onBackPressed() {

        // Back closes the whole activity instead of popping the fragment transaction, so the
        // caller gets the exit code.
        setResult(TicketPurchaseActivity.EXIT_RESULT_CODE);

        finish();
    }

    @SuppressLint("NewApi") @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ticket_purchase_card_auth_activity);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // The key comes from a string resource, and TicketPurchaseConfirmActivity uses the
                // same key when it starts this activity.
                creditCardInfo = (CreditCardInfo) bundle.getSerializable(getString(R.string.start_ticket_purchase_card_auth_activity_consumed_ticket_action_intent));
            }
        }

        progressBar = findViewById(R.id.ticket_purchase_card_auth_activity_bim_fragment_progressBarLayout);

        dbAdapter = DatabaseAdapter.getInstance(getApplicationContext());

        actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.ticket_purchase_title_str));
        actionBar.setDisplayHomeAsUpEnabled(false);

        startCardAuthFragment();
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
    protected void onDestroy() {
        super.onDestroy();

    }

    private void startCardAuthFragment() {
        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();

        CardAuthFragment cardAuthFragment = CardAuthFragment.newInstance();
        ft.replace(R.id.ticket_purchase_card_auth_activity_bim_fragment_content, cardAuthFragment, "CreditcardManagerFragment");
        ft.addToBackStack(null);

        ft.commit();
    }

    @Override
    public void enableProgressBar(boolean start) {

        if (progressBar != null) {

            // The hidden state is INVISIBLE rather than GONE, so the bar keeps its space in the
            // layout.
            if (start)
                progressBar.setVisibility(View.VISIBLE);
            else
                progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void enableProgressBarWithDelay(boolean start) {

        // Applies the change at once through enableProgressBar; no delay is added here.
        enableProgressBar(start);
    }

    @Override
    public void onFinish(int finishMsgId) {

        // Code 8 completes the flow. The card hash is stored before finishing, so the caller
        // already finds it saved. Code 18 (no PIN retries left, the cards are deleted) leaves the
        // PIN screen as Back does; any other code leaves this activity open.
        if (finishMsgId == FinishMsgId.OUTH_CARD_SECURITY_PIN_OK) {
            CreditCardHandler.getInstance(this).addPanHash(creditCardInfo);
            startTicketArchiveActivity(false);
        } else if (finishMsgId == FinishMsgId.OUTH_CARD_SECURITY_NO_RETRIES) {
            onBackPressed();
        }

    }

    private void startTicketArchiveActivity(Boolean sendReceipt) {

        // Finishes with CARD_AUTH_CODE and no data; no other activity is started from here.
        setResult(CARD_AUTH_CODE);
        finish();
    }

    @Override
    public void onMessage(int message) {

    }

    @Override
    public com.actionbarsherlock.app.ActionBar getBimActionBar() {
        return getSupportActionBar();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public String getActiveCardhash() {
        // Returns the hash of the card that DatabaseAdapter marks as active.
        return dbAdapter.getActiveCreditCardInfo().getPanHash();
    }

    @Override
    public ArrayList<CreditCardInfo> getPanHash() {
        return dbAdapter.getPanHash();
    }

    @Override
    public void setActiveCreditCardInfo(CreditCardInfo creditCardInfo) {
        dbAdapter.setActiveCreditCardInfo(creditCardInfo);
    }

    @Override
    public void onCurrentCreditCardInfo(CreditCardInfo creditCardInfo) {
        this.creditCardInfo = creditCardInfo;
    }

    @Override
    public void onPurchaseWithUnregisteredUser() {

    }

}
