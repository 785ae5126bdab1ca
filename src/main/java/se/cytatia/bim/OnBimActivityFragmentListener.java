package se.cytatia.bim;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;

import se.cytatia.bim.domain.model.CreditCardInfo;

/**
 * Interface used for Bim activities extending FragmentActivity.
 * 
 * Used for all callback methods for fragments in this activity. 
 * 
 */
public interface OnBimActivityFragmentListener extends OnFragmentActivityListener {

    /**
     * Method for retrieving the action bar so other views can change e.g. the
     * title
     * 
     * 
     * @return the ActionBar
     */
    ActionBar getBimActionBar();

    /**
     * Enable or disable a progress dialog to be shown
     * 
     * @param enabled
     */
    void enableProgressBar(boolean enabled);

    /**
     * Get the panHash of all created and registered credit card(s) for the current user
     * 
     * 
     * @return ArrayList that contains the CreditCardInfo of the cards
     */
    ArrayList<CreditCardInfo> getPanHash();

    /**
     * Get the current active card(pan/cardhash) for starting the payment process
     * 
     * 
     * @return a string with the cardhash for the pan
     */
    String getActiveCardhash();
    
    /**
    * Set the CreditCardinfo for the current card the user has selected
    * 
    * @param creditCard CreditCardInfo object
    */
    void setActiveCreditCardInfo(CreditCardInfo creditCard);

    /**
     * Receives a message resource id from a fragment. Implementations may ignore it, as
     * CardListActivity does.
     */
    void onMessage(int messageId);

}
