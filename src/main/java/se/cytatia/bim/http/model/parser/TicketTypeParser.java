/*
 * Reads a counted list of ticket types followed by station names, agreement versions, customer
 * information and a return ticket flag, and fills one TicketTypesContainer that getData returns.
 * Every field is read by position, so the order of reads must match the server exactly.
 */
package se.cytatia.bim.http.model.parser;

import java.util.ArrayList;

import se.cytatia.bim.domain.model.TicketInformation;
import se.cytatia.bim.domain.model.TicketType;
import se.cytatia.bim.domain.model.TicketTypesContainer;
import se.cytatia.bim.http.SHError;

public class TicketTypeParser extends BimParser
{

    /**
     * Created once per parser, so parsing again on the same instance overwrites the same
     * container.
     */
    private TicketTypesContainer ticketTypesContainer = new TicketTypesContainer();

    public TicketTypeParser()
    {
        super();
    }

    @Override
    protected SHError parseAfterErrorHandling() throws BimParserException
    {

        ArrayList<TicketType> ticketList = new ArrayList<TicketType>();
        // The count sets how many six-field ticket type records follow; 0 skips straight to the
        // station fields.
        int count = Integer.parseInt(parseString());

        for (int i = 0; i < count; i++)
        {
            TicketType tt = new TicketType();
            tt.setId(Integer.parseInt(parseString()));
            tt.setName(parseString());
            tt.setShortDescription(parseString());
            // Commas are replaced with dots so decimal comma values parse, for example "12,50"
            // becomes 12.5.
            tt.setPrice(Double.parseDouble(parseString().replace(',', '.')));
            tt.setVat(Double.parseDouble(parseString().replace(',', '.')));
            tt.setIconId(Integer.parseInt(parseString()));
            ticketList.add(tt);
        }

        // Parse information of src and dest station
        TicketInformation ticketInformation = new TicketInformation();
        // These fields come after the last ticket type record, so a count that does not match the
        // records would shift every later field.
        ticketInformation.setFrom(parseString());
        ticketInformation.setTo(parseString());

        ticketTypesContainer.setTicketTypeList(ticketList);
        ticketTypesContainer.setTicketInfo(ticketInformation);
        ticketTypesContainer.setPurchaseAgreementVersion(Integer.parseInt(parseString()));
        ticketTypesContainer.setUserAgreementVersion(Integer.parseInt(parseString()));
        ticketTypesContainer.setCustomerInformation(parseString());
        String returnTicketEnabled = parseString();
        // Only the exact value "T" enables return tickets.
        ticketTypesContainer.setReturnTicketEnabled(TRUE.equals(returnTicketEnabled));

        return null;
    }

    @Override
    public Object getData()
    {
        return ticketTypesContainer;
    }

}
