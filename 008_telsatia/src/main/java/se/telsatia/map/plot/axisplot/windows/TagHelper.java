package se.telsatia.map.plot.axisplot.windows;

import no.uib.cipr.matrix.DenseVector;

import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeClass;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.PlotAxisLayerPanel;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.axisplot.settings.ComboBoxRange;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

/**
 * Helper class for TextLayouts (Tags)
 */
public class TagHelper {

	/**
	 * Tags which can be used in texts
	 */
	private static String[] tags = new String[] { "matrix", "model",
			"prediction", "dataset", "case", "range" };

	/**
	 * Classes which corresponds to all possible tags
	 */
	private static Class tagclass[] = new Class[] { String.class,
			AbstractModel.class, AbstractPrediction.class, DataSet.class,
			Case.class, ComboBoxRange.class };

	/**
	 * Inserts value for tags in text
	 * 
	 * @param _treeclass
	 *            selected DataTreeClass
	 * @param text
	 *            to test
	 * 
	 * @return modified text
	 */
	public static String formatText(DataTreeInterface _treeclass, String text) {
		return formatText(_treeclass, null, text);
	}

	/**
	 * Inserts value for tags in text
	 * 
	 * @param _treeclass
	 *            selected DataTreeClass
	 * @param window
	 *            window showing the text, may be null
	 * @param text
	 *            to test
	 * 
	 * @return modified text
	 */
	public static String formatText(DataTreeInterface _treeclass,
			FloatWindow window, String text) {

		DataTreeInterface treeclass = _treeclass;

		// Need to do a special case fix as the FoldMatrix overrides
		// toString() -
		// we require actual matrix names references by tags
		if (treeclass instanceof FoldMatrix) {
			treeclass = ((FoldMatrix) treeclass).getReferencedMatrix();
		}

		// Nothing to do if not given valid dataset
		if (treeclass == null) {
			return text;
		}

		// String to return
		StringBuilder replacestring = new StringBuilder();

		// Fetch substituations
		for (int i = 0; i < text.length(); i++) {

			char ch = text.charAt(i);

			if (ch == '$') {
				int index = getTagIndex(text, i + 1);
				// not a known tag, keep the character
				if (index < 0) {
					replacestring.append(ch);
					continue;
				}
				int offset = tags[index].length();
				String str = null;

				// Get indexes of value tags
				int valueIndex = i + offset + 1;
				if (valueIndex < text.length()
						&& text.charAt(valueIndex) == '_') {
					str = getString(text, valueIndex + 1);

				}

				String value = getReplaceString(treeclass, window,
						tagclass[index], str);

				replacestring.append(value);
				// The loop increment moves past the '$', so only the tag name and any "_property"
				// are skipped here.
				i += offset;
				if (str != null) {
					i += str.length() + 1;
				}
			} else {
				replacestring.append(ch);
			}
		}

		return replacestring.toString();
	}

	/**
	 * Returns valid string for selected class
	 * 
	 * @param treeclass
	 *            selected DataTreeClass
	 * @param window
	 *            window showing the text, may be null
	 * @param curclass
	 *            selected Class
	 * @param propertyname
	 *            to fetch
	 * @return
	 */
	private static String getReplaceString(DataTreeInterface treeclass,
			FloatWindow window, Class curclass, String propertyname) {

		DataTreeClass tree = null;

		if (curclass.equals(ComboBoxRange.class) && window != null) {
			AbstractPlotLayout layout = window.getParentBaseWindow();
			// The $range tag reads settings box 9 of the first main layer; if that is unavailable
			// it falls back to the ancestor lookup below.
			if (layout != null) {
				if (layout.getMainWindow() instanceof AbstractAxisPlot) {
					PlotAxisLayerPanel settings = ((AbstractAxisPlot) layout
							.getMainWindow()).getSettingsPanel();
					if (settings.getMainLayerCount() > 0) {
						AbstractPlotSettingsBox box = settings
								.getMainLayer(0)
								.getSettingsBoxMap()
								.get((byte) 9);
						if (box != null) {
							return box.getSelectedItem().toString();
						}
					}
				}
			}
		}
		// for prediction (models) get alternative
		if (curclass.equals(AbstractModel.class)) {
			// From the selected dataset, get a reference to the selected
			// prediction and extract the model
			DataSet ds = (DataSet) DataTreeManager.getAncestorNull(treeclass,
					DataSet.class);
			if (ds != null && ds.isExternal()) {
				DataTreeInterface predictionDTI = ds.getNodeByName("Predictions");
				if (predictionDTI != null && predictionDTI.getTreeNodeCount()>0) {
					AbstractPrediction currentPrediction = (AbstractPrediction) predictionDTI
							.getTreeNodeAt(0);
					if (currentPrediction != null) {
						tree = currentPrediction.getModel();
					}
				}
			}
		}

		// if found nothing (alternative)
		if (tree == null) {
			// Find out in which field the selected value should be got from
			tree = (DataTreeClass) DataTreeManager.getAncestorNull(treeclass,
					curclass);

			// as alternative, if var_vaiable class is a prediction, and a
			// prediction is not found
			if (tree == null && curclass == AbstractPrediction.class) {
				AbstractModel mod = (AbstractModel) DataTreeManager
						.getAncestorNull(treeclass, AbstractModel.class);
				if (mod != null) {
					tree = (DataTreeClass) mod.getLocalPredictionNode();
				}
			}
			// else return the name for itself
			else if (curclass.equals(String.class)) {
				return treeclass.toString();
			}
		}

		// Fetch result
		if (tree != null) {
			// fetch case name
			if (curclass.equals(Case.class)) {
				return ((Case) tree).getOriginalName();
			}

			// fetch matrix item
			if (propertyname != null) {

				// Get Value
				DataTreeInterface dti;

				// try to treat as model (other than prediction, which can also
				// be a model but more than one)
				try {
					dti = null;
					if (tree instanceof AbstractModel) {
						dti = ((AbstractModel) tree)
								.getMatrixByName(propertyname);
					} else {
						dti = tree.getNodeByName(propertyname);
					}

					// return empty if there is no content
					if (dti == null) {
						return "N/A";
					}

					// if this is a model matrix
					if (dti instanceof ModelMatrix) {
						ModelMatrix mm = (ModelMatrix) dti;
						DenseVector lastRM = mm.getLastRM();
						// if model was valid
						if (lastRM != null && lastRM.size() > 1) {
							StringBuilder s = new StringBuilder();
							double average = 0;
							for (int i = 0; i < lastRM.size(); i++) {
								s.append(mm.getColumnDescription(i, 0));
								s.append("= ");
								double d = lastRM.get(i);
								s.append(NiceDataFormat.toString(d));
								average += d;
								s.append("\n");
							}
							s.append("Average= ");
							s.append(NiceDataFormat.toString(average
									/ lastRM.size()));

							return s.toString();
						} else if (lastRM != null && lastRM.size() == 1) {
							return NiceDataFormat.toString(lastRM.get(0));
						} else {
							return "N/A";
						}
					}
					// otherwise
					return dti.toString();

				} catch (Exception e) {
					ErrorHandler.logAndReportException(e);
					return "N/A";
				}
			}
			return tree.toString();
		}
		return "N/A";
	}

	/**
	 * Get string comprised of all characters until the first space or line
	 * break
	 * 
	 * @param text
	 * @param start
	 * @return
	 */
	private static String getString(String text, int start) {
		StringBuilder rb = new StringBuilder();

		for (int i = start; i < text.length(); i++) {
			char ch = text.charAt(i);

			if (ch != ' ' && ch != '\n' && ch != '\r') {
				rb.append(ch);
			} else {
				break;
			}
		}

		return rb.toString();
	}

	/**
	 * Get id of tag at this position, -1 if there is none
	 * 
	 * @param text
	 * @param start
	 * @return
	 */
	private static int getTagIndex(String text, int start) {
		for (int i = 0; i < tags.length; i++) {
			boolean tagindex = false;
			// check if all chars match tag name
			for (int j = 0; j < (tags[i].length()); j++) {
				tagindex = true;
				if (start + j >= text.length()
						|| text.charAt(start + j) != tags[i].charAt(j)) {
					tagindex = false;
					break;
				}
			}
			if (tagindex) {
				return i;
			}
		}
		return -1;
	}
}
