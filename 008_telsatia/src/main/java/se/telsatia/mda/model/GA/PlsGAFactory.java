/*
 * Runs a genetic search over subsets of data-set rows (observations) or columns (variables) for a
 * PLS model, scoring each subset by the model's mean RMSEP. The constructor builds a private PLS
 * model over the same data set and collects the indices that are both included and flagged in a
 * second group column; every individual holds a subset of those indices. Individuals are made,
 * crossed and mutated through setRandomIntervall, which shares the `unique` scratch array, so
 * calls must not run at the same time. evaluate applies an individual's subset to the data set,
 * recalculates the model and turns the prediction error into a fitness.
 */
package se.telsatia.mda.model.GA;

import java.util.Arrays;
import java.util.Properties;
import java.util.Random;

import no.uib.cipr.matrix.DenseVector;

import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.cleanup.CleanUpClass;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.IncExclude;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.GA.AbstractIndivide;
import se.telsatia.map.model.GA.IndivideFactoryInterface;
import se.telsatia.mda.model.PLS.PLSModel;
import se.telsatia.mda.model.PLS.PLSpredictionNode;

public class PlsGAFactory extends CleanUpClass implements IndivideFactoryInterface<PlsGAFactory.Individe> {
	private PLSModel inPlsModel;
	/**
	 * Private working model built in the constructor and cleaned up by cleanUpChild; evaluate
	 * normally recalculates this one rather than the caller's model.
	 */
	private PLSModel plsModel;
	/**
	 * Sorted pool of candidate indices, the only values an individual's interval can contain.
	 */
	private int availableIntervall[];
	/**
	 * Scratch flags for setRandomIntervall, sized to the pool so any source of at most that length
	 * fits; its contents are reset on each call.
	 */
	private boolean unique[];
	private boolean linearadjustment = false;
	private boolean variableSelection = false;
	
	/**
	 * One candidate subset. With linear adjustment on it also carries three scale factors and
	 * three offsets that are pushed into the model before fitting.
	 */
	@SuppressWarnings("serial")
	public class Individe extends AbstractIndivide {
		private double scalefactor[];
		private double offset[];
		/**
		 * Backing array sized to the whole pool; only the first `size` entries are meaningful and
		 * they hold distinct indices.
		 */
		private int intervall[];
		private int size;
		private double rmseptot;
		
		@Override
		public double evaluate(ProgressManager progressManager, Properties p) throws Exception {
			try {
				PLSModel plsModel = PlsGAFactory.this.plsModel;
				// The "setchanged" property switches evaluation to the caller's model instead of
				// the private copy.
				if (p != null && ScriptHelper.hasKey(p, "setchanged") && ScriptHelper.getPropertyBool(p, "setchanged")) {
					plsModel = PlsGAFactory.this.inPlsModel;
				}
				
				DataSet ds = plsModel.getDataSet();
				ds.setManual(progressManager, true);
				if (variableSelection) {
					// In variable mode a subset under 25 variables gets fitness 0 without being
					// fitted.
					if (size < 25) {
						return 0;
					}
					ds.includeOnly("var", new int[][]{intervall}, new int[]{size}, p);
				} else {
					// In observation mode the first group always receives the fixed entries 1, 4
					// and 7 (count 3), and the second group receives this individual's subset.
					ds.includeOnly("obs", new int[][]{{1,4,7},intervall}, new int[]{3, size}, p);
				}
				if (PlsGAFactory.this.linearadjustment) {
					plsModel.setScalefactor(scalefactor);
					plsModel.setOffset(offset);
				}
				
				// Subsets that leave matrix 0 with fewer columns (variable mode) or rows
				// (observation mode) than matrix 2 has columns score 0 and are not fitted.
				if (variableSelection) {
					if (ds.getMatrix(0).getK() < ds.getMatrix(2).getK()) {
						return 0;
					}						
				} else {
					if (ds.getMatrix(0).getN() < ds.getMatrix(2).getK()) {
						return 0;
					}
				}
				
				plsModel.setChanged(progressManager);
				ModelMatrix rmsep = (ModelMatrix) ((PLSpredictionNode) plsModel.getLocalPredictionNode()).get("RMSEP_var");
				DenseVector rm = rmsep.getLastRM();
				// The fitness is the mean of the last RMSEP row, taken from 50, floored at 5, then
				// squared. Example: mean 12 gives 38, so 1444; mean 47 gives 3, raised to 5, so
				// 25. A fitted model therefore scores at least 25, while a rejected subset or an
				// exception scores 0.
				rmseptot = 0;
				for (int i = 0; i < rm.size(); i++) {
					rmseptot += rm.get(i);
				}
				rmseptot /= rm.size();
				fitnessValue = 50 - rmseptot;
				if (fitnessValue < 5) {
					fitnessValue = 5;
				}
				
				fitnessValue *= fitnessValue;
				return fitnessValue;
			} catch (Exception e) {
				ErrorHandler.logAndReportException(e);
				return 0;
			}
		}
		
		@Override
		public void print(int round) {
			System.out.print("Generation: " + (round + 1) + "\tFitness value: " + NiceDataFormat.toString(getFitnessValue()));
			System.out.print(", rmsep: " + NiceDataFormat.toString(rmseptot, 4));
			// Only the first three scale factors and offsets are printed, matching the three that
			// createIndivide and crossOver allocate.
			if (scalefactor != null && offset != null) {
				for (int i = 0; i < 3; i++) {
					System.out.print(", sf: " + NiceDataFormat.toString(scalefactor[i], 4));
					System.out.print(", o: " + NiceDataFormat.toString(offset[i], 4));
				}
			}
			System.out.print(", i: ");
			for (int i = 0; i < size; i++) {
				System.out.print(", " + intervall[i]);
			}
			System.out.println("");
		}
		
	}

	public PlsGAFactory (ProgressManager progressManager, PLSModel inPlsModel, Properties p) {
		this.inPlsModel = inPlsModel;
		// The copy shares the caller's data set, so the include/exclude changes made in evaluate
		// act on that data set. It is calculated once up front with the input model's round count.
		this.plsModel = new PLSModel(progressManager, inPlsModel.getDataSet(), null, null, true);
		plsModel.setCrossvalidation((byte) 0, 0, "", false);
		plsModel.calcModel(progressManager, inPlsModel.getResults().getRound());

		DataSet ds = plsModel.getDataSet();
		if (p != null) {
			if (ScriptHelper.hasKey(p, "linearadjustment")) {
				linearadjustment = ScriptHelper.getPropertyBool(p, "linearadjustment");
			}
			if (ScriptHelper.hasKey(p, "varselection")) {
				variableSelection = ScriptHelper.getPropertyBool(p, "varselection");
			}
		}
		
		AbstractDataInfo dataInfo;
		if (variableSelection) {
			dataInfo = ds.getVarDataInfo();
		} else {
			dataInfo = ds.getObsDataInfo();
		}
		// Group column type 1 supplies the include flags. The second filter comes from type 3 for
		// variables and type 4 for observations.
		IncExclude incExc = (IncExclude) dataInfo.getGroupColumnByType(1);
		IncExclude yexc = null;
		if (variableSelection) {
			yexc = (IncExclude) dataInfo.getGroupColumnByType(3);
		} else {
			yexc = (IncExclude) dataInfo.getGroupColumnByType(4);
		}
		InnerColumnBoolean bipc = incExc.getPrimaryColumn();
		InnerColumnBoolean ypc = yexc.getPrimaryColumn();
		
		int n = 0;
		// Two passes: the first counts indices flagged in both columns, and the second fills an
		// array of exactly that size in ascending order.
		for (int i = 0; i < bipc.getSize(); i++) {
			if (bipc.getValueBool(i) && ypc.getValueBool(i)) {
				n++;
			}
		}
		availableIntervall = new int[n];
		n = 0;
		for (int i = 0; i < bipc.getSize(); i++) {
			if (bipc.getValueBool(i) && ypc.getValueBool(i)) {
				availableIntervall[n++] = i;
			}
		}
		
		unique = new boolean[availableIntervall.length];
	}
	
	@Override
	public AbstractIndivide<Individe> createIndivide (Random random) {
		Individe retVal = new Individe();
		if (linearadjustment) {
			retVal.scalefactor = new double[3];
			retVal.offset = new double[3];
			for (int i= 0; i < 3; i++) {
				retVal.scalefactor[i] = random.nextDouble() * 2;
				retVal.offset[i] = random.nextDouble() * 5;
			}
		}
		retVal.intervall = new int[availableIntervall.length];
		
		// The first call picks a random subset of the pool. The second appends another random
		// pick, skipping values already taken, so the set grows toward the full pool without
		// duplicates.
		retVal.size = setRandomIntervall(random, retVal.intervall, availableIntervall, availableIntervall.length, 0);
		retVal.size = setRandomIntervall(random, retVal.intervall, availableIntervall, availableIntervall.length, retVal.size);
		return retVal;
	}
	
	@Override
	public AbstractIndivide<Individe> crossOver(Random random, Individe i1, Individe i2, double importanceI1) {
		Individe retVal = new Individe();
		if (linearadjustment) {
			retVal.scalefactor = new double[3];
			retVal.offset = new double[3];
			for (int i= 0; i < 3; i++) {
				double w = random.nextDouble();
				retVal.scalefactor[i] = i1.scalefactor[i] * w + i2.scalefactor[i] * (1 - w);
				w = random.nextDouble();
				retVal.offset[i] = i1.offset[i] * w + i2.offset[i] * (1 - w);
			}
		}
		
		retVal.intervall = new int[availableIntervall.length];
		// The child takes a random part of the first parent's subset, then adds a random part of
		// the second parent's subset, leaving out indices it already has.
		retVal.size = setRandomIntervall(random, retVal.intervall, i1.intervall, i1.size, 0);
		retVal.size = setRandomIntervall(random, retVal.intervall, i2.intervall, i2.size, retVal.size);
		return retVal;
	}
	
	@Override
	public void mutate(Individe individe, Random random, double rounds) {
		// The mutation strength falls linearly with `rounds`: 0 gives 1.0, 0.5 gives 0.6 and 1
		// gives 0.2. It scales the parameter steps and is also the chance that the subset is
		// reshuffled.
		double factor = .8 * (1 - rounds) + .2;
		
		if (linearadjustment) {
			for (int i = 0; i < 3; i++) {
				individe.scalefactor[i] += (random.nextDouble() - .5) * 2 * factor;
				individe.offset[i] += (random.nextDouble() - .5) * 5  * factor;
			}
		}
		
		if (random.nextDouble() < factor) {
			// The source is a clone because dst and src would otherwise be the same array, and
			// writing the kept values from index 0 would overwrite entries not yet drawn.
			individe.size = setRandomIntervall(random, individe.intervall, individe.intervall.clone(), individe.size, 0);
			individe.size = setRandomIntervall(random, individe.intervall, availableIntervall, availableIntervall.length, individe.size);
		}
	}
	
	@Override
	protected void cleanUpChild() {
		if (plsModel != null) {
			plsModel.cleanUp();
			plsModel = null;
		}
		// The input model is only dereferenced and not cleaned up. Only the private copy is
		// released here.
		inPlsModel = null;
		availableIntervall = null;
		unique = null;
	}
	
	private int setRandomIntervall (Random random, int dst[], int src[], int n, int index) {
		// The pick count is n times a random float, rounded, so it ranges from 0 to n. Example: n
		// = 10 and 0.34 give (int)(3.4 + 0.5) = 3.
		return setRandomIntervall(random, dst, src, n, index, (int)(n * random.nextFloat() + .5));
	}
	
	// Picks 'size' distinct positions of src and appends their values to dst after 'index',
	// skipping values already present in the first 'index' entries of dst
	private int setRandomIntervall (Random random, int dst[], int src[], int n, int index, int size) {
		int count = size;
		int end = index;
		Arrays.fill(unique, false);
		while (count > 0) {
			// A random position from 0 to n - 1, rounded. Example: n = 10 and 0.5 give (int)(4.5 +
			// 0.5) = 5. Positions already drawn are retried, so `count` distinct positions are
			// consumed.
			int i = (int)((n - 1) * random.nextFloat() + .5);
			if (!unique[i]) {
				boolean theSame = false;
				unique[i] = true;
				// Duplicates are checked only against the entries that existed before this call.
				// Entries added during the call come from distinct positions, and a value found
				// there is dropped without shrinking the remaining count.
				for (int j = 0; j < index; j++) {
					if (dst[j] == src[i]) {
						theSame = true;
						break;
					}
				}
				if (!theSame) {
					dst[end++] = src[i];
				}
				count--;
			}
		}
		return end;
	}

}
