/*
 * Stand-in for the Azure notifications-handler library's manager, which is not served. It keeps the
 * handler class that the app names, and deliver hands a pushed message to a new instance of it.
 */
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

public class NotificationsManager {
    private static Class<? extends NotificationsHandler> handlerClass;

    public static void handleNotifications(Context context, String gcmSenderId,
            Class<? extends NotificationsHandler> notificationsHandlerClass) {
        handlerClass = notificationsHandlerClass;
    }

    /** Hands a pushed message to the kept handler class; false when none is kept. */
    public static boolean deliver(Context context, Bundle message) {
        if (handlerClass == null) {
            return false;
        }
        try {
            handlerClass.newInstance().onReceive(context, message);
            return true;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
