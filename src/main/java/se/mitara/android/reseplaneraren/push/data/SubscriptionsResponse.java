package se.mitara.android.reseplaneraren.push.data;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.push.SubscriptionInfo;

/** A subscription page's answer: its code (0 = ok), message and the device's subscriptions. */
public class SubscriptionsResponse {
    public int errorCode;
    public String errorMessage;
    public ArrayList<SubscriptionInfo> subscriptions = new ArrayList<SubscriptionInfo>();
}
