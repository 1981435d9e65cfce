// Stand-in for the PDA's scanner driver interface.
package com.ralvivan;

import com.ralvivan.support.openapi.StBarcodeScanner;

public interface ScannerInterface {
    enum State {Uninited, Inited}

    interface Barcode {
        String getData();
    }

    StBarcodeScanner.BarcodeScannerModel getModel();

    boolean open();

    void close();

    void prepareRead();

    /** The next barcode read; blocks until there is one. */
    Barcode poll() throws InterruptedException;

    void startScan();

    void stopScan();

    State getState();
}
