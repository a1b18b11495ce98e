/*
 * Wraps a native scanning engine that all scanners share: the first scanner created initializes
 * the engine and the last one destroyed uninitializes it, with the count kept in activeScanners
 * under the class lock. Each instance also owns a native object from createNativeObject, and
 * scans, version queries and stop pass that handle to native methods. Every public entry point
 * checks the destroyed flag under a lock that destroy also holds, so a released handle is not
 * used. The private onScanComplete and onScanError methods have no Java callers here and forward a
 * MavapiCallbackData to whichever listener is set at that moment. destroy must be called once per
 * scanner to release its handle and keep the count balanced.
 */
package com.brarilia.mavapi;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Use {@code MavapiScanner} to scan files and directories for malware.
 * Each MavapiScanner object is initialized with a config object containing scanning parameters.
 * In order to receive scan results, a listener object needs to be implemented and attached
 * to the MavapiScanner object. After any scanned file, onScanComplete() or onScanError() is called on that listener.
 */
public class MavapiScanner {

    /**
     * Number of live scanners sharing the engine, changed only inside
     * synchronized(MavapiScanner.class) blocks so the 0-to-1 and 1-to-0 transitions pair with
     * initializeNative and uninitializeNative.
     */
    public static AtomicInteger activeScanners = new AtomicInteger(0);

    /**
     * Static synchronized methods lock MavapiScanner.class, the same monitor held around the
     * counter updates in initialize and destroy.
     */
    public static synchronized native int initializeNative(MavapiConfig config);

    public static synchronized native int uninitializeNative();

    /**
     * Listener class to be notified of any events.
     * When this object is attached to a {@link MavapiScanner} object,
     * all scanned files will lead to one of these two callbacks being called.
     */
    public interface ScannerListener {
        void onScanComplete(MavapiCallbackData data);

        void onScanError(MavapiCallbackData data);
    }

    public static int getScannerCount() {
        return activeScanners.get();
    }

    /**
     * These instance natives synchronize on this, the monitor destroy also takes, so
     * destroyNativeObject cannot run on this object while one of them is executing. The public
     * methods that call them are synchronized too, so the destroyed check and the call are one
     * step.
     */
    private synchronized native int scan(MavapiCallbackData callbackData, long nativeHandle);

    private synchronized native long createNativeObject();

    private synchronized native void destroyNativeObject(long nativePtr);

    private synchronized native String getEngineVersionNative(long nativePtr);

    private synchronized native String getVdfDateNative(long nativePtr);

    private synchronized native String getVdfVersionNative(long nativePtr);

    private native int stop(long nativePtr);

    /**
     * Held by stop and by destroy while it releases the handle; stop does not take this object's
     * monitor, which a running scan holds until it ends.
     */
    private final Object stopLock = new Object();

    /**
     * Zero before creation and after destroy; otherwise passed to every per-instance native call.
     */
    public long nativeHandle = 0;

    public ScannerListener scannerListener;

    /**
     * Set once the scanner is released or its engine setup failed; public methods then return an
     * empty string or 3 instead of calling native code.
     */
    public AtomicBoolean destroyed = new AtomicBoolean(false);

    /**
     * Creates a {@code MavapiScanner} object initialized with the global configuration settings, returned by {@link Mavapi#getConfig()}.
     *
     * @throws MavapiException in case the engine can't be initialized
     */
    public MavapiScanner() throws MavapiException {
        initialize(Mavapi.getConfig());
    }

    /**
     * Creates a {@code MavapiScanner} object initialized with a local configuration settings.
     *
     * @param config used as configuration settings for this scanner.
     * @throws MavapiException in case the engine can't be initialized
     */
    public MavapiScanner(MavapiConfig config) throws MavapiException {
        initialize(config);
    }

    private void initialize(MavapiConfig config) throws MavapiException {
        // Holding the class lock across the counter check and initializeNative means two scanners
        // created at once cannot both set up the engine, and a later scanner waits until the first
        // one has finished.
        synchronized (MavapiScanner.class) {
            // The first scanner initializes the native engine
            if (activeScanners.getAndIncrement() == 0) {
                int errorCode = 0;
                // A null config or an uninitialized Mavapi fails with code 3 without calling
                // native code.
                if (config == null || !Mavapi.isInitialized()) {
                    errorCode = 3;
                }

                if (errorCode == 0) {
                    try {
                        errorCode = initializeNative(config);
                    } catch (Error e) {
                        // An Error thrown from the native call is turned into code 3 rather than
                        // escaping.
                        errorCode = 3;
                    }
                }

                // The increment is undone, so the count goes 0 to 1 and back to 0 and the next
                // scanner retries setup; the destroyed flag keeps a later destroy() from
                // decrementing again.
                if (errorCode != 0) {
                    activeScanners.getAndDecrement();
                    destroyed.set(true);
                    throw new MavapiException(errorCode, "Failed to initialize Mavapi");
                }
            }
        }

        // Runs outside the class lock and is reached both by the first scanner after engine setup
        // and by later scanners, which skip setup because the count was already above zero.
        nativeHandle = createNativeObject();

        // Before throwing, destroy() gives back this scanner's share of the count and
        // uninitializes the engine if this was the only scanner.
        if (nativeHandle == 0) {
            destroy();
            throw new MavapiException(19, "Unable to initialize MAVAPI engine, check the logs for more information");
        }
    }

    /**
     * Release all the resources related to this object.
     */
    public void destroy() {
        // Checking and setting the flag under this object's lock means the native object is
        // released and the count decremented once, even when destroy is called concurrently or
        // repeatedly.
        synchronized (this) {
            if (destroyed.get()) {
                return;
            }

            synchronized (stopLock) {
                destroyNativeObject(nativeHandle);
                destroyed.set(true);
                nativeHandle = 0;
            }
        }

        // Uses the class lock, matching initialize; when the count drops from 1 to 0, the shared
        // engine is uninitialized.
        synchronized (MavapiScanner.class) {
            if (activeScanners.decrementAndGet() == 0) {
                uninitializeNative();
            }
        }
    }

    /**
     * @return the version of the engine currently used for scanning
     */
    public synchronized String getEngineVersion() {
        // A destroyed scanner returns an empty string instead of passing a zero handle to native
        // code; the two getters below behave the same way.
        if (destroyed.get()) {
            return "";
        }

        return getEngineVersionNative(nativeHandle);
    }

    /**
     * @return the date of the definitions currently used for scanning
     */
    public synchronized String getVdfSignatureDate() {
        if (destroyed.get()) {
            return "";
        }

        return getVdfDateNative(nativeHandle);
    }

    /**
     * @return the version of the definitions currently used for scanning
     */
    public synchronized String getVdfVersion() {
        if (destroyed.get()) {
            return "";
        }

        return getVdfVersionNative(nativeHandle);
    }

    /**
     * @return true if this MavapiScanner instance was destroyed and false otherwise
     */
    public boolean isDestroyed() {
        return destroyed.get();
    }

    /**
     * Scan a file or directory based for the information in the {@code MavapiCallbackData} object, using the MavapiConfig specified at this object creation.
     *
     * @param callbackData specifies the details of the scanning request
     * @return the status code of issuing the scan operation, or 3 if this scanner was destroyed.
     */
    public synchronized int scan(MavapiCallbackData callbackData) {
        if (destroyed.get()) {
            return 3;
        }

        return this.scan(callbackData, nativeHandle);
    }

    /**
     * Scan a file or directory based at the path specified in the parameter, using the MavapiConfig object
     * specified at this object creation.
     *
     * @param path file to be scanned
     * @return the status code of issuing the scan operation, or 3 if this scanner was destroyed.
     */
    public synchronized int scan(String path) {
        if (destroyed.get()) {
            return 3;
        }

        // Builds a fresh MavapiCallbackData from the path; otherwise this behaves like
        // scan(MavapiCallbackData).
        return this.scan(new MavapiCallbackData(path), nativeHandle);
    }

    /**
     * Define the listener for this scanner
     *
     * @param scannerListener the listener receiving all scanning events
     */
    public void setScannerListener(ScannerListener scannerListener) {
        this.scannerListener = scannerListener;
    }

    /**
     * Stops the scanning in progress.
     *
     * @return the status code of issuing the stop operation, or 3 if this scanner was destroyed.
     */
    public int stop() {
        // Holding stopLock keeps destroy from releasing the handle between the flag check and the
        // native stop call, without waiting for a running scan.
        synchronized (stopLock) {
            if (destroyed.get()) {
                return 3;
            }

            return stop(nativeHandle);
        }
    }

    private void onScanComplete(MavapiCallbackData callbackData) {
        // The field is read once into a local so that a concurrent setScannerListener cannot make
        // the null check and the call see different listeners.
        ScannerListener listener = this.scannerListener;
        if (listener != null) {
            listener.onScanComplete(callbackData);
        }
    }

    /**
     * Forwards to the listener's onScanError in the same way onScanComplete does; nothing is
     * delivered when no listener is set.
     */
    private void onScanError(MavapiCallbackData callbackData) {
        ScannerListener listener = this.scannerListener;
        if (listener != null) {
            listener.onScanError(callbackData);
        }
    }
}
