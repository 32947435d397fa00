package se.telsatia.statistical.manova.math;

/**
 * Beta function helpers for the MANOVA p-values.
 */
public final class Beta {

	private Beta() {
	}

	/**
	 * Regularised incomplete beta function I_x(a, b), the lower tail of a beta(a, b) distribution
	 * at x.
	 */
	public static double incompleteBeta(double x, double a, double b) {
		// Commons Math; x is taken to lie in 0..1.
		return org.apache.commons.math3.special.Beta.regularizedBeta(x, a, b);
	}
}
