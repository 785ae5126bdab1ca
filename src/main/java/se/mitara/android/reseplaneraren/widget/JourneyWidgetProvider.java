/*
 * Keeps home-screen widgets that each show the next departure between the two points of a stored
 * favorite. setFavorite saves one favorite per widget id as Gson JSON in the journey_widget
 * preferences. update reads it back, and onDeleted drops it, so nothing can show until setFavorite
 * has run for that id. Each update reads the favorite on the calling thread and then fetches and
 * parses the server's XML answer off the main thread in fetch. It builds the RemoteViews in views
 * on the main thread, where a null result becomes the no-departure text.
 */
package se.mitara.android.reseplaneraren.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.Gson;

import java.io.InputStream;
import java.net.URLEncoder;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.favorite.AwesomeFavorite;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.util.TravelUtils;
import se.mitara.android.reseplaneraren.widget.journey.JourneyWidgetData;
import se.mitara.android.reseplaneraren.widget.journey.JourneyWidgetXmlHandler;

/**
 * Home-screen widget with the next departure of a favorite journey, chosen when the widget is
 * added (JourneyWidgetConfigure), with its real-time deviation and deviation mark.
 */
public class JourneyWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // Each id is updated on its own, and update skips any id that has no stored favorite.
        for (int id : ids) {
            update(context, manager, id);
        }
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (int id : ids) {
            // Uses the same key pattern as setFavorite and update, so no JSON is kept for widget
            // ids that no longer exist.
            editor.remove("favorite_" + id);
        }
        // commit writes synchronously, so the keys are gone before this callback returns.
        editor.commit();
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("journey_widget", Context.MODE_PRIVATE);
    }

    static void setFavorite(Context context, int id, AwesomeFavorite favorite) {
        prefs(context).edit().putString("favorite_" + id, new Gson().toJson(favorite)).commit();
    }

    /** Asks the travel server for the next departure of the widget's favorite and shows it. */
    static void update(final Context context, final AppWidgetManager manager, final int id) {
        String json = prefs(context).getString("favorite_" + id, null);
        // A widget whose favorite has not been saved yet keeps whatever it already shows, and no
        // request is made.
        if (json == null) {
            return;
        }
        final AwesomeFavorite favorite = new Gson().fromJson(json, AwesomeFavorite.class);
        // The request runs in doInBackground off the main thread, and onPostExecute pushes the
        // views on the main thread. A failed fetch still updates the widget, with the no-departure
        // text.
        new AsyncTask<Void, Void, JourneyWidgetData>() {
            @Override
            protected JourneyWidgetData doInBackground(Void... voids) {
                return fetch(favorite);
            }

            @Override
            protected void onPostExecute(JourneyWidgetData data) {
                manager.updateAppWidget(id, views(context, favorite, data));
            }
        }.execute();
    }

    static JourneyWidgetData fetch(AwesomeFavorite favorite) {
        try {
            // Each point is sent as "|id|type", URL-encoded in UTF-8, so the bars reach the server
            // as %7C. The customer query string is appended last.
            InputStream in = TravelUtils.openUrl(AppConfig.baseUrl + "GetJourneyWidget.asp?selpointfr="
                    + URLEncoder.encode("|" + favorite.getFromPoint().id + "|" + favorite.getFromPoint().getPointType(), "UTF-8")
                    + "&selpointto="
                    + URLEncoder.encode("|" + favorite.getToPoint().id + "|" + favorite.getToPoint().getPointType(), "UTF-8")
                    + AppConfig.customerQuery);
            XMLReader reader = TravelUtils.createXmlReader();
            JourneyWidgetXmlHandler handler = new JourneyWidgetXmlHandler();
            reader.setContentHandler(handler);
            // The stream is closed whether or not parsing throws, and a parse error still reaches
            // the outer catch.
            try {
                reader.parse(new InputSource(in));
            } finally {
                in.close();
            }
            return handler.getResult();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static RemoteViews views(Context context, AwesomeFavorite favorite, JourneyWidgetData data) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.journey_widget);
        views.setTextViewText(R.id.journey_widget_route, favorite.toString());
        // The mark starts hidden and is shown below only when a real-time deviation icon is found.
        views.setViewVisibility(R.id.journey_widget_mark, View.GONE);
        // A missing result, any nonzero code, or a missing departure time all give the
        // no-departure string with an empty deviation line.
        if (data == null || data.code != 0 || data.depDateTime == null) {
            views.setTextViewText(R.id.journey_widget_departure, context.getString(R.string.journey_widget_no_departure));
            views.setTextViewText(R.id.journey_widget_deviation, "");
            return views;
        }
        // Only the time part of the departure date-time is shown.
        views.setTextViewText(R.id.journey_widget_departure, TravelUtils.getTimePart(data.depDateTime));
        String deviation = "";
        if (data.hasRealTimeInfo()) {
            deviation = data.realTimeInfo.getDescription();
            int mark = data.getDepDeviationIcon();
            // -1 means no icon: the deviation text is still shown, just without a mark.
            if (mark != -1) {
                views.setImageViewResource(R.id.journey_widget_mark, mark);
                views.setViewVisibility(R.id.journey_widget_mark, View.VISIBLE);
            }
        }
        views.setTextViewText(R.id.journey_widget_deviation, deviation);
        return views;
    }
}
