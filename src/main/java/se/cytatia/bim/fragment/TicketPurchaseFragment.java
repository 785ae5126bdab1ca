/*
 * Lets the user pick how many tickets of each type to buy, optionally a return trip, and a payment
 * method, then starts the purchase through the server. Row buttons in the list adapter call
 * onIncrease and onDecrease, which recompute the running count and sum that drive the price texts
 * and button states. buyTickets picks a path by the selected spinner entry: Swish, a new card, or
 * a registered card that the host activity takes over through onFinish. The state field records
 * which server request is in flight, so the shared onData and onError callbacks know how to read
 * each reply. Swish takes three steps: prepare the payment, pay with Swish using the returned
 * transaction id, then launch the Swish app and wait for its result in onActivityResult.
 */
package se.cytatia.bim.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.InputStream;
import java.util.ArrayList;

import se.cytatia.bim.OnBimTicketPurchaseActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.adapter.CreditCardSpinnerAdapter;
import se.cytatia.bim.adapter.TicketPurchaseTypeListAdapter;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.domain.model.PreparePayment;
import se.cytatia.bim.domain.model.SwishPayment;
import se.cytatia.bim.domain.model.TicketType;
import se.cytatia.bim.domain.model.TicketTypesContainer;
import se.cytatia.bim.fragment.dialog.BimDialogFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.fragment.dialog.BimOkDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.FetchedTicketsHandler;
import se.cytatia.bim.swish.SwishHelper;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

public class TicketPurchaseFragment extends SuperFragment implements OnTicketPurchaseListener, OnHttpModelControlListener {
  /**
   * Request code used when launching the Swish app; onActivityResult acts only on results carrying
   * this code.
   */
  private static final int START_SWISH_ACTIVITY = 10;
  /**
   * Message code that onMessage posts to mHandler, which then starts the preregistered-card
   * payment preparation.
   */
  protected static final int OUTH_OK = 257;
  private static final String CUSTOMER_INFORMATION_FRAGMENT = "info";

  /**
   * Which request is outstanding. onData branches on it, and once it is FINISH_STATE, replies only
   * turn the progress bar off.
   */
  protected enum TicketPurchaseFragmentState {
    DEFAULT_STATE,
    PAYMENT_IN_PROGRESS_STATE,
    PAYMENT_IN_PROGRESS_WITH_PREREGISTERED_CARD_STATE,
    PREPARE_PURCHASE_IN_PROGRESS_STATE_SWISH,
    START_PURCHASE_IN_PROGRESS_STATE_SWISH, FINISH_STATE
  }

  private TicketTypesContainer ttContainer;
  private OnBimTicketPurchaseActivityFragmentListener listener;
  /**
   * Set in onActivityCreated and never null after that. It is the same list the adapter shows, so
   * reservations made on its elements are what the rows render and what the totals sum.
   */
  private ArrayList<TicketType> ticketTypeList = null;

  private Spinner creditCardSpinner;
  private Button buyTicketBtn;
  private View mRoot, activationWarning, returnTicketLayout;

  /**
   * Mirrors the checkbox. It doubles the shown count and price, halves the adapter's ticket cap
   * and is sent as a flag with every prepare request.
   */
  protected boolean returnTicketCheckBoxChecked;
  private CheckBox returnTicketCheckBox;
  private TextView returnTicketText;
  private TextView fromTextView;
  private TextView toTextView;
  private TextView nbrTicketView;
  private TextView totalPriceView;
  private ListView ticketTypeListView;

  private TicketPurchaseTypeListAdapter adapter;
  private TicketPurchaseFragmentState state = TicketPurchaseFragmentState.DEFAULT_STATE;
  /**
   * Upper bound handed to the adapter. It is halved to 5 when a return trip is chosen, since each
   * ticket then counts twice.
   */
  private static final int MAX_SINGLE_TICKETS = 10;

  /**
   * Running totals, rebuilt from ticketTypeList on every increase or decrease and read by
   * setPriceText and setButtonStatus.
   */
  private int nbrOfTickets = 0;
  private double sum = 0;
  /**
   * Email read from preferences when a payment is prepared; getEmailAtPreparePayment returns it.
   */
  private String mEmailSetAtPreparePayment;
  /**
   * Last prepare-payment reply, handed out through getData.
   */
  private PreparePayment preparePayment;

  /**
   * The values go into the arguments bundle under fixed keys, and the three getters below read
   * them back with the same keys.
   */
  public static TicketPurchaseFragment newInstance(TicketTypesContainer ttContainer, boolean isRegistered, String journeyTicketKey) {
    TicketPurchaseFragment instance = new TicketPurchaseFragment();

    Bundle args = new Bundle();
    args.putSerializable("TicketPurchaseFragment-TicketTypesContainer", ttContainer);
    args.putBoolean("TicketPurchaseFragment-registred-card", isRegistered);
    args.putString("TicketPurchaseFragment-journey-ticket-key", journeyTicketKey);
    instance.setArguments(args);

    return instance;
  }

  private TicketTypesContainer getTicketTypeContainer() {
    return (TicketTypesContainer) getArguments().getSerializable("TicketPurchaseFragment-TicketTypesContainer");
  }

  public boolean isRegistredCard() {
    return getArguments().getBoolean("TicketPurchaseFragment-registred-card");
  }

  /**
   * A missing key becomes an empty string, so requests never receive null for it.
   */
  private String getJtk() {
    String journeyTicketKey = getArguments().getString("TicketPurchaseFragment-journey-ticket-key");
    return journeyTicketKey == null ? "" : journeyTicketKey;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mRoot = inflater.inflate(R.layout.ticket_purchase_fragment, container, false);
    ttContainer = getTicketTypeContainer();

    fromTextView = (TextView) mRoot.findViewById(R.id.ticket_purchase_from_txt);
    fromTextView.setText(ttContainer.getTicketInfo().getFrom());

    toTextView = (TextView) mRoot.findViewById(R.id.ticket_purchase_to_txt);
    toTextView.setText(ttContainer.getTicketInfo().getTo());

    nbrTicketView = (TextView) mRoot.findViewById(R.id.ticket_purchase_number_of_tickets);
    totalPriceView = (TextView) mRoot.findViewById(R.id.ticket_purchase_total_price);
    ticketTypeListView = (ListView) mRoot.findViewById(R.id.ticket_purchase_ticket_type_list);
    buyTicketBtn = (Button) mRoot.findViewById(R.id.ticket_purchase_buy_button);
    creditCardSpinner = (Spinner) mRoot.findViewById(R.id.ticket_purchase_credit_card_spinner);

    buyTicketBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        buyTickets();
      }});

    activationWarning = mRoot.findViewById(R.id.ticket_purchase_activate_warning);
    returnTicketLayout = mRoot.findViewById(R.id.ticket_purchase_return_ticket_layout);
    returnTicketCheckBox = (CheckBox) mRoot.findViewById(R.id.ticket_purchase_return_ticket_checkbox);
    returnTicketText = (TextView) mRoot.findViewById(R.id.ticket_purchase_return_ticket_checkbox_text);
    
    // Exactly one of the activation warning and the return-trip layout is visible, chosen by
    // whether return tickets are enabled.
    activationWarning.setVisibility(ttContainer.getReturnTicketEnabled() ? View.GONE : View.VISIBLE);
    returnTicketLayout.setVisibility(ttContainer.getReturnTicketEnabled() ? View.VISIBLE : View.GONE);

    // The listeners are attached only when return tickets are enabled. Otherwise
    // returnTicketCheckBoxChecked keeps its initial false.
    if (ttContainer.getReturnTicketEnabled()) {
      returnTicketCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          returnTicketCheckBoxChecked = isChecked;
          setPriceText();
          adapter.setMaxAmountOfTickets(returnTicketCheckBoxChecked ? MAX_SINGLE_TICKETS / 2 : MAX_SINGLE_TICKETS);
        }
      });

      returnTicketText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Tapping the label toggles the checkbox, which fires the listener above and updates
          // price and cap.
          returnTicketCheckBox.toggle();
        }
      });
    }

    // Needs listener, which onAttach has already set by the time the view is created.
    fillCreditCardSpinner();

    return mRoot;
  }

  private void buyTickets() {
    // With no tickets chosen, an explanatory dialog is shown instead of starting a payment.
    if (nbrOfTickets < 1) {
      showDialog();
    } else {
      // The chosen entry is marked active and given to the host. An empty card type marks the "new
      // card" entry that fillCreditCardSpinner puts first. Any other non-Swish type is a
      // registered card that the host handles.
      CreditCardInfo item = (CreditCardInfo) creditCardSpinner.getSelectedItem();
      item.setActive(true);
      listener.setActiveCreditCardInfo(item);
      if (item.getCreditCardType().equals(getActivity().getString(R.string.swish))) {
        prepareSwishPayment();
      } else if (item.getCreditCardType().isEmpty()) {
        preparePaymentNewCardExe();
      } else {
        listener.onFinish(FinishMsgId.TICKET_PURCHASE_WITH_REGISTRED_CARD);
      }
    }
  }

  private void prepareSwishPayment() {
    // The state is set before the request so the reply in onData is treated as a Swish
    // preparation. If the Swish app is missing, the user is sent to the store instead.
    state = TicketPurchaseFragmentState.PREPARE_PURCHASE_IN_PROGRESS_STATE_SWISH;
    if (SwishHelper.isSwishAppInstalled(getActivity())) {
      // compute also turns the progress bar on and refreshes mEmailSetAtPreparePayment before the
      // request uses it.
      TicketsToBuy ttb = new TicketsToBuy().compute();
      ServerCommunicator.getInstance().preparePaymentAsync(ttb.appId, ttb.guid, mEmailSetAtPreparePayment, getJtk(),
          ttb.stringSum, ttb.ticketCount, returnTicketCheckBoxChecked, true, this, getActivity().getResources().openRawResource(R.raw.keystore));

    } else {
      SwishHelper.redirectToGooglePlay(getActivity());
    }
  }

  /**
   * Second Swish step, called from onData once the preparation is registered. Its reply arrives in
   * START_PURCHASE_IN_PROGRESS_STATE_SWISH and carries the token that is passed to the Swish app.
   */
  private void startSwishPayment(String transactionId) {
    listener.enableProgressBarWithDelay(true);
    state = TicketPurchaseFragmentState.START_PURCHASE_IN_PROGRESS_STATE_SWISH;
    ServerCommunicator.getInstance().payWithSwish(PrefUtil.getApplicationAppidPref(getActivity()),
        PrefUtil.getApplicationGuidPref(getActivity()), transactionId, this, getActivity().getResources().openRawResource(R.raw.keystore));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHasOptionsMenu(true);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // The menu is cleared first so repeated prepare calls do not stack duplicate items.
    menu.clear();
    MenuInflater inflater = new MenuInflater(getSherlockActivity());
    inflater.inflate(R.menu.purchase_ticket_types_menu, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean returnValue = false;
    switch (item.getItemId()) {
    case R.id.ic_information:
      showInfoDialog(ttContainer.getCustomerInformation());
      returnValue = true;
      break;
    default:
      returnValue = super.onOptionsItemSelected(item);
    }
    return returnValue;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // A null list from the container is replaced by an empty one, so the adapter and the summing
    // loops never see null. The adapter gets this fragment as its increase/decrease listener.
    ticketTypeList = getTicketTypeContainer().getTicketTypeList();
    if (ticketTypeList == null) {
      ticketTypeList = new ArrayList<TicketType>();
    }

    adapter = new TicketPurchaseTypeListAdapter(getActivity(), R.layout.ticket_purchase_ticket_type_row, ticketTypeList, this);
    ticketTypeListView.setAdapter(adapter);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Marks the fragment finished so late server callbacks skip dialogs and further steps.
    state = TicketPurchaseFragmentState.FINISH_STATE;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    try {
      // The host must implement the listener interface; otherwise a ClassCastException with a
      // readable message is thrown.
      listener = (OnBimTicketPurchaseActivityFragmentListener)activity;
    } catch (final ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnBimActivityFragmentListener");
    }
  }

  @Override
  public void onIncrease(int position) {
    // Reserves one ticket on the row, then recomputes both totals over all rows instead of
    // adjusting them. For example, rows holding 2 tickets at 60 total and 1 at 50 give sum 110 and
    // count 3.
    ticketTypeList.get(position).reservTicketForPurchase();
    sum = 0;
    nbrOfTickets = 0;
    for (int i = 0; i < ticketTypeList.size(); i++) {
      sum += ticketTypeList.get(i).getTotalPrice();
      nbrOfTickets += ticketTypeList.get(i).getNumberOfTickets();
    }
    setPriceText();
    setButtonStatus(nbrOfTickets);
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onDecrease(int position) {
    // Mirror of onIncrease: releases one ticket on the row and rebuilds both totals from scratch.
    ticketTypeList.get(position).removeReservedTicket();
    sum = 0;
    nbrOfTickets = 0;
    for (int i = 0; i < ticketTypeList.size(); i++) {
      sum += ticketTypeList.get(i).getTotalPrice();
      nbrOfTickets += ticketTypeList.get(i).getNumberOfTickets();
    }
    setPriceText();
    setButtonStatus(nbrOfTickets);
    adapter.notifyDataSetChanged();
  }

  protected void getSum() {
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reapplies the texts and the button state from the current totals. Initially that shows 0
    // tickets and a disabled buy button.
    setPriceText();
    setButtonStatus(nbrOfTickets);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only a successful Swish result completes the purchase; other results are ignored here.
    if (requestCode == START_SWISH_ACTIVITY && resultCode == android.app.Activity.RESULT_OK) {
      listener.onFinish(FinishMsgId.TICKET_PURCHASE_PREPARE_PAYMENT_WITH_SWISH_OK);
    }
  }

  @Override
  public void onError(SHError error) {
    // The progress bar is turned off for every error. The dialog is shown only while the fragment
    // is alive, and either button reports ON_ERROR to the host. Exceptions go to analytics instead
    // of propagating.
    try {
      listener.enableProgressBar(false);
      if (state != TicketPurchaseFragmentState.FINISH_STATE) {
        final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(error.getLabel(), error.getDetailLabel(), R.string.dialog_default_ok, 0);
        dialog.setCallback(new BimDialogFragmentListener() {
          @Override
          public void onPositiveButton() {
            dialog.dismiss();
            listener.onFinish(FinishMsgId.ON_ERROR);
          }

          @Override
          public void onNegativeButton() {
            dialog.dismiss();
            listener.onFinish(FinishMsgId.ON_ERROR);
          }

          @Override
          public void onDismiss() {
          }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "");
      }
    } catch (Exception e) {
      AnalyticsTracker.getInstance().reportException(e);
    }
  }

  @Override
  public void onData(Object data, Object extraData) {
    try {
      // Every reply turns the delayed progress bar off before it is handled.
      listener.enableProgressBarWithDelay(false);
      if (state != TicketPurchaseFragmentState.FINISH_STATE && data != null) {
        // The three prepare states share this branch because each reply is a PreparePayment.
        if (state == TicketPurchaseFragmentState.PAYMENT_IN_PROGRESS_STATE || state == TicketPurchaseFragmentState.PAYMENT_IN_PROGRESS_WITH_PREREGISTERED_CARD_STATE
            || state == TicketPurchaseFragmentState.PREPARE_PURCHASE_IN_PROGRESS_STATE_SWISH) {
          preparePayment = (PreparePayment)data;
          // For a registered reply, the transaction id is stored in preferences and the database
          // before the next step. Otherwise the host is told that the user is unregistered.
          if (preparePayment.isRegistered()) {
            PrefUtil.setTransactionId(getActivity(), ((PreparePayment)data).getTransactionId());
            FetchedTicketsHandler.getInstance(getActivity()).addTransactionIdToDB(((PreparePayment)data).getTransactionId());
            if (state == TicketPurchaseFragmentState.PREPARE_PURCHASE_IN_PROGRESS_STATE_SWISH) {
              startSwishPayment(((PreparePayment)data).getTransactionId());
            } else if (state == TicketPurchaseFragmentState.PAYMENT_IN_PROGRESS_STATE) {
              listener.onFinish(FinishMsgId.TICKET_PURCHASE_PREPARE_PAYMENT_OK);
            } else {
              listener.onFinish(FinishMsgId.TICKET_PURCHASE_PREPARE_PAYMENT_WITH_PREREGISTERED_CARD_OK);
            }
          } else {
            listener.onPurchaseWithUnregisteredUser();
          }
        } else if (state == TicketPurchaseFragmentState.START_PURCHASE_IN_PROGRESS_STATE_SWISH) {
          // The Swish reply's token is passed along with START_SWISH_ACTIVITY, so the app's result
          // returns to onActivityResult.
          SwishHelper.startSwish(this, ((SwishPayment)data).getPaymentRequestToken(), START_SWISH_ACTIVITY);
        }
      }
    } catch (Exception e) {
      AnalyticsTracker.getInstance().reportException(e);
    }
  }

  private void preparePaymentNewCardExe() {
    state = TicketPurchaseFragmentState.PAYMENT_IN_PROGRESS_STATE;
    listener.enableProgressBar(true);
    int length = ticketTypeList.size();
    String appId = PrefUtil.getApplicationAppidPref(getActivity());
    String guid = PrefUtil.getApplicationGuidPref(getActivity());
    mEmailSetAtPreparePayment = PrefUtil.getEmailPref(getActivity());
    InputStream keyStoreStrem = getActivity().getResources().openRawResource(R.raw.keystore);
    // The local sum shadows the field and is rebuilt from the list.
    double sum = 0;
    for (int i = 0; i < length; i++) {
      sum += ticketTypeList.get(i).getTotalPrice();
    }

    // When the total is zero, no request is sent.
    if (sum != 0) {
      // Keeps only the digits before the decimal point, so 240.0 becomes "240" and 99.5 becomes
      // "99". The return flag is sent separately, and the sum is not doubled here.
      String stringSum = Double.toString(sum).replace(',', '.').split("\\.")[0];
      // One count per ticket type in list order, for example ["2","0","1"].
      String[] ticketCount = new String[length];
      for (int i = 0; i < length; i++) {
        ticketCount[i] = Integer.toString(ticketTypeList.get(i).getNumberOfTickets());
      }
      ServerCommunicator.getInstance().preparePaymentAsync(appId, guid, mEmailSetAtPreparePayment, getJtk(),
          stringSum, ticketCount, returnTicketCheckBoxChecked, false, this, keyStoreStrem);
    }
  }

  /**
   * Uses the card hash the host reports as active. The reply is handled in onData under
   * PAYMENT_IN_PROGRESS_WITH_PREREGISTERED_CARD_STATE.
   */
  private void preparePaymentWithPreregisteredCreditCardExe(String panHash, boolean canPurchaseRegisteredCard) {
    state = TicketPurchaseFragmentState.PAYMENT_IN_PROGRESS_WITH_PREREGISTERED_CARD_STATE;
    TicketsToBuy ttb = new TicketsToBuy().compute();
    ServerCommunicator.getInstance().preparePaymentWithPreRegisteredCreditcard(ttb.appId, ttb.guid, mEmailSetAtPreparePayment, getJtk(), ttb.stringSum,
        ttb.ticketCount, panHash, returnTicketCheckBoxChecked, this, getActivity().getResources().openRawResource(R.raw.keystore));
  }

  /**
   * Posting OUTH_OK here defers the preparation to this handler, which runs on the looper of the
   * thread that created the fragment.
   */
  @SuppressLint("HandlerLeak")
  Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case OUTH_OK:
        preparePaymentWithPreregisteredCreditCardExe(listener.getActiveCardhash(), false);
        break;
      }
      super.handleMessage(msg);
    }
  };

  @Override
  public void onCancel() {
  }

  @Override
  public void onMessage(int what) {
    // Only the value 1 starts the preregistered-card preparation; other values are ignored.
    if (1 == what) {
      mHandler.sendEmptyMessage(OUTH_OK);
    }
  }

  @Override
  public Object getData() {
    return preparePayment;
  }

  private void showDialog() {
    final BimOkDialogFragment dialog = BimOkDialogFragment.newInstance(R.string.ticket_purchase_dialog_title_str, R.string.ticket_purchase_dialog_boody_str,
        R.string.dialog_ok_label);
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
    dialog.show(getActivity().getSupportFragmentManager(), "fire Tickets");
  }

  /**
   * Puts a "new card" entry with an empty type and inactive flag at index 0 and the Swish entry at
   * index 1, ahead of the host's registered cards, which therefore start at index 2.
   */
  private void fillCreditCardSpinner() {
    ArrayList<CreditCardInfo> list = listener.getPanHash();
    int index = 0;
    CreditCardInfo newCardInfo = new CreditCardInfo();
    newCardInfo.setTransactionId("");
    newCardInfo.setActive(false);
    newCardInfo.setCreditCardMaskedNumber(getString(R.string.ticket_purchase_new_credit_card_number));
    newCardInfo.setName(getString(R.string.ticket_purchase_new_credit_card_name));
    newCardInfo.setCreditCardType("");
    list.add(0, newCardInfo);
    list.add(1, SwishHelper.getSwishCreditCardInfo(getActivity()));

    CreditCardSpinnerAdapter adapter = new CreditCardSpinnerAdapter(getActivity(), R.layout.ticket_purchase_credit_card_view, R.layout.ticket_purchase_credit_card_dropdown_view,
        R.id.ticket_purchase_credit_card_row_name, list);
    creditCardSpinner.setAdapter(adapter);
    // the last active card is preselected
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i).isActive()) {
        index = i;
      }
    }

    // Swish at index 1 is preselected when it is installed and was used last, overriding the
    // active card.
    if (SwishHelper.isSwishAppInstalled(getActivity()) && SwishHelper.wasLastPaymentSwish(getActivity())) {
      creditCardSpinner.setSelection(1);
    } else {
      creditCardSpinner.setSelection(index);
    }
  }

  /**
   * Buying needs at least one ticket. The return option is disabled above 5 tickets because a
   * return trip doubles the count against the cap of 10. The label turns plural for more than one
   * ticket.
   */
  private void setButtonStatus(int nbrOfTickets) {
    buyTicketBtn.setEnabled(nbrOfTickets > 0);
    returnTicketCheckBox.setEnabled(nbrOfTickets <= getMaxTicketsWithReturn());
    returnTicketText.setEnabled(nbrOfTickets <= getMaxTicketsWithReturn());
    if (nbrOfTickets > 1) {
      returnTicketText.setText(R.string.ticket_purchase_return_trip_text_plural);
    } else {
      returnTicketText.setText(R.string.ticket_purchase_return_trip_text_singular);
    }
  }

  private int getMaxTicketsWithReturn() {
    return MAX_SINGLE_TICKETS / 2;
  }

  private void setPriceText() {
    // Doubles both the count and the price for a return ticket, e.g. 3 tickets costing 120 become
    // 6 tickets and 240. The total keeps its integer part, as the amount sent to the server does.
    int numberOfTickets = nbrOfTickets * (returnTicketCheckBoxChecked ? 2 : 1);
    nbrTicketView.setText(String.valueOf(numberOfTickets) + " " + getString(numberOfTickets == 1 ? R.string.number_of_singular : R.string.number_of_plural));

    // The cast drops the fraction, like the sum sent to the server.
    int priceSum = (int) (sum * (returnTicketCheckBoxChecked ? 2 : 1));
    totalPriceView.setText(String.valueOf(priceSum) + " " + getString(R.string.swedish_curency));
  }

  /**
   * Resumes the chosen payment after re-registration with the same dispatch as buyTickets. It does
   * not mark the entry active, and a registered card reports a different finish id.
   */
  public void onUserReregistered() {
    CreditCardInfo item = (CreditCardInfo) creditCardSpinner.getSelectedItem();
    if (getString(R.string.swish).equals(item.getCreditCardType())) {
      prepareSwishPayment();
    } else if ("".equals(item.getCreditCardType())) {
      preparePaymentNewCardExe();
    } else {
      listener.onFinish(FinishMsgId.TICKET_PURCHASE_RESET_SAVED_CREDITCARD_AUTHENTICATION);
    }
  }

  /**
   * Gathers the request parameters for the Swish and preregistered-card paths. compute also turns
   * the progress bar on and updates the stored email, then returns itself for chaining.
   */
  private class TicketsToBuy {
    private String[] ticketCount;
    private String stringSum;
    private String guid;
    private String appId;

    public TicketsToBuy compute() {
      listener.enableProgressBar(true);
      int length = ticketTypeList.size();
      appId = PrefUtil.getApplicationAppidPref(getActivity());
      guid = PrefUtil.getApplicationGuidPref(getActivity());
      mEmailSetAtPreparePayment = PrefUtil.getEmailPref(getActivity());
      double sum = 0;

      ticketCount = new String[length];
      for (int i = 0; i < length; i++) {
        TicketType type = ticketTypeList.get(i);
        sum += type.getTotalPrice();
        ticketCount[i] = Integer.toString(type.getNumberOfTickets());
      }

      // The same truncation as preparePaymentNewCardExe, for example 150.0 becomes "150".
      stringSum = Double.toString(sum).replace(',', '.').split("\\.")[0];
      return this;
    }
  }

  public String getEmailAtPreparePayment() {
    return mEmailSetAtPreparePayment;
  }

  /**
   * Shows the container's customer information in a dialog tagged "info".
   */
  private void showInfoDialog(String customerInformation) {
    BimDialogFragment dialog = BimDialogFragment.newInstance(R.string.ticket_purchase_info_dialog_title, customerInformation, android.R.string.ok, 0);

    dialog.show(getFragmentManager(), CUSTOMER_INFORMATION_FRAGMENT);
  }
}
