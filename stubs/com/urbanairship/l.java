/*
 * Stand-in for Urban Airship's start-up call (kept under the name that the app calls); the SDK is
 * not served. It records that the app took off.
 */
package com.urbanairship;

import android.app.Application;

public class l {
    private static Application application;

    public static void a(Application app) {
        application = app;
    }

    public static Application b() {
        return application;
    }
}
