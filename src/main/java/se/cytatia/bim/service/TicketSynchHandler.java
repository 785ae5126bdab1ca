/*
 * Sends the device's inactive and active tickets to the server for synchronization, then deletes
 * locally every ticket the server's reply lists for removal. ticketSynch gathers app id, GUID,
 * language, registered phone number and the raw keystore, then passes them to sendTicketSync with
 * this object as listener. onData removes each listed ticket by server ticket id through the
 * TicketHandler singleton. Errors and cancellations are ignored.
 */
package se.cytatia.bim.service;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;

import se.cytatia.bim.R;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.MessagePolicy;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.http.model.parser.TicketSynchParser;
import se.cytatia.bim.util.PrefUtil;

public class TicketSynchHandler implements OnHttpModelControlListener {
	private static final String TAG = "BimTicketSynchHandlerV2";
	private static final boolean DEBUG = true;

	private final Context mContext;

	/*
	 * A Singelton logic.
	 */
	private static TicketSynchHandler mInstance = null;

	/**
	 * Gets an instance of this class.
	 * 
	 * @param ctx
	 *            The context of this object.
	 * @return A TicketSynchHandler object.
	 */
	public static TicketSynchHandler getInstance(Context ctx) {
		// Created on first call; later calls return the same object and ignore the context passed
		// in.
		if (mInstance == null) {
			mInstance = new TicketSynchHandler(ctx);
		}
		return mInstance;
	}

	/*
	 * A constructor of this class.
	 */

	public TicketSynchHandler(Context ctx) {
		mContext = ctx;
	}

	public void ticketSynch() {
		ticketSynchParamsAndReq();
	}

	private void ticketSynchParamsAndReq() {
		String appId = PrefUtil.getApplicationAppidPref(mContext);
		String applicationGUID = PrefUtil.getApplicationGuidPref(mContext);
		String applicationLanguage = PrefUtil.getApplicationLangPref(mContext);
		String trackedPhoneNumber = PrefUtil.getRegistredPhoneNumber(mContext);
		InputStream keystore = mContext.getResources()
				.openRawResource(R.raw.keystore);
		ServerCommunicator serverCommunicator = ServerCommunicator.getInstance();
		// Both lists are read fresh from the database at call time, inactive first, then active.
		serverCommunicator.sendTicketSync(MessagePolicy.IGNORE_IF_ONGOING,
				appId, applicationGUID, applicationLanguage,
				trackedPhoneNumber, keystore, TicketHandler.getInstance(mContext)
						.getInactiveTicketList(), TicketHandler.getInstance(
						mContext).getActiveTicketList(), this);
	}

	/**
	 * Removes the tickets that the server reports should be removed.
	 */
	@Override
	public void onData(Object data, Object cookie) {
		// A null ticketsToRemove counts as zero, so the log reads "Removing 0 tickets" and nothing
		// is deleted.
		TicketSynchParser.TicketSynchResponse response = (TicketSynchParser.TicketSynchResponse) data;
		Log.d(TAG,
				"Removing "
						+ (response.ticketsToRemove != null ? response.ticketsToRemove
								.size() : 0) + " tickets");
		if (response.ticketsToRemove != null) {
			// Each removal also posts a state notification when subscribers exist, so three
			// removed tickets trigger three notifications.
			for (TicketSynchParser.TicketToRemove ticketToRemove : response.ticketsToRemove) {
				TicketHandler.getInstance(mContext)
						.removeTicketFromDbByTicketId(
								ticketToRemove.getTicketId());
			}
		}
	}

	@Override
	public void onError(SHError error) {

	}

	@Override
	public void onCancel() {

	}

}
