package standin;

/** Test code only: what the tests may do at the ticket server's stand-in beside the app. */
public final class Billing {

    private Billing() {
    }

    /** The billing service takes one payment. */
    public static void pay(String transactionId) throws Exception {
        TicketServer.start().markPaid(transactionId);
    }

    /** The server's clock runs this much ahead of this machine's. */
    public static void setClockOffset(long millis) throws Exception {
        TicketServer.start().clockOffset = millis;
    }
}
