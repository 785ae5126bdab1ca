package se.cytatia.bim.http.model.control;

import android.os.AsyncTask;

import java.io.InputStream;

import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.UpdatePhoneNumberModel;

/**
 * Sends sw28 (a new phone number for a registered app) outside the message queue. data holds
 * appId, appGuid, language and the new phone number; the listener gets a RegisterPhone.
 */
public class UpdatePhoneNumberControl extends AsyncTask<Void, Void, SHError> {

    private final UpdatePhoneNumberModel mModel = new UpdatePhoneNumberModel();
    private final OnHttpModelControlListener mListener;

    public UpdatePhoneNumberControl(String[] data, OnHttpModelControlListener listener, InputStream keystore) {
        mListener = listener;
        mModel.addParams(data);
        mModel.setSSLKeystoreFile(keystore);
    }

    @Override
    protected SHError doInBackground(Void... args) {
        return mModel.sendMessageBlocking();
    }

    @Override
    protected void onPostExecute(SHError error) {
        if (error != null) {
            mListener.onError(error);
        } else {
            mListener.onData(mModel.getData(), "");
        }
    }
}
