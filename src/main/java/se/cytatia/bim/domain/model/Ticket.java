package se.cytatia.bim.domain.model;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.service.TicketHandler;

/**
 * The instances of this class are used to hold ticket information.
 **/
public class Ticket implements Serializable {

    private static final String TAG = "Ticket";
    private static final boolean DEBUG = false;

    private static final long serialVersionUID = 1L;

    /**
     * Ints map to these constants by ordinal in setStatus and getStatus(int). Reordering or
     * inserting constants changes what stored numbers mean.
     */
    public enum TicketStatus {
        ACTIVE, INACTIVE, CONSUMED
    }

    private long _Id;
    private String ticketId, ticketGUID, from, to, price, type;
    private long ticketcreateDateTime;
    private long activationValidTime;

    /** the start time stamp of ticket activation in UTC time */
    private long utcActivationTimeStamp;


    private int typeIconId = -1;
    private long oldFormatActivationTime;
    private TicketStatus status;
    private long oldFormatEndActivationTime;
    private long minimumValidityDuration;
    private final ArrayList<String> zoneList = new ArrayList<>();
    private boolean mUsesUtc = true;
    /**
     * Zero means exactly midnight. Values of 1440 and above are not rejected.
     */
    private int explicitValidityEndTime; // Minutes since midnight. -1 if not set.
    private String mFromBigZone;
    private String mToBigZone;
    private boolean mRouteContainsFerry;

    /**
     * Only the Builder creates tickets. A ticket starts INACTIVE with no explicit end time, and a
     * UTC stamp of 0, which build() reads as not activated.
     */
    private Ticket() {
        status = TicketStatus.INACTIVE;
        explicitValidityEndTime = -1;
        utcActivationTimeStamp = 0;
    }

    /**
     * To activate a ticket we first need to finish of setting up the Ticket
     * object and then activate it. The new status and activation time are
     * saved to the database provided.
     * 
     * @param dba
     *            the database adapter that should be used
     * @param ctx
     */
    public void activateTicket(final DatabaseAdapter dba, final Context ctx) {

        // The start comes from SystemClock.elapsedRealtime, which does not jump when the device
        // wall clock is changed. The time keeper turns it into the UTC stamp.
        utcActivationTimeStamp = BimConstants.getInstance().getTimeKeeper(ctx)
                .deduceServerUTCTime(SystemClock.elapsedRealtime());

        ValidTime periodOfValidity = getCalculatedActivationTime(utcActivationTimeStamp);

        // The validity is kept as a length rather than an end. getActivationEndTimeStampUtc adds
        // it back to the start, and build() recomputes it from the stored start.
        activationValidTime = periodOfValidity.getEnd() - periodOfValidity.getStart();

        dba.uppdateTicketStatusWithStartEndValidTime(get_Id(), TicketStatus.ACTIVE,
                utcActivationTimeStamp);
    }

    /**
     * Adds the ticket's validity period to a starting time.
     * 
     * @param startTime
     *            The start time of the validity period.
     * @return A ValidTime object containing the start and end times of the
     *         ticket's validity period.
     */
    public ValidTime getCalculatedActivationTime(final long startTime) {
        long endTime;
        if (explicitValidityEndTime >= 0) {
            // The end is placed on the start's calendar day in the server time zone. Milliseconds
            // are not cleared, so the end keeps the start's millisecond part.
            Calendar cstTime = Calendar.getInstance(
                    BimConstants.getInstance().getServerTimeZone());

            cstTime.setTimeInMillis(startTime);
            cstTime.set(Calendar.HOUR_OF_DAY, 0);
            cstTime.set(Calendar.MINUTE, 0);
            cstTime.set(Calendar.SECOND, 0);
            // The calendar is lenient, so minutes past 59 roll into hours. For example, 1350
            // becomes 22:30.
            cstTime.set(Calendar.MINUTE, explicitValidityEndTime);

            float minutesFromRightNow = (cstTime.getTimeInMillis() - startTime) / (60 * 1000f);
            // An end that has already passed, or that is closer than the minimum, moves one day
            // later. Example: start 21:00, end 1350 (22:30), minimum 120. That is 90 minutes,
            // which is under 120, so the end becomes 22:30 the next day. At most one day is added.
            if (minutesFromRightNow < minimumValidityDuration) {
                cstTime.set(Calendar.DAY_OF_YEAR, cstTime.get(Calendar.DAY_OF_YEAR) + 1);
            }
            endTime = cstTime.getTimeInMillis();
        } else {
            // The duration is a long, so this multiplication stays in long arithmetic. Example: 75
            // minutes gives start + 4,500,000 ms.
            endTime = startTime + (minimumValidityDuration * 60 * 1000);
        }

        return new ValidTime(startTime, endTime);
    }

    /**
     * Updates only the stored status through the handler. This object's status field keeps its
     * value.
     */
    public void ticketConsumed(final Context ctx) {
        TicketHandler.getInstance(ctx).uppdateTicketStatus(get_Id(), TicketStatus.CONSUMED);
    }

    /**
     * @return The number of milliseconds of validity remaining.
     */
    public long getRemainingActivationTime(long currentTime) {
        // Negative once validity has ended. currentTime must use the same base as the ticket's
        // format: UTC for new tickets, the old format's end value otherwise.
        return mUsesUtc ? getActivationEndTimeStampUtc() - currentTime
                : oldFormatEndActivationTime - currentTime;
    }

    public String getFrom() {
        return from;
    }

    private void setFrom(final String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    private void setTo(final String to) {
        this.to = to;
    }

    public String getTicketId() {
        return ticketId;
    }

    private void setTicketId(final String ticketId) {
        this.ticketId = ticketId;
    }

    public String getTicketGUID() {
        return ticketGUID;
    }

    private void setTicketGUID(final String ticketGUID) {
        this.ticketGUID = ticketGUID;
    }

    /**
     * Returns when ticket was activated in UTC value
     * @return
     *  Time ticket was activated in UTC time stamp value
     */
    public long getActivationTimeStampUtc() {
        return utcActivationTimeStamp;
    }

    private void setActivationTimeStampUtc(long decodedTimeStamp) {
        this.utcActivationTimeStamp = decodedTimeStamp;
    }

    public TicketStatus getStatus() {
        return status;
    }

    /**
     * An int matching no ordinal leaves the status as it was, which is INACTIVE for a new ticket.
     */
    private void setStatus(final int status) {
        for (TicketStatus t : TicketStatus.values()) {
            if (status == t.ordinal()) {
                this.status = t;
            }
        }
    }

    /**
     * An unknown int falls back to INACTIVE.
     */
    public static TicketStatus getStatus(final int status) {
        TicketStatus retTicket = TicketStatus.INACTIVE;
        for (TicketStatus t : TicketStatus.values()) {
            if (status == t.ordinal()) {
                retTicket = t;
                break;
            }
        }

        return retTicket;
    }

    /**
     * An id of 0 is derived from the type name, compared case-insensitively. Other names leave -1.
     * The type must be set before this, because a null or empty type stores 0 as given.
     */
    private void setTypeIconId(final int typeIconId) {
        if (typeIconId == 0 && !TextUtils.isEmpty(type)) {
            if (type.equalsIgnoreCase("Vuxen")) {
                this.typeIconId = 1;
            } else if (type.equalsIgnoreCase("Barn")) {
                this.typeIconId = 2;
            } else if (type.equalsIgnoreCase("Duo/Familj")) {
                this.typeIconId = 3;
            }
        } else {
            this.typeIconId = typeIconId;
        }
    }

    public int getTypeIconId() {
        return typeIconId;
    }

    public String getPrice() {
        return price;
    }

    private void setPrice(String price) {
        this.price = price;
    }

    public String getType() {
        return type;
    }

    public long get_Id() {
        return _Id;
    }

    /**
     * The int id is widened into the long field.
     */
    private void set_Id(int Id) {
        this._Id = Id;
    }

    public long getActivationValidTime() {
        return activationValidTime;
    }

    /* Returns UTC time when ticket should stop being valid */
    public long getActivationEndTimeStampUtc() {
        // Gives 0 for a ticket that was never activated and never had its length computed.
        return utcActivationTimeStamp + getActivationValidTime();
    }

    /**
     * Old format ticket
     * @param oldFormatActivationTimeStamp
     * @param oldFormatEndActivationTimeStamp
     */
    private void setOldTimeFormatInfo(long oldFormatActivationTimeStamp, long oldFormatEndActivationTimeStamp) {
        // This also switches the ticket to the old format. A later setUsesUtcTimeStamps(true)
        // switches it back, so the order of builder calls matters.
        this.mUsesUtc = false;
        this.oldFormatActivationTime = oldFormatActivationTimeStamp;
        this.oldFormatEndActivationTime = oldFormatEndActivationTimeStamp;
    }

    public boolean isOldTimeFormat() {
        return !mUsesUtc;
    }

    /**
     * returns activation timestamp from old format ticket
     * @return
     */
    public long getOldFormatActivationTimeStamp() {
        return oldFormatActivationTime;
    }

    /**
     * Returns endtime for old ticket format
     * @return
     */
    public long getOldFormatActivationEndTimeStamp() {
        return oldFormatEndActivationTime;
    }

    private void setUsesUtcTimestamps(boolean usesUtcTime) {
        this.mUsesUtc = usesUtcTime;
    }

    public long getTicketcreateDateTime() {
        return ticketcreateDateTime;
    }

    private void setTicketcreateDateTime(long ticketcreateDateTime) {
        this.ticketcreateDateTime = ticketcreateDateTime;
    }

    /**
     * Not a setter since the list is created with the Ticket.
     *
     * @param zone
     */
    private void addZon(final String zone) {
        // Duplicates are kept, and getZoneList returns this same list.
        zoneList.add(zone);
    }

    public ArrayList<String> getZoneList() {
        return zoneList;
    }

    /**
     * The builder-pattern is used to construct a Ticket object if it needs to
     * be built in steps.
     * <p/>
     * The builder hands out its Ticket on build(), so a new builder is
     * needed for every Ticket.
     */
    public static class Builder {
        private Ticket tempTicket;

        public Builder() {
            tempTicket = new Ticket();
        }

        /**
         * Not a setter since the list is created with the Ticket {@link se.cytatia.bim.domain.model.Ticket.Builder}.
         *
         * @param zon
         * @return for method chaining
         */
        public Builder addZone(final String zon) {
            tempTicket.addZon(zon);
            return this;
        }

        public Builder setDbTicketId(final int dbTicketId) {
            tempTicket.set_Id(dbTicketId);
            return this;
        }

        public Builder setActivationTimeStampUtc(final long value) {
            tempTicket.setActivationTimeStampUtc(value);
            return this;
        }

        /**
         * Sets the explicit validity end time to be used as an addition to the
         * minimum validity period. If the validity end time is set to exactly
         * midnight - use value zero.
         *
         * @param minutesSinceMidnight
         * @return for method chaining
         */
        public Builder setExplicitValidityEndTime(final int minutesSinceMidnight) {
            tempTicket.setExplicitValidityEndTime(minutesSinceMidnight);
            return this;
        }

        public Builder setFrom(final String from) {
            tempTicket.setFrom(from);
            return this;
        }

        /**
         * Sets the minimum validity duration of the ticket.
         *
         * @param minimumValidityDurationInMinutes
         * @return for method chaining
         */
        public Builder setMinimumValidityDuration(final long minimumValidityDurationInMinutes) {
            tempTicket.setMinimumValidityDuration(minimumValidityDurationInMinutes);
            return this;
        }

        public Builder setOldTimeFormatInfo(final long activationStartTime,
                final long activationEndTime) {
            tempTicket.setOldTimeFormatInfo(activationStartTime, activationEndTime);
            return this;
        }

        public Builder setPrice(final String price) {
            tempTicket.setPrice(price);
            return this;
        }

        public Builder setStatus(final int status) {
            tempTicket.setStatus(status);
            return this;
        }

        public Builder setTicketCreateTime(final long ticketCreateTime) {
            tempTicket.setTicketcreateDateTime(ticketCreateTime);
            return this;
        }

        public Builder setTicketUUID(final String ticketUUID) {
            tempTicket.setTicketGUID(ticketUUID);
            return this;
        }

        public Builder setTicketId(final String ticketId) {
            tempTicket.setTicketId(ticketId);
            return this;
        }

        public Builder setTo(final String to) {
            tempTicket.setTo(to);
            return this;
        }

        public Builder setTypeIconId(final int typeIconId) {
            tempTicket.setTypeIconId(typeIconId);
            return this;
        }

        public Builder setTypeName(final String typeName) {
            tempTicket.setTypeName(typeName);
            return this;
        }

        public Builder setUsesUtcTimeStamps(final boolean usesUtcTimestamps) {
            tempTicket.setUsesUtcTimestamps(usesUtcTimestamps);
            return this;
        }

        /**
         * After build() the builder holds no ticket. A second build() returns null, and any setter
         * then throws NullPointerException.
         */
        public Ticket build() {
            Ticket rTicket = null;
            if (tempTicket != null) {
                // Only a positive stamp counts as activated. Explicit end and minimum duration are
                // read here, so they must be set before build(), in any order.
                if (tempTicket.utcActivationTimeStamp > 0) {

                    // The ticket has already been activated, so derive the length of its validity
                    // period from the stored activation start time.
                    ValidTime validHours = tempTicket.getCalculatedActivationTime(tempTicket.utcActivationTimeStamp);
                    tempTicket.activationValidTime = validHours.getEnd() - validHours.getStart();
                }

                rTicket = tempTicket;
                tempTicket = null;
            }
            return rTicket;
        }

        public Builder setFromBigZone(String bigZoneFrom) {
            tempTicket.setFromBigZone(bigZoneFrom);
            return this;
        }

        public Builder setToBigZone(String bigZoneTo) {
            tempTicket.setToBigZone(bigZoneTo);
            return this;
        }

        public Builder setIsFerry(boolean containsFerry) {
            tempTicket.setIsFerry(containsFerry);
            return this;
        }
    }

    /**
     * Tickets are equal when their GUIDs match, or when both GUIDs are null or empty. Null and ""
     * count as the same. Any non-Ticket argument falls back to Object.equals.
     */
    @Override
    public boolean equals(Object o) {
        boolean ret = true;

        if (o instanceof Ticket) {
            Ticket oTicket = (Ticket) o;

            String tUUID = oTicket.getTicketGUID();

            if (ticketGUID == null || !ticketGUID.equals(tUUID)) {
                if (!TextUtils.isEmpty(tUUID) || !(TextUtils.isEmpty(ticketGUID))) {
                    ret = false;
                }
            }

        } else {
            ret = super.equals(o);
        }
        return ret;

    }

    /**
     * Matches equals: null and empty GUIDs share one hash.
     */
    @Override
    public int hashCode() {
        return TextUtils.isEmpty(ticketGUID) ? 0 : ticketGUID.hashCode();
    }

    private void setTypeName(String typeName) {
        this.type = typeName;
    }

    /*
     * @param startTime
     *            The start time of the validity period.
     * @param endTime
     *            The end time
     * @return Returns true if the ticket must be updated or false otherwise
     */
    public boolean needsPatternRefresh(long startTime, long endTime) {
        // True only when the ticket's end, computed from startTime, is later than endTime. Equal
        // ends give false.
        long ticketEndTime = getCalculatedActivationTime(startTime).getEnd();

        return (ticketEndTime > endTime);
    }

    private void setExplicitValidityEndTime(int explicitValidityEndTime) {
        this.explicitValidityEndTime = explicitValidityEndTime;
    }

    private void setMinimumValidityDuration(long minimumValidityDuration) {
        this.minimumValidityDuration = minimumValidityDuration;
    }

    public long getMinimumValidityDuration() {
        return minimumValidityDuration;
    }

    public int getExplicitValidityEndTime() {
        return explicitValidityEndTime;
    }

    public void setFromBigZone(String fromBigZone) {
        this.mFromBigZone = fromBigZone;
    }

    public void setToBigZone(String toBigZone) {
        this.mToBigZone = toBigZone;
    }

    public void setIsFerry(boolean b) {
        mRouteContainsFerry = b;
    }

    public String getFromBigZone() { return mFromBigZone; }
    public String getToBigZone() { return mToBigZone; }

    public boolean getIsFerry() {
        return mRouteContainsFerry;
    }
}
