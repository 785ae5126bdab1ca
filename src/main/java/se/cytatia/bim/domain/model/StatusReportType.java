/*
 * Describes one status report for a ticket: its id, its UUID, what happened and when, with the
 * event coded as an int.
 */
package se.cytatia.bim.domain.model;

public class StatusReportType {
    /**
     * Values meant for statusType; neither the setter nor the constructor checks against them.
     */
    public static final int TICKET_ACTIVATED = 0;
    public static final int TICKET_VALID_TIME_PASSED = 1;

    private String ticketId;
    private String ticketUuid;
    private int statusType;
    private long time;

    /**
     * Leaves statusType at 0, which equals TICKET_ACTIVATED, and time at 0.
     */
    public StatusReportType() {
    }

    public StatusReportType(String ticketId, String ticketUuid, int statusType, long time) {
        this.ticketId = ticketId;
        this.ticketUuid = ticketUuid;
        this.statusType = statusType;
        this.time = time;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getTicketUuid() {
        return ticketUuid;
    }

    public void setTicketUuid(String ticketUuid) {
        this.ticketUuid = ticketUuid;
    }

    public int getStatusType() {
        return statusType;
    }

    public void setStatusType(int statusType) {
        this.statusType = statusType;
    }

    /**
     * Reads the field named time; the setter below writes that same field.
     */
    public long getServerLocalTime() {
        return time;
    }

    public void setServerLocalTime(long time) {
        this.time = time;
    }
}
