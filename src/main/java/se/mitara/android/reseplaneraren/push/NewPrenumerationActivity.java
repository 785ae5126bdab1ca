/*
 * Collects a route, a time window and week days, checks them, and sends them to the server's
 * addPush.aspx. The route points and transport modes come from FormFragment, whose done action
 * calls addSubscription. The times and days come from this activity's own views. addSubscription
 * builds a SubscriptionInfo and starts AddSubscriptionTask. That task parses the reply with
 * SubscriptionsParser and, on code 0, finishes with the info as the result.
 */
package se.mitara.android.reseplaneraren.push;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.InputStream;
import java.net.URLEncoder;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.favorite.NewFavoriteFragment;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.push.data.SubscriptionsParser;
import se.mitara.android.reseplaneraren.push.data.SubscriptionsResponse;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;
import se.mitara.android.reseplaneraren.util.DialogHelper;
import se.mitara.android.reseplaneraren.util.TravelUtils;

/**
 * Adds a subscription: a route from one point to another (the planner form, with its transport
 * modes), a time window and week days. It registers the subscription with the server under the
 * seq given as "extra_seq" and returns it as "extra_prenumeration_added".
 */
public class NewPrenumerationActivity extends BaseActivity {
    private EditText startTime, endTime;
    /**
     * Index i stands for bit 1 << i of the days mask, so the loop that builds the boxes and the
     * one that reads them must keep the same order.
     */
    private final CheckBox[] dayBoxes = new CheckBox[7];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_prenumeration_activity);
        setTitle(R.string.new_subscription);
        startTime = (EditText) findViewById(R.id.subscription_start_time);
        endTime = (EditText) findViewById(R.id.subscription_end_time);

        // One box a day, Monday first as in SubscriptionInfo.days, checked as a new one's defaults.
        ViewGroup days = (ViewGroup) findViewById(R.id.subscription_days);
        // The array must hold at least seven names, or the loop throws
        // ArrayIndexOutOfBoundsException.
        String[] names = getResources().getStringArray(R.array.short_weekdays);
        int defaults = new SubscriptionInfo().days;
        for (int i = 0; i < dayBoxes.length; i++) {
            dayBoxes[i] = new CheckBox(this);
            dayBoxes[i].setText(names[i]);
            // For example, a mask of 31 sets bits 0 to 4 and checks the first five boxes.
            dayBoxes[i].setChecked((defaults & (1 << i)) != 0);
            days.addView(dayBoxes[i]);
        }

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the form, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.prenumeration_form, new FormFragment()).commit();
        }
    }

    /** Checks the form and sends the subscription; called by the form's done item. */
    void addSubscription(Point from, Point to, int trafficMeansMask) {
        String start = startTime.getText().toString().trim();
        String end = endTime.getText().toString().trim();
        // Null is checked first because the name comparison below dereferences both points.
        if (from == null || to == null) {
            DialogHelper.showAlert(this, getString(R.string.choose_to_and_from_to_add_subscription), 999);
        } else if (from.name.equals(to.name)) {
            DialogHelper.showAlert(this, getString(R.string.observ), getString(R.string.error_same_from_to), 999);
        } else if (!start.matches("([01]\\d|2[0-3]):[0-5]\\d") || !end.matches("([01]\\d|2[0-3]):[0-5]\\d") || start.compareTo(end) >= 0) {
            DialogHelper.showAlert(this, getString(R.string.subscription_bad_time), 999);
        } else {
            SubscriptionInfo info = new SubscriptionInfo();
            // Without "extra_seq", seq defaults to 2.
            info.seq = getIntent().getIntExtra("extra_seq", 2);
            info.from = from.name;
            info.to = to.name;
            // Selected points are sent as "|id|type", so id 123 with type 1 gives "|123|1".
            info.selpointfr = "|" + from.id + "|" + from.getPointType();
            info.selpointto = "|" + to.id + "|" + to.getPointType();
            info.startTime = start;
            info.endTime = end;
            info.trafficMeansSum = trafficMeansMask;
            // The days are rebuilt from the boxes, replacing the constructor's default mask.
            info.days = 0;
            for (int i = 0; i < dayBoxes.length; i++) {
                if (dayBoxes[i].isChecked()) {
                    info.days |= 1 << i;
                }
            }
            // The request runs off the main thread, and the reply is handled in onPostExecute.
            new AddSubscriptionTask(info).execute();
        }
    }

    private class AddSubscriptionTask extends AsyncTask<Void, Void, SubscriptionsResponse> {
        private final SubscriptionInfo info;

        AddSubscriptionTask(SubscriptionInfo info) {
            this.info = info;
        }

        @Override
        protected SubscriptionsResponse doInBackground(Void... voids) {
            try {
                // Names and selected points are URL-encoded. The times go through
                // SubscriptionInfo's param getters, and the days and modes are sent as plain
                // integers.
                InputStream in = TravelUtils.openUrl(AppConfig.baseUrl + "1/addPush.aspx?dev="
                        + ReseplanerarenApplication.getRegistrationId() + "&Seq=" + info.seq
                        + "&from=" + URLEncoder.encode(info.from, "UTF-8") + "&to=" + URLEncoder.encode(info.to, "UTF-8")
                        + "&selpointfr=" + URLEncoder.encode(info.selpointfr, "UTF-8")
                        + "&selpointto=" + URLEncoder.encode(info.selpointto, "UTF-8")
                        + "&start=" + info.getStartTimeAsParam() + "&end=" + info.getEndTimeAsParam()
                        + "&days=" + info.days + "&trafficmeans=" + info.trafficMeansSum);
                XMLReader reader = TravelUtils.createXmlReader();
                SubscriptionsParser parser = new SubscriptionsParser();
                reader.setContentHandler(parser);
                try {
                    reader.parse(new InputSource(in));
                } finally {
                    // Closing in finally frees the stream whether or not parsing throws.
                    in.close();
                }
                return parser.getResponse();
            } catch (Exception e) {
                // Any failure, network or parse, becomes a null response, which onPostExecute
                // shows as a connection error.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(SubscriptionsResponse response) {
            if (response == null) {
                DialogHelper.showConnectionErrorDialog(NewPrenumerationActivity.this);
            } else if (response.errorCode != 0) {
                DialogHelper.showErrorDialog(NewPrenumerationActivity.this, response.errorMessage, response.errorCode);
            } else {
                // The caller receives the SubscriptionInfo as it was sent; nothing from the reply
                // is copied into it.
                setResult(RESULT_OK, new Intent().putExtra("extra_prenumeration_added", info));
                finish();
            }
        }
    }

    /**
     * The favorite form with the planner's transport-mode row; done hands its points and modes to
     * the activity.
     */
    public static class FormFragment extends NewFavoriteFragment {
        /**
         * Replaces the search with the subscription check and passes on the form's chosen points
         * and mode mask.
         */
        @Override
        public void startSearch() {
            ((NewPrenumerationActivity) getActivity()).addSubscription(fromPoint, toPoint, trafficMeansMask);
        }
    }
}
