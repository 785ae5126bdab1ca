package se.cytatia.bim.http.model.control;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import se.cytatia.bim.util.DateTimeUtil;

/**
 * A FIFO queue. Only the head message is in flight, and it stays in the list until its dispatcher
 * reports it handled.
 */
public class ServerMessageQueue implements ServerMessageListener {
    private static final String TAG = ServerMessageQueue.class.getSimpleName();
    private static final boolean DEBUG = false;
    static boolean DEBUG_ATTACH_STACKTRACE = false;
    private static final boolean DEBUG_VERBOSE_HISTORY = true;

    private final LinkedList<ServerMessage> mMessages = new LinkedList<>();
    private boolean mPauseCommunication;
    private List<String> mHistory;

    public void queue(ServerMessage message) {
        queue(message, MessagePolicy.DEFAULT);
    }

    /**
     * Queue message according to one of the provided message policies.
     *
     * @param message message to send or cancel
     * @param policy policy to apply
     */
    public void queue(ServerMessage message, MessagePolicy policy) {
        switch (policy) {
            case DEFAULT: add(message);
                break;
            // Names are compared case-insensitively here, while cancelOngoingAndQueuedMessages
            // compares them exactly.
            case IGNORE_IF_ONGOING: addIfNotExists(message);
                break;
            // Sent at once with no queue listener. It bypasses ordering and the pause flag, is
            // never stored, and so cannot be cancelled by name.
            case FAST_LANE: message.send(null);
                break;
            case REPLACE: addExclusive(message);
                break;
        }
    }

    private void addToHistory(String entry) {
    }

    private String prependTime(String message) {
        String now = DateTimeUtil.getUnspecifiedTimeZoneFullDateTime(System.currentTimeMillis());
        return now + " " + message;
    }

    private String toOnelineString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");

        synchronized (mMessages) {
            for (ServerMessage msg : mMessages) {
                sb.append(" ").append(msg.getName());
            }
        }

        sb.append(" ]");
        return sb.toString();
    }

    /**
     * Queue message according to the default message policy, add to ending of queue.
     * @param message message to be sent
     */
    private void add(ServerMessage message) {
        if (DEBUG_ATTACH_STACKTRACE) {
            String stackTrace = Arrays.toString(Thread.currentThread().getStackTrace());
            message.attachStackTrace(stackTrace);
        }

        synchronized (mMessages) {
            mMessages.add(message);
            if (mMessages.size() == 1) {
                // only a message added to an empty queue is sent here, the others are sent
                // once the message before them has been handled.
                sendNextMessage();
            }
        }
    }

    private void addIfNotExists(ServerMessage message) {
        boolean foundExisting = false;
        synchronized (mMessages) {
            for (ServerMessage msg : mMessages) {
                if (msg.getName().equalsIgnoreCase(message.getName())) {
                    foundExisting = true;
                    break;
                }
            }
        }
        if (!foundExisting) {
            add(message);
        }
    }

    private void addExclusive(ServerMessage message) {
        // Same-name messages are cancelled and removed first, so the new message is the only one
        // with that name left in the queue.
        cancelOngoingAndQueuedMessages(message.getName());
        add(message);
    }

    private void sendNextMessage() {
        // While paused nothing is sent. Resuming sends the head again through
        // setCommunicationPaused.
        if (!mPauseCommunication) {
            synchronized (mMessages) {
                if (mMessages.size() > 0) {
                    ServerMessage message = mMessages.getFirst();
                    message.send(this);
                }
            }
        }
    }

    @Override
    public void onMessageHandled(ServerMessage message) {
        synchronized (mMessages) {
            // The message classes shown do not override equals, so this removes the same instance.
            // It does nothing if a cancellation has already removed it; that cancellation has
            // already sent the next one.
            if (mMessages.remove(message)) {
                sendNextMessage();
            }
        }
    }

    /**
     * Pause or resume communication.
     * @param pause if true, hold communication. If false, send message or continue handling queue.
     */
    void setCommunicationPaused(boolean pause) {
        mPauseCommunication = pause;
        if (!pause) {
            sendNextMessage();
        }
    }

    public String toDebugString() {
        StringBuilder sb = new StringBuilder();

        synchronized (mMessages) {
            sb.append("--- Message queue diagnostics ---");
            sb.append("\n").append(mPauseCommunication ? "Queue is paused" : "Queue is active");
            sb.append("\nSize: ").append(mMessages.size());
            for (int i = 0; i < mMessages.size(); i++) {
                ServerMessage message = mMessages.get(i);
                sb.append("\n").append(i).append(": ").append(message.toString());
            }
        }
        return sb.toString();
    }

    /**
     * Cancel ongoing and queued messages by name, allows callers to cancel existing messages when sending new.
     * @param messageName the message(s) with this name will be cancelled and removed from queue
     */
    public void cancelOngoingAndQueuedMessages(String messageName) {
        // mark existing messages for cancellation
        synchronized (mMessages) {
            ServerMessage head = mMessages.peekFirst();
            Iterator<ServerMessage> it = mMessages.iterator();
            while (it.hasNext()) {
                ServerMessage msg = it.next();
                // messageName must not be null. The match is case-sensitive.
                if (messageName.equals(msg.getName())) {
                    msg.cancel();
                    it.remove();
                }
            }
            // the head was the message in flight: the new head goes now, not when the cancelled
            // one ends
            if (head != null && head != mMessages.peekFirst()) {
                sendNextMessage();
            }
        }
    }

    List<String> getHistory() {
        return mHistory;
    }

    void clearHistory() {
        if (mHistory != null) {
            mHistory.clear();
        }
    }

    ServerMessage getMessage(int position) {
        synchronized (mMessages) {
            // Returns null for any position outside the queue instead of throwing.
            return (position >= mMessages.size() || position < 0) ? null : mMessages.get(position);
        }
    }
}
