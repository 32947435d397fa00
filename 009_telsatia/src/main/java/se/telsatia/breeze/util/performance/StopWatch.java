/*
 * Measures a callback's wall-clock time in milliseconds and prints the action name with that time
 * to standard output.
 */
package se.telsatia.breeze.util.performance;

public class StopWatch {

    public static void time(String action, TimeCallback callback) {
        long before = System.currentTimeMillis();
        callback.actionToTime();
        System.out.printf("Timed action '%s' to %d ms\n", action, System.currentTimeMillis() - before);
    }

    public interface TimeCallback {
        void actionToTime();
    }
}
