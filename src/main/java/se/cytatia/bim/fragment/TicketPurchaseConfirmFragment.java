/*
 * Confirmation screen for a ticket purchase. When its view is created it asks the server for the
 * result of the stored transaction id, either by charging a preregistered card or by fetching paid
 * tickets, and each answer comes back through onData or onError. A state field tells onData
 * whether the answer is a payment status or the card info needed to save a card. A successful
 * status stores tickets and templates in one database transaction on a background thread, then
 * shows the receipt and, when no active card is stored, offers to save the card under a name. A
 * pending Swish payment is polled through a Handler every two seconds for a bounded number of
 * tries, and the host activity must implement the nested listener interface.
 */
package se.cytatia.bim.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;

import se.cytatia.bim.R;
import se.cytatia.bim.TicketPurchaseActivity.PaymentType;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.domain.model.PaymentStatus;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.CreditCardHandler;
import se.cytatia.bim.service.FetchedTicketsHandler;
import se.cytatia.bim.service.TemplateHandler;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.GUIUtils;
import se.cytatia.bim.util.PrefUtil;

public class TicketPurchaseConfirmFragment extends SuperFragment implements OnHttpModelControlListener {
    /**
     * Selects how onData reads its data argument: GET_PAYMENT_STATUS_STATE expects a
     * PaymentStatus, GET_PANHASH_STATE a CreditCardInfo; the value is set just before each server
     * call, so it reflects the most recent request sent.
     */
    protected enum ConfirmFragmentState {
        DEFAULT_STATE, GET_PAYMENT_STATUS_STATE, GET_PANHASH_STATE
    }

    /**
     * Delay in milliseconds between the arrival of a pending Swish answer and the next status
     * request.
     */
    private static final int SWISH_STATUS_WAIT_TIME = 2000; // 2 sec
    /**
     * Upper bound on swishTryCount; since the count starts at 0 and each poll adds one, at most
     * six status requests follow the first one, about twelve seconds of polling in all.
     */
    private static final int MAX_SWISH_STATUS_TRIES = 6;

    /**
     * Host activity, set in onAttach; every callback from this fragment to the outside goes
     * through it.
     */
    private OnBimTicketPurchaseConfirmFragmentListener listener;
    private ConfirmFragmentState state;

    private ImageView confirmIcon;
    private TextView titleTv;
    private TextView boodyTv;
    private TextView sendReceiptText;
    private TextView receiptInformation;
    private TextView receiptEmail;
    private EditText cardName;
    private Button archiveBtn;
    private Button saveCardBtn;
    private View mRoot;
    private Handler handler;
    /**
     * Read only when a successful payment is displayed: a non-empty value is shown as the receipt
     * address, while null or empty shows the send-receipt link instead.
     */
    private String emailAtPreparePayment;
    /**
     * Re-read from preferences on each payment status answer; used to send a receipt, to register
     * the fetched tickets and, on failure, to remove the id from the fetched-tickets table.
     */
    private String transactionId;

    private PollSwishStatusRunnable swishRunnable;
    /**
     * Number of Swish polls already made; reset in onCreate and incremented only by
     * PollSwishStatusRunnable before each new request.
     */
    private int swishTryCount;

    /**
     * Callbacks the host activity provides; onAttach throws ClassCastException when the activity
     * does not implement them.
     */
    public interface OnBimTicketPurchaseConfirmFragmentListener {
        void requestFinish(int finishMsgId);

        void enableProgressBar(boolean enable);

        void onCurrentCreditCardInfo(CreditCardInfo creditCardInfo);

        ActionBar getBimActionBar();

        void sendReceiptWithoutKnownEmail(String transactionId);
    }

    /**
     * Starts in DEFAULT_STATE, in which onData only sets the action bar title. The Handler binds
     * to the Looper of the constructing thread, and the Swish polls later run on that thread.
     */
    public TicketPurchaseConfirmFragment() {
        state = ConfirmFragmentState.DEFAULT_STATE;
        handler = new Handler();
    }

    /**
     * The payment type goes into the arguments Bundle so getPaymentType can read it back after the
     * fragment is recreated.
     */
    public static TicketPurchaseConfirmFragment newInstance(PaymentType paymentType) {
        TicketPurchaseConfirmFragment fragment = new TicketPurchaseConfirmFragment();

        Bundle args = new Bundle();
        args.putSerializable("ticket-purchase-confirm-registred-card", paymentType);
        fragment.setArguments(args);

        return fragment;
    }

    public PaymentType getPaymentType() {
        return (PaymentType) getArguments().getSerializable("ticket-purchase-confirm-registred-card");
    }

    /**
     * Besides building the views, this starts the server request, so a new request with the stored
     * transaction id is sent each time the view is created. The receipt views start hidden and the
     * archive button invisible until a result arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.ticket_purchase_confirm_fragment, container, false);

        titleTv = (TextView) mRoot.findViewById(R.id.ticket_purchase_fragment_title);
        boodyTv = (TextView) mRoot.findViewById(R.id.ticket_purchase_fragment_boody);
        receiptInformation = (TextView) mRoot.findViewById(R.id.ticket_purchase_receipt_information);
        receiptInformation.setVisibility(View.GONE);
        receiptEmail = (TextView) mRoot.findViewById(R.id.ticket_purchase_receipt_email);
        receiptEmail.setVisibility(View.GONE);
        sendReceiptText = (TextView) mRoot.findViewById(R.id.ticket_purchase_send_receipt);
        sendReceiptText.setVisibility(View.GONE);
        sendReceiptText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.sendReceiptWithoutKnownEmail(transactionId);
            }
        });
        confirmIcon = (ImageView) mRoot.findViewById(R.id.ticket_purchase_confirm_icon);
        cardName = (EditText) mRoot.findViewById(R.id.ticket_purchase_save_card_name);
        archiveBtn = (Button) mRoot.findViewById(R.id.ticket_purchase_confirm_list_button);
        archiveBtn.setVisibility(View.INVISIBLE);
        archiveBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.requestFinish(FinishMsgId.TICKET_PURCHASE_CONFIRM_OK);
            }
        });
        /** Only show the save credit card part if the payment type weren't a preregisterd card or swish */
        mRoot.findViewById(R.id.ticket_purchase_confirm_save_card_layout).setVisibility(View.INVISIBLE);
        saveCardBtn = (Button) mRoot.findViewById(R.id.ticket_purchase_confirm_save_card_button);
        saveCardBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                saveCardName();
            }
        });

        // Keeps the save button enabled only while the name field holds text.
        cardName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String temp = s.toString();
                setButtonStatus(!temp.equals(""));
            }
        });
        // The IME done key on the name field acts like the save button.
        cardName.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consumed = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    saveCardName();
                    consumed = true;
                }

                return consumed;
            }
        });
        // RegisteredCard payments are charged here with the preregistered card; every other type
        // only asks whether the already started payment succeeded. Both paths set the state to
        // GET_PAYMENT_STATUS_STATE.
        if (getPaymentType() == PaymentType.RegisteredCard) {
            buyTicketWithReregisteredCardControlExe();
        } else {
            getPaidTicketsIfStatusOkExe();
        }
        return mRoot;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the poll counter so a newly created fragment gets the full number of Swish polls.
        swishTryCount = 0;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnBimTicketPurchaseConfirmFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnBimActivityFragmentListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        /** Set done button */
        boolean enable = !cardName.getText().toString().equals("");
        // Recomputes the save button from the current name text, since the text watcher only
        // reacts to changes.
        setButtonStatus(enable);
    }

    /**
     * Turns off the progress bar and shows the server error label and detail in a one-button
     * dialog; any exception on the way, for example when getActivity returns null, is reported to
     * analytics instead of thrown.
     */
    @Override
    public void onError(SHError e) {
        try {
            listener.enableProgressBar(false);
            final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(e.getLabel(), e.getDetailLabel(),
                    R.string.dialog_default_ok, 0);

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
            dialog.show(getActivity().getSupportFragmentManager(), "");
        } catch (Exception e2) {
            AnalyticsTracker.getInstance().reportException(e2);
        }
    }

    @Override
    public void onDestroy() {
        // Removes any pending PollSwishStatusRunnable so no status request is sent for a destroyed
        // fragment.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onData(Object data, Object additional) {
        try {
            // The title is reset on every answer; a pending Swish answer replaces it with the
            // waiting title further down.
            listener.getBimActionBar().setTitle(getString(R.string.ticket_purchase_confirm_title_str));
            if (state == ConfirmFragmentState.GET_PANHASH_STATE) {
                listener.enableProgressBar(false);
                CreditCardInfo cardInfo = (CreditCardInfo) data;
                cardInfo.setActive(true);
                cardInfo.setName(cardName.getText().toString());
                listener.onCurrentCreditCardInfo(cardInfo);
                listener.requestFinish(FinishMsgId.TICKET_PURCHASE_SAVE_REGISTER_CARD);
            } else if (state == ConfirmFragmentState.GET_PAYMENT_STATUS_STATE) {
                // Status "2" means paid; "0" with Swish means still pending; "0" without Swish
                // only updates title and body; any other value is a failure that removes the
                // transaction id from the fetched-tickets table and finishes with an error.
                PaymentStatus status;
                status = (PaymentStatus) data;
                String paymentStatus = status.getStatus();
                // The progress bar stays on while Swish is pending, because another poll may
                // follow.
                if (!isPendingSwishPayment(status)) {
                    listener.enableProgressBar(false);
                }

                transactionId = PrefUtil.getTransactionId(getActivity());

                if (paymentStatus.equals("2")) {
                    paymentSucess(status);
                } else {
                    if (isPendingSwishPayment(status)) {
                        listener.getBimActionBar().setTitle(
                                getString(R.string.ticket_purchase_confirm_title_waiting_str));

                        // Trace: the first pending answer arrives with count 0 and posts a poll;
                        // the poll raises the count to 1 and requests again, and so on until the
                        // answer arriving with count 6 posts nothing and turns the progress bar
                        // off.
                        if (swishTryCount < MAX_SWISH_STATUS_TRIES) {
                            handler.postDelayed(new PollSwishStatusRunnable(this), SWISH_STATUS_WAIT_TIME);
                        } else {
                            listener.enableProgressBar(false);
                        }
                        // From the second pending answer on, the archive button lets the user
                        // leave before the payment settles.
                        if (swishTryCount >= 1) {
                            archiveBtn.setVisibility(View.VISIBLE);
                        }
                    } else if (!paymentStatus.equals("0")) {
                        FetchedTicketsHandler.getInstance(getActivity()).removeTransactionIdFromDB(transactionId);
                        // Payment failed
                        confirmIcon.setImageResource(R.drawable.payment_confirmation_failed);
                        listener.requestFinish(FinishMsgId.TICKET_PURCHASE_CONFIRM_ERROR_CANCEL);
                    } // Check title and body
                      // Set information in the view
                    titleTv.setText(getTitleText(status));
                    boodyTv.setText(getBodyText(status));
                }
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().reportException(e);
        }
    }

    /**
     * if the status is "0" is means that the status code is probably unknown or waiting. The only we know is weather it
     * is pending swish or not. If it is not pending swish the title is taken from fetched status info.
     * 
     * @param status
     * @return the tittle
     */
    private String getTitleText(PaymentStatus status) {
        String title;
        if (isPendingSwishPayment(status)) {
            if (swishTryCount > 1) {
                title = getString(R.string.ticket_purchase_confirm_long_time_swish_str);
            } else {
                title = "";
            }
        } else {
            title = status.getTitle();
        }
        return title;
    }

    /**
     * A pending Swish payment shows no body; every other status uses the text sent by the server.
     */
    private String getBodyText(PaymentStatus status) {
        String boody;
        if (isPendingSwishPayment(status)) {
            boody = "";
        } else {
            boody = status.getBoody();
        }
        return boody;
    }

    /**
     * Checks if the status is "0" and swish is payment type.
     * 
     * @param status
     */
    private boolean isPendingSwishPayment(PaymentStatus status) {
        return status.getStatus().equals("0") && status.isSwish();
    }

    /**
     * The database work runs on an AsyncTask, off the UI thread; onPostExecute then updates the
     * view, and it runs even when storing failed, because the failure path also returns normally.
     */
    private void paymentSucess(final PaymentStatus status) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                {

                    // Payment is approved
                    DatabaseAdapter databaseAdapter = DatabaseAdapter.getInstance(
                            TicketPurchaseConfirmFragment.this.getActivity());
                    // The ticket inserts and the template replacement below share this
                    // transaction, so they are stored together or not at all.
                    databaseAdapter.beginTransaction();
                    try {
                        // Added one by one on this thread, so the inserts are part of the
                        // transaction; tickets already stored are skipped.
                        TicketHandler ticketHandler = TicketHandler.getInstance(TicketPurchaseConfirmFragment.this
                                .getActivity().getApplicationContext());
                        ArrayList<Ticket> ticketList = status.getTicketList();
                        for (int i = 0; i < ticketList.size(); i++) {
                            ticketHandler.addTicketToDb(ticketList.get(i), false);
                        }

                        TemplateHandler templateHandler = TemplateHandler.getInstance(TicketPurchaseConfirmFragment.this
                                .getActivity().getApplicationContext());
                        ArrayList<TicketPattern> templateList = status.getTemplateList();
                        // Stored templates are replaced only when the response carries at least
                        // one template. An empty list leaves the cache and table untouched. The
                        // cache follows once the table is written, so a rollback leaves it as well.
                        if (templateList != null && templateList.size() > 0) {
                            databaseAdapter.deleteAllRowsTicketTemplateTable();
                        }
                        if (templateList != null && templateList.size() > 0) {
                            databaseAdapter.bulkInsertTicketTemplate(templateList);
                            templateHandler.flushTemplatesCache();
                            templateHandler.addToTemplatesCache(templateList);
                        }

                        // All the tickets have been added so we don't need the
                        // transaction id anymore.
                        PrefUtil.clearTransactionId(TicketPurchaseConfirmFragment.this.getActivity()
                                .getApplicationContext());
                        // Marking the transaction successful must stay last in the try, so an
                        // exception in any earlier step leaves it unmarked and endTransaction
                        // rolls it back.
                        databaseAdapter.setTransactionSuccessful();
                    } catch (Throwable e) {
                        // Ending the transaction without setTransactionSuccessful rolls back the
                        // ticket and template writes, and the return skips registerFetchedTickets.
                        databaseAdapter.endTransaction();
                        // The tickets are not registered as fetched: the transaction id stays in
                        // the fetched-tickets table, so the pending-ticket check fetches them again.
                        AnalyticsTracker.getInstance().reportException(new Exception(e));
                        return null;
                    }
                    databaseAdapter.endTransaction();
                    // Registration runs only after the transaction has ended; if it fails the
                    // exception is just reported and the stored tickets are kept.
                    try {
                        FetchedTicketsHandler.getInstance(TicketPurchaseConfirmFragment.this.getActivity())
                                .registerFetchedTickets(transactionId);

                    } catch (Exception e) {
                        AnalyticsTracker.getInstance().reportException(e);
                    }

                    return null;
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                archiveBtn.setVisibility(View.VISIBLE);
                titleTv.setText(getTitleText(status));
                boodyTv.setText(status.getBoody());
                int res = R.drawable.payment_confirmation_succeeded;

                CreditCardInfo creditCardInfo = CreditCardHandler.getInstance(getActivity())
                        .getActiveCreditCardInfo();
                // The save-card part appears only for non-Swish payments when no active card is
                // stored; a first card purchase without a saved card shows it, a Swish purchase
                // never does.
                if (getPaymentType() != PaymentType.Swish && (creditCardInfo == null || !creditCardInfo.isActive())) {
                    mRoot.findViewById(R.id.ticket_purchase_confirm_save_card_layout)
                            .setVisibility(View.VISIBLE);
                    // If small screen, show smaller picture for successful purchase.
                    if (!GUIUtils.isTablet(getActivity())
                            && getActivity().getResources().getDisplayMetrics().density < 1.5) {
                        // On a phone with density below 1.5, for example an mdpi screen at 1.0,
                        // the smaller success image leaves room for the save-card part.
                        res = R.drawable.payment_confirmation_succeeded_mini;
                    }

                } else {
                    mRoot.findViewById(R.id.ticket_purchase_confirm_save_card_layout)
                            .setVisibility(View.INVISIBLE);
                }
                confirmIcon.setImageResource(res);
                // Uses the email passed in through setEmailAtPreparePayment; when it was never
                // set, the send-receipt link is shown.
                updateReceiptInformation(emailAtPreparePayment);

            }

        }.execute();
    }

    /**
     * A null or empty email shows only the send-receipt link; otherwise the address and the
     * information text are shown and the link is hidden.
     */
    public void updateReceiptInformation(String emailAtBuyTime) {

        if (TextUtils.isEmpty(emailAtBuyTime)) {
            sendReceiptText.setVisibility(View.VISIBLE);
            receiptEmail.setVisibility(View.GONE);
            receiptInformation.setVisibility(View.GONE);
        } else {
            sendReceiptText.setVisibility(View.GONE);
            receiptEmail.setVisibility(View.VISIBLE);
            receiptInformation.setVisibility(View.VISIBLE);
            receiptEmail.setText(emailAtBuyTime);
        }
    }

    /**
     * Shows the address that failed next to the send-receipt link so the user can try sending
     * again.
     */
    public void showCouldntSendReceiptError(String email) {
        sendReceiptText.setVisibility(View.VISIBLE);
        receiptInformation.setVisibility(View.VISIBLE);
        receiptEmail.setVisibility(View.VISIBLE);
        receiptInformation.setText(R.string.send_receipt_couldnt_send_to);
        receiptEmail.setText(email);
    }

    /**
     * Uses the transaction id saved for storing a credit card, not the purchase id. When that
     * stored value is "0" no request is sent, so onData is not called for this step.
     */
    private void getPanhashExe() {
        state = ConfirmFragmentState.GET_PANHASH_STATE;
        String appId = PrefUtil.getApplicationAppidPref(getActivity());
        String userGUID = PrefUtil.getApplicationGuidPref(getActivity());
        String tid = PrefUtil.getTransactionIdForStoringCreditCard(getActivity());
        if (!tid.equals("0")) {
            ServerCommunicator.getInstance().getCreditCardInfoAsync(appId, userGUID, tid, this,
                    getActivity().getResources().openRawResource(R.raw.keystore));
        }
    }

    /**
     * Also the target of each Swish poll; it sets the payment status state again before every
     * request, and a stored id of "0" sends nothing.
     */
    private void getPaidTicketsIfStatusOkExe() {
        listener.enableProgressBar(true);
        state = ConfirmFragmentState.GET_PAYMENT_STATUS_STATE;
        String appId = PrefUtil.getApplicationAppidPref(getActivity());
        String userGUID = PrefUtil.getApplicationGuidPref(getActivity());
        String tid = PrefUtil.getTransactionId(getActivity());
        if (!tid.equals("0")) {
            ServerCommunicator.getInstance().sendGetPaidTicketsIfStatusOkAsync(appId, userGUID, tid, this,
                    getResources().openRawResource(R.raw.keystore));
        }
    }

    /**
     * Same flow as getPaidTicketsIfStatusOkExe, but the server call charges the preregistered
     * card; the answer is likewise read as a PaymentStatus.
     */
    private void buyTicketWithReregisteredCardControlExe() {
        listener.enableProgressBar(true);
        state = ConfirmFragmentState.GET_PAYMENT_STATUS_STATE;
        String appId = PrefUtil.getApplicationAppidPref(getActivity());
        String userGUID = PrefUtil.getApplicationGuidPref(getActivity());
        String tid = PrefUtil.getTransactionId(getActivity());
        if (!tid.equals("0")) {
            ServerCommunicator.getInstance().sendBuyTicketWithPreregisteredCardAsync(appId, userGUID, tid, this,
                    getResources().openRawResource(R.raw.keystore));
        }
    }

    @Override
    public void onCancel() {
        // Nothing happens here.
    }

    /**
     * Only the button's enabled flag changes; saveCardName checks this flag before saving.
     */
    private void setButtonStatus(boolean enable) {
        saveCardBtn.setEnabled(enable);
    }

    /**
     * The guard keeps the IME action from saving an empty name or starting twice; the field and
     * button remain disabled until onData finishes the flow with the card info.
     */
    private void saveCardName() {
        if (saveCardBtn.isEnabled() && !cardName.getText().toString().equals("")) {
            listener.enableProgressBar(true);
            /** Close the keyboard */
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(cardName.getWindowToken(), 0);
            cardName.setEnabled(false);
            setButtonStatus(false);
            getPanhashExe();
        }
    }

    /**
     * Read only when a successful payment is displayed, so it must be set before that happens for
     * the email to be shown.
     */
    public void setEmailAtPreparePayment(String email) {
        this.emailAtPreparePayment = email;
    }

    /**
     * Static class with an explicit reference to the fragment; onDestroy removes any posted
     * instance from the handler before it can run.
     */
    private static class PollSwishStatusRunnable implements Runnable {

        final TicketPurchaseConfirmFragment fragment;

        private PollSwishStatusRunnable(TicketPurchaseConfirmFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            // The counter is raised before the request, so onData sees how many polls have been
            // made when the answer arrives.
            fragment.swishTryCount++;
            fragment.getPaidTicketsIfStatusOkExe();
        }
    }

}
