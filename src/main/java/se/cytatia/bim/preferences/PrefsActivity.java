/*
 * Shows the preference screen and turns taps on five action rows into work: registering a new
 * phone number, changing the e-mail, deleting stored card data, deleting consumed tickets and
 * showing the terms. On creation it looks up header methods by reflection. When hasHeaders reports
 * true, onBuildHeaders loads headers from the preferences XML; otherwise the rows are added from
 * that XML directly, and PrefsFragment can show the same XML. Both deletions go through the shared
 * DatabaseAdapter and run only after the user confirms in a yes/no AlertDialog built by
 * showDialog.
 */
package se.cytatia.bim.preferences;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.actionbarsherlock.app.ActionBar;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import se.cytatia.bim.LocalizableSherlockPrefsActivity;
import se.cytatia.bim.R;
import se.cytatia.bim.RegisterActivity;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.util.PrefUtil;

public class PrefsActivity extends LocalizableSherlockPrefsActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

  /**
   * Both stay null if the lookup in onCreate fails, and isNewV11Prefs then reports false.
   */
  protected Method mLoadHeaders = null;
  protected Method mHasHeaders = null;
  private ActionBar actionBar;

  /**
   * True only when both methods were found and hasHeaders returns true; any reflection exception
   * is swallowed and gives false.
   */
  public boolean isNewV11Prefs() {
    if (mHasHeaders != null && mLoadHeaders != null) {
      try {
        return (Boolean) mHasHeaders.invoke(this);
      } catch (IllegalArgumentException ex) {

      } catch (IllegalAccessException ex) {

      } catch (InvocationTargetException ex) {

      }
    }
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Header methods are looked up by reflection since they only exist on newer API levels
    try {
      mLoadHeaders = getClass().getMethod("loadHeadersFromResource", int.class, List.class);
      mHasHeaders = getClass().getMethod("hasHeaders");
    } catch (NoSuchMethodException e) {
    }
    // The lookup must come first, because PreferenceActivity.onCreate calls onBuildHeaders, which
    // invokes mLoadHeaders.
    super.onCreate(savedInstanceState);

    actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(false);

    // In the non-header case the rows are added here, before the findPreference calls below; each
    // of the five keys must then be present in the loaded preferences.
    if (!isNewV11Prefs()) {
      addPreferencesFromResource(R.xml.preferences);
    }

    String registerNewPhoneNumberKey = getString(R.string.pref_key_register_new_phone_key);
    String changeEmailKey = getString(R.string.pref_key_change_email_key);
    String deleteAllCreditCardsKey = getString(R.string.pref_key_delete_all_credit_cards);
    String deleteConsumedTicketsKey = getString(R.string.pref_key_delete_consumed_tickets);
    String showTermsKey = getString(R.string.pref_key_show_terms);
    findPreference(registerNewPhoneNumberKey).setOnPreferenceClickListener(this);
    findPreference(changeEmailKey).setOnPreferenceClickListener(this);
    findPreference(deleteAllCreditCardsKey).setOnPreferenceClickListener(this);
    findPreference(deleteConsumedTicketsKey).setOnPreferenceClickListener(this);
    findPreference(showTermsKey).setOnPreferenceClickListener(this);
    // The registered change handler is empty, so this registration has no effect yet.
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The rows show what is stored: the registered number and the e-mail that receipts go to.
    findPreference(getString(R.string.pref_key_register_new_phone_key)).setSummary(PrefUtil.getRegistredPhoneNumber(this));
    findPreference(getString(R.string.pref_key_change_email_key)).setSummary(PrefUtil.getEmailPref(this));
  }

  @Override
  public void onBuildHeaders(List<PreferenceActivity.Header> target) {
    try {
      // Loads the same XML as headers into target; a reflection failure is ignored and leaves
      // target as it was.
      mLoadHeaders.invoke(this, R.xml.preferences, target);
    } catch (IllegalArgumentException ex) {

    } catch (IllegalAccessException ex) {

    } catch (InvocationTargetException ex) {

    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
  }

  /**
   * Returns true for the four rows handled here; the terms row still opens the agreement but
   * reports false.
   */
  @Override
  public boolean onPreferenceClick(Preference preference) {
    boolean wasHandled = false;
    String registerNewPhoneNumberKey = getString(R.string.pref_key_register_new_phone_key);
    String preferenceKey = preference.getKey();
    if (preferenceKey.equals(registerNewPhoneNumberKey)) {
      registerNewPhoneNumber();
      wasHandled = true;
    } else if (preferenceKey.equals(getString(R.string.pref_key_change_email_key))) {
      changeEmail();
      wasHandled = true;
    } else if (preferenceKey.equals(getString(R.string.pref_key_delete_all_credit_cards))) {
      deleteAllCreditCards();
      wasHandled = true;
    } else if (preferenceKey.equals(getString(R.string.pref_key_delete_consumed_tickets))) {
      deleteConsumedTickets();
      wasHandled = true;
    } else if (preferenceKey.equals(getString(R.string.pref_key_show_terms))) {
      showTerms();
    }
    return wasHandled;
  }

  @SuppressLint("NewApi")
  public static class PrefsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.preferences);

    }
  }

  private void showTerms() {
    // Uses the same RegisterActivity as phone registration, told apart only by the action string
    // set on the intent.
    Intent intent = new Intent(this, RegisterActivity.class);
    intent.setAction("se.cytatia.bim.show_user_agreement");
    startActivity(intent);
  }

  private void changeEmail() {
    Intent intent = new Intent(this, SetEmailActivity.class);
    startActivity(intent);
  }

  private void deleteConsumedTickets() {
    // The consumed tickets are read once, before the dialog opens. Confirming deletes exactly that
    // list by row id, so tickets that become consumed while the dialog is open are kept. With none
    // stored, an info dialog with a single button is shown instead.
    final DatabaseAdapter dbAdapter = DatabaseAdapter.getInstance(getApplicationContext());
    final List<Ticket> consumedTickets = dbAdapter.getTicketsByStatus(Ticket.TicketStatus.CONSUMED);
    int consumedTicketsAmount = consumedTickets.size();
    if (consumedTicketsAmount > 0) {
      showDialog(getString(R.string.preference_delete_consumed_tickets),
          getString(R.string.preference_delete_consumed_tickets_confirmation),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              for (Ticket ticket : consumedTickets) {
                dbAdapter.deleteTicket(ticket.get_Id());
              }
            }

          }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
          });
    } else {
      showDialog(getString(R.string.preference_delete_consumed_tickets),
          getString(R.string.preference_delete_consumed_tickets_no_tickets),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
          }, null);
    }
  }

  /**
   * Opens {@link RegisterActivity} to register a new phone number and closes
   * the preferences.
   */
  public void registerNewPhoneNumber() {
    Intent intent = new Intent(this, RegisterActivity.class);
    intent.setAction("se.cytatia.bim.register_new_phonenumber");
    startActivity(intent);
    finish();
  }

  private void deleteAllCreditCards() {
    final DatabaseAdapter dbAdapter = DatabaseAdapter.getInstance(getApplicationContext());
    // The size of getPanHash serves only as a test for whether any card rows exist.
    if (dbAdapter.getPanHash().size() > 0) {
      showDialog(getString(R.string.preference_delete_credit_cards),
          getString(R.string.preference_delete_credit_card_confirmation), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // Runs only on the yes button; the card table and the stored PIN are cleared
              // together.
              dbAdapter.deleteAllCreditCardInfoTable();
              // Reset the pin code to the default value
              PrefUtil.setAutheticationPinCode(PrefsActivity.this, getString(R.string.default_pref_string));
            }

          }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
          });
    } else {
      showDialog(getString(R.string.preference_delete_credit_cards),
          getString(R.string.preference_delete_credit_card_no_cards), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
          }, null);
    }
  }

  /**
   * Always adds a yes button. A no button is added only when negativeCallback is non-null, which
   * is how the info dialogs end up with a single button.
   */
  private void showDialog(String title, String message,
      DialogInterface.OnClickListener positiveCallback,
      DialogInterface.OnClickListener negativeCallback) {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setPositiveButton(
        android.R.string.yes,
        positiveCallback);
    if (negativeCallback != null) {
      builder
          .setNegativeButton(
              android.R.string.no,
              negativeCallback);
    }
    builder.show();
  }
}
