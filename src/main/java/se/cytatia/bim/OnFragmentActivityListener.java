package se.cytatia.bim;

/**
 * Base interface for the activities that host the ticket part's fragments.
 * A fragment reports its outcome with a finish id and asks the host to show or hide its
 * progress bar.
 */
public interface OnFragmentActivityListener {

    /**
     * Called by a fragment when it is done; the id tells the host what happened
     * (see se.cytatia.bim.constants.FinishMsgId).
     */
    void onFinish(int argId);

    /**
     * Show or hide the host's progress bar.
     */
    void enableProgressBar(boolean enabled);
}
