/*
 * MarengoTodeschiniAlgorithm variant named Binning that runs zero iterations.
 */
package se.telsatia.mda.selection;

public class BinningAlgorithm extends MarengoTodeschiniAlgorithm{

	@Override
	public String toString() {
		return "Binning";
	}
	
	@Override
	protected int getNoIterations() {
		return 0;
	}
}
