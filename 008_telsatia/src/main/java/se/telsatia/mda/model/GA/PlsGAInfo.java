/*
 * Entry point that runs the PLS genetic search for a given model, using a population of 20 for 150
 * generations unless the properties set "size" and "generations".
 */
package se.telsatia.mda.model.GA;

import java.util.Properties;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.GA.GeneticAlgorithm;
import se.telsatia.map.model.analysis.AbstractAnalysisInfo;
import se.telsatia.mda.model.PLS.PLSModel;

public class PlsGAInfo extends AbstractAnalysisInfo {
	
	@Override
	public Object performAnalysis (ProgressManager progressManager, Object param[], Properties p) {
		PLSModel plsModel = (PLSModel) param[0];
		int s = 20;
		int generations = 150;
		if (p != null) {
			if (ScriptHelper.hasKey(p, "size")) {
				s = ScriptHelper.getPropertyInt(p, "size");
			}
			if (ScriptHelper.hasKey(p, "generations")) {
				generations = ScriptHelper.getPropertyInt(p, "generations");
			}
		} else {
			// An empty set replaces null so addLocalProperties and the factory always get an
			// object to read and write.
			p = new Properties();
		}
		
		addLocalProperties(p);
		
		// The factory reads the properties when it is constructed, so any local additions must be
		// in place before this line.
		GeneticAlgorithm ga = new GeneticAlgorithm(new PlsGAFactory(progressManager, plsModel, p), s);
		ga.start(progressManager, generations);
		ga.cleanUp();
		return null;
	}
	
	@Override
	public boolean supportParam (Object[] param) {
		return param == null;
	}
	
	@Override
	public String toString() {
		return "GA PLS";
	}
	
	/**
	 * Hook for subclasses to add settings before the run; the base class adds none.
	 */
	protected void addLocalProperties(Properties p) {}
}
