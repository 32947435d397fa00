/*
 * Adds one new result vector computed by evaluating a user-typed formula over the included
 * variables. The included variables are bound in order to the letters A, B, C and so on. The
 * formula text lives in a text field. It is parsed on each calculation into a table of nodes, one
 * per included variable, then evaluated once per observation or per variable. A side panel lists
 * which letter stands for which variable. It is rebuilt whenever inclusion, selection or creation
 * state changes so the letters stay in step with the node table.
 */
package se.telsatia.map.datasetcontainer.transform.function;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import no.uib.cipr.matrix.Matrix;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.polynom.PolyNode;
import se.telsatia.map.common.polynom.PolynomException;
import se.telsatia.map.common.polynom.PolynomParser;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoEvent;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransform;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.main.Project_GUI;

public class Function extends AbstractDataTransform {

	/**
	 * Holds the parse tree from the most recent parse. evaluateDouble uses it with the values most
	 * recently set on the node table.
	 */
	private final PolynomParser polyParcer = new PolynomParser();
	private final JTextField polynomField = new JTextField();
	private final JPanel panel = new JPanel(new GridBagLayout());

	public Function(AbstractDataInfo dataInfo, boolean isObservation) {
		super(dataInfo, isObservation);
	}

	public Function(RandomInputStream ris, MapProperty properties) throws IOException {
		super(ris, properties);
		// The formula is only read back when the stream recorded one. Otherwise the field stays
		// empty.
		if (properties.hasProperty("polynom")) {
			polynomField.setText(properties.getLVStringUTF());
		}
	}

	public Function(Transformations parent, Function other) {
		// The formula text is not carried over here. cloneThis copies it afterwards with
		// setPolynom.
		super(parent, other);
	}

	@Override
	public AbstractDataMatrix applyTransformationLocal(AbstractDataMatrix dataMatrix, Matrix matrix, ProgressManager pm) throws Exception {
		int nrVars = 0;
		int no = getColumnSize();
		for (int i = 0; i < no; i++) {
			if (isIncluded(i)) {
				nrVars++;
			}
		}

		// With no included variables there is nothing to bind, so the full N·K·2 progress is
		// consumed and no result is produced.
		if (nrVars == 0) {
			if (pm != null) {
				pm.incStep(dataMatrix.getN() * dataMatrix.getK() * 2);
			}
			return null;
		}

		// one node per included variable, named A, B, C, ...
		PolyNode[] nodeTable = new PolyNode[nrVars];
		for (int i = 0; i < nrVars; i++) {
			nodeTable[i] = new PolyNode(6, (char) ('A' + i));
		}

		try {
			// Letters in the formula refer to nodes in nodeTable. A formula that fails to parse
			// yields no result and advances progress by N·K only.
			polyParcer.parse(polynomField.getText(), nodeTable);
		} catch (PolynomException e) {
			if (pm != null) {
				pm.incStep(dataMatrix.getN() * dataMatrix.getK());
			}
			return null;
		}

		// The result vector runs across the other axis: one row of K values when isObs is true,
		// otherwise one column of N values.
		if (isObs) {
			createResults(1, dataMatrix.getK());
		} else {
			createResults(dataMatrix.getN(), 1);
		}
		String[] description = new String[] { "function (" + polynomField.getText() + ")" };
		if (isObs) {
			for (int k = 0; k < dataMatrix.getK(); k++) {
				int node = 0;
				boolean isMissing = false;
				for (int i = 0; i < no; i++) {
					if (isIncluded(i)) {
						// Only nodes the parsed formula uses are filled. A missing value in one of
						// them stops the scan and marks the whole result cell missing.
						if (nodeTable[node].isIncluded()) {
							isMissing = dataMatrix.isMissing(i, k);
							if (isMissing) {
								break;
							}
							// Example: included variables 1 and 3 bind to A and B. With (A+B)/2
							// and values 2 and 6, the result is 4.
							nodeTable[node].setNum(dataMatrix.getValue(i, k));
						}
						// The node index advances for every included variable, used or not, so the
						// letters match the order shown in updatePanel.
						node++;
					}
				}
				if (isMissing) {
					results.setValue(0, k, 0, true);
				} else {
					double res = polyParcer.evaluateDouble();
					results.setValue(0, k, res, false);
				}
				if (pm != null) {
					pm.incStep(dataMatrix.getN() * 2);
				}
			}
		} else {
			for (int n = 0; n < dataMatrix.getN(); n++) {
				int node = 0;
				boolean isMissing = false;
				for (int i = 0; i < no; i++) {
					if (isIncluded(i)) {
						if (nodeTable[node].isIncluded()) {
							isMissing = dataMatrix.isMissing(n, i);
							if (isMissing) {
								break;
							}
							nodeTable[node].setNum(dataMatrix.getValue(n, i));
						}
						node++;
					}
				}
				if (isMissing) {
					results.setValue(n, 0, 0, true);
				} else {
					double res = polyParcer.evaluateDouble();
					results.setValue(n, 0, res, false);
				}
				if (pm != null) {
					pm.incStep(dataMatrix.getK() * 2);
				}
			}
		}
		if (isObs) {
			setObsDescription(results, description);
		} else {
			setVarDescription(results, description);
		}
		return dataMatrix;
	}

	@Override
	public AbstractTransform<Boolean> cloneThis(Transformations parent) {
		Function f = new Function(parent, this);
		f.setPolynom(polynomField.getText());
		return f;
	}

	@Override
	public void fillColumn(boolean firstUpdate) {
		super.fillColumn(firstUpdate);
		updatePanel();
	}

	@Override
	public String getName() {
		return "Function";
	}

	@Override
	public String getShortName() {
		return "Function";
	}

	@Override
	public Type getTransformationType() {
		return AbstractTransform.Type.localAdd;
	}

	@Override
	public byte getTreeType() {
		return 6;
	}

	@Override
	public boolean isObservation() {
		// Reports the inverse of isObs, matching the axis along which the result vector is added.
		return !isObs;
	}

	@Override
	public void SaveProperty(RandomOutputStream ros) throws IOException {
		super.SaveProperty(ros);
		ros.writePropertyStringUTF("polynom", polynomField.getText());
	}

	@Override
	public void setBySelection(boolean state) {
		super.setBySelection(state);
		updatePanel();
	}

	@Override
	public boolean setCreated(Project_GUI gui, AbstractDataInfo parent) {
		if (super.setCreated(gui, parent)) {
			updatePanel();
			return true;
		} else {
			return false;
		}
	}

	public void setPolynom(String polynom) {
		polynomField.setText(polynom);
	}

	@Override
	public void triggerEvent() {
		updatePanel();
		super.triggerEvent();
	}

	@Override
	protected byte changeEffects() {
		return 6;
	}

	@Override
	protected boolean hasResultMatrix() {
		return true;
	}

	@Override
	protected void initiateGUILocal() {
		int row = 2;
		JPanel main = new JPanel(new GridBagLayout());
		mainPanel.add(main, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0.1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		// A gridwidth of 0 is GridBagConstraints.REMAINDER, so each row of the panel spans the
		// full width.
		main.add(new JLabel("Enter your function"), new GridBagConstraints(0, row++, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
		main.add(polynomField, new GridBagConstraints(0, row++, 0, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
		main.add(new JLabel("Example: log(A)"), new GridBagConstraints(0, row++, 0, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
		main.add(new JLabel("(A+B)/2"), new GridBagConstraints(0, row++, 0, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
		main.add(new JLabel("Variables:"), new GridBagConstraints(0, row++, 0, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
		main.add(panel, new GridBagConstraints(0, row++, 0, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
		// Pressing Enter in the field, or leaving it, raises a data change event so the new
		// formula is applied.
		polynomField.addActionListener(e -> dataInfo.triggerEvent(new DataInfoEvent(dataInfo, changeEffects(), this)));
		polynomField.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent arg0) {
			}

			@Override
			public void focusLost(FocusEvent arg0) {
				dataInfo.triggerEvent(new DataInfoEvent(dataInfo, changeEffects(), Function.this));
			}
		});
		updatePanel();
	}

	@Override
	protected void setIcDefault() {
		setIcDefault(false);
	}

	@Override
	protected void setIncluded(int position, boolean state) {
		super.setIncluded(position, state);
		updatePanel();
	}

	private void updatePanel() {
		// This has no effect until the GUI has been built and mainPanel exists.
		if (mainPanel != null) {
			panel.removeAll();
			int row = 0;
			char ch = 'A';
			InnerColumnString varColumn = ((Description) dataInfo.getGroupColumnByType(0)).getPrimaryColumn();
			int noCols = getColumnSize();
			for (int i = 0; i < noCols; i++) {
				if (isIncluded(i)) {
					// Letters are handed out in column order over included columns only, the same
					// order used to fill nodeTable.
					String newName = (ch++) + " = " + varColumn.getValue(i);
					panel.add(new JLabel(newName), new GridBagConstraints(0, row++, 0, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 12, 0, 6), 0, 0));
				}
			}
			// The trailing empty label takes all spare weight, keeping the variable labels packed
			// at the top.
			panel.add(new JLabel(""), new GridBagConstraints(0, row++, 0, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
			// The panel's children were replaced, so the layout is recomputed and repainted.
			mainPanel.invalidate();
			mainPanel.validate();
			mainPanel.repaint();
		}
	}
}
