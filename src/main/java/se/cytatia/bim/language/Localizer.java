/*
 * Holds the active language and a set of localized strings in static fields, refreshed from
 * Android resources whenever update() runs. update() falls back to Swedish for any code absent
 * from Locale's ISO 639 list, rewrites the application resources' configuration to that locale,
 * then reloads the error titles and ticket type names through the same Resources. The getters and
 * translateTicketTypeName only read these fields. Error strings start with Swedish fallbacks, but
 * the ticket type fields stay null until update() has run at least once.
 */
package se.cytatia.bim.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

import se.cytatia.bim.R;

/**
 * The Localizer is responsible for updating the application locale and the
 * localized strings with the newly selected language
 * 
 */
public class Localizer {

   public static final String LANGUAGE_CODE_SWEDISH = "sv";
   /**
    * Taken from Locale.ENGLISH, which yields "en".
    */
   public static final String LANGUAGE_CODE_ENGLISH = Locale.ENGLISH.getLanguage();

   private static final boolean DEBUG = false;
   private static final String TAG = "LanguageUpdater";

   private static String sAdultTicketTypeString;
   private static String sChildTicketTypeString;
   private static String sDuoFamilyTicketTypeString;
   private static String sPupilTicketTypeString;
   private static String sSeniorTicketTypeString;
   private static String sYouthTicketTypeString;

   /**
    * Starts as Swedish, the same language update() falls back to.
    */
   private static String sActiveLanguage = LANGUAGE_CODE_SWEDISH;

   // Fallback error strings, used until update() has loaded the localized ones
   private static String sDefaultCommunicationErrorTitle = "Kommunikationsfel";
   private static String sDefaultErrorBody = "Vänligen försök igen.";
   private static String sDefaultInternalErrorTitle = "Internt fel";
   private static String sInvalidResponseFromServerTitle = "Felaktigt svar från server";

   private Localizer() {
   }

   /**
    * The language is recorded before the resources change, so getLanguage reports the new code
    * even while the strings are being reloaded. The Resources come from the application context,
    * and the strings read afterwards are taken from that same object.
    */
   public static void update(Context context, String newLanguage) {
      if (!isSupportedLanguage(newLanguage)) {
         newLanguage = LANGUAGE_CODE_SWEDISH;
      }

      sActiveLanguage = newLanguage;

      Context appContext = context.getApplicationContext();

      Locale locale = new Locale(newLanguage);
      Resources res = appContext
            .getResources();
      Configuration conf = res.getConfiguration();
      conf.locale = locale;
      res.updateConfiguration(conf,
            res.getDisplayMetrics());

      // Both reloads must follow updateConfiguration, otherwise getString would still return text
      // in the previous locale.
      updateErrorStrings(res);

      updateTicketTypeStrings(res);

   }

   private static void updateTicketTypeStrings(Resources res) {
      sAdultTicketTypeString = res.getString(R.string.ticket_types_adult);
      sChildTicketTypeString = res.getString(R.string.ticket_types_child);
      sDuoFamilyTicketTypeString = res.getString(R.string.ticket_types_duo);
      sSeniorTicketTypeString = res.getString(R.string.ticket_types_senior);
      sPupilTicketTypeString = res.getString(R.string.ticket_types_pupil);
      sYouthTicketTypeString = res.getString(R.string.ticket_types_youth);
   }

   /**
    * Only checks that the code is a known ISO 639 code, not that the app has strings for it. For
    * example, "de" passes and is kept, while "xx" or null matches nothing and update() switches to
    * Swedish.
    */
   private static boolean isSupportedLanguage(String newLanguage) {
      boolean matchingISOLanguageFound = false;
      String[] iso639allLanguages = Locale.getISOLanguages();
      for (String isoLanguage : iso639allLanguages) {
         if (isoLanguage.equals(newLanguage)) {
            matchingISOLanguageFound = true;
            break;
         }
      }
      return matchingISOLanguageFound;
   }

   public static String getLanguage() {
      return sActiveLanguage;
   }

   private static void updateErrorStrings(Resources res) {
      sDefaultCommunicationErrorTitle = res.getString(R.string.default_communication_error_title);
      sDefaultErrorBody = res.getString(R.string.default_error_body);
      sDefaultInternalErrorTitle = res.getString(R.string.default_internal_error_title);
      sInvalidResponseFromServerTitle = res.getString(R.string.invalid_response_from_server_title);
   }

   public static String getDefaultCommunicationErrorTitle() {
      return sDefaultCommunicationErrorTitle;
   }

   public static String getDefaultErrorBody() {
      return sDefaultErrorBody;
   }

   public static String getDefaultInternalErrorTitle() {
      return sDefaultInternalErrorTitle;
   }

   public static String getInvalidResponseFromServerTitle() {
      return sInvalidResponseFromServerTitle;
   }

   /**
    * Trims the name and compares it case-insensitively against six Swedish type names, so " vuxen
    * " becomes the adult string. Unmatched, empty or null input is returned unchanged, including
    * any surrounding spaces. A match before update() has run returns null.
    */
   public static CharSequence translateTicketTypeName(String ticketTypeName) {

      String translatedTicketTypeName = ticketTypeName;
      if (!TextUtils.isEmpty(ticketTypeName)) {
         String trimmedTicketTypeName = ticketTypeName.trim();
         if (trimmedTicketTypeName.equalsIgnoreCase("Vuxen"))
            translatedTicketTypeName = sAdultTicketTypeString;
         else if (trimmedTicketTypeName.equalsIgnoreCase("Barn"))
            translatedTicketTypeName = sChildTicketTypeString;
         else if (trimmedTicketTypeName.equalsIgnoreCase("Duo/Familj"))
            translatedTicketTypeName = sDuoFamilyTicketTypeString;
         else if (trimmedTicketTypeName.equalsIgnoreCase("Senior"))
            translatedTicketTypeName = sSeniorTicketTypeString;
         else if (trimmedTicketTypeName.equalsIgnoreCase("Skolungdom"))
            translatedTicketTypeName = sPupilTicketTypeString;
         else if (trimmedTicketTypeName.equalsIgnoreCase("Ungdom"))
            translatedTicketTypeName = sYouthTicketTypeString;
      }

      return translatedTicketTypeName;
   }
}
