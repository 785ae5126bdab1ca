/*
 * Drives a trip search form in which origin and destination come from a stop search activity or a
 * saved favorite, and time, departure or arrival mode and travel options are set on the same
 * screen. Chosen points are written to the shared preferences file "pref" and read back whenever
 * the view is rebuilt. startSearch packs the points, direction, time and options into extras and
 * opens TravelAlternatives. When a point is a device location without coordinates, startSearch
 * asks Play services' fused location for a fix and stops; onLocationChanged stores the fix and
 * calls startSearch again. onCreate must load preferences before onCreateView reads them, and
 * onStart connects the client that onCreateView builds.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.DateTimePickerDialogFragment;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.WebActivity;
import se.mitara.android.reseplaneraren.util.DialogHelper;
import se.mitara.android.reseplaneraren.util.PointUtils;
import se.mitara.android.reseplaneraren.util.StopHistory;
import se.mitara.android.reseplaneraren.util.TravelUtils;
import se.mitara.android.reseplaneraren.favorite.AwesomeFavorite;
import se.mitara.android.reseplaneraren.favorite.FavoritesActivity;
import se.mitara.android.reseplaneraren.favorite.NewFavoriteFragment;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.push.PushActivity;
import se.mitara.android.reseplaneraren.stops.RefinedSearch;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

/**
 * The fragment is its own listener for clicks, Play services connection callbacks, location fixes
 * and date picker results, so all of these land on the fields below.
 */
public class TravelPlanFragment extends BaseTravelFragment implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, DateTimePickerDialogFragment.OnTimeSelectedListener {

    /**
     * Built anew on every onCreateView, connected in onStart, disconnected in onStop and after
     * each location fix.
     */
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    /**
     * Set when requestLocation runs before the client is connected; onConnected then repeats the
     * request. Failure and cancelling the dialog clear it.
     */
    private boolean waitingForConnection;

    /**
     * The position dialog; requestLocation dismisses any earlier one before showing a new one, so
     * at most one is open from here.
     */
    private ProgressDialog progressDialog;

    /**
     * These three flags are passed to RefinedSearch as extras; showGlobes also answers
     * excludesCars.
     */
    protected boolean showGlobes = false;
    protected boolean showPosition = true;
    protected boolean onlyShowStops = false;

    /**
     * View references are rebound on each onCreateView. savePoints and onActivityResult null-check
     * the stop fields because they can run when no view has been bound yet.
     */
    protected EditText fromStopField, toStopField;
    private RadioButton arrivalRadioButton;
    protected RadioButton departureRadioButton;
    protected Button trafficMeansButton, timeButton, subscriptionsButton, favoritesButton, optionsButton;
    protected TextView timeDescription, trafficMeansDescription;

    /**
     * Null until restored or chosen; startSearch does nothing unless both are set.
     */
    protected Point fromPoint, toPoint;
    /**
     * Set only by a favorites result, sent with the next search, then cleared.
     */
    private AwesomeFavorite favorite;
    /**
     * Cleared after each search, so every search that needs a position waits for a new fix.
     */
    private Location lastLocation;

    /**
     * Null means the search uses the current time; launchSearch otherwise takes time and date from
     * it.
     */
    protected Calendar calendar;

    /**
     * One pattern is used to show the time, to hand the time to the picker and to parse the
     * picker's answer, so all three agree.
     */
    private SimpleDateFormat dateFormat = TravelUtils.createDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Opened lazily by loadPreferences with mode 0 (private).
     */
    protected SharedPreferences preferences;

    protected String transportModeDescription;

    // travel options
    protected int priority = 0;
    /**
     * All four options start at 0. They are sent to TravelOptionsActivity, read back from it,
     * copied from a favorite and forwarded to TravelAlternatives.
     */
    protected int changeTime = 0;
    protected int changeStop = 0;
    protected int walkingSpeed = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Preferences are loaded here because onCreateView reads them straight away.
        super.onCreate(savedInstanceState);
        loadPreferences();
        setHasOptionsMenu(true);
        // A retained instance keeps points, calendar and options across a configuration change,
        // while views and the location client are rebuilt in onCreateView.
        setRetainInstance(true);
    }

    /**
     * Safe to call more than once. savePoints calls it too, since it may run before onCreate.
     */
    private void loadPreferences() {
        if (preferences == null) {
            preferences = ReseplanerarenApplication.getAppContext().getSharedPreferences("pref", 0);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every view first, because the later steps (restorePoints, setTravelOptions,
        // updateTimeDescription) write into these fields.
        View view = inflater.inflate(R.layout.travelplan, container, false);
        fromStopField = (EditText) view.findViewById(R.id.travelplan_stopfieldfrom);
        toStopField = (EditText) view.findViewById(R.id.travelplan_stopfieldto);
        timeButton = (Button) view.findViewById(R.id.travelplan_timefield);
        timeButton.setOnClickListener(this);
        timeDescription = (TextView) view.findViewById(R.id.travelplan_timefield_description);
        arrivalRadioButton = (RadioButton) view.findViewById(R.id.travelplan_travel_arrivalsearch_radiobutton);
        departureRadioButton = (RadioButton) view.findViewById(R.id.travelplan_travel_departuresearch_radiobutton);
        trafficMeansButton = (Button) view.findViewById(R.id.travelplan_traficmenasbutton);
        trafficMeansDescription = (TextView) view.findViewById(R.id.travelplan_traficmeans_description);
        optionsButton = (Button) view.findViewById(R.id.options);
        optionsButton.setOnClickListener(this);

        // Only the exact classes TravelPlanFragment and NewFavoriteFragment use the options button
        // and hide the traffic means row. Any other subclass shows the row and hides the options
        // button.
        if (isTravelPlanFragment()) {
            view.findViewById(R.id.travelplan_trafficmeans_wrapper).setVisibility(View.GONE);
        } else {
            optionsButton.setVisibility(View.GONE);
        }

        subscriptionsButton = (Button) view.findViewById(R.id.subscriptions);
        subscriptionsButton.setOnClickListener(this);
        favoritesButton = (Button) view.findViewById(R.id.favorites_button);
        favoritesButton.setOnClickListener(this);

        if(!AppConfig.favoritesHidden){
            favoritesButton.setVisibility(View.VISIBLE);
        } else {
            favoritesButton.setVisibility(View.GONE);
        }
        if(!AppConfig.pushFeaturesEnabled){
            subscriptionsButton.setVisibility(View.GONE);
        }

        // With no stored choice the form starts in departure mode.
        boolean departure = preferences.getBoolean("inDepartureMode", true);
        departureRadioButton.setChecked(departure);
        arrivalRadioButton.setChecked(!departure);

        // Each radio button unchecks the other itself and commits the choice, so the mode survives
        // into the next onCreateView.
        arrivalRadioButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                departureRadioButton.setChecked(false);
                arrivalRadioButton.setChecked(true);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("inDepartureMode", false);
                editor.commit();
            }
        });
        departureRadioButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                arrivalRadioButton.setChecked(false);
                departureRadioButton.setChecked(true);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("inDepartureMode", true);
                editor.commit();
            }
        });
        trafficMeansButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The traffic means list is loaded by the base class, which reports back through
                // setLoading, onTrafficMeansReady, onTrafficMeansFailed or onTrafficMeansChanged.
                loadTrafficMeans();
            }
        });
        // The stop fields act as buttons. Clicks open the stop search, and long click and cursor
        // are turned off so text is never typed in.
        toStopField.setOnClickListener(this);
        toStopField.setLongClickable(false);
        toStopField.setCursorVisible(false);
        fromStopField.setOnClickListener(this);
        fromStopField.setLongClickable(false);
        fromStopField.setCursorVisible(false);

        // Must run before onStart, which calls connect on apiClient.
        setupLocationClient();

        styleButtons();

        // Runs after the stop fields are bound, because restorePoints writes the point names into
        // them.
        restorePoints();

        // A view made anew (the phone turned) shows the kept time and transport modes.
        if (calendar != null) {
            updateTimeDescription();
        }
        // Redisplays the counts kept on the instance. With 0 of 0 the description is cleared.
        setTravelOptions(transportModeCount, checkedCount, trafficMeansMask, transportModeDescription);

        return view;
    }

    /**
     * Layers the push_button_bg drawable under the theme's selectableItemBackground so the buttons
     * keep their look and still give touch feedback.
     */
    public void styleButtons() {
        int[] attrsArray = new int[] {
                android.R.attr.selectableItemBackground,
        };
        TypedArray ta = getActivity().getTheme().obtainStyledAttributes(attrsArray);
        Drawable selectableBackground = ta.getDrawable(0);
        // The TypedArray is recycled once its one drawable has been read.
        ta.recycle();

        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{
                getResources().getDrawable(R.drawable.push_button_bg),
                selectableBackground
        });
        favoritesButton.setBackgroundDrawable(layerDrawable);
        favoritesButton.setPadding((int)TravelUtils.dpToPx(10), 0, 0, 0);
        // Each button gets its own drawable from the shared constant state, since one Drawable
        // instance holds its own bounds and state and cannot serve several views. Padding is set
        // after each background because setting a background can replace the padding with the
        // drawable's own.
        subscriptionsButton.setBackgroundDrawable(layerDrawable.getConstantState().newDrawable());
        subscriptionsButton.setPadding((int)TravelUtils.dpToPx(10), 0, 0, 0);
        optionsButton.setBackgroundDrawable(layerDrawable.getConstantState().newDrawable());
        optionsButton.setPadding((int)TravelUtils.dpToPx(10), 0, 0, 0);
    }

    /**
     * Requires calendar to be non-null. Callers check this, or set calendar first.
     */
    private void updateTimeDescription() {
        timeDescription.setText(dateFormat.format(calendar.getTime()));
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Request codes used below: 0 origin, 1 destination, 3 favorites, 4 options.
        // onActivityResult branches on them.
        switch (v.getId()) {

            case R.id.travelplan_timefield:
                // A null date tells the picker that no time is set, which matches the just-now
                // state.
                String date = calendar != null ? dateFormat.format(calendar.getTime()) : null;

                DateTimePickerDialogFragment
                        .newInstance(date, this)
                        .show(getFragmentManager(), null);
                break;

            // Both stop fields share one case; the clicked view decides which request code, and so
            // which side, the result fills.
            case R.id.travelplan_stopfieldfrom:
            case R.id.travelplan_stopfieldto:
                intent = new Intent();
                intent.setClass(getActivity(), RefinedSearch.class);
                intent.putExtra("showglobes", showGlobes);
                intent.putExtra("showposition", showPosition);
                intent.putExtra("onlyshowstops", onlyShowStops);
                // request code 0 picks the origin, 1 the destination
                if (v == fromStopField) {
                    startActivityForResult(intent, 0);
                } else if (v == toStopField) {
                    startActivityForResult(intent, 1);
                }
                break;
            case R.id.favorites_button:
                // A favorites result fills both points and options and starts a search at once.
                startActivityForResult(new Intent(getActivity(), FavoritesActivity.class), 3);
                break;

            case R.id.options:
                // Sends the current option values so TravelOptionsActivity can start from them.
                intent = new Intent();
                intent.setClass(getActivity(), TravelOptionsActivity.class);
                // The "count" key carries transportModeCount, the total number of transport modes.
                // onActivityResult reads the same keys back.
                intent.putExtra("option_traffic_means", trafficMeansMask);
                intent.putExtra("option_priority", priority);
                intent.putExtra("option_change_time", changeTime);
                intent.putExtra("option_change_stop", changeStop);
                intent.putExtra("option_walking_speed", walkingSpeed);
                intent.putExtra("option_transport_modes_checked", checkedCount);
                intent.putExtra("option_transport_modes_count", transportModeCount);
                intent.putExtra("transport_mode_description", transportModeDescription);
                startActivityForResult(intent, 4);
                break;

            case R.id.subscriptions:
                // The subscriptions entry shows a notice first. OK opens PushActivity, and the
                // feedback button opens a WebActivity page, whose address gets an extra English
                // suffix when the app language is not sv.
                final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.subscriptions)
                    .setMessage(R.string.subscriptions_beta_message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(getActivity(), PushActivity.class));
                            }
                        })
                        .setNegativeButton(R.string.give_feedback, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(getActivity(), WebActivity.class);
                                if (!AppConfig.currentLanguage().equals("sv")) {
                                    i.putExtra(WebActivity.URL_KEY, "https://www.transitservice.example/kundservice/synpunkter-pa-trafikinformation/#googtrans(en)");
                                } else {
                                i.putExtra(WebActivity.URL_KEY, "https://www.transitservice.example/kundservice/synpunkter-pa-trafikinformation/");
                            }
                            i.putExtra(WebActivity.TITLE_KEY, getString(R.string.give_feedback));
                            startActivity(i);}})
                    .create();
                dialog.show();
                ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                break;
            default:
                break;
        }
    }

    /**
     * Writes five string keys per non-null point and refreshes its field. A null point leaves its
     * stored keys untouched. commit writes synchronously.
     */
    public void savePoints() {
        loadPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        if (fromPoint != null) {
            editor.putString("fromPointName", fromPoint.name);
            editor.putString("fromPointId", fromPoint.id);
            editor.putString("fromPointType", fromPoint.type);
            editor.putString("fromPointX", fromPoint.x);
            editor.putString("fromPointY", fromPoint.y);
            if (fromStopField != null) {
                fromStopField.setText(fromPoint.name);
            }
        }
        if (toPoint != null) {
            editor.putString("toPointName", toPoint.name);
            editor.putString("toPointId", toPoint.id);
            editor.putString("toPointType", toPoint.type);
            editor.putString("toPointX", toPoint.x);
            editor.putString("toPointY", toPoint.y);
            if (toStopField != null) {
                toStopField.setText(toPoint.name);
            }
        }
        editor.commit();
    }

    /**
     * A point is restored only when all five of its keys exist. Otherwise the field keeps its
     * current value, which is null on first start or the retained point after a rotation.
     */
    public void restorePoints() {
        if (preferences.contains("fromPointName") && preferences.contains("fromPointId") && preferences.contains("fromPointType") && preferences.contains("fromPointX") && preferences.contains("fromPointY")) {
            fromPoint = new Point();
            fromPoint.name = preferences.getString("fromPointName", "");
            fromPoint.id = preferences.getString("fromPointId", "");
            fromPoint.type = preferences.getString("fromPointType", "");
            fromPoint.x = preferences.getString("fromPointX", "");
            fromPoint.y = preferences.getString("fromPointY", "");
            fromStopField.setText(fromPoint.name);
        }

        if (preferences.contains("toPointName") && preferences.contains("toPointId") && preferences.contains("toPointType") && preferences.contains("toPointX") && preferences.contains("toPointY")) {
            toPoint = new Point();
            toPoint.name = preferences.getString("toPointName", "");
            toPoint.id = preferences.getString("toPointId", "");
            toPoint.type = preferences.getString("toPointType", "");
            toPoint.x = preferences.getString("toPointX", "");
            toPoint.y = preferences.getString("toPointY", "");
            toStopField.setText(toPoint.name);
        }
    }

    /**
     * Runs only when both points are set. A point for which PointUtils.isLocation holds but x and y
     * are empty gets its coordinates from the device: with no fix yet it requests one and returns,
     * and onLocationChanged calls back in here once a fix arrives. Only one side is filled per
     * pass because of the else-if.
     */
    public void startSearch() {
        Intent intent = new Intent();
        Point located = null;
        if (fromPoint != null && toPoint != null) {
            // Points are compared by name only; equal names show an error and abort.
            if (fromPoint.name.equals(toPoint.name)) {
                DialogHelper.show(getActivity(), getString(R.string.observ), getString(R.string.error_same_from_to), 999);
                return;
            }
            if (PointUtils.isLocation(fromPoint) && (fromPoint.x == null || fromPoint.x.isEmpty()) && (fromPoint.y == null || fromPoint.y.isEmpty())) {
                if (lastLocation == null) {
                    requestLocation();
                    return;
                } else {
                    // Latitude goes into x and longitude into y; selpointfr and selpointto below
                    // send them as "x:y".
                    fromPoint.x = String.valueOf(lastLocation.getLatitude());
                    fromPoint.y = String.valueOf(lastLocation.getLongitude());
                    // Remembered so its coordinates can be blanked once the extras are built,
                    // making the next search ask for a new fix.
                    located = fromPoint;
                }
            } else if (PointUtils.isLocation(toPoint) && (toPoint.x == null || toPoint.x.isEmpty()) && (toPoint.y == null || toPoint.y.isEmpty())) {
                if (lastLocation == null) {
                    requestLocation();
                    return;
                } else {
                    toPoint.x = String.valueOf(lastLocation.getLatitude());
                    toPoint.y = String.valueOf(lastLocation.getLongitude());
                    located = toPoint;
                }
            }

            // Only points for which PointUtils.isLocation is false go into stop history.
            if (!PointUtils.isLocation(toPoint)) {
                StopHistory.add(getActivity().getApplicationContext(), toPoint);
            }
            if (!PointUtils.isLocation(fromPoint)) {
                StopHistory.add(getActivity().getApplicationContext(), fromPoint);
            }

            intent.putExtra("from_name", fromPoint.name);
            intent.putExtra("to_name", toPoint.name);

            // Types 0 to 2 are sent by id and type 3 by coordinates. For example, type 1 with id
            // "123" gives "|123|1", and type 3 with x "57.7" and y "11.9" gives "|57.7:11.9|3".
            // Any other type adds no extra.
            int fromType = fromPoint.getPointType();
            if (fromType < 3 && fromType >= 0) {
                intent.putExtra("selpointfr", "|" + fromPoint.id + "|" + fromType);
            } else if (fromType == 3) {
                intent.putExtra("selpointfr", "|" + fromPoint.x + ":" + fromPoint.y + "|" + fromType);
            }

            int toType = toPoint.getPointType();
            if (toType < 3 && toType >= 0) {
                intent.putExtra("selpointto", "|" + toPoint.id + "|" + toType);
            } else if (toType == 3) {
                intent.putExtra("selpointto", "|" + toPoint.x + ":" + toPoint.y + "|" + toType);
            }

            intent.setClass(getActivity(), TravelAlternatives.class);
            // selDirection is 0 for departure and 1 for arrival.
            intent.putExtra("selDirection", departureRadioButton.isChecked() ? 0 : 1);
            // A mask below 0 leaves out the transportMode extra.
            if (trafficMeansMask > -1) {
                intent.putExtra("transportMode", "" + trafficMeansMask);
            }
            intent.putExtra("transport_mode_count", transportModeCount);
            intent.putExtra("transport_mode_checked", checkedCount);
            intent.putExtra("transport_mode_description", transportModeDescription);
            intent.putExtra("favorite", favorite);
            // Cleared so a later search neither repeats the favorite nor reuses the old fix.
            favorite = null;
            lastLocation = null;
            if (located != null) {
                // The selpoint strings already hold the coordinates, so blanking the point does
                // not change this intent.
                located.x = "";
                located.y = "";
            }

            intent.putExtra("option_priority", priority);
            intent.putExtra("option_change_stop", changeStop);
            intent.putExtra("option_change_time", changeTime);
            intent.putExtra("option_walking_speed", walkingSpeed);

            launchSearch(intent);
        }
    }

    /**
     * Starts from the current Swedish time and switches to calendar unless the label reads
     * just_now. For example, a calendar at 14:05 gives inpTime "1405", and inpDate follows yyMMdd.
     */
    protected void launchSearch(Intent intent) {
        SimpleDateFormat timeFormat = TravelUtils.createDateFormat("HHmm");
        SimpleDateFormat dateFormat = TravelUtils.createDateFormat("yyMMdd");
        intent.putExtra("inpTime", timeFormat.format(TravelUtils.getSwedishCalendar().getTime()));
        intent.putExtra("inpDate", dateFormat.format(TravelUtils.getSwedishCalendar().getTime()));

        if (getString(R.string.just_now).equals(timeDescription.getText().toString())) {
            // justnu marks a search for the current time.
            intent.putExtra("justnu", true);
            startActivity(intent);
        } else {
            if (!getString(R.string.just_now).equals(timeDescription.getText().toString())) {
                intent.putExtra("inpTime", timeFormat.format(calendar.getTime()));
                intent.putExtra("inpDate", dateFormat.format(calendar.getTime()));
            }
            lastLocation = null;
            startActivity(intent);
        }
    }

    public void swapPoints() {
        // The field texts are swapped directly rather than reloaded from the points, so a side
        // with no point still keeps its text.
        Point tmp = fromPoint;
        fromPoint = toPoint;
        toPoint = tmp;
        String fromName = fromStopField.getText().toString();
        fromStopField.setText(toStopField.getText());
        toStopField.setText(fromName);
        // savePoints leaves the keys of a null point as they are, so the side that is now empty
        // is removed here.
        String emptySide = fromPoint == null ? "fromPoint" : toPoint == null ? "toPoint" : null;
        if (emptySide != null) {
            preferences.edit().remove(emptySide + "Name").remove(emptySide + "Id").remove(emptySide + "Type")
                    .remove(emptySide + "X").remove(emptySide + "Y").commit();
        }
        // Writes each point under its new side's keys.
        savePoints();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.travelplan, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // menu_search runs the search and menu_retur swaps origin and destination, as for a return
        // trip.
        switch (item.getItemId()) {

            case R.id.menu_search:
                startSearch();
                break;

            case R.id.menu_retur:
                swapPoints();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Anything other than RESULT_OK is ignored. STOP_POINT_FROM and STOP_POINT_TO set a side
        // directly, and STOP_POINT picks a side by request code: 0 is the origin, any other code
        // the destination.
        if (resultCode == Activity.RESULT_OK) {
            if (intent.hasExtra("STOP_POINT_FROM")) {
                fromPoint = (Point) intent.getSerializableExtra("STOP_POINT_FROM");
                if (fromStopField != null) {
                    fromStopField.setText(fromPoint.name);
                }
                savePoints();
            }
            if (intent.hasExtra("STOP_POINT_TO")) {
                toPoint = (Point) intent.getSerializableExtra("STOP_POINT_TO");
                if (toStopField != null) {
                    toStopField.setText(toPoint.name);
                }
                savePoints();
            }
            if (intent.hasExtra("STOP_POINT")) {
                if (requestCode == 0) {
                    fromPoint = (Point) intent.getSerializableExtra("STOP_POINT");
                    if (fromStopField != null) {
                        fromStopField.setText(fromPoint.name);
                    }
                } else {
                    toPoint = (Point) intent.getSerializableExtra("STOP_POINT");
                    if (toStopField != null) {
                        toStopField.setText(toPoint.name);
                    }
                }
                savePoints();
            } else {
                // The favorites and options branches run only when the result carries no
                // STOP_POINT extra.
                if (requestCode == 3) {
                    // Get from & to stops from favourite
                    transportModeDescription = intent.getStringExtra("transport_mode_description");
                    favorite = (AwesomeFavorite) intent.getSerializableExtra("favorite");
                    fromPoint = favorite.getFromPoint();
                    toPoint = favorite.getToPoint();

                    // Every option comes from the favorite, so the search below uses its saved
                    // settings rather than the form's.
                    trafficMeansMask = favorite.getTrafficSum();
                    checkedCount = favorite.getChecked();
                    transportModeCount = favorite.getTotal();
                    changeStop = favorite.getChangeStop();
                    changeTime = favorite.getChangeTime();
                    walkingSpeed = favorite.getWalkingSpeed();
                    priority = favorite.getPriority();
                    if (fromStopField != null) {
                        fromStopField.setText(fromPoint.name);
                    }
                    if (toStopField != null) {
                        toStopField.setText(toPoint.name);
                    }
                    savePoints();
                    // The base class's trafficMeansDialog is set to null here, before the
                    // favorite's counts and mask are shown.
                    trafficMeansDialog = null;
                    setTravelOptions(transportModeCount, checkedCount, trafficMeansMask, transportModeDescription);
                    // favorite is still set here, so startSearch sends it along and then clears
                    // it.
                    startSearch();
                } else if (requestCode == 4) {
                    // A missing key reads as 0 for each option.
                    trafficMeansMask = intent.getIntExtra("option_traffic_means", 0);
                    priority = intent.getIntExtra("option_priority", 0);
                    changeTime = intent.getIntExtra("option_change_time", 0);
                    changeStop = intent.getIntExtra("option_change_stop", 0);
                    walkingSpeed = intent.getIntExtra("option_walking_speed", 0);
                    checkedCount = intent.getIntExtra("option_transport_modes_checked", 0);
                    transportModeCount = intent.getIntExtra("option_transport_modes_count", 0);
                    transportModeDescription = intent.getStringExtra("transport_mode_description");
                    setTravelOptions(transportModeCount, checkedCount, trafficMeansMask, transportModeDescription);
                }
            }
        }
    }

    @Override
    public void onTrafficMeansChanged(String[] items, int checkedItemCount, int trafficMeansMask, String description) {
        // The number of items is taken as the total number of transport modes.
        setTravelOptions(items.length, checkedItemCount, trafficMeansMask, description);
    }

    @Override
    protected void setLoading(boolean loading) {
        // While loading, the button is disabled and the description shows a loading text;
        // afterwards the text is cleared and the button enabled again.
        if (loading) {
            trafficMeansDescription.setText(R.string.loading_travel_options);
            trafficMeansButton.setEnabled(false);
        } else {
            trafficMeansDescription.setText("");
            trafficMeansButton.setEnabled(true);
        }
    }

    @Override
    public void onTrafficMeansReady() {
        // Shows the counts held on the instance again and enables the button that setLoading
        // disabled.
        setTravelOptions(transportModeCount, checkedCount, trafficMeansMask, transportModeDescription);
        trafficMeansButton.setEnabled(true);
    }

    @Override
    protected void onTrafficMeansFailed() {
        // A failure only undoes the loading state, leaving the description empty and the button
        // enabled.
        setLoading(false);
    }

    /**
     * transportModeCount is the total number of modes and checkedCount the number chosen. For example,
     * 3 and 5 format d_of_d with 3 and 5, and 0 of 0 clears the text.
     */
    public void setTravelOptions(int transportModeCount, int checkedCount, int trafficMeansMask, String transportModeDescription) {
        this.transportModeCount = transportModeCount;
        this.checkedCount = checkedCount;
        this.trafficMeansMask = trafficMeansMask;
        this.transportModeDescription = transportModeDescription;
        if (checkedCount == 0 && transportModeCount == 0) {
            trafficMeansDescription.setText(null);
        } else {
            trafficMeansDescription.setText(String.format(getString(R.string.d_of_d), checkedCount, transportModeCount));
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Every launch through this fragment, including those from onClick, gives the started
        // activity its request code as an int extra.
        intent.putExtra("requestCode", requestCode);
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * JUST_NOW is the picker's marker for now: calendar goes back to null. On a parse failure
     * calendar keeps its previous value, or the current time if it was just created, and the label
     * still shows it.
     */
    @Override
    public void onTimeSelected(String date) {
        if (date.equals(DateTimePickerDialogFragment.JUST_NOW)) {
            timeDescription.setText(R.string.just_now);
            calendar = null;
        } else {
            try {
                if (calendar == null) {
                    calendar = TravelUtils.getSwedishCalendar();
                }
                // The parse expects the same pattern that was handed to the picker.
                calendar.setTime(dateFormat.parse(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            updateTimeDescription();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Disconnects, drops any queued request and hides the dialog; the pending search is not
        // resumed.
        if (apiClient != null) {
            apiClient.disconnect();
        }
        waitingForConnection = false;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Runs a location request only if requestLocation queued one while the client was
        // disconnected.
        if (waitingForConnection) {
            waitingForConnection = false;
            requestLocation();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    /**
     * Only builds the client with this fragment as the callback target; connecting is left to
     * onStart.
     */
    protected synchronized void setupLocationClient() {
        apiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();

        createLocationRequest();
    }

    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        // Intervals are in milliseconds: an update every 10 s, and none faster than every 5 s, at
        // high accuracy.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected void requestLocation() {
        // With the client connected, updates start now; otherwise onConnected repeats the request.
        // The dialog is shown in both cases.
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        } else {
            waitingForConnection = true;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Back cancels the wait for a position.
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.determining_position), true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        waitingForConnection = false;
                        if (apiClient.isConnected()) {
                            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, TravelPlanFragment.this);
                        }
                    }
                });
    }

    protected void stopLocationUpdates() {
        // When not connected, the client is disconnected instead. Either way the dialog is
        // dismissed.
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        } else {
            apiClient.disconnect();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Cancelling fires the dialog's cancel listener, which clears waitingForConnection and
        // removes the updates before the search starts.
        progressDialog.cancel();
        if (location != null) {
            lastLocation = location;
            // With lastLocation set, startSearch fills the point's coordinates and completes
            // instead of asking again.
            startSearch();
        }

        // Only one fix is used per request; updates stop and the client is disconnected
        // afterwards.
        stopLocationUpdates();

        if (apiClient != null){
            apiClient.disconnect();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the disconnect in onStop, so the client is connected only while the fragment
        // is started.
        apiClient.connect();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops pending updates and dismisses the position dialog.
        if (apiClient.isConnected()) {
            stopLocationUpdates();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        apiClient.disconnect();
    }

    @Override
    protected boolean excludesCars() {
        // Follows showGlobes, which this class leaves false.
        return showGlobes;
    }

    protected boolean isTravelPlanFragment() {
        // An exact class match, so any other subclass gets false.
        return getClass().equals(TravelPlanFragment.class) ||
                getClass().equals(NewFavoriteFragment.class);
    }

    /**
     * Expects the fragment at urgent_message_fragment, which the layout adds to the activity's
     * fragment manager.
     */
    protected void removeUrgentMessage() {
        // findFragmentById looks in the same fragment manager that the transaction removes from.
        // commit schedules the removal rather than doing it at once.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment f = getFragmentManager().findFragmentById(R.id.urgent_message_fragment);
        transaction.remove(f);
        transaction.commit();
    }
}
