package se.cytatia.bim.swish;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.CreditCardInfo;

/**
 * Helper class for SWISH.
 * 
 */
public class SwishHelper {
  private static final String SWISH_PACKAGE_NAME = "se.bankgirot.swish";
  
  private static final String URI_SCHEME = "exampleDev://";

  /**
   * Key for saving if the last payment performed was SWISH.
   */
  private static final String KEY_WAS_LAST_PAYMENT_SWISH = "keyLastPaymentSwish";

  /**
   * Check if the SWISH app is installed.
   * @param context To check from
   * @return True if SWISH is installed, false otherwise
   */
  public static boolean isSwishAppInstalled(Context context) {
    // getApplicationInfo throws NameNotFoundException when the package is absent. Only that
    // exception means "not installed"; any other exception reaches the caller.
    try {
      context.getPackageManager().getApplicationInfo(SWISH_PACKAGE_NAME, 0);
    } catch (final PackageManager.NameNotFoundException e) {
      return false;
    }
    return true;
  }

  /**
   * Creates and returns a CreditCardInfo for swish.
   * @param context To get string resources
   */
  public static CreditCardInfo getSwishCreditCardInfo(Context context) {
    // A new object is built on every call, so changes to the returned info are not shared between
    // callers.
    CreditCardInfo swishCardInfo = new CreditCardInfo();
    swishCardInfo.setTransactionId("");
    swishCardInfo.setActive(false);
    swishCardInfo.setCreditCardMaskedNumber(context.getString(R.string.ticket_purchase_swish_number));
    swishCardInfo.setName(context.getString(R.string.ticket_purchase_swish_name));
    swishCardInfo.setCreditCardType(context.getString(R.string.swish));

    return swishCardInfo;
  }

  /**
   * Sends a Start request to the SWISH and returns the answer in onActivityResult in the
   * Fragment.
   * @param fragment Fragment to start in
   * @param token Payment token
   * @param requestCode Code to be used in onActivityResult
   * @return True if successful, false otherwise
   */
  public static boolean startSwish(Fragment fragment, String token, int requestCode) {
    // A null or empty token or a null fragment returns false before any intent is built. The
    // fragment must also be attached, because getActivity() feeds getScheme below.
    if (token == null || token.length() == 0 || fragment == null) {
      return false;
    }

    // Only the callback URL is encoded. The token is inserted as given, so it must already be
    // valid in a URI query.
    final Uri swishUri =
        Uri.parse("swish://paymentrequest?token=" + token + "&callbackurl="
            + Uri.encode(getScheme(fragment.getActivity())));

    Intent swishIntent = new Intent(Intent.ACTION_VIEW, swishUri);
    swishIntent.setPackage(SWISH_PACKAGE_NAME);

    // Any failure to start, such as ActivityNotFoundException when Swish is absent, is reported as
    // false instead of being thrown.
    try {
      fragment.startActivityForResult(swishIntent, requestCode);
    } catch (Exception ex) {
      return false;
    }

    return true;
  }

  /**
   * URI for swish call back. When swish has finished the payment flow in the app it
   * will return the response using this URI.
   * @param context For string resource fetch.
   * @return URI for SWISH callback.
   */
  public static String getScheme(Context context) {
    return context.getString(R.string.swishUri) + "://";
  }

  /**
   * Save if last payment was performed using SWISH to shared prefs.
   * @param ctx Context to used for saving.
   * @param wasLastPaymentSwish True if last payment was using SWISH, false otherwise
   */
  public static void setWasLastPaymentSwish(Context ctx, boolean wasLastPaymentSwish) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
    // commit() writes synchronously, so the flag is stored before this method returns.
    preferences.edit().putBoolean(KEY_WAS_LAST_PAYMENT_SWISH, wasLastPaymentSwish).commit();
  }

  /**
   * Get if last payment was performed using SWISH from shared prefs.
   * @param ctx Context to used for reading.
   * @return True if last payment was using SWISH, false otherwise
   */
  public static boolean wasLastPaymentSwish(Context ctx) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
    // Defaults to false when nothing has been saved yet.
    return preferences.getBoolean(KEY_WAS_LAST_PAYMENT_SWISH, false);
  }

  /**
   * Redirect to google play to install SWISH
   */
  public static void redirectToGooglePlay(Context context) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse("market://details?id=" + SWISH_PACKAGE_NAME));
    context.startActivity(intent);
  }
}
