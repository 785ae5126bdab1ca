package se.cytatia.bim.http.model.control;

/** How ServerMessageQueue queues a message. */
public enum MessagePolicy {
    /** Queued last; one message is in flight at a time. */
    DEFAULT,
    /** Dropped if a message of the same name is queued. */
    IGNORE_IF_ONGOING,
    /** Sent at once, outside the queue. */
    FAST_LANE,
    /** Messages of the same name are cancelled, then this one is queued. */
    REPLACE
}
