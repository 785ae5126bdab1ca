package se.cytatia.bim;

import se.cytatia.bim.domain.model.CreditCardInfo;

/**
 * Adds the ticket purchase callbacks on top of the general Bim fragment callbacks.
 */
public interface OnBimTicketPurchaseActivityFragmentListener extends OnBimActivityFragmentListener {
    public void onCurrentCreditCardInfo(CreditCardInfo creditCardInfo);
    public void onPurchaseWithUnregisteredUser();

    /**
     * Enable or disable a progress dialog to be shown
     * can have a delay before its show
     * 
     * @param enabled
     */
    void enableProgressBarWithDelay(boolean enabled);

}
