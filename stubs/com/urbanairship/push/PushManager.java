/*
 * Stand-in for Urban Airship's PushManager; the SDK is not served. init() starts the manager and
 * hands out an APID made from the app's package name, shared() returns the manager, getAPID() its
 * APID, enablePush() enables push.
 */
package com.urbanairship.push;

import com.urbanairship.UAirship;

import java.util.UUID;

public class PushManager {
    private static PushManager instance;
    private final String apid;
    private boolean enabled;

    private PushManager(String apid) {
        this.apid = apid;
    }

    public static void init() {
        if (instance == null) {
            UAirship airship = UAirship.shared();
            String name = airship == null ? "" : airship.getApplicationContext().getPackageName();
            instance = new PushManager(UUID.nameUUIDFromBytes(name.getBytes()).toString());
        }
    }

    public static PushManager shared() {
        init();
        return instance;
    }

    public static void enablePush() {
        shared().enabled = true;
    }

    public String getAPID() {
        return apid;
    }
}
