/*
 * Selects test samples from a model's score matrix by ranking each score column by its sum of
 * squares and taking evenly spaced positions in that ranking. A model named "Model Container"
 * yields one group for each child node that is a model; any other model yields a single group.
 */
package se.telsatia.map.datasetcontainer.dataset.selection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

import no.uib.cipr.matrix.DenseVector;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.model.AbstractModel;

public class RepresentativeAlgorithm extends AbstractSelectionInfo {
	/**
	 * Pairs a column's reference index with its accumulated squared score.
	 */
	private static class Data {
		public double l2=0;
		public int i=0;
	}

	@Override
	public int[][] getGroupLocal(ProgressManager pm, DataSet data,
			AbstractModel model, int maxjump, Properties prop) {
		if (model.getModelName().equals("Model Container")) {
			ArrayList<AbstractModel> ls = new ArrayList<AbstractModel>();
			for (int i=0;i<model.getTreeNodeCount();i++) {
				if (model.getTreeNodeAt(i) instanceof AbstractModel) {
					ls.add((AbstractModel)model.getTreeNodeAt(i));
				}
			}
			
			int[][] arr = new int[ls.size()][];
			int i=0;
			for (AbstractModel m : ls) {
				arr[i++]=getGroupFromModel(pm, data, m, maxjump);
			}
			
			return arr;
			
		} else {
			return new int[][] { getGroupFromModel(pm, data, model, maxjump) };
		}
	}

	@Override
	public String toString() {
		return "Representative";
	}

	private int[] getGroupFromModel(ProgressManager pm, DataSet data,
			AbstractModel model, int maxjump) {

		ModelMatrix score = model.getScores();

		ArrayList<Data> ls = new ArrayList<Data>(score.getK());

		int[] kref = score.getKref();
		for (int i = 0; i < score.getN(); i++) {
			DenseVector vec = score.getRM(i);
			for (int kk = 0; kk < vec.size(); kk++) {
				Data d = null;
				// The first row creates one entry per column, and later rows add to the entry at
				// the same position, so every row must have as many entries as the first.
				if (i == 0) {
					d = new Data();
					d.i = kref[kk];
					ls.add(d);
				} else {
					d = ls.get(kk);
				}

				double v = vec.get(kk);
				d.l2 += v * v;

			}

		}
		// Ascending order puts the smallest norms first, and the spacing below skips both the
		// lowest and the highest ends.
		Collections.sort(ls, (Data o1, Data o2) -> Double.compare(o1.l2, o2.l2));
		
		maxjump = Math.min(maxjump, score.getK());
		
		int[] nref = new int[maxjump];
		
		double d= ((double)score.getK())/(maxjump+1);
		double start=d;
		for (int i=0;i<nref.length;i++){
			nref[i]=ls.get((int)start).i;
			start+=d;
		}
		
		return nref;
	}
}
