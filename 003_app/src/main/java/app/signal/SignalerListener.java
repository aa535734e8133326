package app.signal;

import com.alibaba.fastjson.JSONObject;

/**
 * Events of a {@link SignalerClient}.
 */
public interface SignalerListener {

    void onOpen();

    /**
     * A server message, text or inflated binary; "compress" replies never arrive here.
     */
    void onMessage(JSONObject msg);

    /**
     * Called on every close, including one that the client reconnects after.
     */
    void onClose();
}
