/*
 * Shows one ticket as a two-sided card that flips on double tap: the front carries the ticket
 * type, price, zones, validity times, a countdown circle and a template animation, and the back
 * carries a zone list, an Aztec image and the ticket id. Timer, tick-service and template-service
 * callbacks do no work themselves; they post message codes to a single Handler, and every send
 * first removes any pending message with the same code, so at most one of each is queued. onStart
 * starts the countdown and the per-tick subscription, while onTick reschedules itself at each full
 * minute to refresh the clock label. onResume and onMadeActive show a pulsing "just activated"
 * frame for a configured window after activation. When the circle timer ends, or the template
 * service reports a consumed ticket, the fragment moves to CONSUMED, marks the ticket consumed and
 * switches its views to the expired look.
 */
package se.cytatia.bim.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import se.cytatia.bim.BimResourceLookup;
import se.cytatia.bim.OnFragmentActivityListener;
import se.cytatia.bim.R;
import se.cytatia.bim.adapter.TicketZoneAdapter;
import se.cytatia.bim.animation.AnimationFactory;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.service.OnTemplateStateChange;
import se.cytatia.bim.service.OnTimerService;
import se.cytatia.bim.service.TemplateHandler;
import se.cytatia.bim.service.TimeTicker;
import se.cytatia.bim.ticket.AztecImageView;
import se.cytatia.bim.ticket.DestinationTextView;
import se.cytatia.bim.ticket.OnBimTimer;
import se.cytatia.bim.ticket.TextViewStrokeCustom;
import se.cytatia.bim.ticket.TicketTemplateAnimationView;
import se.cytatia.bim.ticket.TicketValidTimerView;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.DateTimeUtil;
import se.cytatia.bim.util.GUIUtils;
import se.cytatia.bim.util.PrefUtil;

/**
 * The one-argument constructor sets only a field, not the argument bundle, so a fragment the
 * framework recreates through the no-argument constructor starts with the animation not paused.
 */
@SuppressLint("ValidFragment")
public class TicketFragment extends SuperFragment implements OnTemplateStateChange, OnTimerService, OnBimTimer {

    private static final String TAG = "TicketFragment";
    private static final boolean DEBUG = false;

    /**
     * Message codes for MyHandler; each selects one branch of the switch in handleMessage.
     */
    protected static final int ON_TIMER_ELAPSED = 4370;
    protected static final int UPDATE_TIMER_AND_RECALCULATE = 4371;
    protected static final int SUBSCRIBE_ON_TICK = 4372;
    protected static final int TIMER_TICKET_VALID_TIME_CALC = 513;
    protected static final int START_TEMPLATE_ANIMATION = 8468;
    protected static final int UPDATE_TEMPLATE_LOCAL_TIME = 8470;
    protected static final int ON_ANIMATION_TIMER_ELAPSED = 8471;
    /**
     * Paused on a flip to the back, on onMadeInactive and on the first valid-time tick if
     * requested; stopped when the animation timer elapses.
     */
    protected TicketTemplateAnimationView ticketTemplateAnimationView = null;
    protected TextViewStrokeCustom textViewStrokeCustom = null;
    private TextView ticket_price_txt;
    private TextView ticket_item_nr_txt;
    private DestinationTextView from_txt;
    private DestinationTextView to_txt;
    private TextView ticket_type_txt;
    // current time displayed below arrow animation
    private TextView currentSystemTimeTextView;
    private TicketValidTimerView circleView;
    private ViewAnimator viewAnimator;
    /**
     * Set on the first valid-time tick so that the start-paused flag is applied to the template
     * animation exactly once, not on every tick.
     */
    private boolean hasSetInitialAnimationState;
    private OnFragmentActivityListener listener;
    /**
     * The handler keeps only a weak reference, so delayed messages (up to a minute for the clock
     * label) do not keep a destroyed fragment reachable.
     */
    private final MyHandler mHandler = new MyHandler(this);
    private AztecImageView mAztecImageView;
    /**
     * Comes from the one-argument constructor and is read only by the first
     * TIMER_TICKET_VALID_TIME_CALC message.
     */
    private boolean animationPausedAtStart;
    /**
     * ACTIVE until the timer elapses or the ticket is consumed; in CONSUMED the tick handler only
     * advances the circle's physics instead of recomputing the remaining time.
     */
    private TicketFragmentState state;
    // If the dates in the ticket and the server does not match
    private static boolean mClockNotTrusted;

    private Ticket ticket;
    /**
     * True while the pulsing animation runs on statusFrame; it stops a second animation from being
     * started and tells the tick handler that there is one to stop.
     */
    private boolean mAnimatingStatusFrame;
    private View statusFrame;
    /**
     * Server UTC milliseconds after which the pulse is stopped: activation time plus the
     * configured window in seconds times 1000.
     */
    private long mTimeToStopJustActivatedAnimation;
    private View mRoot;
    private LinearLayout ticketTimeLayoutView;

    protected enum TicketFragmentState {
        ACTIVE, CONSUMED
    }

    /**
     * Used by the framework on recreation; the animation then starts unpaused.
     */
    public TicketFragment() {
        state = TicketFragmentState.ACTIVE;
        animationPausedAtStart = false;
    }

    public TicketFragment(boolean pauseAnimationAtStart) {
        state = TicketFragmentState.ACTIVE;
        animationPausedAtStart = pauseAnimationAtStart;
    }

    /**
     * Ticket and count go into the argument bundle so they survive recreation; the animation flag
     * goes only to the constructor. The count string is shown unchanged on the front.
     */
    public static TicketFragment newInstance(Ticket ticket, String nbrOfTickets, boolean animation) {
        TicketFragment fragment = new TicketFragment(animation);
        Bundle args = new Bundle();

        args.putSerializable("TicketFragment-Ticket", ticket);
        args.putString("TicketFragment-nbr-of-tickets", nbrOfTickets);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Requires creation through newInstance; without arguments there is no bundle to read.
     */
    private Ticket getTicket() {
        return (Ticket) getArguments().getSerializable("TicketFragment-Ticket");
    }

    private String getNbrOfTickets() {
        return getArguments().getString("TicketFragment-nbr-of-tickets");
    }

    public TicketTemplateAnimationView getTicketArrowAnimationView() {
        return ticketTemplateAnimationView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration failures are reported and swallowed, so the fragment is still created; the
        // registration is undone in ticketNotValid and onDestroy.
        try {
            TemplateHandler.getInstance(getActivity())
                    .registerForTemplateStatusChange(this);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().reportException(e);
        }
    }

    @SuppressLint("NewApi")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root holds the view animator plus the template animation, stroke text and clock
        // views, which are looked up through mRoot further down.
        mRoot = inflater.inflate(R.layout.ticket_main, container, false);

        // Cached in a field because the handler, the callbacks and mapTicketFrontView all read it.
        ticket = getTicket();
        viewAnimator = (ViewAnimator) mRoot.findViewById(R.id.viewFlipper);

        // Inflated without a parent because it is added to the animator below, as child 0, with
        // the back view as child 1; flipTransition swaps between these two.
        View view = inflater.inflate(R.layout.ticket_front_view, null, false);
        // Setting the correct background depending on ticket type
        View mainlayout = view.findViewById(R.id.ticket_front_view_main_layout);
        if (mainlayout != null) {
			// The ticket type specifies if the ticket is a child or adult
			// ticket.
            if (ticket.getTypeIconId() == 2) {
                mainlayout.setBackgroundResource(R.drawable.child_ticket_bg);
            } else {
                mainlayout.setBackgroundResource(R.drawable.ticket_bg);

            }
        }

        ticketTimeLayoutView = (LinearLayout) view.findViewById(R.id.ticket_front_ticket_time_layout);

        statusFrame = view.findViewById(R.id.ticket_front_view_status_frame);
        circleView = (TicketValidTimerView) view.findViewById(R.id.ticket_front_remaining_circle_clock);
        // Makes this fragment the timer view's callback listener; its elapsed callbacks then reach
        // the handler through onElapsedTime and onElapsedAnimationTime.
        circleView.setCalbackListener(this);

        View backView = inflater.inflate(R.layout.ticket_back_view, null, false);

        // Filled before the touch listeners are set and before it is added to the animator.
        setBackViewData(backView);

        // On double tap switch to back view layout
        addDoubleTapListeners(view, backView);

        viewAnimator.addView(view);
        viewAnimator.addView(backView);

        ticketTemplateAnimationView = (TicketTemplateAnimationView) mRoot
                .findViewById(R.id.ticket_front_ticket_template_animation_view);

        textViewStrokeCustom = (TextViewStrokeCustom) mRoot
                .findViewById(R.id.ticket_front_ticket_animation_textviewstrokecustom);
        textViewStrokeCustom.setTicketId(ticket.getTicketId());

        currentSystemTimeTextView = (TextView) mRoot
                .findViewById(R.id.ticket_front_ticket_animation_curent_time);

        // Must run after currentSystemTimeTextView is found, because it sets that view's typeface.
        mapTicketFrontView(view);

        // Fills the clock label right away and schedules the next refresh for the next full
        // minute.
        onTick();

        // On phones, hide less important information depending on screen density
        if (!GUIUtils.isTablet(getActivity())) {
            // Thresholds apply only on phones: at density 0.75 both blocks below run, at 1.33 only
            // the second runs, and at 1.5 or more nothing is hidden.
            float density = getActivity().getResources().getDisplayMetrics().density;
            // Low density: just keep the essential information.
            if (density < 1.0f) {
                View ticketFromLabel = view
                        .findViewById(R.id.ticket_front_ticket_from_label);
                ticketFromLabel.setVisibility(View.GONE);
                View ticketToLabel = view
                        .findViewById(R.id.ticket_front_ticket_to_label);
                ticketToLabel.setVisibility(View.GONE);
                View ticketValidLabel = view
                        .findViewById(R.id.ticket_front_valid_label);
                ticketValidLabel.setVisibility(View.GONE);
                view.findViewById(R.id.ticket_front_valid_label).setVisibility(
                        View.GONE);
                view.findViewById(
                        R.id.ticket_front_ticket_footnote_include_view)
                        .setVisibility(View.GONE);
            }

            // Hides a subset of what the block above hides, so for density below 1.0 these views
            // are simply hidden twice.
            if (density < 1.5d) {
                view.findViewById(R.id.ticket_front_valid_label).setVisibility(
                        View.GONE);
                view.findViewById(
                        R.id.ticket_front_ticket_footnote_include_view)
                        .setVisibility(View.GONE);
            }

        }

        return mRoot;
    }

    /**
     * Setting all listeners to display the back view on a double tap.
     *
     * @param view     Front view.
     * @param backView Back view
     */
    private void addDoubleTapListeners(View view, final View backView) {
        // Ticket front view double tap listener
        final GestureDetector gestureDetectorTicketFront = new GestureDetector(
                getActivity(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The front is about to be hidden, so the template animation is paused before the
                // flip starts.
                ticketTemplateAnimationView.pauseAnimation(true);
                AnimationFactory.flipTransition(viewAnimator,
                        AnimationFactory.FlipDirection.LEFT_RIGHT);
                return true;
            }

            // Returning true on down keeps the detector receiving the rest of the gesture;
            // returning false would drop the later events and no double tap would ever be seen.
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector's result is returned so that consumed events are not passed on to
                // the view.
                return gestureDetectorTicketFront.onTouchEvent(event);
            }
        });

        // Ticket back view double tap listener
        final GestureDetector gestureDetectorTicketBack = new GestureDetector(
                getActivity(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Flips back to the front; the animation was paused on the way to the back and is
                // resumed below.
                AnimationFactory.flipTransition(viewAnimator,
                        AnimationFactory.FlipDirection.LEFT_RIGHT);
                // Waits 400 ms and then queues the resume 500 ms later, so the animation restarts
                // roughly 900 ms after the tap; removing the pending message first means quick
                // repeated taps leave only one resume queued.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TicketFragment.this.mHandler.removeMessages(START_TEMPLATE_ANIMATION);
                        TicketFragment.this.mHandler.sendEmptyMessageDelayed(START_TEMPLATE_ANIMATION, 500);
                    }
                }, 400);
                return true;
            }

            // Same reason as on the front: without true on down the double tap is never detected.
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });
        backView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetectorTicketBack.onTouchEvent(event);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

	/**
	 * Fills the front view from the cached ticket field, so onCreateView must set that field
	 * first; text fields get an OCR typeface loaded from the app assets and labels get an Arial
	 * one.
	 */
	private void mapTicketFrontView(View view) {

		// Load the OCR font from the assets and assign it to specific
		// text fields.
        Typeface ocr = Typeface.createFromAsset(getResources().getAssets(),
                "fonts/ocrb.ttf"); //$NON-NLS-1$

        ((ImageView) view
                .findViewById(R.id.ticket_front_ticket_type_ticket_icon))
                .setImageResource(BimResourceLookup.getResIdForTicketType(ticket
                        .getTypeIconId()));
        ticket_type_txt = (TextView) view
                .findViewById(R.id.ticket_front_ticket_type_ticket_type);
        ticket_type_txt.setTypeface(ocr);
        // The translated type name is upper-cased with the device's default locale.
        ticket_type_txt.setText(Localizer.translateTicketTypeName(ticket.getType()).toString().toUpperCase(Locale.getDefault()));
        ticket_type_txt = (TextView) view
                .findViewById(R.id.ticket_front_ticket_type_ticket_travel_type);
        ticket_type_txt.setTypeface(ocr);

        ticket_item_nr_txt = (TextView) view
                .findViewById(R.id.ticket_front_ticket_type_ticket_item_number);
        ticket_item_nr_txt.setTypeface(ocr);
        ticket_item_nr_txt.setText(getNbrOfTickets());

        ticket_price_txt = (TextView) view
                .findViewById(R.id.ticket_front_ticket_type_ticket_price);
        ticket_price_txt.setTypeface(ocr);
        // Decimal comma becomes a dot and a currency suffix is appended, so a price of "25,00" is
        // shown as "25.00 KR".
        ticket_price_txt.setText(ticket.getPrice().replace(',', '.')
                + " KR"); //$NON-NLS-1$

        from_txt = (DestinationTextView) view
                .findViewById(R.id.ticket_front_ticket_from_txt);
        from_txt.setTypeface(ocr);
        from_txt.setDestinationText(ticket.getFrom(), ticket.getFromBigZone());

        to_txt = (DestinationTextView) view
                .findViewById(R.id.ticket_front_ticket_to_txt);
        to_txt.setTypeface(ocr);
        to_txt.setDestinationText(ticket.getTo(), ticket.getToBigZone());

        // The ferry icon is optional in the layout; INVISIBLE keeps its space reserved when the
        // ticket is not a ferry ticket.
        View ferryIcon = view.findViewById(R.id.ticket_front_ferry_icon);
        if (ferryIcon != null) {
            ferryIcon.setVisibility(ticket.getIsFerry() ? View.VISIBLE : View.INVISIBLE);
        }

        Typeface arial = Typeface.createFromAsset(getResources().getAssets(),
                "fonts/arial.ttf"); //$NON-NLS-1$

        currentSystemTimeTextView.setTypeface(arial);
        TextView textView = ((TextView) view
                .findViewById(R.id.ticket_front_ticket_from_label));
        textView.setTypeface(arial);
        TextView toLabel = ((TextView) view
                .findViewById(R.id.ticket_front_ticket_to_label));
        toLabel.setTypeface(arial);
        TextView validLabel = ((TextView) view
                .findViewById(R.id.ticket_front_valid_label));
        validLabel.setTypeface(arial);

		// Old format tickets have their times rendered without time zone.
        String fromTime;
        String toTime;
        // Old-format tickets use timestamps without a zone, formatted as they are; new-format ones
        // hold UTC and are converted to server local time, matching how the handler picks its
        // current time.
        if (ticket.isOldTimeFormat()) {
            long activationTimeStamp = ticket.getOldFormatActivationTimeStamp();
            long activationEndTimeStamp = ticket.getOldFormatActivationEndTimeStamp();
            fromTime = DateTimeUtil.getUnspecifiedTimeZoneDateTime(activationTimeStamp);
            toTime = DateTimeUtil.getUnspecifiedTimeZoneDateTime(activationEndTimeStamp);
        } else {
            // A new ticket format time is based on UTC timestamps, converted to server local time.
            long activationTimeStamp = ticket.getActivationTimeStampUtc();
            long activationEndTimeStamp = ticket.getActivationEndTimeStampUtc();
            fromTime = DateTimeUtil.getServerLocalDateTimeFromUtc(activationTimeStamp);
            toTime = DateTimeUtil.getServerLocalDateTimeFromUtc(activationEndTimeStamp);
        }

        TextView fromTV = (TextView) view
                .findViewById(R.id.ticket_front_ticket_from_valid_time);
        textView = ((TextView) view
                .findViewById(R.id.ticket_front_ticket_from_valid_time));
        textView.setTypeface(arial);
        fromTV.setTypeface(arial);
        fromTV.setText(fromTime);

        TextView toTV = (TextView) view
                .findViewById(R.id.ticket_front_ticket_to_valid_time);
        textView = ((TextView) view
                .findViewById(R.id.ticket_front_ticket_from_valid_time));
        textView.setTypeface(arial);
        toTV.setTypeface(arial);
        toTV.setText(toTime);

        // Set a nicer font for the customer service telephone number.
        TextView tel = ((TextView) view
                .findViewById(R.id.ticket_front_ticket_cal_center_phonenumber));
        tel.setTypeface(arial);

    }

    /**
     * Sets the data for the back view ListView
     *
     * @param view
     */
    private void setBackViewData(View view) {
        ListView listview = (ListView) view
                .findViewById(R.id.ticket_back_zon_list);
        // Reads the ticket again from the arguments; this local hides the field of the same name.
        Ticket ticket = getTicket();

        TicketZoneAdapter adapter = new TicketZoneAdapter(getActivity(), R.layout.ticket_back_zone_row,
                ticket.getZoneList());
        listview.setAdapter(adapter);

        // The image bytes come from a shared default held by BimConstants, not from this ticket.
        byte[] aztec = BimConstants.getInstance().getDefaultAztec();

        mAztecImageView = (AztecImageView) view
                .findViewById(R.id.ticket_back_aztec_image);
        // Decoding without density scaling or dithering keeps the image's pixels as stored, which
        // matters for a code that must be scanned.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        opt.inDither = false;

        mAztecImageView
                .setImageBitmap(BitmapFactory.decodeByteArray(aztec, 0,
                        aztec.length, opt));

        Typeface ocr = Typeface.createFromAsset(getResources().getAssets(),
                "fonts/ocrb.ttf"); //$NON-NLS-1$

        TextView ticketIdView = (TextView) view
                .findViewById(R.id.ticket_back_ticket_id);
        ticketIdView.setTypeface(ocr);
        ticketIdView.setText(ticket.getTicketId());
    }

    /**
     * Self-rescheduling loop: the UPDATE_TEMPLATE_LOCAL_TIME message calls onTick again. With a
     * seconds value of 17 the next update is queued 43 s, that is 43000 ms, later; with 0 it is a
     * full 60 s. Removing first keeps a single pending refresh when onResume also calls this.
     */
    public void onTick() {
		// Running once every minute, roughly
        int seconds = 60 - DateTimeUtil.getSeconds(updateTimeText()); // seconds until next full minute
        mHandler.removeMessages(UPDATE_TEMPLATE_LOCAL_TIME);
        mHandler.sendEmptyMessageDelayed(UPDATE_TEMPLATE_LOCAL_TIME, seconds * 1000);
    }

    /**
     * Takes the current server UTC time from the time keeper, writes it as server local time into
     * the clock label and returns the raw timestamp so onTick can find the next full minute;
     * package-private so the handler can call it.
     */
    long updateTimeText() {

        long wallClockTime = BimConstants.getInstance()
                .getTimeKeeper(getActivity()).getCurrentServerUtcTime();
        String timeText = DateTimeUtil.getServerLocalTimeFromUtc(wallClockTime);
        currentSystemTimeTextView.setText(timeText);
        return wallClockTime;
    }

    @Override
    public void onAttach(Activity activity) {
        // The containing activity must implement OnFragmentActivityListener; onStart, onDestroy
        // and OnTemplateStateChanged all call listener without a null check.
        super.onAttach(activity);
        try {
			// Make sure that container activity implement the call back
            // interface
            listener = (OnFragmentActivityListener) activity;

        } catch (ClassCastException e) {

            throw new ClassCastException(activity.toString()
                    + " must implement OnBimActivityFragmentListener");
        }

    }

    /**
     * Consumes the ticket: unregisters from template changes first so no new pattern arrives,
     * marks the ticket consumed, shows the expired overlay on the status frame, disables and
     * redraws the Aztec image, swaps the time layout background and removes the template from the
     * animation.
     */
    private void ticketNotValid() {
        // Stop the listening for pattern changes
        TemplateHandler.getInstance(getActivity())
                .removeForTemplateStatusChange(this);
        ticket.ticketConsumed(getActivity());

		// If the ticket is not valid change background.
        statusFrame.setBackgroundResource(R.drawable.skanetrafiken_ticket_expired_overlay);
        statusFrame.setVisibility(View.VISIBLE);
        if (mAztecImageView != null) {
            mAztecImageView.setDisabled(true);
            mAztecImageView.invalidate();
        }
		// Set the expired background on the time layout
        ticketTimeLayoutView.setBackgroundResource(R.drawable.ticket_template_remaining_time_expired_bg);
        ticketTemplateAnimationView.setNoTemplate();
        state = TicketFragmentState.CONSUMED;
    }

    @Override
    public void onElapsedTime() {
		// When the circle timer has elapsed end this fragment
        mHandler.removeMessages(ON_TIMER_ELAPSED);
        mHandler.sendEmptyMessage(ON_TIMER_ELAPSED);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Turned off again when a template state change arrives or in onDestroy.
        listener.enableProgressBar(true);
        mHandler.removeMessages(UPDATE_TIMER_AND_RECALCULATE);
        // Sets the circle's countdown at once and then subscribes to per-tick updates from
        // TimeTicker.
        mHandler.sendEmptyMessage(UPDATE_TIMER_AND_RECALCULATE);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listener.enableProgressBar(false);
        try {
            TimeTicker.getInstance(getActivity()).remove(this);
            TemplateHandler.getInstance(getActivity())
                    .removeForTemplateStatusChange(this);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().reportException(e);
        }
    }

    @Override
    public void OnTemplateStateChanged(TicketPattern pattern) {
        // Log an alarm if empty pattern
        if (pattern == null) {
            sendWhitePatternAlarm();
        }

        if (ticket.getStatus() == Ticket.TicketStatus.ACTIVE) {
            ticketTemplateAnimationView.setTemplate(pattern);
        } else if (ticket.getStatus() == Ticket.TicketStatus.CONSUMED) {
            mHandler.removeMessages(ON_TIMER_ELAPSED);
            mHandler.sendEmptyMessage(ON_TIMER_ELAPSED);
        }

        listener.enableProgressBar(false);
    }

    @SuppressLint("SimpleDateFormat")
    private void sendWhitePatternAlarm() {
        long timeElapsed = System.currentTimeMillis() - ticket.getActivationTimeStampUtc();
        String timeFormat = new SimpleDateFormat("mm:ss").format(new Date(timeElapsed)); //$NON-NLS-1$;
        String message = getActivity().getString(R.string.white_ticket_pattern_detected_message)
                + "\nTime since activation (Minutes:seconds): " + timeFormat; //$NON-NLS-1$
        String appid = PrefUtil.getApplicationAppidPref(getActivity());
        String guid = PrefUtil.getApplicationGuidPref(getActivity());
        InputStream input = getActivity().getResources().openRawResource(R.raw.keystore);
        ServerCommunicator.getInstance().logAlarmWarning(appid, guid, ticket.getTicketId(), message,
                input, new OnHttpModelControlListener() {

                    @Override
                    public void onError(SHError error) {
                        // If it fails it does not matter.
                    }

                    @Override
                    public void onData(Object data, Object cookie) {
                        // If it succeeds it does not matter.
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    @Override
    public void onResume() {
        // Each resume rechecks the just-activated window, tells the time keeper an event arrived
        // and restarts the minute loop for the clock label.
        super.onResume();
        maybeShowJustActivatedFrame();
        BimConstants.getInstance().getTimeKeeper(getActivity()).onEventReceived();

        onTick();
    }

    // If the ticket is deduced as just activated, show it
    private void maybeShowJustActivatedFrame() {
        long justActivatedTime = BimConstants.getInstance().getTimeToShowJustActivatedIndicationSecs(getActivity());
        if (mAnimatingStatusFrame) { stopTicketJustActivatedAnimation(); }

        if (!mAnimatingStatusFrame && justActivatedTime > 0) {
            long currentTime = BimConstants.getInstance().getTimeKeeper(getActivity()).deduceServerUTCTime(SystemClock.elapsedRealtime());
            // Get number of seconds since activation
            long timeSinceActivation = (currentTime - ticket.getActivationTimeStampUtc()) / 1000L;

            if (timeSinceActivation <= justActivatedTime) {
                // Just activated mode
                mTimeToStopJustActivatedAnimation = (justActivatedTime * 1000L) + ticket.getActivationTimeStampUtc();
                statusFrame.setBackgroundResource(R.drawable.skanetrafiken_ticket_just_activated_overlay);
                statusFrame.setVisibility(View.VISIBLE);
                animateTicketJustActivatedFrame();
            }
        }
    }

    /**
     * Clears the animation and hides the frame; both onResume and the tick handler rely on the
     * flag being reset here.
     */
    private void stopTicketJustActivatedAnimation() {
        statusFrame.clearAnimation();
        statusFrame.setVisibility(View.GONE);
        mAnimatingStatusFrame = false;
    }

    /**
     * Repeats forever in reverse mode, so the frame pulses back and forth until the tick handler
     * passes the stop time or maybeShowJustActivatedFrame is called again.
     */
    private void animateTicketJustActivatedFrame() {
        if (!mAnimatingStatusFrame) {
            mAnimatingStatusFrame = true;
            Animation animation = AnimationUtils
                    .loadAnimation(getActivity(), R.animator.ticket_just_activated_animation);
            animation.reset();
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            statusFrame.startAnimation(animation);
        }
    }

    @Override
    public void onElapsedAnimationTime() {
        mHandler.removeMessages(ON_ANIMATION_TIMER_ELAPSED);
        mHandler.sendEmptyMessage(ON_ANIMATION_TIMER_ELAPSED);
    }

    @Override
    public void onSecondTick(long timestampUTC) {
        mHandler.removeMessages(TIMER_TICKET_VALID_TIME_CALC);
        mHandler.sendEmptyMessage(TIMER_TICKET_VALID_TIME_CALC);
    }

    /**
     * Static nested class, so it holds no implicit reference to the fragment; messages that arrive
     * after the fragment is collected are ignored.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<TicketFragment> weakRef;

        public MyHandler(TicketFragment instance) {
            super();
            weakRef = new WeakReference<TicketFragment>(instance);
        }

        @Override
        public void handleMessage(Message msg) {

            TicketFragment fragmentInstance = weakRef.get();

            if (fragmentInstance != null) {

                switch (msg.what) {
                    case ON_TIMER_ELAPSED:
                        // Set before ticketNotValid so the next tick already takes the CONSUMED
                        // branch.
                        fragmentInstance.state = TicketFragmentState.CONSUMED;
                        fragmentInstance.ticketNotValid();
                        break;
                    case UPDATE_TIMER_AND_RECALCULATE:

                        // Current time in the ticket's own time base, so the remaining time
                        // compares like with like.
                        Long currentTimeInCorrectTimeZone = getCurrentServerTimeInCorrectTimeZone(fragmentInstance);
                        fragmentInstance.circleView.uppdateCountDownTime(fragmentInstance.ticket.getActivationValidTime(), fragmentInstance.ticket
                                .getRemainingActivationTime(currentTimeInCorrectTimeZone));

                        this.removeMessages(SUBSCRIBE_ON_TICK);
                        // Subscription runs as a separate message 1 ms later, after the circle
                        // already holds a current countdown; removing first avoids a double
                        // registration request.
                        this.sendEmptyMessageDelayed(SUBSCRIBE_ON_TICK, 1L);

                        break;
                    case SUBSCRIBE_ON_TICK:
                        try {
                            TimeTicker.getInstance(fragmentInstance.getActivity())
                                    .register(fragmentInstance);
                        } catch (Exception e) {
                            AnalyticsTracker.getInstance().reportException(e);
                        }
                        break;
                    case TIMER_TICKET_VALID_TIME_CALC:
                        Long currentServerDateTime = getCurrentServerTimeInCorrectTimeZone(fragmentInstance);

                        // Active tickets recompute the remaining time on each tick; consumed ones
                        // only advance the circle's physics.
                        if (fragmentInstance.state == TicketFragmentState.ACTIVE) {
                            fragmentInstance.circleView.uppdateCountDownTime(
                                    fragmentInstance.ticket.getActivationValidTime(),
                                    fragmentInstance.ticket.getRemainingActivationTime(currentServerDateTime));
                        } else {
                            fragmentInstance.circleView.updatePhysics();
                        }

                        // Redraws the circle on every tick whichever branch ran.
                        fragmentInstance.circleView.invalidate();

                        // Applies the start-paused flag on the first tick only; later ticks leave
                        // the pause state to flips and onMadeActive/onMadeInactive.
                        if (!fragmentInstance.hasSetInitialAnimationState) {
                            fragmentInstance.hasSetInitialAnimationState = true;
                            fragmentInstance.ticketTemplateAnimationView.pauseAnimation(
                                    fragmentInstance.animationPausedAtStart);
                        }

                        if (mClockNotTrusted) {
                            if (BimConstants.getInstance().getTimeKeeper(fragmentInstance.getActivity()).canClockBeTrusted()) {
                                // Clock is trusted again, stop this time
                                mClockNotTrusted = false;
                                // Update time label so it is displayed correctly in the ticket
                                fragmentInstance.updateTimeText();
                            }
                        }
                        // Checked on every tick, so the pulse ends within a tick after its stop
                        // time.
                        updateTicketJustActivatedAnimation(fragmentInstance);
                        break;
                    case UPDATE_TEMPLATE_LOCAL_TIME:
                        fragmentInstance.onTick();
                        break;
                    case ON_ANIMATION_TIMER_ELAPSED:
                        // Unsubscribing stops the per-tick messages until onStart subscribes
                        // again.
                        fragmentInstance.ticketTemplateAnimationView.stopAnimation();
                        TimeTicker.getInstance(fragmentInstance.getActivity()).remove(fragmentInstance);
                        break;
                    case START_TEMPLATE_ANIMATION:
                        fragmentInstance.ticketTemplateAnimationView.pauseAnimation(false);
                        break;
                }
            }
            super.handleMessage(msg);
        }

        /**
         * Old-format tickets use server local time and new-format ones UTC, the same split
         * mapTicketFrontView uses when showing the validity times.
         */
        Long getCurrentServerTimeInCorrectTimeZone(TicketFragment fragmentInstance) {
            Long currentTimeInCorrectTimeZone;
            if (fragmentInstance.ticket.isOldTimeFormat()) {
                currentTimeInCorrectTimeZone = BimConstants.getInstance().getTimeKeeper(fragmentInstance.getActivity()).getCurrentServerLocalTime();
            } else {
                currentTimeInCorrectTimeZone = BimConstants.getInstance().getTimeKeeper(fragmentInstance.getActivity()).getCurrentServerUtcTime();
            }
            return currentTimeInCorrectTimeZone;
        }

        /**
         * Stops the pulse only while it is running and once server UTC time is past the stored
         * stop time.
         */
        private void updateTicketJustActivatedAnimation(TicketFragment fragmentInstance) {
            long nowUTC = BimConstants.getInstance().getTimeKeeper(fragmentInstance.getActivity()).getCurrentServerUtcTime();
            if (fragmentInstance.mAnimatingStatusFrame && nowUTC > fragmentInstance.mTimeToStopJustActivatedAnimation) {
                // Stop just activated mode
                fragmentInstance.stopTicketJustActivatedAnimation();
            }
        }
    }

    /**
     * Pauses the template animation while this ticket is not the one in view.
     */
    public void onMadeInactive() {
        ticketTemplateAnimationView.pauseAnimation(true);
    }

    /**
     * Resumes the animation and rechecks the just-activated window, so the pulse shows again if
     * activation is still recent enough.
     */
    public void onMadeActive() {
        ticketTemplateAnimationView.pauseAnimation(false);
        maybeShowJustActivatedFrame();
    }
}
