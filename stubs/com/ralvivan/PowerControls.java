// Stand-in for the ONU power switch of the PDA (GPIO) or of a box (a command to its
// microcontroller). This machine has neither: the power state is a flag, and switching always
// succeeds.
package com.ralvivan;

import com.ralvivan.support.openapi.onu.ONUHelper;

public final class PowerControls {
    private static volatile boolean powered;

    public static PowerControls create(ONUHelper.Platform platform, ScmChannel channel) {
        return new PowerControls();
    }

    public boolean powerOn() {
        powered = true;
        return true;
    }

    public boolean powerOff() {
        powered = false;
        return true;
    }

    public boolean powerOnSimulate() {
        return powerOn();
    }

    public boolean powerOffSimulate() {
        return powerOff();
    }

    public boolean isPowerOn() {
        return powered;
    }
}
