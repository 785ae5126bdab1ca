package se.cytatia.bim.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import se.cytatia.bim.timekeeping.TimeKeeper;

/**
 * Hands the system's connectivity, boot and clock broadcasts on to BimService under the same
 * action, and stores the clock values at shutdown.
 */
public class BimServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
			TimeKeeper.onShutdown(context);
		} else {
			context.startService(new Intent(intent.getAction()).setClass(context, BimService.class));
		}
	}
}
