/*
 * Represents a duration as a whole number of milliseconds, built from seconds, minutes, hours or
 * days by nested subclasses that differ only in how they convert their input and print themselves.
 * The private constructor limits subclasses to the ones nested here. The unit getters divide ms as
 * floats, add, multiplied and max return MilliSeconds, and toCompactNiceString picks the largest
 * fitting unit for a short label.
 */
package se.telsatia.breeze.common.util;

public abstract class Time {

	public final static Seconds Second = new Seconds(1);
	public final static Seconds FiveSeconds = new Seconds(5);
	public final static Seconds FifteenSeconds = new Seconds(15);
	public final static Seconds ThirtySeconds = new Seconds(30);

	public static Time None = new MilliSeconds(0);

	public static Time Forever = new MilliSeconds(Integer.MAX_VALUE);

	private Time(long ms) {
		this.ms = ms;
	}

	public final long ms;

	public float toSeconds() {
		return ms / 1000f;
	}

	public float toMinutes() {
		return toSeconds() / 60;
	}

	public float toHours() {
		return toMinutes() / 60;
	}

	public float toDays() {
		return toHours() / 24f;
	}

	public float toFps() {
		// Clamping ms to at least 1 avoids division by zero, so None gives 1000 fps and 40 ms
		// gives 25.
		return 1000f / Math.max(ms, 1L);
	}

	public boolean isZero() {
		return ms == 0;
	}

	public static class MilliSeconds extends Time {

		public MilliSeconds(long ms) {
			super(ms);
		}

		public String toString() {
			return String.format("%d ms", ms);
		}
	}

	public static class Seconds extends Time {

		private final static double msInSecond = 1000;

		public Seconds(double seconds) {
			// Fractions below a millisecond are truncated: 1.5 s gives 1500 ms, and 0.0004 s gives
			// 0.
			super((long) (seconds * msInSecond));
		}

		public String toString() {
			// Prints two decimals, with the decimal separator taken from the default locale, so
			// 1500 ms shows as 1.50 s.
			return String.format("%.2f s", ms / msInSecond);
		}
	}

	public static class Minutes extends Time {

		private final static double msInMinute = 60 * Seconds.msInSecond;

		public Minutes(double minutes) {
			super((long) (minutes * msInMinute));
		}

		public String toString() {
			return String.format("%.2f min", ms / msInMinute);
		}
	}

	public static class Hours extends Time {

		private final static double msInHour = 60 * Minutes.msInMinute;

		public Hours(double hours) {
			super((long) (hours * msInHour));
		}

		public String toString() {
			return String.format("%.2f hours", ms / msInHour);
		}
	}

	public static class Days extends Time {

		private final static double msInDays = 24 * Hours.msInHour;

		public Days(double days) {
			super((long) (days * msInDays));
		}

		public String toString() {
			return String.format("%.2f days", ms / msInDays);
		}
	}

	public String toCompactNiceString() {

		// Each branch shows the larger unit plus the remainder in the next unit, and drops a zero
		// remainder. For example, 3723000 ms is 62.05 minutes, so it falls into the hours branch
		// and prints as 1h:02m.
		if (ms < 1000) {
			return ms + "ms";
		} else if (toSeconds() < 60) {

			if (toSeconds() < 5) {
				// Below five seconds the leftover milliseconds are kept, so 2500 ms gives 2s:500ms
				// and 2000 ms gives 2s.
				int ms2 = (int) (ms % 1000);
				if (ms2 > 0) {
					return String.format("%ds:%03dms", (int) toSeconds(), ms2);
				}
			}

			return String.format("%ds", (int) toSeconds());
		} else if (toMinutes() < 60) {

			int sec = (int) (toSeconds() % 60);

			if (sec > 0) {
				return String.format("%dm:%02ds", (int) toMinutes(), sec);
			} else {
				return String.format("%dm", (int) toMinutes());
			}
		} else if (toHours() < 24) {

			int min = (int) (toMinutes() % 60);

			if (min > 0) {
				return String.format("%dh:%02dm", (int) toHours(), min);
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
		return new MilliSeconds(time.ms + this.ms);
	}

	public Time multiplied(double factor) {
		return new MilliSeconds((long) (factor * this.ms));
	}

	public boolean equals(Object obj) {
		return this.ms == ((Time) obj).ms;
	}

	public static Time max(Time time1, Time time2) {
		return new MilliSeconds(Math.max(time1.ms, time2.ms));
	}

}
