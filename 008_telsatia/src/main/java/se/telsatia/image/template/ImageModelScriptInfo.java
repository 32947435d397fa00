/*
 * Model plot template for multi-layer data: supportObject stores the ModelInit it is given, and
 * getScript and getScriptInfo then read that stored model's name, so supportObject must first
 * succeed with a ModelInit before either is called.
 */
package se.telsatia.image.template;

import se.telsatia.map.main.script.AbstractScriptInfo;
import se.telsatia.map.model.modelgenerator.ModelInit;

public class ImageModelScriptInfo extends AbstractScriptInfo {
	private ModelInit mi = null;

	public int getDefaultIndex() {
		return 2;
	}

	public String getScript() {
		StringBuilder plotScript = new StringBuilder();

		// Matching is by substring, so "PLS-DA" counts as PLS; a PCA model with a category name
		// gets the container overview plot, every other matching model gets the image model
		// collection plot, and a name matching none gives an empty script.
		if (mi.getModelName().contains("PCA") || mi.getModelName().contains("PLS") || mi.getModelName().contains("SIMCA")) {
			if (mi.getModelName().contains("PCA") && mi.categoryName != null) {
				plotScript.append("createPlot(\"model container overview\", model);");
			} else {
				plotScript.append("createPlot(\"image model collection\", model);");
			}
		}
		return plotScript.toString();
	}

	public String getScriptInfo() {
		if( mi.getModelName().contains("PCA") ) {
			return "Use this template to create a common PCA plots after creation of the model";
		} else if( mi.getModelName().contains("PLS")) {
			return "Use this template to create a common PLS plots after creation of the model";
		} else if( mi.getModelName().contains("SIMCA") ) {
			return "Use this template to create a common SIMCA plots after creation of the model";
		}else {
			return "";
		}
	}

	@Override
	public String getSubType() {
		return null;
	}

	@Override
	public String getType() {
		return "model";
	}

	@Override
	public boolean supportObject(Object obj) {
		if( obj instanceof ModelInit ) {
			mi = (ModelInit) obj;
			return mi.getDataSet().isMultiLayer();
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "Standard Image";
	}

}
