/*
 * Runs one queued server question on an AsyncTask and reports its outcome on the main thread.
 * doInBackground builds the question and sends it blocking on a worker thread. onPostExecute, or
 * onCancelled after cancel(), then passes the error, cancellation or data to the
 * OnHttpModelControlListener. It then tells the ServerMessageListener given to send, so the queue
 * can send its next message. AsyncTask needs execute called from the main thread and runs only
 * once, so send may be called once per instance.
 */
package se.cytatia.bim.http.model.control;

import android.os.AsyncTask;

import java.io.InputStream;
import java.util.List;

import org.apache.http.NameValuePair;

import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.BimServerQuestion;
import se.cytatia.bim.http.model.parser.BimParser;

/**
 * A message dispatcher that is intended to be used on an UI thread (since it is built upon AsyncTask).
 */
public class BimServerQuestionAsyncTaskDispatcher extends AsyncTask<Void, Integer, SHError> implements ServerMessage {
    private static final String TAG = "BimServerQuestionAsyncTaskDispatcher";
    private static final boolean DEBUG = false;

    private String mName;
    private BimServerQuestion mQuestion;
    private List<NameValuePair> mParams;
    private BimParser mResponseParser;
    private InputStream mKeystore;
    private OnHttpModelControlListener mListener;
    /**
     * Set by cancel() and read in onPostExecute to report onCancel instead of onData.
     */
    private boolean mCancelled;
    private ServerMessageListener mMessageStatusListener;
    private String mStackTraceString;

    public BimServerQuestionAsyncTaskDispatcher(String name, List<NameValuePair> params, BimParser responseParser, InputStream keystore, OnHttpModelControlListener listener) {
        super();
        mName = name;
        mParams = params;
        mResponseParser = responseParser;
        mKeystore = keystore;
        mListener = listener;
    }

    @Override
    protected SHError doInBackground(Void... args) {
        // Built on the worker thread and kept in a field because onPostExecute reads the parsed
        // data from it afterwards.
        mQuestion = new BimServerQuestion(mResponseParser, mParams, mKeystore);
        return mQuestion.sendMessageBlocking();
    }

    @Override
    protected void onPostExecute(SHError shError) {
        try {
            // The order of the branches sets precedence: an error wins over cancellation, so a
            // cancelled request that failed reports onError. onData always gets an empty string as
            // its extra.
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

        // This is null when the queue sent the message under FAST_LANE, which calls send(null), so
        // no queue is told.
        if (mMessageStatusListener != null) {
            mMessageStatusListener.onMessageHandled(this);
        }
    }

    @Override
    protected void onCancelled(SHError shError) {
        // Reports as onPostExecute does, so the listener gets onCancel and the queue is told.
        onPostExecute(shError);
    }

    @Override
    public void cancel() {
        mCancelled = true;
        // cancel(false) leaves the blocking send running. When that send returns, AsyncTask calls
        // onCancelled instead of onPostExecute, and the flag set just above makes that report
        // onCancel.
        this.cancel(false);
    }

    @Override
    public void send(ServerMessageListener messageStatusListener) {
        mMessageStatusListener = messageStatusListener;
        execute();
    }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public void attachStackTrace(String stackTraceString) {
        mStackTraceString = stackTraceString;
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
