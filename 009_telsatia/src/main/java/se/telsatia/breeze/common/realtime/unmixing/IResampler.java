/*
 * Maps a spectrum sampled at one set of wavelengths onto another set. LinearResampler interpolates
 * linearly between the two neighbouring old samples and extrapolates from the two end samples
 * outside the old range. tryResample retries with linear resampling when a GaussianResampler
 * fails.
 */
package se.telsatia.breeze.common.realtime.unmixing;

public interface IResampler {

	public float[] resample(float[] data, float[] oldWaves, float[] newWaves);
		
	/**
	 * Only GaussianResampler instances fall back to linear resampling, and any other failure is
	 * rethrown unchanged.
	 */
	public default float[] tryResample(float[] data, float[] oldWaves, float[] newWaves) {
		try {
			return resample(data, oldWaves, newWaves);			
		} catch (Exception e) {
			if (this instanceof GaussianResampler) {
				var linearResampler = new IResampler.LinearResampler();
				return linearResampler.resample(data, oldWaves, newWaves);
			}
			throw e;
		}
	}
	
	public static class LinearResampler implements IResampler {
		@Override
		public float[] resample(float[] data, float[] oldWaves, float[] newWaves) {
			float[] newReflectances = new float[newWaves.length];
			for (int i = 0; i < newWaves.length; ++i) {
				if (newWaves[i] < oldWaves[0]) {
					// extrapolation
					newReflectances[i] = interpolate(oldWaves[0], oldWaves[1], data[0], data[1], newWaves[i]);
				} else if (newWaves[i] > oldWaves[oldWaves.length - 1]) {
					// extrapolation
					newReflectances[i] = interpolate(oldWaves[oldWaves.length - 2], oldWaves[oldWaves.length - 1],
							data[oldWaves.length - 2], data[oldWaves.length - 1], newWaves[i]);
				} else {
					// The first old wave at or above the target gives the right end of the
					// bracketing interval.
					for (int j = 1; j < oldWaves.length; j++) {
						if (newWaves[i] <= oldWaves[j]) {
							newReflectances[i] = interpolate(oldWaves[j - 1], oldWaves[j], data[j - 1], data[j],
									newWaves[i]);
							break;
						}
					}
				}
			}
			return newReflectances;
		}

		public float interpolate(float x0, float x1, float y0, float y1, float x) {
	        return (y1 - y0) / (x1 - x0) * (x - x0) + y0;
	    }

	}
}
