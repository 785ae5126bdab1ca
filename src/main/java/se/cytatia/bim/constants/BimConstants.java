package se.cytatia.bim.constants;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.util.TimeZone;

import se.cytatia.bim.R;
import se.cytatia.bim.timekeeping.TimeKeeper;
import se.cytatia.bim.util.PrefUtil;

/**
 * The ticket part's constants and shared objects: the ticket server's address (the
 * ticket_server_url setting), the server's time zone and the one TimeKeeper of the process.
 */
public class BimConstants {

    public static final boolean DEBUG_TIME_KEEPING = false;
    public static final String PHONE_MODEL = Build.MODEL;
    public static final String OS_VERSION = Build.VERSION.RELEASE;

    private static final TimeZone SERVER_TIME_ZONE = TimeZone.getTimeZone("Europe/Stockholm");
    private static final long TIME_TO_ANIMATE_TEMPLATE_AFTER_EXPIRATION_MILLIS = 2 * 60 * 1000L;

    /** Shown on the back of every ticket: a plain placeholder image (PNG). */
    private static final byte[] DEFAULT_AZTEC = {
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82,
            0, 0, 0, 24, 0, 0, 0, 24, 8, 6, 0, 0, 0, -32, 119, 61,
            -8, 0, 0, 0, 36, 73, 68, 65, 84, 120, -38, 99, 96, 96, 96, -8,
            79, 99, 60, 106, -63, -88, 5, -93, 22, -116, 90, 48, 106, -63, -88, 5,
            -93, 22, -116, 90, 48, 20, 44, 0, 0, 10, 42, 61, -33, -16, -103, 58,
            -86, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126,
    };

    private static BimConstants sInstance;

    private TimeKeeper mTimeKeeper;
    private String mTimeKeeperAppId;

    private BimConstants() {
    }

    public static synchronized BimConstants getInstance() {
        if (sInstance == null) {
            sInstance = new BimConstants();
        }
        return sInstance;
    }

    /**
     * @return the ticket server's root over plain http, ending in "/". Callers hold no Context,
     * so the setting is read through the running application.
     */
    public String getServerUrl() {
        return currentApplication().getString(R.string.ticket_server_url);
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("No running application", e);
        }
    }

    public TimeZone getServerTimeZone() {
        return SERVER_TIME_ZONE;
    }

    /**
     * Creates and starts the TimeKeeper on first use. It takes the app id at creation, so it is
     * made again once registration has given a new one.
     */
    public synchronized TimeKeeper getTimeKeeper(Context context) {
        String appId = PrefUtil.getApplicationAppidPref(context);
        if (mTimeKeeper == null || !appId.equals(mTimeKeeperAppId)) {
            mTimeKeeperAppId = appId;
            mTimeKeeper = TimeKeeper.create(context, SERVER_TIME_ZONE);
            mTimeKeeper.init();
        }
        return mTimeKeeper;
    }

    public byte[] getDefaultAztec() {
        return DEFAULT_AZTEC;
    }

    public long getTimeToAnimateTemplateAfterExpirationMillis() {
        return TIME_TO_ANIMATE_TEMPLATE_AFTER_EXPIRATION_MILLIS;
    }

    public long getTimeToShowJustActivatedIndicationSecs(Context context) {
        return context.getResources().getInteger(R.integer.bim_just_activated_indication_secs);
    }
}
