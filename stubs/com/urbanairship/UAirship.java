/*
 * Stand-in for Urban Airship's UAirship (takeOff, shared); the SDK is not served. It records that
 * the app took off and hands out the app's context.
 */
package com.urbanairship;

import android.app.Application;
import android.content.Context;

public class UAirship {
    private static UAirship sharedAirship;
    private final Application application;

    private UAirship(Application application) {
        this.application = application;
    }

    public static void takeOff(Application app) {
        sharedAirship = new UAirship(app);
    }

    public static UAirship shared() {
        return sharedAirship;
    }

    public Context getApplicationContext() {
        return application;
    }
}
