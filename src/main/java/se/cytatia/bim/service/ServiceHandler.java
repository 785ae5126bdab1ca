/*
 * Holds one process-wide connection to BimService. bindServices binds with BIND_AUTO_CREATE, which
 * creates the service if needed, and the connection callbacks record the service instance and a
 * bound flag. unBindServices checks that flag before unbinding. getService returns null until the
 * first connection callback has run.
 */
package se.cytatia.bim.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import se.cytatia.bim.util.AnalyticsTracker;

public class ServiceHandler {	
	
	private BimService mService = null;	
	boolean mBound = false;	
	private static ServiceHandler instance;
	
	private ServiceHandler(){		
	}
	
	public static ServiceHandler getInstance(){
		
		if(instance == null){
			
			instance = new ServiceHandler();
		}
		return instance;
	}
	
	/** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to BimService, cast the IBinder and get the BimService instance
            BimService.LocalBinder binder = (BimService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; mService keeps the last instance.
            mBound = false;
        }
    };
	
    public void bindServices(Context context){
    	
    	Intent intent = new Intent(context, BimService.class);
		context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }
    
    public void unBindServices(Context context){
    	
    	// unbinding may throw, so failures are only reported
		try {
			// Unbinding is attempted only after onServiceConnected has set the flag.
			if(mBound){
				context.unbindService(mConnection);
			}
		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportException(e);
		}
    }
    
	public BimService getService() {		
		return mService;
	}
}
