package com.ralvivan;

import java.util.HashMap;

/**
 * Receives the ONU's init, teardown and link events, and the results of command batches.
 */
public interface OnuEventListener {
    enum OnuEvent {
        ONU_INITIALIZING, ONU_INIT_SUC, ONU_INIT_FAILED, ONU_DESTROY, ONU_PPPOE_STATE, ONU_NEED_RECONNECTION, ONU_HEART_STOP
    }

    void onStateChanged(OnuEvent event, Object info);

    void onBatchDone(HashMap<String, Object> batchParams);
}
