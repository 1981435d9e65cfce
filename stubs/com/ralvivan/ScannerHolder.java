// Stand-in for the PDA's scanner driver. This machine has no scanner: open() fails, the scanner
// stays Uninited, and no barcode is ever read.
package com.ralvivan;

import com.ralvivan.support.openapi.StBarcodeScanner;

public final class ScannerHolder {
    private final ScannerInterface scanner;

    private ScannerHolder(ScannerInterface scanner) {
        this.scanner = scanner;
    }

    public static ScannerHolder getInstance(StBarcodeScanner.BarcodeScannerModel model) {
        return new ScannerHolder(model == StBarcodeScanner.BarcodeScannerModel.BarcodeScannerModelK
                ? new ScannerModelK() : new AbsentScanner(model));
    }

    public ScannerInterface getScanner() {
        return scanner;
    }

    static class AbsentScanner implements ScannerInterface {
        private final StBarcodeScanner.BarcodeScannerModel model;

        AbsentScanner(StBarcodeScanner.BarcodeScannerModel model) {
            this.model = model;
        }

        public StBarcodeScanner.BarcodeScannerModel getModel() {
            return model;
        }

        public boolean open() {
            return false;
        }

        public void close() {
        }

        public void prepareRead() {
        }

        public Barcode poll() throws InterruptedException {
            throw new IllegalStateException("no scanner");
        }

        public void startScan() {
        }

        public void stopScan() {
        }

        public State getState() {
            return State.Uninited;
        }
    }
}
