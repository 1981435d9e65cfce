// Stand-in for the tester's hardware platform (ONU power pins, the wired network card toward the
// ONU, the product model). This machine has none of them: switching does nothing, the card counts as
// present, and the model is fixed to ST307.
package com.ralvivan;

public class Platform {
    public enum ProductModel {ST306B, ST307, ST907, ST317, ST327, ST327A, ST327V2, ST917, ST917Os51WithSeiralportExpander, ST908}

    public enum PonMode {ONU2Pin, ONU3Pin}

    private static final Platform INSTANCE = new Platform();

    public static Platform getInstance() {
        return INSTANCE;
    }

    public static Platform get() {
        return INSTANCE;
    }

    public static Platform create() {
        return INSTANCE;
    }

    public ProductModel getModel() {
        return ProductModel.ST307;
    }

    public void powerOn(PonMode mode) {
    }

    public void powerOff(PonMode mode) {
    }

    public void startNetwork() {
    }

    public void stopNetwork() {
    }

    public void resetNetwork() {
    }

    /** The card is present. */
    public boolean isNetworkReady() {
        return true;
    }
}
