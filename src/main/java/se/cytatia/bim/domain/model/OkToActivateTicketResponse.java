/*
 * Carries a yes-or-no answer on whether a ticket may be activated, together with a title and body
 * for a message to show.
 */
package se.cytatia.bim.domain.model;

public class OkToActivateTicketResponse {

    /**
     * False until setIsOkToActivate is called, while both message strings start as null.
     */
    private boolean mIsOkToActivate;
    private String mMessageTitle;
    private String mMessageBody;


    public void setIsOkToActivate(boolean isOkToActivate) {
        mIsOkToActivate = isOkToActivate;
    }

    public boolean getIsOkToActivate() {
        return mIsOkToActivate;
    }

    public String getMessageTitle() {
        return mMessageTitle;
    }

    public void setMessageTitle(String messageTitle) {
        this.mMessageTitle = messageTitle;
    }

    public String getMessageBody() {
        return mMessageBody;
    }

    public void setMessageBody(String messageBody) {
        this.mMessageBody = messageBody;
    }

}
