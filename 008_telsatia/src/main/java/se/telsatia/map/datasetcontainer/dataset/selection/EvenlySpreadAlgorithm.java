/*
 * Picks test samples spaced evenly along the rows of a data set's first matrix and returns their
 * reference indices as one group.
 */
package se.telsatia.map.datasetcontainer.dataset.selection;

import java.util.Properties;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.model.AbstractModel;

public class EvenlySpreadAlgorithm extends AbstractSelectionInfo {

	@Override
	public int[][] getGroupLocal(ProgressManager pm, DataSet data,
			AbstractModel model, int maxjump, Properties prop) {
		return new int[][] { getGroupFromModel(pm, data, model, maxjump) };
	}

	@Override
	public String toString() {
		return "EvenlySpread";
	}
	
	private int[] getGroupFromModel(ProgressManager pm, DataSet data,
			AbstractModel model, int maxjump) {

		
		AbstractDataMatrix x = data.getMatrix(0);
		maxjump = Math.min(maxjump, x.getN());
		
		int[] nref = new int[maxjump];
		
		// Step d splits N rows into maxjump+1 gaps. For example, N=10 and maxjump=4 give d=2 and
		// picks rows 2, 4, 6 and 8, so neither end row is taken.
		double d= ((double)x.getN())/(maxjump+1);
		double start=d;
		int[] arr = x.getNref();
		for (int i=0;i<nref.length;i++){
			nref[i]=arr[(int)start];
			start+=d;
		}
		
		return nref;
	}
}
