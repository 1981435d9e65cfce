// Stand-in for the driver of the PDA's K model scanner; as ScannerHolder's, it finds no scanner here.
package com.ralvivan;

import com.ralvivan.support.openapi.StBarcodeScanner;

public class ScannerModelK extends ScannerHolder.AbsentScanner {
    ScannerModelK() {
        super(StBarcodeScanner.BarcodeScannerModel.BarcodeScannerModelK);
    }

    public Barcode takeBarcode() throws InterruptedException {
        return poll();
    }

    public boolean setParameter(int key, int value) {
        return false;
    }
}
