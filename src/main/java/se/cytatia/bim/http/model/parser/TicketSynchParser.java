/*
 * Parses a ticket sync response into lists of tickets to remove, new tickets and ticket patterns.
 * Only the removal list is filled: a count gives the number of id and status pairs to read, and
 * then one more field is consumed and not used. The nested TicketToRemove and TicketSynchResponse
 * types are the shapes handed to callers through getData.
 */
package se.cytatia.bim.http.model.parser;

import java.util.ArrayList;
import java.util.List;

import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.http.SHError;

public class TicketSynchParser extends BimParser
{

    /**
     * Holds one ticket the server wants removed; this parser sets only the id and status, so the
     * message title and body stay null.
     */
    public static class TicketToRemove
    {
        private String mTicketId;
        private String mStatus;
        private String mMessageTitle;
        private String mMessageBody;

        public String getTicketId()
        {
            return mTicketId;
        }

        public void setTicketId(String mTicketId)
        {
            this.mTicketId = mTicketId;
        }

        public String getStatus()
        {
            return mStatus;
        }

        public void setStatus(String mStatus)
        {
            this.mStatus = mStatus;
        }

        public String getMessageTitle()
        {
            return mMessageTitle;
        }

        public void setMessageTitle(String mMessageTitle)
        {
            this.mMessageTitle = mMessageTitle;
        }

        public String getMessageBody()
        {
            return mMessageBody;
        }

        public void setMessageBody(String mMessageBody)
        {
            this.mMessageBody = mMessageBody;
        }



    }

    /**
     * All three lists are created empty, so callers can iterate them without null checks even when
     * nothing is parsed into them.
     */
    public static class TicketSynchResponse
    {
        public List<TicketToRemove> ticketsToRemove;
        public List<Ticket> newTickets;
        public List<TicketPattern> ticketPatterns;

        public TicketSynchResponse()
        {
            ticketsToRemove = new ArrayList<TicketSynchParser.TicketToRemove>();
            newTickets = new ArrayList<Ticket>();
            ticketPatterns = new ArrayList<TicketPattern>();
        }
    }

    private TicketSynchResponse mResponse;

    public TicketSynchParser()
    {
        super();
    }

    @Override
    public SHError parseAfterErrorHandling() throws BimParserException
    {
        // A new response object per parse keeps data from an earlier response from being mixed in.
        mResponse = new TicketSynchResponse();

        // With a count of 2 the loop reads four fields: id1, status1, id2, status2.
        int nbrDeleteTickets = Integer.parseInt(parseString());

        for (int i = 0; i < nbrDeleteTickets; i++)
        {
            TicketToRemove item = new TicketToRemove();
            item.setTicketId(parseString());
            item.setStatus(parseString());

            mResponse.ticketsToRemove.add(item);
        }

        // New tickets are ignored
        parseString();


        // newTickets and ticketPatterns are not filled by this parser, so they are always returned
        // empty.
        return null;
    }

    @Override
    public Object getData()
    {
        return mResponse;
    }

}
