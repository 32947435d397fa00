/*
 * Connects to a JavaPOS barcode scanner on a SwingWorker background thread. It retries open, claim
 * and enable up to three times and reports success or the last failure through BarcodeListener
 * once the worker is done. After that, each data event is decoded as UTF-8 and forwarded on the
 * Swing event thread, and data events are re-enabled after each one. close cancels a worker that
 * is still running, releases the claim, closes the device, and does nothing on a second call.
 */
package se.telsatia.breeze.hardware;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import jpos.JposException;
import jpos.Scanner;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;

import se.telsatia.map.common.error.Logg;

public class ZebraBarcodeScanner implements DataListener, ErrorListener, AutoCloseable {

    private final BarcodeListener barcodeListener;
    private final Scanner scanner;
    private SwingWorker<JposException, Void> worker;
    private boolean isClosed = false;

    @Override
    public void close() throws Exception {
        if (isClosed) {
            return;
        }

        // Cancelling with interruption stops a worker that is still sleeping between retries.
        // done() then gets a CancellationException and reports nothing to the listener.
        worker.cancel(true);

        try {
            // The claim is released only if it is held, since the device may have failed to open
            // or claim.
            if (scanner.getClaimed()) {
                scanner.release();
            }
            scanner.close();
        } catch (JposException e) {
        }
        isClosed = true;
    }

    public interface BarcodeListener {

        void onScannerConnected();

        void onBarcodeScanned(String barcode);

        void onError(String message);
    }

    public ZebraBarcodeScanner(BarcodeListener barcodeListener) {

        Logg.trace("java.library.path: " + System.getProperty("java.library.path"));

        this.barcodeListener = barcodeListener;
        scanner = new Scanner();

        scanner.addErrorListener(this);
        scanner.addDataListener(this);

        worker = new SwingWorker<JposException, Void>() {

            private final BarcodeListener _barcodeListener = ZebraBarcodeScanner.this.barcodeListener;

            @Override
            protected JposException doInBackground() throws Exception {
                JposException ex = null;

                // Attempts i = 0, 1 and 2 first sleep i*i seconds, which is 0, 1 and 4 s. A
                // successful pass returns null, and after three failures the last exception is
                // returned instead of thrown.
                for (int i = 0; i < 3; i++) {
                    try {
                        Thread.sleep(i * i * 1000L);
                        scanner.open("ZebraScannerSNAPI");
                        // The JavaPOS claim timeout is in milliseconds, so each attempt waits up
                        // to 10 s for exclusive access.
                        scanner.claim(10000);
                        scanner.setDeviceEnabled(true);
                        scanner.setDataEventEnabled(true);
                        return null;
                    } catch (JposException e) {
                        ex = e;
                    }
                }
                return ex;
            }

            @Override
            public void done() {

                JposException ex = null;
                try {
                    ex = get();
                } catch (InterruptedException | ExecutionException e) {
                    throw new RuntimeException(e);
                } catch (CancellationException e) {
                    return;
                }

                if (ex == null) {
                    _barcodeListener.onScannerConnected();
                } else {
                    _barcodeListener.onError(ex.getMessage());
                }
            }
        };

        worker.execute();
    }

    @Override
    public void dataOccurred(DataEvent dataEvent) {
        try {
            byte[] data = scanner.getScanData();
            String barcode = new String(data, StandardCharsets.UTF_8);
            // Hands the decoded barcode to the listener on the event thread, matching how done()
            // reports.
            SwingUtilities.invokeLater(() -> barcodeListener.onBarcodeScanned(barcode));
        } catch (JposException e) {
            SwingUtilities.invokeLater(() -> barcodeListener.onError(e.getMessage()));
        }
        // Re-enabling runs even when reading the data failed, so one bad read does not stop later
        // scans.
        try {
            scanner.setDataEventEnabled(true);
        } catch (JposException e) {
            SwingUtilities.invokeLater(() -> barcodeListener.onError(e.getMessage()));
        }

    }

    @Override
    public void errorOccurred(ErrorEvent e) {
        barcodeListener.onError("Barcode Error: " + e.getErrorCode());
    }

}
