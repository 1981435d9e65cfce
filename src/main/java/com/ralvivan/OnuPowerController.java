/*
 * Switches ONU power through the Platform driver and mirrors the outcome in OnuState's powered
 * flag. powerOn remembers its mode so that powerOff uses the same one; before any powerOn, that
 * mode is ONU2Pin.
 */
package com.ralvivan;

import com.ralvivan.support.util.Logger;

public class OnuPowerController {
    private static final String logTag = OnuPowerController.class.getSimpleName();

    private static OnuPowerController instance;
    private static OnuState onuState = null;
    private static Platform ponDriver = null;
    private Platform.PonMode powerState;

    public static OnuPowerController getInstance() {
        if (instance == null)
            instance = new OnuPowerController();
        return instance;
    }

    private OnuPowerController() {
        onuState = OnuState.getInstance();
        powerState = Platform.PonMode.ONU2Pin;
    }

    public void powerOn(Platform.PonMode power) {
        powerState = power;
        if (ensureDriver()) {
            Logger.debug(logTag, "ONU加电。。。。。。。。。。。");
            ponDriver.powerOn(power);
            onuState.setPowered(true);
        }
    }

    public void powerOff() {
        if(ensureDriver()){
            Logger.debug(logTag, "ONU掉电。。。。。。。。。。。");
            ponDriver.powerOff(powerState);
            onuState.setPowered(false);
        }
    }

    /**
     * Obtains a new Platform on every call. When none is available, both power methods do nothing
     * and the powered flag keeps its value.
     */
    private boolean ensureDriver() {
        ponDriver = Platform.create();
        return ponDriver != null;
    }
}
