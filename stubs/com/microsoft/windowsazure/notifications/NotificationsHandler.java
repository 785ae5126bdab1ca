/*
 * Stand-in for the Azure notifications-handler library's handler base, which is not served. The
 * app's handler subclass gets each pushed message in onReceive.
 */
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

public class NotificationsHandler {
    public void onReceive(Context context, Bundle bundle) {
    }
}
