/*
 * Stores transaction ids through DatabaseAdapter and reports them to the server as fetched.
 * registerFetchedTickets hands the work to a new thread, which reads the app id and guid from
 * preferences and asks ServerCommunicator to register the id. When data comes back, that value is
 * deleted from the database as a transaction id. On error or cancel nothing is deleted, so the id
 * stays stored.
 */
package se.cytatia.bim.service;

import android.content.Context;

import java.util.ArrayList;

import se.cytatia.bim.R;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

public class FetchedTicketsHandler {
	 
	private static FetchedTicketsHandler mInstance = null;
	
	private DatabaseAdapter dbAdapter = null;
	
	private Context context;
	
	
	public FetchedTicketsHandler(Context context){
		
		this.context = context;
		dbAdapter = DatabaseAdapter.getInstance(context);
	}
	
	public static FetchedTicketsHandler getInstance(Context context) {
		
		if (mInstance == null) {			
			mInstance = new FetchedTicketsHandler(context);
	    }
		
		return mInstance;
	}  
	
	public void addTransactionIdToDB(String transactionId){
		
        dbAdapter = DatabaseAdapter.getInstance(context);
        dbAdapter.addFetchedTicketStatus(transactionId);
	}
	
	public ArrayList<String>getTransactionIdListFromDB(){
		
		dbAdapter = DatabaseAdapter.getInstance(context);
        return dbAdapter.getFetchedTickets();
	}
	
	public void removeTransactionIdFromDB(String transactionId){
		
		dbAdapter = DatabaseAdapter.getInstance(context);
		dbAdapter.deleteFetchedTicket(transactionId);
	}
	
	/**
	 * Returns at once; each call starts its own thread, so repeated calls for the same id send
	 * separate requests.
	 */
	public void registerFetchedTickets(final String transactionId){
		
		new Thread(new Runnable() {
			public void run() {

				registerFetchedTicketsExe(transactionId);
			}
		}).start();
	}
	
	/**
	 * Any exception while reading preferences, opening the keystore resource or starting the
	 * request is only reported, and the stored id is left in place.
	 */
	public void registerFetchedTicketsExe(String transactionId){
		
		try {
			String appid = PrefUtil.getApplicationAppidPref(context);
			String guid = PrefUtil.getApplicationGuidPref(context);
			
			ServerCommunicator.getInstance().registerFetchedTicketsAsync(appid, guid, transactionId, new OnHttpModelControlListener(){

				@Override
				public void onError(SHError error) {}

				@Override
				public void onData(Object data, Object extra) {
					
					// The delivered data is cast to String and used as the id to delete, so a
					// non-String value would throw here.
					removeTransactionIdFromDB((String)data);					
				}

				@Override
				public void onCancel() {}
				
			}, context.getResources().openRawResource(R.raw.keystore));
		
		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportException(e);
		}
	}
}
