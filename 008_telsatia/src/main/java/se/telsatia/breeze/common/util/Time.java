/*
 * A duration stored as a whole number of milliseconds, with unit converters and compact text
 * output. The nested unit classes turn an amount into milliseconds by truncating and differ only
 * in toString. add, multiplied and max always return MilliSeconds, so their toString prints
 * milliseconds.
 */
package se.telsatia.breeze.common.util;

public abstract class Time {

    public static final Seconds Second = new Seconds(1);
    public static final Seconds FiveSeconds = new Seconds(5);
    public static final Seconds FifteenSeconds = new Seconds(15);
    public static final Seconds ThirtySeconds = new Seconds(30);

    public static Time None = new MilliSeconds(0);
    /**
     * Integer.MAX_VALUE ms is 2147483647 ms, roughly 24.8 days.
     */
    public static Time Forever = new MilliSeconds(java.lang.Integer.MAX_VALUE);

    /**
     * Holds the same value as None, and equals treats the two as equal.
     */
    public static Time Zero = new MilliSeconds(0);

    public final long ms;

    /**
     * The private constructor means only the nested classes can extend Time.
     */
    private Time(long ms) {
        this.ms = ms;
    }

    public float toSeconds() {
        return ms / 1000.0f;
    }

    public float toMinutes() {
        return toSeconds() / 60.0f;
    }

    public float toHours() {
        return toMinutes() / 60.0f;
    }

    public float toDays() {
        return toHours() / 24.0f;
    }

    public float toFps() {
        // Clamping to 1 avoids dividing by zero: 0 ms gives 1000 fps, and 40 ms gives 25.
        return 1000.0f / java.lang.Math.max(ms, 1);
    }

    public int toMsInt() {
        // Values above Integer.MAX_VALUE wrap when cast.
        return (int) ms;
    }

    public boolean isZero() {
        return ms == 0;
    }

    public static class MilliSeconds extends Time {

        public MilliSeconds(long milliseconds) {
            super(milliseconds);
        }

        @Override
        public String toString() {
            return String.format("%d ms", ms);
        }

    }

    public static class Seconds extends Time {

        private static final double msInSecond = 1_000;

        public Seconds(double seconds) {
            // The cast truncates: 1.5 s gives 1500 ms, and 0.0015 s gives 1 ms.
            super((long) (seconds * msInSecond));
        }

        @Override
        public String toString() {
            return String.format("%.2f s", ms / msInSecond);
        }

    }

    public static class Minutes extends Time {

        private static final double msInMinute = 60_000;

        public Minutes(double minutes) {
            super((long) (minutes * msInMinute));
        }

        @Override
        public String toString() {
            return String.format("%.2f min", ms / msInMinute);
        }

    }

    public static class Hours extends Time {

        private static final double msInHour = 3_600_000;

        public Hours(double hours) {
            super((long) (hours * msInHour));
        }

        @Override
        public String toString() {
            return String.format("%.2f hours", ms / msInHour);
        }

    }

    public static class Days extends Time {

        private static final double msInDays = 86_400_000;

        public Days(double days) {
            super((long) (days * msInDays));
        }

        @Override
        public String toString() {
            return String.format("%.2f days", ms / msInDays);
        }

    }

    /**
     * Picks the largest fitting unit plus one remainder unit. For example, 2500 gives "2s:500ms",
     * 7500 gives "7s", 90000 gives "1m:30s", and 90000000 gives "1d:01h". Negative values fall
     * into the first branch.
     */
    public String toCompactNiceString() {
        if (ms < 1000) {
            return ms + "ms";
        } else if (toSeconds() < 60) {
            if (toSeconds() < 5) {
                // This local shadows the field and keeps only the sub-second part.
                int ms = (int) (this.ms % 1000);
                if (ms > 0) {
                    return String.format("%ds:%03dms", (int) toSeconds(), ms);
                }
            }
            return String.format("%ds", (int) toSeconds());
        } else if (toMinutes() < 60) {
            // The remainder is truncated, so 90999 ms shows as "1m:30s".
            int seconds = (int) (toSeconds() % 60);
            if (seconds > 0) {
                return String.format("%dm:%02ds", (int) toMinutes(), seconds);
            } else {
                return String.format("%dm", (int) toMinutes());
            }
        } else if (toHours() < 24) {
            int minutes = (int) (toMinutes() % 60);
            if (minutes > 0) {
                return String.format("%dh:%02dm", (int) toHours(), minutes);
            } else {
                return String.format("%dh", (int) toHours());
            }
        } else {
            int days = (int) toDays();
            int hours = (int) (toHours() % 24);
            if (hours > 0) {
                return String.format("%dd:%02dh", days, hours);
            } else {
                return String.format("%dd", days);
            }
        }
    }

    public Time add(Time time) {
        // A Seconds plus a Minutes yields MilliSeconds, losing the unit used by toString.
        return new Time.MilliSeconds(time.ms + this.ms);
    }

    public Time multiplied(double multiplier) {
        // The fractional millisecond is dropped: 3 ms times 0.5 gives 1 ms.
        return new Time.MilliSeconds((long) (multiplier * ms));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Time)) {
            return false;
        }
        // Only ms is compared, so a one-second Seconds equals a 1000 ms MilliSeconds.
        return this.ms == ((Time)other).ms;
    }

    public static Time max(Time a, Time b) {
        // Always builds a new MilliSeconds instead of returning one of its inputs.
        return new Time.MilliSeconds(Math.max(a.ms, b.ms));
    }


}
