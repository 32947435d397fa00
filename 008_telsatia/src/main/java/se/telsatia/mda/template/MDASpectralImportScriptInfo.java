/*
 * Supplies the spectroscopy import template for any CellIdentifierModel. Its script centers the
 * dataset, fetches the "originalmatrix" entry into origmatrix and opens a spectral plot of it. It
 * is listed as "Spectroscopy" under type "import" and subtype "normal".
 */
package se.telsatia.mda.template;

import se.telsatia.map.main.script.AbstractImportScriptInfo;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class MDASpectralImportScriptInfo extends AbstractImportScriptInfo{

	@Override
	public String getScriptInfo() {
		return "Use this template to create a project for analysis of spectroscopic data. Data is centered only. A spectral plot is created by default.";
	}

	@Override
	public String getScript() {
		
		StringBuilder builder = new StringBuilder();
		
		builder.append("dataset.createModification(\"var\", \"center\");");
		// The plot is drawn from the matrix fetched by this name. origmatrix must therefore be
		// assigned before the createPlot statement that uses it.
		builder.append("origmatrix = dataset.get(\"originalmatrix\");");
		builder.append("createPlot(\"spectral\", origmatrix);");

		return builder.toString();
	}

	@Override
	public boolean supportObject(Object o) {
		return o instanceof CellIdentifierModel;
	}

	@Override
	public String getType() {
		return "import";
	}

	@Override
	public String getSubType() {
		return "normal";
	}
	
	@Override
	public String toString() {
		return "Spectroscopy";
	}

}
