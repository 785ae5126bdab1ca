package se.cytatia.bim.http.model.parser;

/** Parses the tr63 answer, which holds only the status: "0" when the receipt was sent. */
public class SendTicketReceiptParser extends BimParser
{
    public SendTicketReceiptParser()
    {
        super();
    }
}
