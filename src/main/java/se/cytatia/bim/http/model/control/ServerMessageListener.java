package se.cytatia.bim.http.model.control;

/** Told when a sent message has been handled, so the next one can go. */
public interface ServerMessageListener {
    void onMessageHandled(ServerMessage message);
}
