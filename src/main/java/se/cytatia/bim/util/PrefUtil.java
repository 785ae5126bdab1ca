/*
 * Each accessor maps to one key through the private helpers below, so every read and write goes to
 * the same default preferences file. Every write uses commit, which blocks until the value is on
 * disk. clearTransactionId moves the purchase transaction id over to the credit card key in a
 * single edit. The clock sync duration alone is kept through EncPrefUtil instead of in plain text.
 */
package se.cytatia.bim.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import se.cytatia.bim.R;

/**
 * The ticket part's settings, kept in the default shared preferences. Strings default to "",
 * numbers to 0 and flags to false unless noted.
 */
public class PrefUtil {

    /**
     * Every key starts with bim_, and the stored values live under these exact strings, so
     * renaming a key leaves the old value unread and the new one at its default.
     */
    private static final String KEY_APP_ID = "bim_app_id";
    private static final String KEY_APP_GUID = "bim_app_guid";
    private static final String KEY_APP_LANG = "bim_app_lang";
    private static final String KEY_REGISTERED_AND_CONFIRMED = "bim_registered_and_confirmed";
    private static final String KEY_INITIATED = "bim_initiated";
    private static final String KEY_CURRENT_ACTION = "bim_current_action";
    private static final String KEY_JTK = "bim_jtk";
    private static final String KEY_USER_AGREEMENT_VERSION = "bim_user_agreement_version";
    private static final String KEY_USER_AGREEMENT_ACCEPTED = "bim_user_agreement_accepted";
    private static final String KEY_LIBRARY_VERSION = "bim_library_version";
    private static final String KEY_PHONE_NUMBER = "bim_phone_number";
    private static final String KEY_NEW_PHONE_NUMBER = "bim_new_phone_number";
    private static final String KEY_EMAIL = "bim_email";
    private static final String KEY_PIN_CODE = "bim_pin_code";
    private static final String KEY_PIN_CODE_RETRIES = "bim_pin_code_retries";
    private static final String KEY_TRANSACTION_ID = "bim_transaction_id";
    private static final String KEY_TRANSACTION_ID_CREDIT_CARD = "bim_transaction_id_credit_card";
    private static final String KEY_MIGRATED_SQLCIPHER3 = "bim_migrated_sqlcipher3";
    private static final String KEY_CLOCK_SYNC_NEEDED = "bim_clock_sync_needed";
    private static final String KEY_CLOCK_CAN_BE_TRUSTED = "bim_clock_can_be_trusted";
    private static final String KEY_SHUTDOWN_HANDLED = "bim_shutdown_handled";
    private static final String KEY_ST = "bim_st";
    private static final String KEY_RT = "bim_rt";
    private static final String KEY_RT_UTC = "bim_rt_utc";
    private static final String KEY_MIN_SERVER_UTC = "bim_min_server_utc";
    private static final String KEY_LAST_SUCCESSFUL_SYNC = "bim_last_successful_sync";

    private PrefUtil() {
    }

    /**
     * The preferences are looked up again on each call, so no instance is cached here.
     */
    private static SharedPreferences prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    private static String getString(Context ctx, String key) {
        // A key that was never written reads as "", never null.
        return prefs(ctx).getString(key, "");
    }

    private static void putString(Context ctx, String key, String value) {
        // commit is synchronous and returns only after the write is done, so a caller sees the new
        // value at once but waits for disk on the calling thread.
        prefs(ctx).edit().putString(key, value).commit();
    }

    private static boolean getBoolean(Context ctx, String key, boolean def) {
        // The default is chosen per key by the caller, unlike the string and long helpers.
        return prefs(ctx).getBoolean(key, def);
    }

    private static void putBoolean(Context ctx, String key, boolean value) {
        prefs(ctx).edit().putBoolean(key, value).commit();
    }

    private static long getLong(Context ctx, String key) {
        // An unwritten key reads as 0. A key stored under another type makes SharedPreferences
        // throw ClassCastException.
        return prefs(ctx).getLong(key, 0);
    }

    private static void putLong(Context ctx, String key, long value) {
        prefs(ctx).edit().putLong(key, value).commit();
    }

    // Registration

    public static String getApplicationAppidPref(Context ctx) { return getString(ctx, KEY_APP_ID); }

    public static void setApplicationAppidPref(Context ctx, String v) { putString(ctx, KEY_APP_ID, v); }

    public static String getApplicationGuidPref(Context ctx) { return getString(ctx, KEY_APP_GUID); }

    public static void setApplicationGuidPref(Context ctx, String v) { putString(ctx, KEY_APP_GUID, v); }

    /** Empty until the host hands a language in; Localizer then falls back to Swedish. */
    public static String getApplicationLangPref(Context ctx) { return getString(ctx, KEY_APP_LANG); }

    public static void setApplicationLangPref(Context ctx, String v) { putString(ctx, KEY_APP_LANG, v); }

    /**
     * This stays false until registration is confirmed, including on a fresh install.
     */
    public static boolean getIsApplicationRegistredAndConfirmedPref(Context ctx) { return getBoolean(ctx, KEY_REGISTERED_AND_CONFIRMED, false); }

    public static void setIsApplicationRegistredAndConfirmedPref(Context ctx, boolean v) { putBoolean(ctx, KEY_REGISTERED_AND_CONFIRMED, v); }

    public static boolean getIsInitiated(Context ctx) { return getBoolean(ctx, KEY_INITIATED, false); }

    public static void setIsInitiated(Context ctx, boolean v) { putBoolean(ctx, KEY_INITIATED, v); }

    public static String getCurrentActionToPref(Context ctx) { return getString(ctx, KEY_CURRENT_ACTION); }

    public static void setCurrentActionToPref(Context ctx, String v) { putString(ctx, KEY_CURRENT_ACTION, v); }

    public static String getJtkToPref(Context ctx) { return getString(ctx, KEY_JTK); }

    public static void setJtkToPref(Context ctx, String v) { putString(ctx, KEY_JTK, v); }

    public static String getRegistredPhoneNumber(Context ctx) { return getString(ctx, KEY_PHONE_NUMBER); }

    public static void setRegistredPhoneNumber(Context ctx, String v) { putString(ctx, KEY_PHONE_NUMBER, v); }

    public static String getNewRegistredPhoneNumber(Context ctx) { return getString(ctx, KEY_NEW_PHONE_NUMBER); }

    public static void setNewRegistredPhoneNumber(Context ctx, String v) { putString(ctx, KEY_NEW_PHONE_NUMBER, v); }

    public static String getStoredLibraryVersionPref(Context ctx) { return getString(ctx, KEY_LIBRARY_VERSION); }

    public static void setStoredLibraryVersionPref(Context ctx, String v) { putString(ctx, KEY_LIBRARY_VERSION, v); }

    // User agreement

    public static int getCurentUserAgreementVersion(Context ctx) { return prefs(ctx).getInt(KEY_USER_AGREEMENT_VERSION, 0); }

    /**
     * The version is an int, not a long, so it must be read with getInt, as the getter above does.
     */
    public static void saveUserAgreementVersion(Context ctx, int v) { prefs(ctx).edit().putInt(KEY_USER_AGREEMENT_VERSION, v).commit(); }

    public static boolean isUserUserAgreementAcepted(Context ctx) { return getBoolean(ctx, KEY_USER_AGREEMENT_ACCEPTED, false); }

    public static void saveUserAceptedUserAgreementVersion(Context ctx, boolean v) { putBoolean(ctx, KEY_USER_AGREEMENT_ACCEPTED, v); }

    // Purchase

    public static String getEmailPref(Context ctx) { return getString(ctx, KEY_EMAIL); }

    public static void setEmailPref(Context ctx, String v) { putString(ctx, KEY_EMAIL, v); }

    /** Anything but four digits counts as "no code set". */
    public static String getAutheticationPinCode(Context ctx) { return getString(ctx, KEY_PIN_CODE); }

    public static void setAutheticationPinCode(Context ctx, String v) { putString(ctx, KEY_PIN_CODE, v); }

    public static int getAutheticationPinCodeRetries(Context ctx) { return prefs(ctx).getInt(KEY_PIN_CODE_RETRIES, 0); }

    public static void setAutheticationPinCodeRetries(Context ctx, int v) { prefs(ctx).edit().putInt(KEY_PIN_CODE_RETRIES, v).commit(); }

    public static String getTransactionId(Context ctx) { return getString(ctx, KEY_TRANSACTION_ID); }

    /**
     * This is written when a purchase starts, and clearTransactionId later moves it to the credit
     * card key.
     */
    public static void setTransactionId(Context ctx, String v) { putString(ctx, KEY_TRANSACTION_ID, v); }

    /**
     * Called once the tickets of the transaction are stored. The id is kept for saving the card
     * that paid it (ci18).
     */
    public static void clearTransactionId(Context ctx) {
        // The current id is read before the same edit removes it. If no id is stored, "" is
        // copied, which wipes any earlier credit card transaction id.
        prefs(ctx).edit().putString(KEY_TRANSACTION_ID_CREDIT_CARD, getTransactionId(ctx))
                .remove(KEY_TRANSACTION_ID).commit();
    }

    /**
     * This holds the id that clearTransactionId moved here; it reads "" until that has run once.
     */
    public static String getTransactionIdForStoringCreditCard(Context ctx) { return getString(ctx, KEY_TRANSACTION_ID_CREDIT_CARD); }

    // Store

    public static boolean getHasMigratedToSqlCipher3(Context ctx) { return getBoolean(ctx, KEY_MIGRATED_SQLCIPHER3, false); }

    public static void setHasMigratedToSqlCipher3(Context ctx, boolean v) { putBoolean(ctx, KEY_MIGRATED_SQLCIPHER3, v); }

    // Time keeping

    /** A fresh install needs a sync. */
    public static boolean getClockSyncNeeded(Context ctx) { return getBoolean(ctx, KEY_CLOCK_SYNC_NEEDED, true); }

    /**
     * Unlike the other flags, this one defaults to true, so clearing it is what marks a sync as
     * done.
     */
    public static void setClockSyncNeeded(Context ctx, boolean v) { putBoolean(ctx, KEY_CLOCK_SYNC_NEEDED, v); }

    public static boolean getClockCanBeTrusted(Context ctx) { return getBoolean(ctx, KEY_CLOCK_CAN_BE_TRUSTED, false); }

    public static void setClockCanBeTrusted(Context ctx, boolean v) { putBoolean(ctx, KEY_CLOCK_CAN_BE_TRUSTED, v); }

    /**
     * This defaults to false, so a device that has never stored a shutdown reads as not handled.
     */
    public static boolean getShutdownHandled(Context ctx) { return getBoolean(ctx, KEY_SHUTDOWN_HANDLED, false); }

    public static void setShutdownHandled(Context ctx, boolean v) { putBoolean(ctx, KEY_SHUTDOWN_HANDLED, v); }

    public static long get_st_Pref(Context ctx) { return getLong(ctx, KEY_ST); }

    /**
     * The value is stored raw as a long, with no conversion here.
     */
    public static void set_st_Pref(Context ctx, long v) { putLong(ctx, KEY_ST, v); }

    public static long get_rt_Pref(Context ctx) { return getLong(ctx, KEY_RT); }

    public static void set_rt_Pref(Context ctx, long v) { putLong(ctx, KEY_RT, v); }

    public static long get_rt_utc_Pref(Context ctx) { return getLong(ctx, KEY_RT_UTC); }

    /**
     * Like the other time values, this reads 0 until it is first set.
     */
    public static void set_rt_utc_Pref(Context ctx, long v) { putLong(ctx, KEY_RT_UTC, v); }

    public static long getMinimumAllowedServerUtcTime(Context ctx) { return getLong(ctx, KEY_MIN_SERVER_UTC); }

    /**
     * A value of 0, the default, puts no lower bound on the server time.
     */
    public static void setMinimumAllowedServerUtcTime(Context ctx, long v) { putLong(ctx, KEY_MIN_SERVER_UTC, v); }

    public static long getTimeOfLastSuccessfulSync(Context ctx) { return getLong(ctx, KEY_LAST_SUCCESSFUL_SYNC); }

    /**
     * A value of 0 means no sync has been stored yet.
     */
    public static void setTimeOfLastSuccessfulSync(Context ctx, long v) { putLong(ctx, KEY_LAST_SUCCESSFUL_SYNC, v); }

    /** Kept encrypted under the key that RegisterActivity primes on the first start. */
    public static long getLastClockSyncRequestDuration(Context ctx) {
        // A missing or unreadable value comes back as null and maps to 0. Text that decrypts but
        // is not a number makes parseLong throw NumberFormatException.
        String v = EncPrefUtil.getDecryptedPref(ctx, R.string.pref_key_last_synch_duration_key);
        return v == null ? 0 : Long.parseLong(v);
    }

    public static void setLastClockSyncRequestDuration(Context ctx, long v) {
        // The value is stored as decimal text, so 350 is encrypted as "350" and parsed back by the
        // getter.
        EncPrefUtil.encryptAndSavePref(ctx, R.string.pref_key_last_synch_duration_key, String.valueOf(v));
    }
}
