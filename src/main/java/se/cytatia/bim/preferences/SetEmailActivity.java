/*
 * Hosts SetEmailFragment for editing the stored e-mail and puts an accept item in the action bar.
 * Pressing that item asks the fragment to validate. A non-blank address is then stored through
 * PrefUtil, reported to analytics, and the activity closes. A blank one opens a yes/no dialog
 * whose yes removes the stored address and closes the activity. removeEmail is also the fragment's
 * callback; there it only stores an empty string and does not close anything.
 */
package se.cytatia.bim.preferences;

import android.os.Bundle;
import android.text.TextUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import se.cytatia.bim.LocalizableSherlockFragmentActivity;
import se.cytatia.bim.R;
import se.cytatia.bim.fragment.SetEmailFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

public class SetEmailActivity extends LocalizableSherlockFragmentActivity implements SetEmailFragment.SetEmailFragmentCallback {

   private MenuItem mMenuItem = null;
   private SetEmailFragment mSetEmailFragment;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.set_email_activity);
      getSupportActionBar().setTitle(R.string.preference_change_email_title);
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      // After rotation the fragment manager has brought the shown fragment back; that one is used.
      mSetEmailFragment = (SetEmailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
      if (mSetEmailFragment == null) {
         mSetEmailFragment = new SetEmailFragment();
         getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mSetEmailFragment).commit();
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // The menu is cleared and re-inflated on each prepare, so mMenuItem is reassigned every time
      // to the item that onOptionsItemSelected compares by identity.
      menu.clear();
      getSupportMenuInflater().inflate(R.menu.register_menu, menu);
      mMenuItem = menu.findItem(R.id.ic_register_next);
      mMenuItem.setTitle(R.string.set_email_accept_text);
      // The title has just been set from a resource, so the item is disabled only if that string
      // is empty.
      mMenuItem.setEnabled(!(mMenuItem.getTitle().equals("")));
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean shouldCallSuper = true;
      // The accept item is consumed here whether or not validation passes; an invalid entry simply
      // leaves the activity open.
      if (item == mMenuItem) {
         shouldCallSuper = false;
         if (mSetEmailFragment.validate()) {
            String enteredEmail = mSetEmailFragment.getEnteredEmail();
            // If no e-mail i.e. empty string, then ask if user really wants to
            // remove e-mail
            // otherwise save it directly as e-mail.
            if (enteredEmail == null || TextUtils.isEmpty(enteredEmail.trim())) {
               // Ask before removing the e-mail
               showRemoveEmailConfirmationDialog();
            } else {
               // Done save and exit
               PrefUtil.setEmailPref(SetEmailActivity.this, enteredEmail);
               // Report stored data event
               AnalyticsTracker.getInstance().reportEvent("Stored data", "Saved", "E-mail");

               SetEmailActivity.this.finish();
            }
         }

      }
      if (shouldCallSuper) {
         return super.onOptionsItemSelected(item);
      } else {
         return true;
      }
   }

   @Override
   public void removeEmail() {
      // Stores an empty string rather than removing the preference, and does not finish the
      // activity.
      PrefUtil.setEmailPref(SetEmailActivity.this, "");
   }

   private void showRemoveEmailConfirmationDialog() {
      BimDialogFragment removeEmailDialog = BimDialogFragment.newInstance(R.string.set_email_remove_email_title,
            R.string.set_email_remove_email_body, android.R.string.yes, android.R.string.no);
      removeEmailDialog.setCallback(new BimDialogFragmentListener() {

         @Override
         public void onPositiveButton() {
            removeEmail();
            SetEmailActivity.this.finish();
         }

         @Override
         public void onNegativeButton() {
            // Stay in activity, do nothing
         }

         @Override
         public void onDismiss() {
         }
      });
      // The dialog is shown through the fragment manager, so the yes and no callbacks set above
      // run from BimDialogFragment.
      removeEmailDialog.show(getSupportFragmentManager(), "remove email");
   }
}
