/*
 * Holds the service and its connection from open until close; every other call goes through
 * getService, so before open or after close it fails with JPOS_E_CLOSED.
 */
package jpos;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;
import jpos.services.ScannerService12;

/**
 * Stand-in for the JavaPOS scanner device control (jpos.Scanner), which no package registry
 * serves. It finds the scanner service for the logical name through the JavaPOS config loader
 * (jpos.xml), forwards the calls made on the control to that service and passes the service's data
 * and error events on to the added listeners. Only the members the program calls are here.
 */
public class Scanner {

    private final List<DataListener> dataListeners = new CopyOnWriteArrayList<>();
    private final List<ErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private JposServiceConnection connection;
    private ScannerService12 service;

    public void addDataListener(DataListener listener) {
        dataListeners.add(listener);
    }

    public void addErrorListener(ErrorListener listener) {
        errorListeners.add(listener);
    }

    public synchronized void open(String logicalName) throws JposException {
        if (service != null) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Scanner is already open");
        }
        JposServiceConnection serviceConnection = JposServiceLoader.findService(logicalName);
        serviceConnection.connect();
        try {
            if (!(serviceConnection.getService() instanceof ScannerService12 scannerService)) {
                throw new JposException(JposConst.JPOS_E_NOSERVICE, "Service for " + logicalName + " is no scanner service");
            }
            scannerService.open(logicalName, new Callbacks());
            service = scannerService;
            connection = serviceConnection;
        } catch (JposException e) {
            serviceConnection.disconnect();
            throw e;
        }
    }

    public void claim(int timeout) throws JposException {
        getService().claim(timeout);
    }

    public boolean getClaimed() throws JposException {
        return getService().getClaimed();
    }

    public void release() throws JposException {
        getService().release();
    }

    public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
        getService().setDeviceEnabled(deviceEnabled);
    }

    public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
        getService().setDataEventEnabled(dataEventEnabled);
    }

    public byte[] getScanData() throws JposException {
        return getService().getScanData();
    }

    public synchronized void close() throws JposException {
        ScannerService12 scannerService = getService();
        service = null;
        try {
            scannerService.close();
        } finally {
            connection.disconnect();
            connection = null;
        }
    }

    private ScannerService12 getService() throws JposException {
        ScannerService12 scannerService = service;
        if (scannerService == null) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "Scanner is not open");
        }
        return scannerService;
    }

    /**
     * Hands the service's events to the listeners; the events' source is a plain object standing
     * for this control.
     */
    private class Callbacks implements EventCallbacks {

        private final BaseControl source = (BaseControl) Proxy.newProxyInstance(BaseControl.class.getClassLoader(),
                new Class<?>[] { BaseControl.class }, (proxy, method, methodArgs) -> switch (method.getName()) {
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == methodArgs[0];
                    case "toString" -> "Scanner";
                    default -> throw new UnsupportedOperationException(method.getName());
                });

        @Override
        public void fireDataEvent(DataEvent event) {
            for (DataListener listener : dataListeners) {
                listener.dataOccurred(event);
            }
        }

        @Override
        public void fireErrorEvent(ErrorEvent event) {
            for (ErrorListener listener : errorListeners) {
                listener.errorOccurred(event);
            }
        }

        /**
         * Direct IO and status update events, in this method and in fireStatusUpdateEvent below,
         * are dropped in this stub, while jpos.Scanner passes them to its DirectIO and status
         * update listeners.
         */
        @Override
        public void fireDirectIOEvent(DirectIOEvent event) {
        }

        @Override
        public void fireOutputCompleteEvent(OutputCompleteEvent event) {
        }

        @Override
        public void fireStatusUpdateEvent(StatusUpdateEvent event) {
        }

        /**
         * The events' source is the proxy, not the Scanner control as in jpos.Scanner, so a
         * listener cannot cast it to Scanner or call control methods on it.
         */
        @Override
        public BaseControl getEventSource() {
            return source;
        }
    }
}
