/*
 * Holders expose an index array and take an optimized one; callbacks receive a holder.
 */
package se.telsatia.breeze.common.realtime;

public interface HolderCallbackInterface {
	public interface HolderCallback {
		void apply(HolderCallbackInterface holder);
	}

	public void optimize(int[] optimizedIncIdxArray);

	int[] getIncIdxArray();
}
