package com.galvilor.core.signaling;

import com.orhanobut.logger.Logger;

import java.util.TimerTask;

/**
 * Timer task that reconnects the signaling socket after the backoff delay chosen in onClose.
 */
class ReconnectTask extends TimerTask {
    final SignalerClient signaler;

    ReconnectTask(SignalerClient signaler) {
        this.signaler = signaler;
    }

    @Override
    public void run() {
        Logger.d("-------get peers--------");
        // Reconnects unless the socket is open again; otherwise the run only clears the timer
        // handle. onClose runs before the socket counts as closed, so a closing one counts too.
        if (!signaler.isOpen()) {
            signaler.reconnect();
        }
        Logger.d("signaler reconnect");
        signaler.reconnectTimer = null;
    }
}
