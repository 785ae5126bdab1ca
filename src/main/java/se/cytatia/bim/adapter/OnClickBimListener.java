package se.cytatia.bim.adapter;

/**
 * Receives a click on the row at the given position of a Bim list.
 */
public interface OnClickBimListener {
    void onClick(int position);
}
