/*
 * Stand-in for the Azure notification hub's registration (what NotificationHub.register returns);
 * c() is its registration id, under the name that the app calls.
 */
package com.microsoft.windowsazure.messaging;

public class NativeRegistration {
    private final String registrationId;

    NativeRegistration(String registrationId) {
        this.registrationId = registrationId;
    }

    public String c() {
        return registrationId;
    }
}
