// Stand-in for the PDA's barcode scanner API: the scanner models and the interfaces the library
// implements for them.
package com.ralvivan.support.openapi;

import com.ralvivan.ScannerInterface;

public class StBarcodeScanner {
    public enum BarcodeScannerModel {BarcodeScannerModelUnknown, BarcodeScannerModelK}

    public abstract static class BarcodeScannerModelUnknown {
        public interface BsmUnknownOnNewBarcodeScannedListener {
            void onNewBarcodeScanned(BsmUnknownBarcode barcode);
        }

        public static class BsmUnknownBarcode {
            private final String data;

            BsmUnknownBarcode(String data) {
                this.data = data;
            }

            public String getData() {
                return data;
            }
        }

        protected static BsmUnknownBarcode newInstanceOfBsmUnknownBarcode(String data) {
            return new BsmUnknownBarcode(data);
        }

        public abstract boolean init() throws InterruptedException;

        public abstract boolean stopScan();

        public abstract void setBsmUnknownOnNewBarcodeScannedListener(BsmUnknownOnNewBarcodeScannedListener listener);

        public abstract void uninit();

        public abstract boolean isInited();

        public abstract boolean trigScan();
    }

    public abstract static class BarcodeScannerModelK {
        public interface OnNewBsmkOnNewBarcodeScannedListener {
            void onNewBarcodeScanned(ScannerInterface.Barcode barcode);
        }

        public abstract void setOnNewBsmUnknownOnNewBarcodeScannedListener(OnNewBsmkOnNewBarcodeScannedListener listener);

        public abstract boolean init() throws InterruptedException;

        public abstract boolean setParameter(int key, int value);

        public abstract void uninit();

        public abstract boolean startScan();

        public abstract boolean stopScan();

        public abstract Boolean isInited();
    }
}
