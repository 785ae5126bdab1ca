package se.cytatia.bim.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ticket part's analytics wrapper. Screens report their start and stop to Google Analytics
 * themselves (EasyTracker); events and caught exceptions go to the listeners added here.
 */
public class AnalyticsTracker {

    /** Receives every reported event and exception. */
    public interface AnalyticsListener {
        void onEvent(String category, String action, String label, Long value);

        void onException(Exception e);
    }

    private static AnalyticsTracker sInstance;

    private final List<AnalyticsListener> mListeners = new CopyOnWriteArrayList<AnalyticsListener>();

    private AnalyticsTracker() {
    }

    public static synchronized AnalyticsTracker getInstance() {
        if (sInstance == null) {
            sInstance = new AnalyticsTracker();
        }
        return sInstance;
    }

    public void addListener(AnalyticsListener listener) {
        mListeners.add(listener);
    }

    public void reportEvent(String category, String action, String label) {
        reportEvent(category, action, label, null);
    }

    public void reportEvent(String category, String action, String label, Long value) {
        for (AnalyticsListener listener : mListeners) {
            listener.onEvent(category, action, label, value);
        }
    }

    public void reportException(Exception e) {
        for (AnalyticsListener listener : mListeners) {
            listener.onException(e);
        }
    }
}
