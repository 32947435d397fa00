/*
 * Standard script template of type "object", with default index 2, that plots a histogram of the
 * dataset's "objectmatrix" and opens a view table of the dataset; supportObject accepts only a
 * null parameter.
 */
package se.telsatia.image.count;

import se.telsatia.map.main.script.AbstractScriptInfo;

public class CountAnalysisScriptInfo extends AbstractScriptInfo {

	@Override
	public int getDefaultIndex() {
		return 2;
	}

	@Override
	public String getScript() {
		String str = "createPlot(\"histogram\", dataset.get(\"objectmatrix\"));";
		str += "createTable(\"viewdataset\", dataset);";
		return str;
	}

	@Override
	public String getScriptInfo() {
		return "Create histogram showing partcile size distribution";
	}

	@Override
	public String getSubType() {
		return null;
	}

	@Override
	public String getType() {
		return "object";
	}

	@Override
	public boolean supportObject(Object param) {
		if (param == null) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "Standard";
	}

}
