/*
 * Static helpers for a travel planner app. They fetch XML over HTTP and parse it with SAX
 * handlers, keep a cache of scaled icons, handle date-time strings in the Stockholm time zone, and
 * run small Android and map view tasks. Each XML fetch opens its stream through openUrl, parses
 * the whole reply and returns the handler's result, or null or false when any step fails. loadIcon
 * is the only method that fills iconCache, and getIcon only reads it, so an icon must be loaded
 * before it can be shown. Every network method blocks the calling thread.
 */
package se.mitara.android.reseplaneraren.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import debug.log.AppLog;
import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.stops.xml.StopsHandler;
import se.mitara.android.reseplaneraren.stops.xml.NearestStopsResult;
import se.mitara.android.reseplaneraren.travelplan.xml.LocationSearchResult;
import se.mitara.android.reseplaneraren.travelplan.xml.RealTimeInfo;
import se.mitara.android.reseplaneraren.travelplan.xml.TravelPlanHandler;
import se.mitara.android.reseplaneraren.travelplan.xml.TravelPlanResponse;
import se.mitara.android.reseplaneraren.util.soap.ChangeDeviceTokenHandler;
import se.mitara.android.reseplaneraren.util.soap.MeansOfTransport;
import se.mitara.android.reseplaneraren.util.soap.MeansOfTransportHandler;

public class TravelUtils {
	/**
	 * Keys are icon names normalised by lowercasing, turning ö into o and å and ä into a, and
	 * removing spaces. loadIcon and getIcon must use the same normalisation, or lookups miss. The
	 * map is a plain HashMap with no locking.
	 */
	public static Map<String, Drawable> iconCache = new HashMap<String, Drawable>();
	/**
	 * A negative value means unset, and loadIcon then replaces it with 320. The icon side is
	 * iconUnit / 17 in integer division, so 320 gives 18 px squares.
	 */
	public static int iconUnit = -1;
	
	public static void loadIcon(String name){
		
		if(name != null){
			
			// For example "Tåg Ö" becomes "tago", which is both the cache key and the image file
			// name.
			String localName = name.toLowerCase().replace("ö", "o").replace("å", "a").replace("ä", "a").replace(" ", "");
			// A name that is already cached skips the network. A failed load stores nothing, so
			// the next call for that name tries again.
			if(!iconCache.containsKey(localName)){
				try{
					String urlString = AppConfig.baseUrl + "img/" + localName + ".gif";
					
					
					URL url = new URL (urlString);
					
					// The raw URL content is decoded into a Drawable. If decoding yields null, the
					// NullPointerException that follows is caught below and nothing is cached.
					Bitmap image = ((BitmapDrawable)Drawable.createFromStream((InputStream) url.getContent(), localName)).getBitmap();
					
					if(iconUnit<0)
						iconUnit = 320;
					
					// The decoded image is scaled to a square whatever its own aspect ratio, with
					// no filtering (false), so its proportions can change.
					int iconSize = iconUnit / 17;
					Drawable icon = new BitmapDrawable(Bitmap.createScaledBitmap(image, iconSize, iconSize, false));
					iconCache.put(localName, icon);
					
				}catch(MalformedURLException e){
					e.printStackTrace();
				}catch (ProtocolException e) {
					e.printStackTrace();
				}catch (IOException e) {
					e.printStackTrace();
				}catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static Drawable getIcon(String name){
		// This method only reads the cache and never triggers a download. It returns null for a
		// name that has not been loaded, and the name itself must not be null.
		String localName = name.toLowerCase().replace("ö", "o").replace("å", "a").replace("ä", "a").replace(" ", "");
		
		return iconCache.get(localName);
	}

	public static LocationSearchResult searchLocations(String location, boolean allowTypeAhead){
		String escapedLocation = "";
		try {
			// If encoding fails, the query goes out with an empty location.
			escapedLocation = URLEncoder.encode(location, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String criteria = AppConfig.baseUrl+"querypage.asp?inppointfr=" + escapedLocation + AppConfig.customerQuery;
		if(allowTypeAhead)
			criteria += "&type=4";
		// A null response from fetchTravelPlan means the fetch or parse failed, and that null is
		// passed on to the caller.
		TravelPlanResponse locations = fetchTravelPlan(criteria);
		if(locations != null)
			return locations.getResult();
		else
			return null;
	}
	
	/**
	 * Opens the URL, parses the reply with a TravelPlanHandler and returns that handler's result.
	 * Every caught failure is logged and yields null.
	 */
	private static TravelPlanResponse fetchTravelPlan(String urlString){
		TravelPlanResponse result = null;
		try {
			InputStream in = openUrl(urlString);
			final XMLReader reader = createXmlReader();
			final TravelPlanHandler handler = new TravelPlanHandler();
			reader.setContentHandler(handler);
			
			try {
				reader.parse(new InputSource(in));
			} finally {
				in.close();
			}
			result = handler.getResult();
			
		}catch (final MalformedURLException e) {
			e.printStackTrace();
			Log.e("UTILS", "Malformed URL " + e.getMessage());
		} catch (final IOException e) {
			Log.e("StartAndEndPoints ", e.getMessage());
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Follows the same open, parse, close sequence as fetchTravelPlan but builds its parser inline
	 * instead of calling createXmlReader. It returns null on any caught failure.
	 */
	public static MeansOfTransport fetchTransportModes(String urlString){
		MeansOfTransport result = null;
		try {
			InputStream in = openUrl(urlString);
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			final SAXParser parser = factory.newSAXParser();
			final XMLReader reader = parser.getXMLReader();
			final MeansOfTransportHandler handler = new MeansOfTransportHandler();
			reader.setContentHandler(handler);
			
			try {
				reader.parse(new InputSource(in));
			} finally {
				in.close();
			}
			result = handler.getResult();
			
		}catch (final MalformedURLException e) {
			Log.e("MEANSOFTRANSPORT", "MalformedURLException " + e.getMessage());
			e.printStackTrace();
		} catch (final IOException e) {
			Log.e("MEANSOFTRANSPORT", "IOException " + e.getMessage());
		} catch (ParserConfigurationException e) {
			Log.e("MEANSOFTRANSPORT", "ParserConfigurationException " + e.getMessage());
			e.printStackTrace();
		} catch (SAXException e) {
			Log.e("MEANSOFTRANSPORT", "SAXException " + e.getMessage());
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static XMLReader createXmlReader() throws ParserConfigurationException, SAXException{
		final SAXParserFactory factory = SAXParserFactory.newInstance();
		final SAXParser parser = factory.newSAXParser();
		return parser.getXMLReader();
	}
	
	/**
	 * Connects and rejects any status other than 200 with an IOException that carries the server's
	 * message. The caller owns the returned buffered stream and must close it, as the fetch
	 * methods do in their finally blocks.
	 */
	public static InputStream openUrl(String urlString) throws IOException {
		URL url = new URL(urlString);
		
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.addRequestProperty("User-Agent", "Android");
		conn.connect();
		if (conn.getResponseCode() != 200)
			throw new IOException("Invalid response from server: " + conn.getResponseMessage());
		
		return new BufferedInputStream(conn.getInputStream());
	}
	
	/**
	 * Keeps the text before the first "T", so "2014-05-01T12:30:00" gives "2014-05-01". A string
	 * with no "T" is returned whole.
	 */
	public static String getDatePart(String datetime){
		String[] splittedDate = datetime.split("T");
		return splittedDate[0];
	}
	
	public static String getTimePart(String datetime){
		// A leading "2" is added only to strings that start with "01". That changes only the date
		// part, so the returned time stays the same unless the fallback below returns the whole
		// string.
		if(datetime.startsWith("01"))
			datetime="2" + datetime;
		String[] splittedDate = datetime.split("T");
		
		try{
			// Cuts at the last colon, so "2014-05-01T12:30:00" gives "12:30". A string with no
			// "T", or a time with no colon, throws here and falls through to return the input
			// string, including any added prefix.
			return splittedDate[1].substring(0, splittedDate[1].lastIndexOf(":"));
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return datetime;
	}
	
	static SimpleDateFormat dateFormat = createDateFormat("yyyy-MM-dd");
	
	/**
	 * Synchronized on the class, so only one fetchStops call runs at a time. No other method here
	 * takes that lock. It returns null on any caught failure.
	 */
	public static synchronized NearestStopsResult fetchStops(String urlString){
		try{
			InputStream in = openUrl(urlString);
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			final SAXParser parser = factory.newSAXParser();
			final XMLReader reader = parser.getXMLReader();
			final StopsHandler handler = new StopsHandler();
			
			reader.setContentHandler(handler);

			try {
				reader.parse(new InputSource(in));
			} finally {
				in.close();
			}
			return handler.getNearestStops();
		}catch (final MalformedURLException e) {
			Log.e("MEANSOFTRANSPORT", "MalformedURLException " + e.getMessage());
			e.printStackTrace();
		} catch (final IOException e) {
			Log.e("MEANSOFTRANSPORT", "IOException " + e.getMessage());
		} catch (ParserConfigurationException e) {
			Log.e("MEANSOFTRANSPORT", "ParserConfigurationException " + e.getMessage());
			e.printStackTrace();
		} catch (SAXException e) {
			Log.e("MEANSOFTRANSPORT", "SAXException " + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	public static boolean isSameDate(String dateTime1, String dateTime2){
		boolean result = false;
		// The comparison is purely textual on the part before "T". For example
		// "2014-05-01T23:59:00" and "2014-05-01T00:10:00" match, and a null argument gives false.
		if(dateTime1 != null && dateTime2 != null){
			
			try{
				String date1 = dateTime1.split("T")[0];
				String date2 = dateTime2.split("T")[0];
				return date1.equals(date2);
			}catch(Exception ignore){ }
		}
		return result;
	}
	
	/**
	 * "2014-05-01T12:30:00" is rewritten as "2014-05-01 12:30:00" and read as Stockholm time.
	 * Input without a "T" throws ArrayIndexOutOfBoundsException rather than ParseException, which
	 * is why formatTimeWithOffset catches both.
	 */
	public static Calendar parseDateTime(String dateTime) throws ParseException{
		String[] splittedDate = dateTime.split("T");
		String fullDateTime = splittedDate[0] + " " + splittedDate[1]; 
		SimpleDateFormat df = createDateFormat("yyyy-MM-dd HH:mm:ss");
		java.util.Date date  = df.parse(fullDateTime); 
		Calendar cal = getSwedishCalendar();
		cal.setTime(date);
		return cal;
	}
	
	/**
	 * Adds the delay in minutes and shows HH:mm, so "2014-05-01T12:30:00" with "5" gives "12:35".
	 * A delay of RealTimeInfo.NOT_SET leaves the time unchanged. A time or delay that cannot be parsed gives "".
	 */
	public static String formatTimeWithOffset(String time, String delay){
		try {
			Calendar departure = TravelUtils.parseDateTime(time);
			int delayMinutes = Integer.parseInt(delay);
			if(delayMinutes != RealTimeInfo.NOT_SET)
				departure.add(Calendar.MINUTE, delayMinutes);
			// This local formatter hides the static dateFormat field, and a new one is created on
			// each call.
			SimpleDateFormat dateFormat = TravelUtils.createDateFormat("HH:mm");
			return dateFormat.format(departure.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (NumberFormatException e){
			e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e){
			// parseDateTime fails this way on a time without a "T".
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Children are removed first because File.delete cannot remove a directory that is not empty.
	 * Failures on children are ignored, and only the final delete of the given file sets the
	 * return value, which is false for a file that does not exist.
	 */
	public static boolean deleteRecursively(File file){
	    if (file.exists()) {
	        File[] files = file.listFiles();
	        // listFiles() returns null for a plain file
	        if (files != null) {
	            for (int i = 0; i < files.length; i++) {
	                if (files[i].isDirectory()) {
	                	deleteRecursively(files[i]);
	                } else {
	                	files[i].delete();
	                }
	            }
	        }
	    }
	    return(file.delete());
	}
	
	/**
	 * The camera frames the bounds of all the markers. An empty list makes builder.build() throw
	 * IllegalStateException, and moveCamera also throws it when the map has not been laid out yet.
	 */
	protected static void zoomToMarkers(List<Marker> markers, GoogleMap googleMap){
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : markers) {
            builder.include(marker.getPosition());
        }
        LatLngBounds bounds = builder.build();

        // 60 dp becomes 120 px on a screen with a density of 2.0.
        int padding = (int) dpToPx(60); // offset from edges of the map in pixels
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        googleMap.moveCamera(cu);
	}
	
	/**
	 * The first attempt runs at once. If it throws IllegalStateException, a layout listener
	 * retries once after the next layout. No retry is set up when the view's observer is no longer
	 * alive.
	 */
	public static void zoomToMarkersWhenReady(final List<Marker> markers, final GoogleMap googleMap, final View view){
		try{
	        // Do normal zoom
	        TravelUtils.zoomToMarkers(markers, googleMap);
		}catch(IllegalStateException e){
			// Register a hook on view layout to run animation when view has been drawn
			if(view.getViewTreeObserver().isAlive()){
				view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			        @SuppressLint("NewApi")
			        @Override
			        public void onGlobalLayout() {
			            // The listener removes itself before zooming so that it runs only once.
			            // The older removal method name is used below API 16, where the newer name
			            // does not exist.
			            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			            else
			            	view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			            TravelUtils.zoomToMarkers(markers, googleMap);
			        }
		        });
			}
		}
	}
	
	public static String pickByApiLevel(String newVersion, String oldVersion){
		// API levels of 8 and above get newVersion, and lower levels get oldVersion.
		return Build.VERSION.SDK_INT > 7 ? newVersion : oldVersion;
	}
	
	public static CharSequence italicText(CharSequence text){
	    StyleSpan bss = new StyleSpan(android.graphics.Typeface.ITALIC);
	    // A space is appended, but the span covers only the original length, so the trailing space
	    // is not italic.
	    SpannableString spantext = new SpannableString(text + " ");
	    spantext.setSpan(bss, 0, text.length(), 0);
	    return spantext;
	}
	
	public static boolean canHandleIntent(Context context, Intent intent){
		// A null intent returns false without querying. Otherwise the result is true when at least
		// one activity can resolve the intent.
		return intent != null && context.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
	}
	
	public static boolean isHoneycomb() {
	    // Can use static final constants like HONEYCOMB, declared in later versions
	    // of the OS since they are inlined at compile time. This is guaranteed behavior.
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && 
	            Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2;
	}
	
	public static float dpToPx(float dp){
		// Uses the application context's display metrics, so 60 dp at a density of 1.5 gives 90.0
		// px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ReseplanerarenApplication.getAppContext().getResources().getDisplayMetrics());
	}
	public static Integer getOrientation(){
		return ReseplanerarenApplication.getAppContext().getResources().getConfiguration().orientation;
	}
	
	
	public static Calendar getSwedishCalendar(){
		// Parsing, formatting and the calendar all use the Stockholm zone, so times show Stockholm
		// local time whatever the device's zone.
		return Calendar.getInstance(TimeZone.getTimeZone("Europe/Stockholm"));
	}
	
	public static SimpleDateFormat createDateFormat(String format){
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(TimeZone.getTimeZone("Europe/Stockholm"));
		return sdf;
	}
	
    public static boolean changeDeviceToken(String oldToken, String newToken){
    	// The tokens are inserted in place of the two %s markers. The URL is built before the null
    	// check, but it is used only when oldToken is not null.
    	String queryUrl = String.format(AppConfig.baseUrl + "1/changeDevToken.aspx?android=1&old=%s&new=%s" + AppConfig.customerQuery, oldToken, newToken);
    	// A null oldToken means no request is sent, and the method returns true at the end.
    	if(oldToken != null){
			AppLog.log("changeDeviceToken() url: " + queryUrl);
	    	try {
				InputStream urlInputStream = openUrl(queryUrl);
				XMLReader xmlReader = createXmlReader();
				ChangeDeviceTokenHandler handler = new ChangeDeviceTokenHandler();
				xmlReader.setContentHandler(handler);
				try {
					xmlReader.parse(new InputSource(urlInputStream));
				} finally {
					urlInputStream.close();
				}
				AppLog.log("changeDeviceToken() code: " + handler.getCode());
				AppLog.log("changeDeviceToken() message: " + handler.getMessage());
				AppLog.log("changeDeviceToken() result: " + (handler.getCode() == 0));
				// Only a handler code of 0 counts as success. Any other code, and any caught
				// failure below, gives false.
				return handler.getCode() == 0;
			}catch (final MalformedURLException e) {
				e.printStackTrace();
				Log.e("UTILS", "Malformed URL " + e.getMessage());
			} catch (final IOException e) {
				Log.e("StartAndEndPoints ", e.getMessage());
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			AppLog.log("changeDeviceToken() result: " + false);
			return false;
    	}
    	return true;
    }
    
    /**
     * Without the map, only affects 0 to 3 get an icon, and 3 only with a time deviation of 0. All
     * other inputs give -1, which callers must check before using it as a resource id.
     */
    public static int getTransportIcon(int deviationAffect, int timeDeviation){
		if(!AppConfig.mapEnabled){
			if(RealTimeInfo.PASSED_ID == deviationAffect){
				return R.drawable.triangle_grey;
			}else if (RealTimeInfo.NONE_ID == deviationAffect && timeDeviation == 0 ){
				return R.drawable.triangle_green;
			}else if (RealTimeInfo.NON_CRITICAL_ID == deviationAffect){
				return R.drawable.triangle_blue;
			}else if (deviationAffect == RealTimeInfo.CRITICAL_ID) {
				return R.drawable.triangle_red;
			}
		}else{
			// With the map enabled, this branch never returns -1. Any other combination, including
			// NONE_ID with a non-zero time deviation, gets the timetable icon.
			if(RealTimeInfo.PASSED_ID == deviationAffect || (RealTimeInfo.NONE_ID == deviationAffect && timeDeviation == 0) || RealTimeInfo.NON_CRITICAL_ID == deviationAffect || RealTimeInfo.CRITICAL_ID == deviationAffect || RealTimeInfo.ON_TIME_ID == deviationAffect){
				return R.drawable.ogt_realtime;
			}else{
				return R.drawable.ogt_timetable;
			}
		}
		return -1;
    }
}
