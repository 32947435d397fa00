/*
 * Runs jobs on a background ActionThread chosen by the job's action type and started on first use.
 * Callers wait until that thread reports ready, then queue the job. A new job whose ID matches an
 * unfinished interruptible job takes its place and interrupts it. The thread polls every 10 ms and
 * starts any runner not yet started. When every queued runner has finished, it calls each job's
 * completion callback and clears the batch.
 */
package se.telsatia.map.common.performace;

import java.util.ArrayList;

public class PerformanceManager {
    static class ActionThread extends Thread {
        /**
         * Runs one job's doAction on its own thread.
         */
        static class ActionRunner extends Thread {
            private final PerformanceInterface pi;
            private boolean actionperformed = false;
            private final Object[] arguments;
            
            public ActionRunner(PerformanceInterface pi, Object[] arguments) {
                this.pi = pi;
                this.arguments = arguments;
            }

            public void actionPerformed() {
                pi.actionPerformed();
            }

            /**
             * Returns the job ID in place of the thread ID, so addAction can match jobs; the
             * Integer is unboxed.
             */
            @Override
            public long getId() {
                return pi.getID();
            }

            public boolean isActionPerformed() {
                return actionperformed;
            }
            
            @Override
            public void run() {
                try {
                    pi.doAction(arguments);
                } catch (InterruptedException ex) {
                } finally {
                    // Set in finally, so an interrupted or failed job still counts as finished.
                    actionperformed = true;
                }
            }
        }
        
        ArrayList<ActionRunner> actions = new ArrayList<ActionRunner>();
        boolean isready = true;
        
        public synchronized void addAction(PerformanceInterface pi, Object[] arguments) {
            for(int i = 0; i < actions.size(); i++) {
                ActionRunner iaa = actions.get(i);
                // A match that is finished or not interruptible falls through, so a second runner
                // with the same ID is appended.
                if(iaa.getId() == pi.getID()) {
                    if(pi.canInterrupt() && !iaa.isActionPerformed()) {
                        // The replaced runner leaves the list, so the batch never calls its
                        // completion callback; the new one starts on the next poll.
                        actions.set(i, new ActionRunner(pi, arguments));
                        iaa.interrupt();
                        return;
                    }
                }
            }
            actions.add(new ActionRunner(pi, arguments));
        }            

        public boolean isReady() {
            return isready;
        }
        
        @Override
        public void run() {
            while(true) {
                boolean e = false;
                while(!e) {
                    try {
                        // Ready is true while sleeping and false while scanning; it becomes true
                        // again when unfinished runners remain.
                        isready = true;
                        sleep(10);
                        isready = false;
                    } catch (InterruptedException ex) {
                    }
                    // The batch is assumed complete until an unfinished runner is found.
                    e = true;
                    synchronized(this) {
                        for(ActionRunner r : actions) {
                            if(!r.isActionPerformed()) {
                                isready = true;
                                // A Thread can only be started once, so runners that are already
                                // running are left alone.
                                if(!r.isAlive()) {
                                    r.start();
                                }
                                e = false;
                            }
                        }
                        // Callbacks run under the lock on this thread, and only after all runners
                        // have finished.
                        if(e) {
                            for(ActionRunner r : actions) {
                                r.actionPerformed();
                            }
                            actions.clear();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * There is one slot, so only type 0 (CONTENTPAINT) is accepted; other types are silently
     * ignored.
     */
    private static final ActionThread[] actionthreads = new ActionThread[1];
    
    public static void addAction(PerformanceInterface pi, Object[] arguments) {
        byte type = pi.getActionType();
        if(type >= 0 && type < actionthreads.length) {
            if(actionthreads[type] == null) {
                actionthreads[type] = new ActionThread();
                actionthreads[type].start();
            }
            try {
                // Polls every 50 ms; an interruption or other exception is swallowed and the job
                // is not queued.
                while(!actionthreads[type].isReady()) {
                    Thread.sleep(50);
                }
                actionthreads[type].addAction(pi, arguments);
            } catch (Exception ex) {
            }
        }
    }
}
