package se.cytatia.bim.http.model.parser;

/** Parses the s14 answer, which holds only the status: "0" when the status reports were stored. */
public class RegisterTicketStatusParser extends BimParser
{
    public RegisterTicketStatusParser()
    {
        super();
    }
}
