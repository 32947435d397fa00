/*
 * Queues scale power-state status events and hands them, one per pass, to the sink on a background
 * thread. AddTail turns a raw code into a StatusUpdateEvent only when notification is on, the
 * device is claimed and enabled, and the shared ScaleServiceImpl.powerState really changes, then
 * appends it to a doubly linked list. The run loop waits up to 100 ms on statusEventLock, pops the
 * head with RemoveHead and passes it to PowerNotificationEventHandler. List changes lock on the
 * queue object itself; statusEventLock only paces the loop.
 */
package com.zebra.jpos.service.scale;

import com.zebra.log.scale.JCoreLogger;

import jpos.JposConst;
import jpos.events.StatusUpdateEvent;

public class ScaleStatusEventQueue extends Thread {
    /**
     * The run loop continues only while this is false; the constructor sets it true, so it must be
     * cleared before start or run returns at once.
     */
    protected boolean stopThread;
    private ScaleStatusEventSink statusEventSink;
    protected boolean powNotificationEnabled;
    protected boolean deviceEnabled;
    protected boolean deviceClaimed;
    private ScaleStatusEventQueueEntry eventSeqHead;
    private ScaleStatusEventQueueEntry eventSeqTail;
    /**
     * Both counters move with each link and unlink; pnpStatusEvents counts only EVENT_TYPE_STATUS
     * entries.
     */
    protected int numEvents;
    protected int pnpStatusEvents;
    protected final Object statusEventLock = new Object();

    protected ScaleStatusEventQueue(ScaleStatusEventSink scaleSink) {
        this.stopThread = true;
        this.statusEventSink = scaleSink;
        this.powNotificationEnabled = false;
        this.deviceEnabled = false;
        this.eventSeqHead = null;
        this.eventSeqTail = null;
        this.numEvents = 0;
        this.pnpStatusEvents = 0;
    }

    public void run() {
        try {
            while (!this.stopThread) {
                synchronized (this.statusEventLock) {
                    this.statusEventLock.wait(100L);
                }
                // Only one entry is delivered per wake-up, so a backlog drains one event per loop
                // pass.
                ScaleStatusEventQueueEntry event = this.eventSeqHead;
                // While notification is disabled, queued entries stay in the list rather than
                // being dropped.
                if (this.powNotificationEnabled && event != null) {
                    this.RemoveHead();
                    try {
                        this.statusEventSink.PowerNotificationEventHandler(event);
                    } catch (RuntimeException handlerException) {
                        handlerException.printStackTrace();
                    }
                }
            }
        } catch (InterruptedException interruptedException) {
            JCoreLogger.Log('*', Thread.currentThread().getStackTrace()[1].getMethodName(), false, new Object[]{interruptedException});
            // The interrupt flag is restored after logging, and the loop has already been left.
            Thread.currentThread().interrupt();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Code 0 means online and code 1 means off/offline; any other code queues nothing. For
     * example, code 0 while powerState is off/offline sets ONLINE and queues
     * JPOS_SUE_POWER_ONLINE, while a repeated 0 sees ONLINE already and queues nothing, so
     * repeated reports are collapsed.
     */
    protected void AddTail(Object scale, int event) {

        String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName, false, new Object[]{event, "ScaleStatusEventQueue"});

        if (this.powNotificationEnabled && this.deviceClaimed) {
            StatusUpdateEvent statusEvent = null;
            ScaleStatusEventQueueEntry eventQEntry = null;

            switch (event) {
                case 0:
                    if (this.deviceEnabled && ScaleServiceImpl.powerState != JposConst.JPOS_PS_ONLINE) {
                        ScaleServiceImpl.powerState = JposConst.JPOS_PS_ONLINE;
                        statusEvent = new StatusUpdateEvent(scale, JposConst.JPOS_SUE_POWER_ONLINE);
                        eventQEntry = new ScaleStatusEventQueueEntry(statusEvent, ScaleStatusEventQueueEntry.EVENT_TYPE_STATUS, JposConst.JPOS_SUE_POWER_ONLINE);
                    }
                    break;
                case 1:
                    if (this.deviceEnabled && ScaleServiceImpl.powerState != JposConst.JPOS_PS_OFF_OFFLINE) {
                        ScaleServiceImpl.powerState = JposConst.JPOS_PS_OFF_OFFLINE;
                        statusEvent = new StatusUpdateEvent(scale, JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
                        eventQEntry = new ScaleStatusEventQueueEntry(statusEvent, ScaleStatusEventQueueEntry.EVENT_TYPE_STATUS, JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
                    }
            }

            synchronized (this) {
                if (eventQEntry != null) {
                    eventQEntry.entrySeqNext = null;
                    // A null tail means the list is empty, so the new entry becomes both head and
                    // tail.
                    if (this.eventSeqTail == null) {
                        this.eventSeqHead = eventQEntry;
                        eventQEntry.entrySeqPrevious = null;
                    } else {
                        eventQEntry.entrySeqPrevious = this.eventSeqTail;
                        this.eventSeqTail.entrySeqNext = eventQEntry;
                    }

                    this.eventSeqTail = eventQEntry;
                    ++this.numEvents;
                    switch (eventQEntry.eventType) {
                        case ScaleStatusEventQueueEntry.EVENT_TYPE_STATUS:
                            // The fall-through into the empty default has no effect.
                            ++this.pnpStatusEvents;

                        default:
                    }
                }
            }

            JCoreLogger.Log('-', methodName, false, new Object[]{"ScaleStatusEventQueue"});
        } else {
            JCoreLogger.Log('-', methodName, false, new Object[0]);
        }
    }

    /**
     * Returns null on an empty list; otherwise unlinks the head and clears the tail when the list
     * becomes empty.
     */
    protected ScaleStatusEventQueueEntry RemoveHead() {
        ScaleStatusEventQueueEntry event = null;
        String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();

        synchronized (this) {
            event = this.eventSeqHead;
            if (event != null) {
                JCoreLogger.Log('+', methodName, false, new Object[]{"ScaleStatusEventQueue"});
                this.eventSeqHead = event.entrySeqNext;
                event.entrySeqNext = null;
                // Clearing the tail keeps AddTail's empty-list test consistent with the head.
                if (this.eventSeqHead == null) {
                    this.eventSeqTail = null;
                } else {
                    this.eventSeqHead.entrySeqPrevious = null;
                }

                --this.numEvents;
                switch (event.eventType) {
                    case ScaleStatusEventQueueEntry.EVENT_TYPE_STATUS:
                        --this.pnpStatusEvents;

                    // The status case falls through, so this closing log runs for every removed
                    // entry.
                    default:
                        JCoreLogger.Log('-', methodName, false, new Object[]{"ScaleStatusEventQueueEntry", " powState=" + getPowerStateText(event.powState), " eventType=" + event.eventType, "ScaleStatusEventQueue"});
                }
            }

            return event;
        }
    }

    /**
     * Values outside the three listed power states map to an empty string.
     */
    private String getPowerStateText(int powerState) {

        switch (powerState) {
            case JposConst.JPOS_PS_UNKNOWN:
                return "JPOS_PS_UNKNOWN";
            case JposConst.JPOS_PS_ONLINE:
                return "JPOS_PS_ONLINE";
            case JposConst.JPOS_PS_OFF_OFFLINE:
                return "JPOS_PS_OFF_OFFLINE";
            default:
                return "";
        }
    }
}
