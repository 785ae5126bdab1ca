/*
 * Runs one queued server question on a fresh plain thread, the path used when the caller is not on
 * the main looper. send starts the thread, which builds and sends the question blocking. The
 * thread then reports the error, cancellation or data to the OnHttpModelControlListener and tells
 * the ServerMessageListener, so the queue can move on. Both callbacks run on that worker thread,
 * not on the caller's.
 */
package se.cytatia.bim.http.model.control;

import java.io.InputStream;
import java.util.List;

import org.apache.http.NameValuePair;

import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.BimServerQuestion;
import se.cytatia.bim.http.model.parser.BimParser;

public class BimServerQuestionNonLooperDispatcher implements ServerMessage {
    private static final String TAG = "BimServerQuestionNonLooperDispatcher";
    private static final boolean DEBUG = false;

    private final OnHttpModelControlListener mListener;
    private String mName;
    private BimServerQuestion mQuestion;
    private final List<NameValuePair> mParams;
    private final BimParser mResponseParser;
    private final InputStream mKeystore;
    private boolean mCancelled;
    private ServerMessageListener mMessageStatusListener;
    private String mStackTraceString;

    public BimServerQuestionNonLooperDispatcher(String name, List<NameValuePair> params, BimParser responseParser, InputStream keystore, OnHttpModelControlListener listener) {
        mName = name;
        mParams = params;
        mResponseParser = responseParser;
        mKeystore = keystore;
        mListener = listener;
    }

    @Override
    public void cancel() {
        // This only sets a flag, and the request keeps running. The flag is read after the request
        // returns, to report onCancel instead of onData; a failed request is still reported as
        // onError.
        mCancelled = true;
    }

    @Override
    public void send(ServerMessageListener messageStatusListener) {
        mMessageStatusListener = messageStatusListener;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mQuestion = new BimServerQuestion(mResponseParser, mParams, mKeystore);
                SHError shError = mQuestion.sendMessageBlocking();

                try {
                    if (mListener == null) {
                        // nothing to tell; the queue is still told below
                    } else if (shError != null) {
                        mListener.onError(shError);
                    } else if (mCancelled) {
                        mListener.onCancel();
                    } else {
                        mListener.onData(mQuestion.getData(), "");
                    }
                } catch (Throwable t) {
                    // listener failures must not stop the message queue
                }

                // This is null under FAST_LANE, where the queue calls send(null) and keeps no
                // entry to remove.
                if (mMessageStatusListener != null) {
                    // The qualified this is needed inside the Runnable, because the queue removes
                    // this exact dispatcher instance and a plain this would be the Runnable.
                    mMessageStatusListener.onMessageHandled(BimServerQuestionNonLooperDispatcher.this);
                }
            }
        });
        thread.start();
    }

    @Override
    public void attachStackTrace(String stackTraceString) {
        mStackTraceString = stackTraceString;
    }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getStackTrace() {
        return mStackTraceString;
    }
}
