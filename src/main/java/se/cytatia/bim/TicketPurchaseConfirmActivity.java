/*
 * Hosts the purchase confirmation screen and turns the outcomes reported by
 * TicketPurchaseConfirmFragment into results for the activity that started it. onCreate reads the
 * payment type and the email given when payment was prepared, then hands both to a new fragment.
 * Through requestFinish the fragment either completes the purchase, which finishes with
 * OK_RESULT_CODE, or asks to save the card. A card is stored directly when cards already exist,
 * while the first card goes through TicketPurchaseCardAuthActivity. Receipt sending and card
 * authorisation run as child activities whose results come back in onActivityResult, and
 * creditCardInfo holds the pending card between these steps.
 */
package se.cytatia.bim;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import se.cytatia.bim.fragment.TicketPurchaseConfirmFragment;
import se.cytatia.bim.service.CreditCardHandler;
import se.cytatia.bim.util.AnalyticsTracker;

public class TicketPurchaseConfirmActivity extends LocalizableSherlockFragmentActivity implements
        TicketPurchaseConfirmFragment.OnBimTicketPurchaseConfirmFragmentListener {

    private final static String TAG = "TicketPurchaseConfirmActivity";
    private static final boolean DEBUG = false;

    private View progressBar = null;
    
    /**
     * Request code for SendReceiptActivity, which sendReceiptWithoutKnownEmail starts.
     */
    private static final int REQUEST_CODE_SEND_RECEIPT = 10;
    /**
     * Serves as the request code for the card authorisation activity and also as the success
     * result it returns, matching TicketPurchaseCardAuthActivity.CARD_AUTH_CODE.
     */
    private static final int REQUEST_CODE_CARD_AUTH_CODE = 555;
    /**
     * Extras key under which the caller passes the email known when the payment was prepared;
     * onCreate forwards it to the fragment.
     */
    public static final String EXTRA_EMAIL_AT_PREPARE_PAYMENT = "email_prepare_payment";

    private ActionBar actionBar;

    /**
     * The card reported by the fragment through onCurrentCreditCardInfo. It is stored on save and
     * passed to the card authorisation activity, and stays null until the fragment reports one.
     */
    private CreditCardInfo creditCardInfo = null;

    private DatabaseAdapter dbAdapter = null;

    private String emailAtPreparePayment;
    /**
     * Kept so that receipt results from onActivityResult can be forwarded; each use checks it for
     * null.
     */
    private TicketPurchaseConfirmFragment ticketPurchaseConfirmFragment;
    

    @Override
    public void onBackPressed() {
        exitAndSendResult();
    }

    /**
     * Back, onDestroy and a backed-out card authorisation all call this, so each of those exits
     * reports EXIT_RESULT_CODE.
     */
    private void exitAndSendResult() {
        setResult(TicketPurchaseActivity.EXIT_RESULT_CODE);
        finish();
    }

    @SuppressLint("NewApi") @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ticket_purchase_confirm_activity);

        progressBar = findViewById(R.id.ticket_purchase_confirm_activity_bim_fragment_progressBarLayout);

        dbAdapter = DatabaseAdapter.getInstance(getApplicationContext());

        actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.ticket_purchase_title_str));
        actionBar.setDisplayHomeAsUpEnabled(false);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // This default applies only when the intent has no extras. If extras exist but lack the
        // payment type key, getSerializable returns null, and null reaches the fragment.
        TicketPurchaseActivity.PaymentType paymentType = TicketPurchaseActivity.PaymentType.UnregisteredCard;
        
        if (bundle != null) {
            paymentType = (TicketPurchaseActivity.PaymentType) bundle.getSerializable(getString(R.string.pref_key_ticket_purchase_confirm_activity_payment_type));
            emailAtPreparePayment = bundle.getString(EXTRA_EMAIL_AT_PREPARE_PAYMENT);
        }

        startTicketPurchaseConfirm(paymentType);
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

        // A configuration change recreates the activity, so the flow goes on.
        if (!isChangingConfigurations()) {
            exitAndSendResult();
        }
    }

    private void startTicketPurchaseConfirm(TicketPurchaseActivity.PaymentType paymentType) {
        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        ticketPurchaseConfirmFragment = TicketPurchaseConfirmFragment.newInstance(paymentType);
        ticketPurchaseConfirmFragment.setEmailAtPreparePayment(emailAtPreparePayment);
        ft.replace(R.id.ticket_purchase_confirm_activity_bim_fragment_content, ticketPurchaseConfirmFragment, "TicketPurchaseConfirmFragment");

        ft.addToBackStack(null);

        ft.commit();
    }

    @Override
    public void enableProgressBar(boolean start) {

        if (progressBar != null) {

            if (start)
                progressBar.setVisibility(View.VISIBLE);
            else
                progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void requestFinish(int finishMsgId) {

        if (finishMsgId == FinishMsgId.TICKET_PURCHASE_CONFIRM_OK) {

            // Purchase done: the activity finishes with OK_RESULT_CODE and starts nothing itself.
            startTicketArchiveActivity();

        } else if (finishMsgId == FinishMsgId.TICKET_PURCHASE_SAVE_REGISTER_CARD) {

            // If at least one card is already stored, the new card is saved here without a PIN
            // step. If there are none, or the list is null, the card goes to
            // TicketPurchaseCardAuthActivity, which stores it itself after a good PIN.
            ArrayList<CreditCardInfo> creditCards = dbAdapter.getPanHash();
            if (creditCards != null && creditCards.size() > 0) {

                // With no reported card nothing is stored, but the saved text is still shown.
                if (creditCardInfo != null)
                    CreditCardHandler.getInstance(this).addPanHash(creditCardInfo);
                
                showCreditCardSavedText();

            } else {
                startTicketPurchaseCardAuthActivity();
            }

        } else if (finishMsgId == FinishMsgId.TICKET_PURCHASE_CONFIRM_ERROR_CANCEL) {

        } else if (finishMsgId == FinishMsgId.OUTH_CARD_SECURITY_PIN_OK) {

            // PIN accepted within this screen: store the pending card, then show the saved text.
            CreditCardHandler.getInstance(this).addPanHash(creditCardInfo);
            showCreditCardSavedText();
        }
    }


    private void showCreditCardSavedText() {

        // The analytics event fires only when exactly one card is stored, for example right after
        // a first card is saved; with two or more stored cards it is skipped.
        if (dbAdapter.getPanHash().size() == 1) {
            AnalyticsTracker.getInstance().reportEvent("Stored data", "Saved", "Credit card");
        }
        
    	// Swaps the save-card prompt for the saved confirmation. Each view is looked up when
    	// needed and skipped if the current layout lacks it.
    	View layout = findViewById(R.id.ticket_purchase_confirm_save_card_layout);
    	if (layout != null) {
    		layout.setVisibility(View.GONE);
    	}
    	View cardSavedTextView = findViewById(R.id.ticket_purchase_confirm_save_card_done);
    	if (cardSavedTextView != null) {
    		cardSavedTextView.setVisibility(View.VISIBLE);
    	}
    }

    private void startTicketPurchaseCardAuthActivity() {
        Intent intent = new Intent(this, TicketPurchaseCardAuthActivity.class);

        Bundle bundle = new Bundle();
        // Same key that TicketPurchaseCardAuthActivity reads in onCreate; the card is null if the
        // fragment never reported one.
        bundle.putSerializable(getString(R.string.start_ticket_purchase_card_auth_activity_consumed_ticket_action_intent), creditCardInfo);
        intent.putExtras(bundle);

        startActivityForResult(intent, REQUEST_CODE_CARD_AUTH_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        switch(requestCode){
            case REQUEST_CODE_SEND_RECEIPT:
                // Only RESULT_OK and RESULT_SERVER_ERROR are handled; any other result code, such
                // as a cancel, leaves the screen unchanged.
                if(resultCode == Activity.RESULT_OK){
                    // A missing result Intent gives an empty email rather than null.
                    String email = data != null ? data.getStringExtra(SendReceiptActivity.EXTRA_EMAIL) : "";
                    if (ticketPurchaseConfirmFragment != null) {
                        ticketPurchaseConfirmFragment.updateReceiptInformation(email);
                    }
                } else if(resultCode == SendReceiptActivity.RESULT_SERVER_ERROR){
                    String email = data != null ? data.getStringExtra(SendReceiptActivity.EXTRA_EMAIL) : "";
                    if (ticketPurchaseConfirmFragment != null) {
                        ticketPurchaseConfirmFragment.showCouldntSendReceiptError(email);
                    }
                }
                break;
            case REQUEST_CODE_CARD_AUTH_CODE:
                // 90 means the user backed out of card authorisation, so the whole confirmation
                // flow exits with 90. Only 555, sent once the card is stored, shows the saved text.
                if (resultCode == TicketPurchaseActivity.EXIT_RESULT_CODE) {
                    exitAndSendResult();
                } else if (resultCode == REQUEST_CODE_CARD_AUTH_CODE) {
                    showCreditCardSavedText();
                }
                break;
        }
    }
    
    /**
     * Only reports OK_RESULT_CODE and closes; no activity is started here.
     */
    private void startTicketArchiveActivity() {
        setResult(TicketPurchaseActivity.OK_RESULT_CODE);
        finish();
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
    public void onCurrentCreditCardInfo(CreditCardInfo creditCardInfo) {
        this.creditCardInfo = creditCardInfo;
    }
    
    @Override
    public void sendReceiptWithoutKnownEmail(String transactionId){
        Intent sendReceiptIntent = new Intent(this, SendReceiptActivity.class);
        // The email is unknown at this point, so only the transaction id is passed; the outcome
        // comes back under REQUEST_CODE_SEND_RECEIPT.
        sendReceiptIntent.putExtra("transaction_id", transactionId);
        startActivityForResult(sendReceiptIntent, REQUEST_CODE_SEND_RECEIPT);
    }

}
