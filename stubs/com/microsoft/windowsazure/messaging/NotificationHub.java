/*
 * Stand-in for the Azure notification hub client, which is not served. register hands back a
 * registration whose id (getRegistrationId()) is made from the hub, the device handle and the tags.
 */
package com.microsoft.windowsazure.messaging;

import android.content.Context;

import java.util.UUID;

public class NotificationHub {
    private final String hubName;

    public NotificationHub(String hubName, String connectionString, Context context) {
        this.hubName = hubName;
    }

    public NativeRegistration register(String pnsHandle, String... tags) throws Exception {
        if (pnsHandle == null || pnsHandle.isEmpty()) {
            throw new IllegalArgumentException("pnsHandle");
        }
        String seed = hubName + "|" + pnsHandle + "|" + String.join(",", tags);
        return new NativeRegistration(UUID.nameUUIDFromBytes(seed.getBytes("UTF-8")).toString());
    }
}
