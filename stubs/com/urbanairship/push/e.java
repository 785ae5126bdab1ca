/*
 * Stand-in for Urban Airship's push manager (kept under the names that the app calls); the SDK is
 * not served. d() starts the manager and hands out an APID made from the app's package name,
 * b() returns the manager, k() its APID, e() enables push.
 */
package com.urbanairship.push;

import java.util.UUID;

public class e {
    private static e instance;
    private final String apid;
    private boolean enabled;

    private e(String apid) {
        this.apid = apid;
    }

    public static void d() {
        if (instance == null) {
            android.app.Application app = com.urbanairship.l.b();
            String name = app == null ? "" : app.getPackageName();
            instance = new e(UUID.nameUUIDFromBytes(name.getBytes()).toString());
        }
    }

    public static e b() {
        d();
        return instance;
    }

    public static void e() {
        b().enabled = true;
    }

    public String k() {
        return apid;
    }
}
