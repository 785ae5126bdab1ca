package se.cytatia.bim.service;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;

import se.cytatia.bim.R;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.StatusReportType;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.PrefUtil;

/**
 * Sends stored ticket status reports to the server and deletes the sent ones locally once data
 * comes back. On error or cancel they stay stored and are sent again on the next check.
 */
public class StatusRepportHandler {

	private static StatusRepportHandler mInstance = null;

	private DatabaseAdapter dbAdapter = null;

	private ArrayList<StatusReportType> statusReportsList;
	private Context context;


	public StatusRepportHandler(Context context){

		this.context = context;
		dbAdapter = DatabaseAdapter.getInstance(context);

	}

	public static StatusRepportHandler getInstance(Context context) {

		if (mInstance == null) {			
			mInstance = new StatusRepportHandler(context);
		}

		return mInstance;
	}  

	/**
	 * A null or empty stored list sends nothing.
	 */
	public synchronized void checkIfThereIsStatusReportToReport(){

		statusReportsList = dbAdapter.getStatusRepports();

		if(statusReportsList!=null){
			if(statusReportsList.size()>0){
				buildStatusReportReqFromDbAndReg();
			}
		}		
	}

	/**
	 * The report is stored first, so it survives a failed send. The request then carries every
	 * stored report, not only this one.
	 */
	public void registerTicketStatus(StatusReportType statusReport){

		dbAdapter.addStatus(statusReport);   
		statusReportsList = dbAdapter.getStatusRepports();

		if(statusReportsList == null){
			statusReportsList = new ArrayList<StatusReportType>();        	 
		}

		buildStatusReportReqFromDbAndReg();
	}


	private void buildStatusReportReqFromDbAndReg(){

		String appid = PrefUtil.getApplicationAppidPref(context);

		String guid = PrefUtil.getApplicationGuidPref(context);
        InputStream is = context.getResources().openRawResource(R.raw.keystore);
        
		// A successful response deletes the reports that this request carries; reports stored
		// after it was built stay for the next request.
		ServerCommunicator.getInstance().registerTicketStatus(appid, guid, statusReportsList, is,
				new StatusReportResultHandler(statusReportsList));

	}

	private class StatusReportResultHandler implements OnHttpModelControlListener {

		private final ArrayList<StatusReportType> mSentReports;

		public StatusReportResultHandler(ArrayList<StatusReportType> sentReports) {

			mSentReports = sentReports;
		}

		@Override
		public void onError(SHError error) {

		}

		@Override
		public void onData(Object data, Object extra) {

			// delete the sent status reports from local database
			dbAdapter.deleteStatusRepports(mSentReports);
		}

		@Override
		public void onCancel() {

		}
	}
}
