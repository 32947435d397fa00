/*
 * Supplies the standard model-plot template for a ModelInit whose dataset is not multi-layer.
 * supportObject stores the ModelInit it accepts. getScriptInfo and getScript then build their text
 * from that model's name and from its container and single-Y flags, so supportObject must succeed
 * before either of them is called.
 */
package se.telsatia.mda.template;

import se.telsatia.map.main.script.AbstractScriptInfo;
import se.telsatia.map.model.modelgenerator.ModelInit;

public class MDAModelScriptInfo extends AbstractScriptInfo{

	/**
	 * This field is assigned only in supportObject and stays null until a ModelInit has been
	 * offered. Later calls read it directly.
	 */
	private ModelInit modelInit = null;
	
	@Override
	public String getScriptInfo() {
		if(modelInit.getModelName().contains("PCA")){
			return "Use this template to create a common PCA plots after creation of the model";
		} else if(modelInit.getModelName().contains("PLS")){
			return "Use this template to create a common PLS plots after creation of the model";
		}
		// A name that contains neither "PCA" nor "PLS", for example a t-SNE model, gets an empty
		// description.
		return "";
	}

	@Override
	public String getScript() {

		StringBuilder builder = new StringBuilder();
		if(modelInit.isModelContainer()){
			builder.append("createplot(\"model container overview\", model);");
			if(modelInit.getModelName().contains("SIMCA")){
				builder.append("createplot(\"cooman's plot\", model);");
			}
		} else {
			// A name containing "PCA" always gets the collection plot. A PLS model gets it only
			// when singleY is false, so a single-response PLS model produces an empty script
			// unless its name also contains "t-SNE".
			if(modelInit.getModelName().contains("PCA") || (modelInit.getModelName().contains("PLS")&&!modelInit.singleY)){
				builder.append("createPlot(\"model collection\", model);");
			}
			
			if(modelInit.getModelName().contains("t-SNE")){
				builder.append("createPlot(\"score2d\", model);");
			}
		}
		return builder.toString();
	}

	@Override
	public boolean supportObject(Object o) {
		if(o instanceof ModelInit){
			modelInit = (ModelInit) o;
			// The ModelInit is stored even when this returns false for a multi-layer dataset.
			return !modelInit.getDataSet().isMultiLayer();
		}
		return false;
	}

	@Override
	public String getType() {
		return "model";
	}

	@Override
	public String getSubType() {
		return null;
	}

	@Override
	public int getDefaultIndex() {
		return 1;
	}
	
	@Override
	public String toString() {
		return "Standard";
	}

}
