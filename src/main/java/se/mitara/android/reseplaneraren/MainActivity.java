/*
 * Home screen showing a dashboard of entries, each opening another screen when tapped. onCreate
 * hides the entries switched off in AppConfig, pads the dashboard to an even count, and shows any
 * traffic message that came with the launching intent. startActivity sets startingActivity and
 * onResume clears it. onUserLeaveHint reads the flag, so the feedback prompt appears when the user
 * leaves the app but not when they open one of its screens.
 */
package se.mitara.android.reseplaneraren;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.google.android.apps.iosched.ui.widget.DashboardLayout;

import se.mitara.android.reseplaneraren.util.DialogHelper;
import se.mitara.android.reseplaneraren.util.FeedbackPrompt;
import se.mitara.android.reseplaneraren.util.TravelUtils;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.stops.StopsActivity;
import se.mitara.android.reseplaneraren.timetables.TimetablesActivity;
import se.mitara.android.reseplaneraren.travelplan.TravelplanActivity;
import se.cytatia.bim.RegisterActivity;
import se.cytatia.bim.bimguide.BimGuide;

public class MainActivity extends BaseActivity {
	
	private View travelplanText, timetablesText, stopsText, ticketsText, trafficInfoText;
	private DashboardLayout dashboard;
	
	/**
	 * True from a startActivity call made by this activity until its next onResume.
	 */
	private boolean startingActivity = false;

    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Registers crash reporting for this activity, using the key held in AppConfig.
        net.hockeyapp.android.CrashManager.register(this, AppConfig.apiKey);
        
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        
        // Screen height in pixels, stored in a static field that other code reads through
        // TravelUtils.
        TravelUtils.iconUnit = height;
    	
        travelplanText = findViewById(R.id.main_travelplan_text);
        timetablesText = findViewById(R.id.main_timetables_text);
        stopsText = findViewById(R.id.main_stops_text);
        ticketsText = findViewById(R.id.main_tickets_text);
        trafficInfoText = findViewById(R.id.main_traffic_info_text);
        
        dashboard = (DashboardLayout) findViewById(R.id.dashboard);
        
        // Starts from all five entries and drops one for each feature that is switched off below.
        int numberOfButtons = 5;
        
        // The timetables entry depends on logEnabled.
        if (!AppConfig.logEnabled) {
        	timetablesText.setVisibility(View.GONE);
        	numberOfButtons--;
        }
        
        if (!AppConfig.ticketsEnabled) {
        	ticketsText.setVisibility(View.GONE);
        	numberOfButtons--;
        }
        
        if (!AppConfig.trafficInfoEnabled) {
        	trafficInfoText.setVisibility(View.GONE);
        	numberOfButtons--;
        }
        
        // Pad the dashboard to an even number of items
        if (numberOfButtons%2 > 0) {
        	// With tickets and traffic info both off, 5 - 2 = 3 is odd, so an empty view is
        	// appended to fill a fourth cell. With only tickets off the count is 4 and nothing is
        	// added.
        	View placeholder = new View(this);
        	placeholder.setBackgroundDrawable(null);
        	dashboard.addView(placeholder);
        }
        
        String pushMessage = getIntent().getStringExtra("message");
        if (pushMessage != null) {
			DialogHelper.show(this, getString(R.string.traffic_information), pushMessage, 999, false);
			// Replaces the intent so that later getIntent calls on this instance no longer return
			// the message.
			setIntent(new Intent(MainActivity.this, MainActivity.class));
		}
        
        BimGuide.showIfFirstLaunch(this);
    }
    
    /**
     * When the user leaves the app, show the feedback prompt unless it is
     * already shown or another activity is being started.
     */
    @Override
    protected void onUserLeaveHint() 
    {
        super.onUserLeaveHint();
        // onUserLeaveHint also runs when this activity opens another screen. The startingActivity
        // check keeps the prompt from showing in that case.
        if (!FeedbackPrompt.getInstance(this).isShown() && !startingActivity) {
        	FeedbackPrompt.getInstance(this).show();
        }
    }
    
    @Override
    public void startActivity(Intent intent) {
    	// Set before the call, so the onUserLeaveHint that follows already sees it.
    	startingActivity = true;
    	super.startActivity(intent);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Clears the flag once the user is back, so leaving the app later can show the prompt
    	// again.
    	startingActivity = false;
    }
    
    /**
     * Takes a View so it can serve as a click handler, and the view itself is unused. The other
     * entry methods below follow the same pattern.
     */
    public void travelPlan(View view) {
    	Log.i("MAINMENU", "travelPlan Selected");
        Intent intent = new Intent();
		intent.setClass(this, TravelplanActivity.class);
		startActivity(intent);
    }
    
    public void stops(View view) {
		Log.i("MAINMENU", "stops Selected");
        Intent intent = new Intent();
		intent.setClass(this, StopsActivity.class);
		startActivity(intent);
    }
    
    public void timetables(View view) {
		Log.i("MAINMENU", "timetables Selected");
        Intent intent = new Intent();
		intent.setClass(this, TimetablesActivity.class);
		startActivity(intent);
	}
    
    public void tickets(View view) {
    	Log.i("MAINMENU", "tickets Selected");
    	// Opens RegisterActivity with a custom action and passes the current language under
    	// AppConfig.languageParam.
    	Intent intent = new Intent(this, RegisterActivity.class);
    	intent.setAction("se.cytatia.bim.ticketarchive.START");
        Bundle b = new Bundle();
        b.putString(AppConfig.languageParam, AppConfig.currentLanguage());
    	intent.putExtras(b);
		startActivity(intent);
    }
    
    public void traffinInfo(View view) {
    	String url = "";
    	// For any language other than Swedish, the page opens through a translation service. With
    	// language en, %@ becomes en and gives tl=en. Swedish opens the page directly.
    	if (!AppConfig.currentLanguage().equals("sv")) {
    		url = "https://translate.google.com/translate?sl=sv&tl=%@&u=http://transit.example/kundservice/trafikinformation/#CurrentTrafficInfoPages"
    				.replace("%@", AppConfig.currentLanguage());
    	} else {
    		url = "http://www.transit.example/kundservice/trafikinformation/#CurrentTrafficInfoPages";
    	}
    	Intent intent = new Intent();
        intent.setClass(this, WebActivity.class);
        intent.putExtra(WebActivity.URL_KEY, url);
        intent.putExtra(WebActivity.TITLE_KEY, getString(R.string.traffic_information_title));
    	startActivity(intent);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	// Both orientations only force the dashboard to redraw. Other configuration changes
        	// get no extra handling here.
        	dashboard.invalidate();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
        	dashboard.invalidate();
        }
    }
}
