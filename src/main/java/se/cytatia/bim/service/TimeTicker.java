/*
 * A single process-wide instance drives one Runnable on a main-looper Handler. register starts the
 * chain of posts when the first listener arrives, and remove cancels the pending post when the
 * last one leaves. Each tick asks the TimeKeeper from BimConstants for the current server UTC
 * time, hands that same value to all listeners, and posts itself again one second later.
 */
package se.cytatia.bim.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import se.cytatia.bim.constants.BimConstants;

/**
 * Ticks once a second on the main thread, with the server's UTC time, to every registered
 * listener. It runs only while someone is registered.
 */
public class TimeTicker {

    private static final long TICK_MILLIS = 1000L;

    private static TimeTicker sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<OnTimerService> mListeners = new ArrayList<OnTimerService>();

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            long now = BimConstants.getInstance().getTimeKeeper(mContext).getCurrentServerUtcTime();
            // Iterating over a copy lets a listener register or remove itself inside onSecondTick
            // without a ConcurrentModificationException.
            for (OnTimerService listener : new ArrayList<OnTimerService>(mListeners)) {
                listener.onSecondTick(now);
            }
            // If the last listener removed itself during this tick, remove found nothing pending
            // to cancel, so this check is what ends the chain.
            if (!mListeners.isEmpty()) {
                mHandler.postDelayed(this, TICK_MILLIS);
            }
        }
    };

    private TimeTicker(Context context) {
        // The application context is kept because the singleton lives as long as the process and
        // would otherwise hold on to whichever activity first asked for it.
        mContext = context.getApplicationContext();
    }

    public static synchronized TimeTicker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TimeTicker(context);
        }
        return sInstance;
    }

    public void register(OnTimerService listener) {
        // Duplicates are dropped, so a listener gets one call per tick however often it registers.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
        // A size of one means the first listener has just arrived, or the only listener registered
        // again; removing first keeps two chains from running and restarts the one-second delay.
        if (mListeners.size() == 1) {
            mHandler.removeCallbacks(mTick);
            mHandler.postDelayed(mTick, TICK_MILLIS);
        }
    }

    public void remove(OnTimerService listener) {
        mListeners.remove(listener);
        if (mListeners.isEmpty()) {
            mHandler.removeCallbacks(mTick);
        }
    }
}
