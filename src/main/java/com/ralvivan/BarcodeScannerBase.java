/*
 * Wraps a shared ScannerHolder in one process-wide object and hands out a model-specific scanner
 * facade over it. getInterfaceAs picks and caches either an UnknownModelScanner or a
 * ModelKScanner, based on the requested class and the scanner's reported model. Each facade opens
 * the underlying scanner in init and starts a background thread that reads barcodes and forwards
 * them to the current listener. In uninit it interrupts that thread and closes the scanner. The
 * scan calls are accepted only while the scanner reports the Inited state.
 */
package com.ralvivan;

import com.ralvivan.support.openapi.StBarcodeScanner;
import com.ralvivan.support.openapi.StBarcodeScanner.BarcodeScannerModel;
import com.ralvivan.support.openapi.StBarcodeScanner.BarcodeScannerModelK;
import com.ralvivan.support.openapi.StBarcodeScanner.BarcodeScannerModelUnknown;
import com.ralvivan.support.util.Logger;

public class BarcodeScannerBase {

    /**
     * Created lazily under the class lock by getInstance and never reset, so it lives for the rest
     * of the process.
     */
    private static BarcodeScannerBase instance;
    /**
     * Holds the first facade built by getInterfaceAs. Once it is set, every later call either
     * returns it or rejects the requested class, so one instance never serves two facade types.
     */
    private Object cachedInterface;
    private final ScannerHolder scannerHolder;

    /**
     * The model argument counts only on the first call; later calls return the existing instance
     * and ignore it.
     */
    public static synchronized BarcodeScannerBase getInstance(BarcodeScannerModel model) {
        if (instance == null) {
            instance = new BarcodeScannerBase(model);
        }
        return instance;
    }

    private BarcodeScannerBase(BarcodeScannerModel model) {
        this.scannerHolder = ScannerHolder.getInstance(model);
    }

    public BarcodeScannerModel getModel() {
        return this.scannerHolder.getScanner().getModel();
    }

    /**
     * The first call builds and caches the facade; later calls only check its type. Requesting
     * BarcodeScannerModelUnknown works for both the Unknown and K models, while
     * BarcodeScannerModelK needs a K model. Any other class, or a class that does not fit the
     * model, throws IllegalArgumentException. Example: on a K scanner, asking first for Unknown
     * caches an UnknownModelScanner, and a later request for K then fails the isInstance check.
     */
    public final <BarcodeScannerModelX> BarcodeScannerModelX getInterfaceAs(Class<BarcodeScannerModelX> cls) {
        if (cls == null) {
            throw new IllegalArgumentException();
        }
        BarcodeScannerModelX barcodeScannerModelX = (BarcodeScannerModelX) this.cachedInterface;
        if (barcodeScannerModelX == null) {
            if (cls.equals(BarcodeScannerModelUnknown.class)) {
                switch (this.scannerHolder.getScanner().getModel()) {
                    case BarcodeScannerModelUnknown:
                    case BarcodeScannerModelK:
                        UnknownModelScanner unknownModelScanner = new UnknownModelScanner(this.scannerHolder);
                        this.cachedInterface = unknownModelScanner;
                        return cls.cast(unknownModelScanner);
                    default:
                        throw new IllegalArgumentException();
                }
            }
            if (cls.equals(BarcodeScannerModelK.class)) {
                switch (this.scannerHolder.getScanner().getModel()) {
                    case BarcodeScannerModelK:
                        ModelKScanner modelKScanner = new ModelKScanner(this.scannerHolder);
                        this.cachedInterface = modelKScanner;
                        return cls.cast(modelKScanner);
                    default:
                        throw new IllegalArgumentException();
                }
            } else if (Logger.isDebug()) {
                Logger.info("StBarcodeScannerBase", "getBarcodeScannerInterfaceAs:" + cls.getName());
                throw new IllegalArgumentException("current");
            } else {
                throw new IllegalArgumentException("current");
            }
        } else if (!cls.isInstance(barcodeScannerModelX)) {
            throw new IllegalArgumentException();
        } else {
            return cls.cast(this.cachedInterface);
        }
    }

    /**
     * Generic facade that reads by polling the shared scanner. The listener field is read again
     * for every barcode, so it can be set or replaced while the read thread runs.
     */
    final class UnknownModelScanner extends BarcodeScannerModelUnknown {
        private BsmUnknownOnNewBarcodeScannedListener listener;
        private Thread readThread;
        private final ScannerHolder scannerHolder;

        private UnknownModelScanner(ScannerHolder holder) {
            this.scannerHolder = holder;
        }

        /**
         * Opens the scanner, then replaces any running read thread: the old thread is interrupted
         * and joined before the new one starts, so it has ended first. When open fails, init
         * returns false and leaves the thread alone. An interrupt of the calling thread, before
         * opening or during the join, comes out as InterruptedException.
         */
        @Override
        public boolean init() throws InterruptedException {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            if (!this.scannerHolder.getScanner().open()) {
                return false;
            }
            Thread thread = this.readThread;
            if (thread != null && thread.isAlive()) {
                thread.interrupt();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    if (Logger.isDebug()) {
                        e.printStackTrace();
                    }
                    throw new InterruptedException();
                }
            }
            this.readThread = new Thread() {
                @Override
                public void run() {
                    // prepareRead runs once on the reader thread before polling begins.
                    UnknownModelScanner.this.scannerHolder.getScanner().prepareRead();
                    for (; ; ) {
                        try {
                            // A null result is skipped and the loop polls again.
                            ScannerInterface.Barcode barcode = scannerHolder.getScanner().poll();
                            if (barcode != null) {
                                if (com.ralvivan.support.util.Logger.isDebug()) {
                                    com.ralvivan.support.util.Logger.verbose("StBarcodeScannerBase", "readingThread:POLL:" + barcode);
                                }
                            }
                            if (barcode != null) {
                                if (com.ralvivan.support.util.Logger.isDebug()) {
                                    com.ralvivan.support.util.Logger.verbose("StBarcodeScannerBase", "base barcodeScannedLisenerProxy:" + barcode);
                                }
                                BsmUnknownOnNewBarcodeScannedListener listener = UnknownModelScanner.this.listener;
                                if (listener != null) {
                                    if (com.ralvivan.support.util.Logger.isDebug()) {
                                        com.ralvivan.support.util.Logger.verbose("StBarcodeScannerBase", "base Lisener:" + barcode);
                                    }
                                    // The raw data is repackaged into the barcode type that the
                                    // listener's callback takes.
                                    listener.onNewBarcodeScanned(UnknownModelScanner.newInstanceOfBsmUnknownBarcode(barcode.getData()));
                                }
                            }
                        } catch (IllegalStateException e) {
                            // An IllegalStateException from the scanner stops reading for good;
                            // reading resumes only after another init creates a new thread.
                            e.printStackTrace();
                            break;
                        } catch (InterruptedException e) {
                            if (com.ralvivan.support.util.Logger.isDebug()) {
                                com.ralvivan.support.util.Logger.debug("StBarcodeScannerBase", "Exception:" +
                                        "InterruptedException: Barcode:readingThread:" +
                                        "Interrupted:" + e.getMessage());
                            }
                            // Interruption, as sent by uninit or by a later init, is the normal
                            // way this thread ends.
                            return;
                        }
                    }
                }
            };
            this.readThread.start();
            return true;
        }

        @Override
        public boolean stopScan() throws IllegalStateException {
            // stopScan and trigScan both refuse to act unless the scanner state is Inited,
            // throwing IllegalStateException rather than returning false.
            if (!isInited()) {
                throw new IllegalStateException();
            }
            this.scannerHolder.getScanner().stopScan();
            return true;
        }

        @Override
        public void setBsmUnknownOnNewBarcodeScannedListener(
                BsmUnknownOnNewBarcodeScannedListener bsmUnknownOnNewBarcodeScannedListener) {
            this.listener = bsmUnknownOnNewBarcodeScannedListener;
        }

        @Override
        public void uninit() {
            // The thread is only interrupted, not joined, so it may still be finishing its current
            // poll when close runs.
            Thread thread = this.readThread;
            if (thread != null) {
                thread.interrupt();
            }
            this.scannerHolder.getScanner().close();
        }

        @Override
        public boolean isInited() {
            return this.scannerHolder.getScanner().getState() == ScannerInterface.State.Inited;
        }

        @Override
        public boolean trigScan() {
            if (!isInited()) {
                throw new IllegalStateException();
            }
            this.scannerHolder.getScanner().startScan();
            return true;
        }
    }

    /**
     * Facade for the K model that reads barcodes by taking them one at a time from ScannerModelK
     * and passes parameter settings straight through. Its lifecycle and scan methods are
     * synchronized on the facade, so they do not interleave with each other.
     */
    public static final class ModelKScanner extends BarcodeScannerModelK {
        private OnNewBsmkOnNewBarcodeScannedListener listener;
        private Thread scanThread;
        private final ScannerModelK scanner;

        /**
         * Rejects a holder whose scanner is not a ScannerModelK, so this facade is only ever built
         * over a K scanner.
         */
        private ModelKScanner(ScannerHolder scannerHolder) {
            ScannerInterface talk = scannerHolder.getScanner();
            if (!(talk instanceof ScannerModelK)) {
                throw new IllegalArgumentException();
            }
            this.scanner = (ScannerModelK) talk;
        }

        @Override
        public void setOnNewBsmUnknownOnNewBarcodeScannedListener(OnNewBsmkOnNewBarcodeScannedListener listener) {
            this.listener = listener;
        }


        @Override
        public synchronized boolean init() throws InterruptedException {
            // init is allowed only from the Uninited state; a second init without uninit throws
            // IllegalStateException.
            if (this.scanner.getState() != ScannerInterface.State.Uninited) {
                throw new IllegalStateException();
            }
            // Any listener set before init is dropped, so the listener has to be set after init
            // succeeds.
            this.listener = null;
            boolean open = this.scanner.open();
            // The reader thread starts only when open succeeds; on failure init returns false and
            // no thread exists.
            if (open) {
                this.scanThread = new Thread() {
                    @Override
                    public void run() {
                        while (true) {
                            try {
                                // A null barcode is skipped; an interrupt while taking a barcode
                                // ends the thread.
                                ScannerModelK.Barcode barcode = scanner.takeBarcode();
                                if (barcode != null) {
                                    OnNewBsmkOnNewBarcodeScannedListener listener = ModelKScanner.this.listener;
                                    if (listener != null) {
                                        listener.onNewBarcodeScanned(barcode);
                                    }
                                }
                            } catch (InterruptedException e) {
                                if (Logger.isDebug()) {
                                    e.printStackTrace();
                                }
                                return;
                            }
                        }
                    }
                };
                this.scanThread.start();
            }
            return open;
        }

        @Override
        public boolean setParameter(int key, int value) {
            // Forwarded unchanged to the scanner with no state check, unlike the scan methods.
            return this.scanner.setParameter(key, value);
        }

        /**
         * Closes only when Inited. The scan thread is interrupted here.
         */
        @Override
        public synchronized void uninit() {
            Thread thread = this.scanThread;
            if (thread != null) {
                thread.interrupt();
            }
            if (isInited()) {
                this.scanner.close();
            }
        }

        @Override
        public synchronized boolean startScan() {
            if (!isInited()) {
                throw new IllegalStateException();
            }
            this.scanner.startScan();
            return true;
        }

        @Override
        public synchronized boolean stopScan() {
            if (!isInited()) {
                throw new IllegalStateException();
            }
            this.scanner.stopScan();
            return true;
        }

        @Override
        public synchronized Boolean isInited() {
            return this.scanner.getState() == ScannerInterface.State.Inited;
        }
    }
}
