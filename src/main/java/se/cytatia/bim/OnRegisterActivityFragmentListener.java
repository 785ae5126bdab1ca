package se.cytatia.bim;

import com.actionbarsherlock.app.ActionBar;

/**
 * Interface used for the registration.
 * Used for all callback methods for fragments of the registration.
 * 
 */
public interface OnRegisterActivityFragmentListener extends OnFragmentActivityListener {

    /**
     * Method for retrieving the action bar so other views can change e.g. the
     * title
     * 
     * 
     * @return the ActionBar
     */
    ActionBar getBimActionBar();

    /**
     * Called when the registration is complete
     */
    void onRegistration();

    /**
     * called when the user wants to verify the registration or return to check if cellphone number is correct and re enter a new cell phone number
     * @param screenId
     */
    void onRegisterPhoneNumberScreenShown(int screenId);
}
