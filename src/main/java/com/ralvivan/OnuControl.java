package com.ralvivan;

import com.ralvivan.support.openapi.onu.IConfigure;
import com.ralvivan.support.openapi.onu.ONUHelper;
import com.ralvivan.support.openapi.onu.OnuConst;

/**
 * ONU control behind ONUHelper: power, telnet link, configuration.
 */
public interface OnuControl {
    void setStateListener(ONUHelper.OnuStateListener listener);

    /** Powers the ONU and opens its telnet link; restore resets its configuration first. */
    OnuConst.ErrorNO init(OnuConst.PonType ponType, boolean restore, Object options);

    boolean destroy();

    IConfigure getConfigure();
}
