package se.cytatia.bim.http.model.control;

/** A message that the ServerMessageQueue sends to the ticket server. */
public interface ServerMessage {
    /** Sends the message; the listener is told when it has been handled. */
    void send(ServerMessageListener messageStatusListener);

    void cancel();

    /** The message code, e.g. "td21"; the queue's policies match on it. */
    String getName();

    void attachStackTrace(String stackTraceString);

    String getStackTrace();
}
