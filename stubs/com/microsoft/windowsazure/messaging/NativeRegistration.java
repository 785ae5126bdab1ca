/*
 * Stand-in for the Azure notification hub's registration (what NotificationHub.register returns);
 * getRegistrationId() is its registration id.
 */
package com.microsoft.windowsazure.messaging;

public class NativeRegistration {
    private final String registrationId;

    NativeRegistration(String registrationId) {
        this.registrationId = registrationId;
    }

    public String getRegistrationId() {
        return registrationId;
    }
}
