/*
 * Supplies the default import template for any CellIdentifierModel. Its script adds a centering
 * modification and then a UV-scaling modification to the dataset variable, and it is listed as
 * "Standard" under type "import" and subtype "normal".
 */
package se.telsatia.mda.template;

import se.telsatia.map.main.script.AbstractImportScriptInfo;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class MDAImportScriptInfo extends AbstractImportScriptInfo{

	@Override
	public String getScriptInfo() {
		return "Use this template to create a project for general types of data. Data is centered and UV-scaled by default.";
	}

	@Override
	public String getScript() {
		// The two statements are joined with no separator between them, so each one must end in
		// its own semicolon. Centering is added before scaling.
		String script = "";
		
		script+="dataset.createModification(\"var\", \"center\");";
		script+="dataset.createModification(\"var\", \"uvscale\");";
		
		return script;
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
	public int getDefaultIndex() {
		return 1;
	}
	
	@Override
	public String toString() {
		return "Standard";
	}

}
