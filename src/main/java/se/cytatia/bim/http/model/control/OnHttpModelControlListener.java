/*
 * Receives one outcome per dispatched message: parsed data, an error, or cancellation.
 */
package se.cytatia.bim.http.model.control;

import se.cytatia.bim.http.SHError;

public interface OnHttpModelControlListener {
    void onData(Object data, Object extra);
    void onError(SHError shError);
    void onCancel();
}
