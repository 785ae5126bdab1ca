/*
 * Reads a payment status and, only when the status field is "2", goes on to read the delivered
 * tickets, their ticket patterns and an activation indication. The ticket and pattern lists are
 * parsed by partial parsers that take over the shared cursor and return the position after their
 * data, so the reads continue in order across all three parsers.
 */
package se.cytatia.bim.http.model.parser;

import java.util.ArrayList;
import java.util.List;

import se.cytatia.bim.domain.model.PaymentStatus;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.parser.partialparsers.TicketListParser;
import se.cytatia.bim.http.model.parser.partialparsers.TicketPatternListParser;

/**
 * Class responsible for parsing the delivered tickets from success-page
 *
 */
public class GetPaidTicketsIfStatusOkParser extends BimParser
{

    private PaymentStatus ps = null;

    public GetPaidTicketsIfStatusOkParser()
    {
        super();
    }

    @Override
    protected SHError parseAfterErrorHandling() throws BimParserException
    {

        ps = new PaymentStatus();
        ps.setTransactionId(parseString());
        ps.setStatus(parseString());
        ps.setTitle(parseString());
        ps.setBoody(parseString());
        // A "W" field marks the payment as Swish; any other value, including empty, means not
        // Swish.
        ps.setIsSwish("W".equals(parseString()));

        // The status object is stored before the ticket data is read, so it is set even when the
        // status is not "2" and no ticket data follows.
        result = ps;
        

        // Status code, check for 2 = OK
        if (ps.getStatus().equals("2")) // success response code
        {

            List<Ticket> tickets = new ArrayList<Ticket>();

            // The partial parser starts at the current cursor and returns the index after the
            // ticket list, which must be written back so the pattern list parse starts at the
            // right field.
            TicketListParser plp = new TicketListParser(parameterPosition, parameters);
            parameterPosition = plp.parseTicketsList(tickets, false);
            for (Ticket ticket : tickets)
            {
                ps.addTicket(ticket);
            }

            List<TicketPattern> templates = new ArrayList<TicketPattern>();

            TicketPatternListParser tplp = new TicketPatternListParser(parameterPosition, parameters);
            parameterPosition = tplp.parseTicketPatternList(templates);
            for (TicketPattern ticketPattern : templates)
            {
                ps.addTempalte(ticketPattern);
            }

            // The last field is read only after both lists have moved the cursor past their data;
            // a non-numeric value is turned into a communication error by parseData.
            ps.setJustActivatedIndicationSecs(Integer.parseInt(parseString()));

        }

        return null;
    }


    @Override
    public Object getData()
    {
        return ps;
    }
}
