/*
 * Sets up the app process: it records the application context, initialises AppConfig and, when
 * push features are on, registers the device for push. A random id is created once and kept in
 * private preferences. Background registration fetches a GCM token, hands it to PushRegistry, and
 * registers it with the notification hub under that id. appContext is set first because every
 * preference helper reads it, so those static methods fail if called before onCreate.
 */
package se.mitara.android.reseplaneraren;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.notifications.NotificationsManager;
import com.urbanairship.UAirship;

import java.util.UUID;

import se.mitara.android.reseplaneraren.push.PushNotificationHandler;
import se.mitara.android.reseplaneraren.push.PushRegistry;

public class ReseplanerarenApplication extends Application {
	
	private GoogleCloudMessaging gcm;
    private NotificationHub hub;
    private String senderId = "YOUR_GCM_SENDER_ID";
    private String hubName = "skanetrafiken";
    /**
     * Together with hubName, selects the notification hub that registerInBackground registers
     * with.
     */
    private String connectionString = "Endpoint=sb://push-hub.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=YOUR_SHARED_ACCESS_KEY";

	
	@Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        AppConfig.init(this);
        // All push setup, including the background registration, runs only when
        // AppConfig.pushFeaturesEnabled is true.
        if (AppConfig.pushFeaturesEnabled) {
	        // Urban Airship setup runs only while PushRegistry reports no registration.
	        if (!PushRegistry.isRegistered()) {
	        	UAirship.takeOff(this);
	
	            com.urbanairship.push.PushManager.init();
	            com.urbanairship.Logger.debug("My Application onCreate - App APID: " + com.urbanairship.push.PushManager.shared().getAPID());
	            
	            PushRegistry.init();
	            
	            com.urbanairship.push.PushManager.enablePush();        
	        } 
	        
	        // Creates the id only when none is stored, so the same id is kept across launches.
	        if (getGeneratedRegistrationId() == null || getGeneratedRegistrationId().isEmpty()) {
	        	storeGeneratedRegistrationId(UUID.randomUUID().toString());
	        }
            NotificationsManager.handleNotifications(this, senderId, PushNotificationHandler.class);
            gcm = GoogleCloudMessaging.getInstance(this);
            hub = new NotificationHub(hubName, connectionString, this);
            // Depends on gcm and hub from the two lines above, because the task uses both.
            registerInBackground();
        }
    }   
   
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }  
	
    public static String getRegistrationId() {
        return getGeneratedRegistrationId();
    }
    
    public void registerInBackground() {
        // Repeats the feature check because this method is public, and gcm and hub exist only when
        // the check passed in onCreate.
        if (AppConfig.pushFeaturesEnabled) {
	        (new AsyncTask() {
	            @Override
	            protected Object doInBackground(Object... params) {
	                try {
	                    String regid = gcm.register(senderId);
	                    PushRegistry.setToken(regid);
	                    // The hub registration carries the generated id, which ties this device's
	                    // token to it.
	                    String registrationId = hub.register(regid, getGeneratedRegistrationId()).getRegistrationId();
	                    Log.d("Log", "gcm: " + regid);
	                    Log.d("Log", "azure: " + registrationId);
	                    Log.d("Log", "generated: " + getGeneratedRegistrationId());
	                    PushRegistry.markRegistered();
	                } catch (Exception e) {
	                    // On any failure the exception becomes the task result and markRegistered
	                    // is not reached.
	                    return e;
	                }
	                return null;
	            }
	        }).execute(null, null, null);
        }
    }
    
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("gcm_key", Context.MODE_PRIVATE);
    }
    
    public static String getGeneratedRegistrationId() {
        return getPreferences(appContext).getString("generated_registration_id", "");
    }
    
    private static void storeGeneratedRegistrationId(String id) {
        SharedPreferences.Editor editor = getPreferences(appContext).edit();
        editor.putString("generated_registration_id", id);
        // commit writes synchronously, so the id is saved before onCreate moves on to
        // registration.
        editor.commit();
	}

}
