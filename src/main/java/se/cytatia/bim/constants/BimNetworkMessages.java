/*
 * Holds the short codes that identify each kind of request sent to the server, and maps a code
 * back to its constant's name for readable logging.
 */
package se.cytatia.bim.constants;

public class BimNetworkMessages {
    /**
     * Each value is an opaque code matched only by string equality, and all of them are distinct,
     * which getPrettyName relies on because its first matching branch wins.
     */
    public static final String GET_CURRENT_USER_AGREEMENT = "ua93";
    public static final String REGISTER_PHONE = "rp36";
    public static final String REGISTER_TICKET_STATUS = "s14";
    public static final String GET_PAID_TICKETS_IF_STATUS_OK = "qc59";
    public static final String REGISTER_FETCHED_TICKETS_BY_TRANSACTION = "f33";
    public static final String REGISTER_FETCHED_DISTRIBUTED_TICKETS = "f34";
    public static final String PREPARE_PAYMENT_PREREGISTERED_CARD = "pe72";
    public static final String PREPARE_PAYMENT_NEW_CARD = "pw56";
    public static final String BUY_TICKETS_WITH_PREREGISTERED_CARD = "bt19";
    public static final String GET_CREDIT_CARD_INFO = "ci18";
    public static final String GET_OK_TO_ACTIVATE_TICKET = "ac43";
    public static final String GET_TICKET_TYPES = "td21";
    public static final String REFRESH_TICKET_PATTERN = "ar17";
    public static final String REGISTER_ACTIVATION_CODE = "qp87";
    public static final String UPDATE_PHONE_NUMBER = "sw28";
    public static final String LOG_ALARM = "lw81";
    public static final String CLOCK_SYNC = "cs42";
    public static final String PAY_WITH_SWISH = "ps11";
    public static final String SEND_TICKET_RECEIPT = "tr63";
    /**
     * A code added here also needs its own branch in getPrettyName, or it will be reported as "?".
     */
    public static final String TICKET_SYNC_V2 = "ts78";

    /**
     * Tests the argument against each constant in turn with equals, so a null argument throws
     * NullPointerException rather than giving "?". For example, "cs42" fails the first test,
     * matches CLOCK_SYNC on the second and returns "CLOCK_SYNC".
     */
    public static String getPrettyName(String string) {
        if (string.equals(BimNetworkMessages.BUY_TICKETS_WITH_PREREGISTERED_CARD)) {
            return "BUY_TICKETS_WITH_PREREGISTERED_CARD";
        } else if (string.equals(BimNetworkMessages.CLOCK_SYNC)) {
            return "CLOCK_SYNC";
        } else if (string.equals(BimNetworkMessages.GET_CURRENT_USER_AGREEMENT)) {
            return "GET_CURRENT_USER_AGREEMENT";
        } else if (string.equals(BimNetworkMessages.GET_PAID_TICKETS_IF_STATUS_OK)) {
            return "GET_PAID_TICKETS_IF_STATUS_OK";
        } else if (string.equals(BimNetworkMessages.GET_CREDIT_CARD_INFO)) {
            return "GET_CREDIT_CARD_INFO";
        } else if (string.equals(BimNetworkMessages.REFRESH_TICKET_PATTERN)) {
            return "REFRESH_TICKET_PATTERN";
        } else if (string.equals(BimNetworkMessages.GET_TICKET_TYPES)) {
            return "GET_TICKET_TYPES";
        } else if (string.equals(BimNetworkMessages.PREPARE_PAYMENT_PREREGISTERED_CARD)) {
            return "PREPARE_PAYMENT_PREREGISTERED_CARD";
        } else if (string.equals(BimNetworkMessages.PREPARE_PAYMENT_NEW_CARD)) {
            return "PREPARE_PAYMENT_NEW_CARD";
        } else if (string.equals(BimNetworkMessages.REGISTER_ACTIVATION_CODE)) {
            return "REGISTER_ACTIVATION_CODE";
        } else if (string.equals(BimNetworkMessages.REGISTER_FETCHED_TICKETS_BY_TRANSACTION)) {
            return "REGISTER_FETCHED_TICKETS_BY_TRANSACTION";
        } else if (string.equals(BimNetworkMessages.REGISTER_FETCHED_DISTRIBUTED_TICKETS)) {
            return "REGISTER_FETCHED_DISTRIBUTED_TICKETS";
        } else if (string.equals(BimNetworkMessages.REGISTER_PHONE)) {
            return "REGISTER_PHONE";
        } else if (string.equals(BimNetworkMessages.UPDATE_PHONE_NUMBER)) {
            return "UPDATE_PHONE_NUMBER";
        } else if (string.equals(BimNetworkMessages.TICKET_SYNC_V2)) {
            return "TICKET_SYNC V2";
        } else if (string.equals(BimNetworkMessages.REGISTER_TICKET_STATUS)) {
            return "REGISTER_TICKET_STATUS";
        } else if (string.equals(BimNetworkMessages.GET_OK_TO_ACTIVATE_TICKET)) {
            return "GET_OK_TO_ACTIVATE_TICKET";
        } else if (string.equals(BimNetworkMessages.SEND_TICKET_RECEIPT)) {
            return "SEND_TICKET_RECEIPT";
        } else if (string.equals(BimNetworkMessages.LOG_ALARM)) {
            return "LOG_ALARM";
        } else {
            return "?";
        }
    }
}
