/*
 * Draws one journey on a map. Each route link becomes a coloured polyline with a marker at its
 * start stop, and the destination gets its own marker. onCreate starts a JourneyPathTask when the
 * map exists. The task fetches the journey path reply, splits out the escaped inner document, and
 * parses the outer part for the result code and message and the inner part for the links. It also
 * fetches line colours and applies them to the links. onPostExecute hands the result to
 * showJourneyPath, which shows an error or calls drawRoute. onPause cancels an unfinished task and
 * onResume starts it again, and pathTask becomes null once a load completes.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import debug.log.AppLog;
import geo.Rt90Converter;
import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.BaseMapActivity;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.travelplan.xml.ColorsHandler;
import se.mitara.android.reseplaneraren.travelplan.xml.ColorsResult;
import se.mitara.android.reseplaneraren.travelplan.xml.JourneyHandler;
import se.mitara.android.reseplaneraren.travelplan.xml.JourneyResult;
import se.mitara.android.reseplaneraren.travelplan.xml.LineColor;
import se.mitara.android.reseplaneraren.travelplan.xml.PartInfo;
import se.mitara.android.reseplaneraren.travelplan.xml.PartInfoHandler;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;
import se.mitara.android.reseplaneraren.travelplan.xml.RouteLink;
import se.mitara.android.reseplaneraren.travelplan.xml.RoutePoint;
import se.mitara.android.reseplaneraren.util.DialogHelper;
import se.mitara.android.reseplaneraren.util.TravelUtils;

@SuppressLint("NewApi")
public class RouteMapActivity extends BaseMapActivity implements
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerClickListener {

    /**
     * Filled by drawRoute with one Point per link, built from that link's start stop. Each
     * drawRoute call replaces it.
     */
    private ArrayList<Point> points;
    private String fromName;
    private String toName;

    /**
     * Non-null only while a load is running or after it was cancelled. onResume relies on this to
     * tell an interrupted load from a finished one.
     */
    RouteMapActivity.JourneyPathTask pathTask;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a map nothing is loaded, and the from and to names stay null.
        if (map != null) {
            fromName = getIntent().getStringExtra("from");
            toName = getIntent().getStringExtra("to");

            loadJourneyPath();
        }
    }

    protected void loadJourneyPath() {
        final Intent intent = getIntent();

        // The key and seq extras fill the two %s placeholders of the journey path URL, in that
        // order.
        final String[] params = new String[2];
        params[0] = intent.getStringExtra("key");
        params[1] = intent.getStringExtra("seq");

        pathTask = new RouteMapActivity.JourneyPathTask();
        pathTask.execute(params);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (pathTask != null) {
            // Once the task is cancelled, AsyncTask does not call onPostExecute, so neither
            // showJourneyPath nor its hideLoading runs. onResume loads the path again.
            pathTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (pathTask != null && pathTask.isCancelled()) {
            loadJourneyPath();
        }
    }

    public void drawRoute(final ArrayList<RouteLink> links) {

        final Rt90Converter converter = new Rt90Converter();
        // Converts stop coordinates given as rt90 X and Y into the values used for LatLng.
        converter.setProjection("rt90_2.5_gon_v");

        this.points = new ArrayList<>();

        for (final RouteLink link : links) {
            // Invalid points are collected first and removed after the loop, so the list is not
            // changed while it is being iterated. The link's own list loses them.
            final ArrayList<RoutePoint> toRemove = new ArrayList<>();
            for (final RoutePoint routePoint : link.points) {
                if (!routePoint.isValid()) {
                    toRemove.add(routePoint);
                }
            }
            link.points.removeAll(toRemove);

            final PolylineOptions polyline = new PolylineOptions();

            polyline.color(link.color);

            // The last point is left out only when a link has more than two points. With 5 points,
            // indexes 0 to 3 are added. With 2 points, both are added.
            for (int i = 0; i < link.points.size(); i++) {
                if (i == link.points.size() - 1 && link.points.size() > 2) {
                    break;
                }
                final RoutePoint routePoint = link.points.get(i);
                polyline.add(new LatLng(routePoint.lat, routePoint.lon));
            }

            map.addPolyline(polyline);

            // coords[0] becomes the latitude and coords[1] the longitude of the start marker.
            final double[] coords = converter.convert(link.fromStop.rt90X,
                    link.fromStop.rt90Y);

            final LatLng ll = new LatLng(coords[0], coords[1]);

            final Point p = new Point();
            p.id = link.fromStop.id;
            p.name = link.fromStop.getDisplayName();
            p.type = link.fromStop.type;
            p.x = link.fromStop.rt90X + "";
            p.y = link.fromStop.rt90Y + "";
            this.points.add(p);

            String title = link.fromStop.getDisplayName();

            // first stop should be origin location
            if (links.indexOf(link) == 0) {
                title = fromName;
            }

            final MarkerOptions options = new MarkerOptions();
            options.position(ll).title(title)
                    .snippet(link.line.getLineDescription());

            // The first link's marker uses the green default hue. All later start markers share a
            // fixed hue.
            if (links.indexOf(link) == 0) {
                options.icon(BitmapDescriptorFactory
                        .defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
            } else {

                options.icon(BitmapDescriptorFactory
                        .defaultMarker(273.0F));
            }

            addStopMarker(options);

            // Only the last link also gets a marker at its end stop, titled with the destination
            // name.
            if (links.indexOf(link) == links.size() - 1) {

                final double[] coords2 = converter.convert(link.toStop.rt90X,
                        link.toStop.rt90Y);

                final LatLng ll1 = new LatLng(coords2[0], coords2[1]);

                final Point p1 = new Point();
                p1.id = link.toStop.id;
                p1.name = link.toStop.name;
                p1.type = link.toStop.type;
                p1.x = link.toStop.rt90X + "";
                p1.y = link.toStop.rt90Y + "";

                final MarkerOptions options1 = new MarkerOptions();
                options1.position(ll1)
                        .title(toName)
                        .snippet(getString(R.string.destination))
                        .icon(BitmapDescriptorFactory
                                .defaultMarker(7.0F));

                addStopMarker(options1);
            }
        }

        // Called after all markers are added. zoomToMarkersWhenReady then gets the full marker
        // set.
        showMarkerAt(0);

        TravelUtils.zoomToMarkersWhenReady(markers, map, mapView);
    }

    class JourneyPathTask extends AsyncTask {
        @Override
        protected Object doInBackground(final Object[] params) {
            // The executed String array arrives as the varargs array, so the cast recovers the key
            // and seq.
            return fetchJourneyPath((String[]) params);
        }

        @Override
        protected void onPostExecute(final Object result) {
            // A finished load is not loaded again on resume.
            pathTask = null;
            showJourneyPath((JourneyResult) result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the download. showJourneyPath's hideLoading ends it.
            showLoading();
        }

        protected JourneyResult fetchJourneyPath(final String... params) {
            // baseUrl and the customer query become part of the format string, so only the two
            // params are substituted.
            final String url = String.format(AppConfig.baseUrl
                    + "journeypath.asp?cf=%s&id=%s" + AppConfig.customerQuery,
                    params[0], params[1]);
            AppLog.log(url);

            try {

                final InputStream is = TravelUtils.openUrl(url);

                final BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is));
                final StringBuilder xmlBuilder = new StringBuilder();

                String line = null;

                // readLine drops line breaks, so the reply is joined into one line. The startsWith
                // check below matches that continuous text.
                while ((line = reader.readLine()) != null) {
                    xmlBuilder.append(line);
                }

                // The text of the ResultXML element holds a second document escaped with &lt; and
                // &gt;. "<ResultXML>" is 11 characters and "</ResultXML>" is 12. For
                // "<ResultXML>ab</ResultXML>", the start is 0, the closing tag starts at 13, the
                // end position is 25, and substring(11, 13) gives "ab". A reply without the
                // element (an error reply) gives an empty second document.
                final int resultXmlStartPos = xmlBuilder.indexOf("<ResultXML>");
                String resultXml = "";
                if (resultXmlStartPos >= 0) {
                final int resultXmlEndPos = xmlBuilder.indexOf("</ResultXML>",
                        resultXmlStartPos) + 12;
                resultXml = xmlBuilder.substring(resultXmlStartPos + 11,
                        resultXmlEndPos - 12).toString();
                // The whole element is removed, up to end position 25, exclusive. What remains of
                // the outer document is parsed below for the result code and message.
                xmlBuilder.replace(resultXmlStartPos, resultXmlEndPos, "");
                }
                // Wrapping again gives the inner parse a root element even when nothing was
                // extracted. For example, an empty extract becomes "<ResultXML></ResultXML>".
                resultXml = "<ResultXML>" + resultXml + "</ResultXML>";

                // Unescaping &lt; and &gt; turns the element's text into parseable markup.
                final String actualXml = resultXml.replace("&lt;", "<").replace(
                        "&gt;", ">");

                String replacementXml = actualXml;
                // A coordinates error reply is rewritten into a single Part. That part has the
                // from and to names, zero coordinates and a fixed line, so JourneyHandler still
                // yields one link.
                if (actualXml
                        .startsWith("<ResultXML><GetCoordsResponse xmlns=\"http://trafiken.nu/webservices/\"><GetCoordsResult><Error />")) {
                    // names are escaped so that they cannot break the XML
                    replacementXml = actualXml
                            .replace(
                                    "<ResultXML><GetCoordsResponse xmlns=\"http://trafiken.nu/webservices/\"><GetCoordsResult><Error />",
                                    "<ResultXML><Part><From><Id>0</Id><Poi>C</Poi><PoiAlias>C</PoiAlias><Name>"
                                            + (fromName == null ? null : TextUtils.htmlEncode(fromName))
                                            + "</Name><X>0.00</X><Y>0.00</Y></From><To><Id>0</Id><Poi>A</Poi><PoiAlias>A</PoiAlias><Name>"
                                            + (toName == null ? null : TextUtils.htmlEncode(toName))
                                            + "</Name><X>0.00</X><Y>0.00</Y></To><Line><Name>Bil</Name><No>Bil</No><LinTName>Bil</LinTName></Line>");

                    // Closes the rewritten Part in place of the original closing tags.
                    replacementXml = replacementXml
                            .replace(
                                    "</GetCoordsResult></GetCoordsResponse></ResultXML>",
                                    "</Part></ResultXML>");
                }

                // The outer document has the ResultXML element already removed. It is parsed for
                // the result code and message only.
                final ByteArrayInputStream bais = new ByteArrayInputStream(
                        xmlBuilder.toString().getBytes());

                final SAXParserFactory parserFactory = SAXParserFactory
                        .newInstance();
                final SAXParser parser = parserFactory.newSAXParser();
                final XMLReader xmlreader = parser.getXMLReader();
                final PartInfoHandler pHandler = new PartInfoHandler();
                xmlreader.setContentHandler(pHandler);
                xmlreader.parse(new InputSource(bais));
                final PartInfo partInfo = pHandler.getResult();

                final ByteArrayInputStream bais2 = new ByteArrayInputStream(
                        replacementXml.getBytes());

                // The same reader is reused. Each parse uses whichever content handler was set
                // last, so setting the handler must come before each parse call.
                final JourneyHandler handler = new JourneyHandler();
                xmlreader.setContentHandler(handler);
                xmlreader.parse(new InputSource(bais2));
                final JourneyResult result = handler.getResult();

                // The code and message always come from the outer document and replace whatever
                // the inner parse set.
                result.resultCode = partInfo.resultCode;
                result.message = partInfo.message;

                final ColorsHandler colorsHandler = new ColorsHandler();
                xmlreader.setContentHandler(colorsHandler);
                // The colour list is fetched on every load, and its stream is closed even if
                // parsing fails.
                final InputStream colorsStream = TravelUtils
                        .openUrl(AppConfig.baseUrl + "colors.asp?"
                                + AppConfig.customerParam);
                try {
                    xmlreader.parse(new InputSource(colorsStream));
                } finally {
                    colorsStream.close();
                }
                final ColorsResult colorResult = colorsHandler.getResult();

                final ArrayList<RouteLink> list = result.links;

                // Every LineColor whose line types contain the link's line type name is applied in
                // turn, so the last match in the colour list wins. Links with no match keep their
                // colour.
                for (final RouteLink link : list) {
                    for (final LineColor lc : colorResult.lineColors) {
                        if (link.line.lineTypeName != null
                                && lc.lineTypes != null
                                && lc.lineTypes.contains(link.line.lineTypeName)) {
                            link.setLineColor(lc.color, lc.secondColor);
                        }
                    }
                }

                result.links = list;

                return result;
            } catch (final MalformedURLException e) {
                e.printStackTrace();
            } catch (final ProtocolException e) {
                e.printStackTrace();
            } catch (final IOException e) {
                e.printStackTrace();
            } catch (final ParserConfigurationException e) {
                e.printStackTrace();
            } catch (final SAXException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void showJourneyPath(final JourneyResult result) {
            if (result != null) {
                // The same rule as the list screen applies: a code above 0 shows the server
                // message as an error.
                if (Integer.parseInt(result.resultCode) > 0) {
                    DialogHelper.showError(RouteMapActivity.this, result.message,
                            Integer.parseInt(result.resultCode));
                } else if (!result.links.isEmpty()) {
                    // Zero start coordinates mark the rewritten error reply. The first link's
                    // stops then take the coordinates of its first and last path points, when it
                    // has any. A reply without links draws nothing.
                    if (result.links.get(0).fromStop.rt90X == 0
                            && result.links.get(0).fromStop.rt90Y == 0
                            && !result.links.get(0).points.isEmpty()) {
                        result.links.get(0).fromStop.rt90X = result.links.get(0).points
                                .get(0).x;
                        result.links.get(0).fromStop.rt90Y = result.links.get(0).points
                                .get(0).y;

                        result.links.get(0).toStop.rt90X = result.links.get(0).points
                                .get(result.links.get(0).points.size() - 1).x;
                        result.links.get(0).toStop.rt90Y = result.links.get(0).points
                                .get(result.links.get(0).points.size() - 1).y;
                    }
                    drawRoute(result.links);
                }
            } else {
                // A null result comes from any exception caught in fetchJourneyPath.
                DialogHelper.showNetworkError(RouteMapActivity.this);
            }

            // Runs after an error, after drawing, and when there are no links, which ends the
            // loading state started in onPreExecute.
            hideLoading();
        }
    }
}
