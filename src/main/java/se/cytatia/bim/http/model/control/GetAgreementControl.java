/*
 * Fetches one agreement page as an AsyncTask: the blocking GET runs on a background thread, and
 * the result goes to the listener on the UI thread.
 */
package se.cytatia.bim.http.model.control;

import android.os.AsyncTask;

import java.io.InputStream;

import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.GetAgreementModel;

/** Fetches an agreement page (GET) outside the message queue; the listener gets its HTML. */
public class GetAgreementControl extends AsyncTask<Void, Void, SHError> {

    private final GetAgreementModel mModel = new GetAgreementModel();
    private final String mUrl;
    private final OnHttpModelControlListener mListener;

    public GetAgreementControl(String url, OnHttpModelControlListener listener, InputStream keystore) {
        mUrl = url;
        mListener = listener;
        mModel.setSSLKeystoreFile(keystore);
    }

    @Override
    protected SHError doInBackground(Void... args) {
        return mModel.updateDataSynch(mUrl);
    }

    @Override
    protected void onPostExecute(SHError error) {
        // A null SHError means success; the fetched page then goes to onData with an empty second
        // argument.
        if (error != null) {
            mListener.onError(error);
        } else {
            mListener.onData(mModel.getData(), "");
        }
    }
}
