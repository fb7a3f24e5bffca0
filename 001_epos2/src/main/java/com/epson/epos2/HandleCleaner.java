/*
 * Closes native device handles on one background daemon thread, so callers can hand off a handle
 * without waiting for the close. Each public enqueue method tags a handle id with a fixed type
 * code and puts the pair on a blocking queue. The worker thread takes the pairs in arrival order
 * and passes each id and code to the native close. The single instance, and with it the thread, is
 * created on the first getInstance call.
 */
package com.epson.epos2;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class HandleCleaner {
    /**
     * No capacity bound is given, so offer in enqueue does not block the calling thread.
     */
    private final BlockingQueue<HandleCloseRequest> queue = new LinkedBlockingQueue<>();
    private final Thread worker;

    /**
     * Type codes sent with each handle id to nativeEpos2Close; each enqueue method below fixes
     * exactly one of them.
     */
    private static final int HANDLE_TYPE_PRINTER = 0;
    private static final int HANDLE_TYPE_HYBRID_PRINTER = 1;
    private static final int HANDLE_TYPE_LFC_PRINTER = 2;
    private static final int HANDLE_TYPE_COMMBOX = 3;
    private static final int HANDLE_TYPE_CAT = 4;
    private static final int HANDLE_TYPE_GERMANY_FISCAL_ELEMENT = 5;
    private static final int HANDLE_TYPE_CASH_CHANGER = 6;
    private static final int HANDLE_TYPE_BARCODE_SCANNER = 7;
    private static final int HANDLE_TYPE_MSR = 8;
    private static final int HANDLE_TYPE_OTHER_PERIPHERAL = 9;
    private static final int HANDLE_TYPE_KEYBOARD = 10;
    private static final int HANDLE_TYPE_POS_KEYBOARD = 11;
    private static final int HANDLE_TYPE_LINE_DISPLAY = 12;
    private static final int HANDLE_TYPE_SIMPLE_SERIAL = 13;

    private native int nativeEpos2Close(long handleId, int handleType);

    private HandleCleaner() {
        this.worker = new Thread(new Runnable() {
            @Override
            public void run() {
                runLoop();
            }
        }, "HandleCleaner");
        // A daemon thread does not keep the process alive at exit, so requests still queued then
        // may never be closed.
        this.worker.setDaemon(true);
        this.worker.start();
    }

    private void runLoop() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // take blocks until a request arrives, so the idle thread waits instead of
                // spinning.
                final HandleCloseRequest req = queue.take();
                try {
                    // Any Throwable from one close is caught here, so a failing handle does not
                    // end the loop for later requests.
                    nativeEpos2Close(req.handleId, req.handleType);
                } catch (Throwable ignored) {
                    // swallow: keep the cleaner thread running
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that take cleared before the finally block runs.
            Thread.currentThread().interrupt();
        } catch (Throwable ignored) {
            // swallow
        } finally {
            // Drain anything remaining after the loop exits, ignoring errors
            HandleCloseRequest r;
            // poll returns null on an empty queue instead of blocking, so this drain ends once the
            // backlog is closed.
            while ((r = queue.poll()) != null) {
                try {
                    nativeEpos2Close(r.handleId, r.handleType);
                } catch (Throwable ignored) {
                    // swallow
                }
            }
        }
    }

    private void enqueue(long handleId, int handleType) {
        queue.offer(new HandleCloseRequest(handleId, handleType));
    }

    public void enqueuePrinter(long handleId) {
        enqueue(handleId, HANDLE_TYPE_PRINTER);
    }

    public void enqueueHybridPrinter(long handleId) {
        enqueue(handleId, HANDLE_TYPE_HYBRID_PRINTER);
    }

    public void enqueueLFCPrinter(long handleId) {
        enqueue(handleId, HANDLE_TYPE_LFC_PRINTER);
    }

    public void enqueueCommBox(long handleId) {
        enqueue(handleId, HANDLE_TYPE_COMMBOX);
    }

    public void enqueueCat(long handleId) {
        enqueue(handleId, HANDLE_TYPE_CAT);
    }

    public void enqueueGermanyFiscalElement(long handleId) {
        enqueue(handleId, HANDLE_TYPE_GERMANY_FISCAL_ELEMENT);
    }

    public void enqueueCashChanger(long handleId) {
        enqueue(handleId, HANDLE_TYPE_CASH_CHANGER);
    }

    public void enqueueBarcodeScanner(long handleId) {
        enqueue(handleId, HANDLE_TYPE_BARCODE_SCANNER);
    }

    public void enqueueMsr(long handleId) {
        enqueue(handleId, HANDLE_TYPE_MSR);
    }

    public void enqueueOtherPeripheral(long handleId) {
        enqueue(handleId, HANDLE_TYPE_OTHER_PERIPHERAL);
    }

    public void enqueueKeyboard(long handleId) {
        enqueue(handleId, HANDLE_TYPE_KEYBOARD);
    }

    public void enqueuePosKeyboard(long handleId) {
        enqueue(handleId, HANDLE_TYPE_POS_KEYBOARD);
    }

    public void enqueueLineDisplay(long handleId) {
        enqueue(handleId, HANDLE_TYPE_LINE_DISPLAY);
    }

    public void enqueueSimpleSerial(long handleId) {
        enqueue(handleId, HANDLE_TYPE_SIMPLE_SERIAL);
    }

    /**
     * The JVM initializes this nested class only on first use and does so once under its
     * class-init lock, so one cleaner and thread exist.
     */
    private static class Holder {
        private static final HandleCleaner INSTANCE = new HandleCleaner();
    }

    public static HandleCleaner getInstance() {
        return Holder.INSTANCE;
    }
}
