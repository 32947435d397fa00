/*
 * Supplies t values from hard-coded tables. getT reads a two-dimensional table whose column is
 * chosen by the T80 to T999 constants and whose row is found by degrees of freedom. getT0025 and
 * getT005 read single arrays indexed directly by degrees of freedom and return a fixed constant
 * from 30 upward. All data is static and final, and the class cannot be instantiated.
 */
package se.telsatia.mda;

public class Statistics {

	/**
	 * Column indexes passed to getT as percentile. A value of 0 would return the
	 * degrees-of-freedom column itself, and values above 7 throw ArrayIndexOutOfBoundsException.
	 */
	public static final int T80 = 1;
	public static final int T90 = 2;
	public static final int T95 = 3;
	public static final int T98 = 4;
	public static final int T99 = 5;
	public static final int T998 = 6;
	public static final int T999 = 7;

	/**
	 * Row 0 is a header row whose first cell is 0. Each later row starts with its degrees of
	 * freedom in ascending order, which lets getT stop at the first row not below the request. The
	 * final row, keyed 0, holds the values used above 1000 degrees of freedom.
	 */
	private static final double[][] tDistribution = {
			{ 0.000, 0.200, 0.100, 0.050, 0.020, 0.010, 0.002, 0.001 },
			{ 1.000, 3.078, 6.314, 12.71, 31.82, 63.66, 318.3, 637.0 },
			{ 2.000, 1.886, 2.920, 4.303, 6.965, 9.925, 22.33, 31.6 },
			{ 3.000, 1.638, 2.353, 3.182, 4.541, 5.841, 10.21, 12.92 },
			{ 4.000, 1.533, 2.132, 2.776, 3.747, 4.604, 7.173, 8.610 },
			{ 5.000, 1.476, 2.015, 2.571, 3.365, 4.032, 5.893, 6.869 },
			{ 6.000, 1.440, 1.943, 2.447, 3.143, 3.707, 5.208, 5.959 },
			{ 7.000, 1.415, 1.895, 2.365, 2.998, 3.499, 4.785, 5.408 },
			{ 8.000, 1.397, 1.860, 2.306, 2.896, 3.355, 4.501, 5.041 },
			{ 9.000, 1.383, 1.833, 2.262, 2.821, 3.250, 4.297, 4.781 },
			{ 10.000, 1.372, 1.812, 2.228, 2.764, 3.169, 4.144, 4.587 },
			{ 11.000, 1.363, 1.796, 2.201, 2.718, 3.106, 4.025, 4.437 },
			{ 12.000, 1.356, 1.782, 2.179, 2.681, 3.055, 3.930, 4.318 },
			{ 13.000, 1.350, 1.771, 2.160, 2.650, 3.012, 3.852, 4.221 },
			{ 14.000, 1.345, 1.761, 2.145, 2.624, 2.977, 3.787, 4.140 },
			{ 15.000, 1.341, 1.753, 2.131, 2.602, 2.947, 3.733, 4.073 },
			{ 16.000, 1.337, 1.746, 2.120, 2.583, 2.921, 3.686, 4.015 },
			{ 17.000, 1.333, 1.740, 2.110, 2.567, 2.898, 3.646, 3.965 },
			{ 18.000, 1.330, 1.734, 2.101, 2.552, 2.878, 3.610, 3.922 },
			{ 19.000, 1.328, 1.729, 2.093, 2.539, 2.861, 3.579, 3.883 },
			{ 20.000, 1.325, 1.725, 2.086, 2.528, 2.845, 3.552, 3.850 },
			{ 21.000, 1.323, 1.721, 2.080, 2.518, 2.831, 3.527, 3.819 },
			{ 22.000, 1.321, 1.717, 2.074, 2.508, 2.819, 3.505, 3.792 },
			{ 23.000, 1.319, 1.714, 2.069, 2.500, 2.807, 3.485, 3.768 },
			{ 24.000, 1.318, 1.711, 2.064, 2.492, 2.797, 3.467, 3.745 },
			{ 25.000, 1.316, 1.708, 2.060, 2.485, 2.787, 3.450, 3.725 },
			{ 26.000, 1.315, 1.706, 2.056, 2.479, 2.779, 3.435, 3.707 },
			{ 27.000, 1.314, 1.703, 2.052, 2.473, 2.771, 3.421, 3.690 },
			{ 28.000, 1.313, 1.701, 2.048, 2.467, 2.763, 3.408, 3.674 },
			{ 29.000, 1.311, 1.699, 2.045, 2.462, 2.756, 3.396, 3.659 },
			{ 30.000, 1.310, 1.697, 2.042, 2.457, 2.750, 3.385, 3.646 },
			{ 32.000, 1.309, 1.694, 2.037, 2.449, 2.738, 3.365, 3.622 },
			{ 34.000, 1.307, 1.691, 2.032, 2.441, 2.728, 3.348, 3.601 },
			{ 36.000, 1.306, 1.688, 2.028, 2.434, 2.719, 3.333, 3.582 },
			{ 38.000, 1.304, 1.686, 2.024, 2.429, 2.712, 3.319, 3.566 },
			{ 40.000, 1.303, 1.684, 2.021, 2.423, 2.704, 3.307, 3.551 },
			{ 42.000, 1.302, 1.682, 2.018, 2.418, 2.698, 3.296, 3.538 },
			{ 44.000, 1.301, 1.680, 2.015, 2.414, 2.692, 3.286, 3.526 },
			{ 46.000, 1.300, 1.679, 2.013, 2.410, 2.687, 3.277, 3.515 },
			{ 48.000, 1.299, 1.677, 2.011, 2.407, 2.682, 3.269, 3.505 },
			{ 50.000, 1.299, 1.676, 2.009, 2.403, 2.678, 3.261, 3.496 },
			{ 55.000, 1.297, 1.673, 2.004, 2.396, 2.668, 3.245, 3.476 },
			{ 60.000, 1.296, 1.671, 2.000, 2.390, 2.660, 3.232, 3.460 },
			{ 65.000, 1.295, 1.669, 1.997, 2.385, 2.654, 3.220, 3.447 },
			{ 70.000, 1.294, 1.667, 1.994, 2.381, 2.648, 3.211, 3.435 },
			{ 80.000, 1.292, 1.664, 1.990, 2.374, 2.639, 3.195, 3.416 },
			{ 90.000, 1.291, 1.662, 1.987, 2.369, 2.632, 3.183, 3.402 },
			{ 100.000, 1.290, 1.660, 1.984, 2.364, 2.626, 3.174, 3.390 },
			{ 120.000, 1.289, 1.658, 1.980, 2.358, 2.617, 3.160, 3.373 },
			{ 150.000, 1.287, 1.655, 1.976, 2.351, 2.609, 3.145, 3.357 },
			{ 200.000, 1.286, 1.653, 1.972, 2.345, 2.601, 3.131, 3.340 },
			{ 300.000, 1.284, 1.650, 1.968, 2.339, 2.592, 3.118, 3.323 },
			{ 500.000, 1.283, 1.648, 1.965, 2.334, 2.586, 3.107, 3.310 },
			{ 1000.000, 1.282, 1.646, 1.962, 2.330, 2.581, 3.098, 3.300 },
			{ 0.000, 1.282, 1.645, 1.960, 2.326, 2.576, 3.091, 3.291 } };

	/**
	 * Read by getT005 at index degreesOfFreedom - 1. Its entries agree with the T90 column of
	 * tDistribution to three decimals, for example 6.313752 against 6.314 at one degree of
	 * freedom.
	 */
	private static final double tValues005[] = { 6.313752, 2.919986, 2.353363, 2.131847, 2.015048, 1.943180, 1.894579,
			1.859548, 1.833113, 1.812461, 1.795885, 1.782288, 1.770933, 1.761310, 1.753050, 1.745884, 1.739607,
			1.734064, 1.729133, 1.724718, 1.720743, 1.717144, 1.713872, 1.710882, 1.708141, 1.705618, 1.703288,
			1.701131, 1.699127, 1.697261 };

	/**
	 * Read by getT0025 the same way, and agrees with the T95 column: 12.7062 against 12.71 at one
	 * degree of freedom, and 2.22814 against 2.228 at ten.
	 */
	private static final double tValues0025[] = { 12.7062, 4.30265, 3.18245, 2.77645, 2.57058, 2.44691, 2.36462, 2.306,
			2.26216, 2.22814, 2.20099, 2.17881, 2.16037, 2.14479, 2.13145, 2.11991, 2.10982, 2.10092, 2.09302, 2.08596,
			2.07961, 2.07387, 2.06866, 2.06390, 2.05954, 2.05553, 2.05183, 2.04841, 2.04523, 2.04227 };

	// Gets the t-value of the given percentile column for the first tabulated
	// degrees of freedom not below the given one; above 1000 the infinite row is used.
	public static double getT(final int percentile, final int degreesOfFreedom) {
		// Zero or negative degrees of freedom match the header row, whose first cell is 0, so they
		// return a header entry, such as 0.050 for T95. Between tabulated rows the next larger one
		// is used: 31 with T95 lands on the row keyed 32 and returns 2.037.
		if (degreesOfFreedom <= 1000) {
			for (double[] element : tDistribution) {
				if (element[0] >= degreesOfFreedom)
					return element[percentile];
			}
		}
		// Reached only above 1000 degrees of freedom, because the row keyed 1000 matches every
		// smaller positive value first.
		return tDistribution[tDistribution.length - 1][percentile];
	}

	/**
	 * Below 30, degreesOfFreedom - 1 is used as the index into tValues0025; a value below 1
	 * throws ArrayIndexOutOfBoundsException. From 30 upward a single constant is returned.
	 */
	public static double getT0025(int degreesOfFreedom) {
		// Example: 10 reads index 9 and gives 2.22814. From 30 upward the result is 1.95996, which
		// matches the last tDistribution row's T95 entry of 1.960.
		if (degreesOfFreedom < 30)
			return tValues0025[degreesOfFreedom - 1];
		return 1.95996;
	}

	/**
	 * Same indexing rule as getT0025, over tValues005: 5 reads index 4 and gives 2.015048. A value
	 * below 1 throws ArrayIndexOutOfBoundsException, and from 30 upward 1.644854 is returned,
	 * matching 1.645 in the last tDistribution row.
	 */
	public static double getT005(int degreesOfFreedom) {
		if (degreesOfFreedom < 30)
			return tValues005[degreesOfFreedom - 1];
		return 1.644854;
	}

	/**
	 * Private constructor keeps the class a holder of static methods only.
	 */
	private Statistics() {
		// no instance
	}

}
