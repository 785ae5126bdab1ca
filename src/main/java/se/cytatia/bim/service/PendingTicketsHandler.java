package se.cytatia.bim.service;

import android.content.Context;

import java.util.ArrayList;

import se.cytatia.bim.R;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.PaymentStatus;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

/**
 * For each stored transaction id, asks the server for the payment status; when paid, stores the
 * tickets and templates.
 */
public class PendingTicketsHandler {
	private static final String TAG = "PendingTicketsHandler"; 
	private static final boolean DEBUG = false; 

	private static PendingTicketsHandler mInstance = null;

	private Context mContext;		

	public static PendingTicketsHandler getInstance(Context context){

		if (mInstance == null) {
			mInstance = new PendingTicketsHandler(context);
		}

		return mInstance;
	}

	private PendingTicketsHandler(Context context){

		mContext = context;
	}

	/**
	 * A null or empty list sends nothing. Requests are asynchronous, so the lock covers only
	 * sending, not the responses.
	 */
	public synchronized void checkIfThereIsPenndingTicketsToGet(){

		ArrayList<String> transactionIdList = FetchedTicketsHandler.getInstance(
				mContext).getTransactionIdListFromDB();

		if(transactionIdList!=null){
			if(transactionIdList.size()>0){
				for(String transactionId:transactionIdList){
					getPaidTicketsIfStatusOkExe(transactionId);
				}
			}
		}		
	}

	private void getPaidTicketsIfStatusOkExe(String transactionId){


		String appid = PrefUtil.getApplicationAppidPref(mContext);
		String guid = PrefUtil.getApplicationGuidPref(mContext);

		PaidTicketsResultHandler fetchedPaidTicketResultListener = new PaidTicketsResultHandler(
				transactionId);

		ServerCommunicator.getInstance().sendGetPaidTicketsIfStatusOkAsync(appid,
				guid, transactionId, fetchedPaidTicketResultListener, mContext.getResources().openRawResource(R.raw.keystore));
	}


	/**
	 * Each listener is bound to one transaction id so that the response removes the matching row.
	 */
	private class PaidTicketsResultHandler implements OnHttpModelControlListener {

		private String mTransactionId;		

		public PaidTicketsResultHandler(String transactionId){

			mTransactionId = transactionId;
		}

		@Override
		public void onError(SHError error) {

		}

		@Override
		public void onData(Object data, Object extra) {

			// A null or non-PaymentStatus value throws here, before the try. In that case the id
			// stays stored.
			PaymentStatus ps = (PaymentStatus) data;

			try {
				String status = ps.getStatus();

				// "2" stores the tickets, and "0" keeps the id so it is asked for again later.
				// Every other status, including unknown ones, removes the id without storing
				// anything.
				if (status.equals("2")){

					ticketPaymentConfirmed(ps);

				}else if(status.equals("1")){

					FetchedTicketsHandler.getInstance(mContext).removeTransactionIdFromDB(
							mTransactionId);

				}else if(status.equals("0")){

				}
				else if(status.equals("3")){

					FetchedTicketsHandler.getInstance(mContext).removeTransactionIdFromDB(
							mTransactionId);
				}
				else if(status.equals("4")){

					FetchedTicketsHandler.getInstance(mContext).removeTransactionIdFromDB(
							mTransactionId);
				}

				else{

					FetchedTicketsHandler.getInstance(mContext).removeTransactionIdFromDB(
							mTransactionId);
				}
			}
			catch (Exception e) {
				AnalyticsTracker.getInstance().reportException(e);
			}
		}

		private void ticketPaymentConfirmed(PaymentStatus ps) {

			//Transaction is complete: Save the ticket(s) and/or the template(s),
			//register the ticket and remove the transactionId from DB.			

			DatabaseAdapter dbAdapter = DatabaseAdapter.getInstance(mContext);
			boolean stored = false;
			// Tickets and templates are written in one database transaction. If anything throws,
			// setTransactionSuccessful is skipped and endTransaction rolls back every write.
			dbAdapter.beginTransaction();

			try{

				TicketHandler ticketHandler = TicketHandler.getInstance(mContext);
				ArrayList<Ticket> ticketList = ps.getTicketList();
				int size = ticketList.size();
				for (int i = 0; i < size; i++) {
					ticketHandler.addTicketToDb(ticketList.get(i), false);
				}

				TemplateHandler th = TemplateHandler.getInstance(mContext);
				ArrayList<TicketPattern> tpList = ps.getTemplateList();

				//clear the template table in db when a new list of templates is received		
				if(tpList.size() > 0){
					// The cache and table are cleared only when the new list is non-empty, so an
					// empty list keeps the existing templates. The cache is replaced once the table
					// is written, so a rollback leaves it as well.
					dbAdapter.deleteAllRowsTicketTemplateTable();
				}

				if(tpList!=null){
					if(tpList.size() > 0){
						dbAdapter.bulkInsertTicketTemplate(tpList);
						th.flushTemplatesCache();
						th.addToTemplatesCache(tpList);
					}
				}

				dbAdapter.setTransactionSuccessful();
				stored = true;
			}
			catch(Throwable t){
				// the transaction is not marked successful and is rolled back
			}
			finally{
				dbAdapter.endTransaction();
			}

			// Only stored tickets are registered as fetched; after a rollback the id stays, so they
			// are asked for again. The id is removed only once the server confirms registration.
			if (stored) {
				try {
					FetchedTicketsHandler.getInstance(mContext).registerFetchedTickets(
							mTransactionId);
				} catch (Exception e) {
					AnalyticsTracker.getInstance().reportException(e);
				}
			}
		}

		@Override
		public void onCancel() {

		}
	}
}
