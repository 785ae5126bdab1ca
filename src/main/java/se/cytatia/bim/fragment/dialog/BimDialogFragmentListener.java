package se.cytatia.bim.fragment.dialog;

/**
 * Callback for the buttons of the ticket part's dialogs.
 */
public interface BimDialogFragmentListener {

    void onPositiveButton();

    void onNegativeButton();

    void onDismiss();
}
