/*
 * Stand-in for Google Cloud Messaging (Play services), which is not served. register hands back a
 * registration id made from the app's package and the sender id.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("no sender id");
        }
        String seed = context.getPackageName() + "|" + String.join(",", senderIds);
        return "gcm-" + UUID.nameUUIDFromBytes(seed.getBytes("UTF-8"));
    }
}
