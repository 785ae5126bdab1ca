package se.cytatia.bim.fragment;

/**
 * Receives the plus and minus taps of a row in the ticket type list.
 */
public interface OnTicketPurchaseListener {
    void onIncrease(int position);

    void onDecrease(int position);
}
