package se.cytatia.bim.service;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import java.io.InputStream;

import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.db.DatabaseHelper;
import se.cytatia.bim.util.AnalyticsTracker;

/**
 * Started service that handles each start intent off the main thread and then stops itself. It can
 * also be bound in-process through LocalBinder.
 */
public class BimService extends Service {

    private static final String TAG = "BimService"; 
    private static final boolean DEBUG = false; 
    private static final boolean DEBUG_LIFECYCLE = false;

    private final IBinder mBinder = new LocalBinder();
    
    /*
     *  Class used for the client Binder.  Because we know this service always
     *  runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        public BimService getService() {
            // Return this instance of BimService so clients can call public methods
            return BimService.this;
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
    	return mBinder;
    }

	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId){


		// The work runs on an AsyncTask so that loading libraries, database migration and network
		// calls stay off the main thread that delivers onStartCommand.
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				try {
					handleStartCommand(intent); // Do some work in the background

				} catch (Exception e) {
					// Exceptions are only reported. onPostExecute still runs, so the service stops
					// whether the work succeeded or threw, once no later start is pending.
					AnalyticsTracker.getInstance().reportException(e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);

				stopSelf(startId);
			}

		}.execute();

		// If the process is killed, the system does not recreate the service or redeliver this
		// intent. It waits for a new start request.
		return START_NOT_STICKY;
	}


	protected void handleStartCommand(Intent intent) {

		// Without the database libraries nothing below can run, so the intent is dropped.
		boolean libsLoaded = DatabaseAdapter.loadLibs(this);
		if(!libsLoaded){
			return;
		}
		
		// If a migration is already running, this blocks until it ends instead of starting a
		// second one. Either way the database is current before the time keeper and handlers use
		// it.
		if(DatabaseHelper.isCurrentlyMigratingDatabase()){
			DatabaseHelper.waitForMigrationToFinish();	
		}else{

			// ensure we always check if it should be migrated
			if(DatabaseHelper.shouldDatabaseBeMigrated(getApplicationContext())){
				DatabaseHelper.migrateDatabase(getApplicationContext());
			}

		}

		// keep track of time
		BimConstants.getInstance().getTimeKeeper(this).onEventReceived();
		
		// handle sticky intents/actions
		if (intent != null) {
			String action = intent.getAction();

			if (action != null) {
				if (action.equals("se.cytatia.bim.timekeeping.clocksyncrequestalarmdelayer.on_trigger_scheduled_sync")) {
					// delayed trigger action from repeated clocksync
					int id = intent.getIntExtra("request_id", -1);
					InputStream is = getResources().openRawResource(R.raw.keystore);
					BimConstants.getInstance().getTimeKeeper(this).onScheduledSync(id, is);
				} else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
					// Failures here are reported inside this branch, so the outer task never sees
					// them.
					try {
						ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo = cm.getActiveNetworkInfo();
						// A null active network counts as not connected.
						boolean connected = networkInfo != null ? networkInfo.isConnectedOrConnecting() : false;
						if (connected) { 
							// Pending tickets and stored status reports are retried only when a
							// network is connected or connecting.
							PendingTicketsHandler.getInstance(this).checkIfThereIsPenndingTicketsToGet();
							StatusRepportHandler.getInstance(this).checkIfThereIsStatusReportToReport();
							// since we have connectivity, then sync
							BimConstants.getInstance().getTimeKeeper(this).onNetworkUp(this);
						}
					}catch (Exception e) {
						AnalyticsTracker.getInstance().reportException(e);
					}
				} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
					BimConstants.getInstance().getTimeKeeper(this).handleBoot();
				} else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
					// time zone changes are not handled
				} else if (action.equals(Intent.ACTION_TIME_CHANGED)) {
					// time changes are not handled
				}
			}
		}
	}

	@Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();

    	ServiceHandler.getInstance().unBindServices(getApplicationContext());
    	
    }
    
}
