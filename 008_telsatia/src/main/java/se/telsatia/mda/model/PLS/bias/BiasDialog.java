/*
 * Lets the user edit a per-variable offset and scale factor for a PLS model's predictions in a
 * modal Swing dialog. The constructor builds the buttons, then adds one row per column of the
 * model's "C" matrix. Each row holds two numeric fields, seeded from the model's current offset
 * and scale factor, or 0 and 1 when the model has none. Set Bias, Calc Bias and Reset only rewrite
 * the fields, and nothing reaches the model until Apply or OK copies the fields back through
 * setBiasValues. OK and Apply stay enabled only while the fields hold edits that have not been
 * applied, tracked through hasChanged and one shared number listener.
 */
package se.telsatia.mda.model.PLS.bias;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import no.uib.cipr.matrix.DenseVector;

import se.telsatia.map.common.JTextFieldButtonUppDown;
import se.telsatia.map.common.JValidateNumberField;
import se.telsatia.map.common.cleanup.CleanUpDialog;
import se.telsatia.map.common.swing.JBoldLabel;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.MatrixContainer;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.mda.model.PLS.PLSModel;

public class BiasDialog extends CleanUpDialog {
	/**
	 * setModal(true) in the constructor makes setVisible(true) block until the dialog is hidden,
	 * so this call waits while the user works; it returns true in every case.
	 */
	public static boolean showDialog(java.awt.Window parent, PLSModel plsModel) {
		BiasDialog dialog = new BiasDialog(parent, plsModel);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		return true;
	}

	private PLSModel plsModel;

	private static final double CONVCRITSQ = 1.0E-12;

	private static final int NITMAX = 200;

	/**
	 * Entry i of each list is the field for column i of "C" and index i of the model's offset and
	 * scale factor arrays; both lists are filled together in updateBiasPanel.
	 */
	private final ArrayList<JTextFieldButtonUppDown> offsetArray = new ArrayList<>();
	private final ArrayList<JTextFieldButtonUppDown> scalefactorArray = new ArrayList<>();

	/**
	 * One listener is shared by every field, so an edit in any of them re-enables OK and Apply.
	 */
	private final NumberChangedListener numberChanged = new NumberChangedListener();

	/**
	 * initComponents must run first because it creates valuePanel and the buttons that
	 * updateBiasPanel and hasChanged use; hasChanged(false) comes last so the dialog opens with OK
	 * and Apply disabled.
	 */
	public BiasDialog(java.awt.Window parent, PLSModel plsModel) {
		super(parent, "Bias-correction dialog");
		this.plsModel = plsModel;
		setModal(true);
		initComponents();
		setPreferredSize(new Dimension(400, 350));
		updateBiasPanel();
		hasChanged(false);
	}

	/** This method is called from within the constructor to initialize the form. */
	private void initComponents() {
		this.bottomPanel = new JPanel();
		this.okButton = new JButton();
		this.closeButton = new JButton();
		this.applyButton = new JButton();
		this.setPanel = new JPanel();
		this.setBiasButton = new JButton();
		this.resetButton = new JButton();
		this.calcBiasButton = new JButton();
		this.jScrollPane1 = new JScrollPane();
		this.valuePanel = new JPanel();

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		getContentPane().setLayout(new GridBagLayout());

		this.bottomPanel.setLayout(new GridBagLayout());

		this.okButton.setText("OK");
		this.okButton.setPreferredSize(new Dimension(81, 26));
		this.okButton.addActionListener(evt -> okButtonActionPerformed(evt));

		// The buttons are created in the order OK, Close, Apply, but their gridx values 0, 2 and 1
		// lay them out as OK, Apply, Close.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new Insets(6, 12, 12, 12);
		this.bottomPanel.add(this.okButton, gridBagConstraints);

		this.closeButton.setText("Close");
		this.closeButton.setPreferredSize(new Dimension(81, 26));
		this.closeButton.addActionListener(evt -> closeButtonActionPerformed(evt));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new Insets(6, 12, 12, 12);
		this.bottomPanel.add(this.closeButton, gridBagConstraints);

		this.applyButton.setText("Apply");
		this.applyButton.setPreferredSize(new Dimension(81, 26));
		this.applyButton.addActionListener(evt -> applyButtonActionPerformed(evt));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new Insets(6, 12, 12, 12);
		this.bottomPanel.add(this.applyButton, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		getContentPane().add(this.bottomPanel, gridBagConstraints);

		this.setPanel.setBorder(BorderFactory.createEtchedBorder());
		this.setPanel.setLayout(new GridBagLayout());

		this.setBiasButton.setText("Set Bias");
		this.setBiasButton.addActionListener(evt -> setBiasButtonActionPerformed(evt));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(6, 6, 6, 0);
		this.setPanel.add(this.setBiasButton, gridBagConstraints);

		this.resetButton.setText("Reset");
		this.resetButton.addActionListener(evt -> resetButtonActionPerformed(evt));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new Insets(6, 6, 6, 6);
		this.setPanel.add(this.resetButton, gridBagConstraints);

		this.calcBiasButton.setText("Calc Bias");
		this.calcBiasButton.addActionListener(evt -> calcBiasButtonActionPerformed(evt));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new Insets(6, 6, 6, 0);
		this.setPanel.add(this.calcBiasButton, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		getContentPane().add(this.setPanel, gridBagConstraints);

		this.jScrollPane1.setBorder(null);
		this.valuePanel.setLayout(new GridBagLayout());
		this.jScrollPane1.setViewportView(this.valuePanel);

		// This scroll pane is the only component here with weights, so it takes all extra space
		// when the dialog is resized.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		getContentPane().add(this.jScrollPane1, gridBagConstraints);

		pack();
	}

	/**
	 * Applies the field values to the model but keeps the dialog open.
	 */
	private void applyButtonActionPerformed(ActionEvent evt) {
		setBiasValues();
	}

	private void calcBiasButtonActionPerformed(ActionEvent evt) {
		// Fits the observed y against the predictions (with the current
		// correction removed) and uses the fit as new offset and scale factor.
		AbstractPrediction predictionNode = plsModel.getLocalPredictionNode();
		if (predictionNode != null) {
			// A negative yIndex pairs prediction column k with observed column k; otherwise every
			// prediction column is compared against the single observed column yIndex.
			int yIndex = plsModel.getYindex();
			MatrixContainer matContainer = (MatrixContainer) predictionNode.getMatrixByName("Ypred");
			AbstractDataMatrix yPred = matContainer.getLastAbstractMatrix();
			AbstractDataMatrix y = plsModel.getDataSet().getMatrix(3);
			double[] offsetOld = plsModel.getOffset();
			double[] scalefactorOld = plsModel.getScalefactor();
			for (int k = 0; k < yPred.getK(); k++) {
				int iY = yIndex < 0 ? k : yIndex;
				// calculate the average yPred and y
				double x = 0;
				double yPede = 0;
				double n = 0;
				for (int i = 0; i < yPred.getN(); i++) {
					// Rows with a missing observed value are skipped in both passes, so the means
					// and the regression sums use the same rows.
					if (!y.isMissing(i, iY)) {
						double value = yPred.getValue(i, k);
						// Undoes the correction currently applied, raw = (pred - offset) / scale;
						// with offset 2, scale 0.5 and pred 7, raw is (7 - 2) / 0.5 = 10.
						if (offsetOld != null) {
							value -= offsetOld[k];
						}
						if (scalefactorOld != null) {
							value /= scalefactorOld[k];
						}
						x += value;
						yPede += y.getValue(i, iY);
						n++;
					}
				}
				// If every row is missing, n is 0 and both means become NaN, which then flows into
				// the fields.
				x /= n;
				yPede /= n;
				// linear regression yObserved = a * yPred + b
				double covarianceSum = 0;
				double xSum = 0;
				for (int i = 0; i < yPred.getN(); i++) {
					if (!y.isMissing(i, iY)) {
						double value = yPred.getValue(i, k);
						if (offsetOld != null) {
							value -= offsetOld[k];
						}
						if (scalefactorOld != null) {
							value /= scalefactorOld[k];
						}
						value -= x;
						covarianceSum += value * (y.getValue(i, iY) - yPede);
						xSum += value * value;
					}
				}
				// Least-squares fit: for raw values 1, 2, 3 against observed 3, 5, 7, the means
				// are 2 and 5, covarianceSum is 4 and xSum is 2, so a = 2 and b = 5 - 2 * 2 = 1.
				// If all raw values are equal, xSum is 0 and a is not finite.
				double a = covarianceSum / xSum;
				double b = yPede - a * x;
				// Field k receives the fit, so the dialog must have at least yPred.getK() rows.
				offsetArray.get(k).setNumber(b);
				scalefactorArray.get(k).setNumber(a);
			}
		}
		// Marks the dialog changed even when there is no prediction node and no field was touched.
		hasChanged(true);
	}

	@Override
	protected void cleanUpChild() {
		// Drops the model reference, after which the handlers here can no longer reach a model.
		plsModel = null;
	}

	private void closeButtonActionPerformed(ActionEvent evt) {
		this.cleanUp();
	}

	private void hasChanged(boolean changed) {
		this.okButton.setEnabled(changed);
		this.applyButton.setEnabled(changed);
	}

	private void okButtonActionPerformed(ActionEvent evt) {
		setBiasValues();
		// setBiasValues and this call both read plsModel, so they come before cleanUp.
		Project_GUI project_GUI = plsModel.getProject_GUI();
		if (project_GUI != null) {
			project_GUI.setProjectChanged();
		}
		this.cleanUp();
	}

	/**
	 * Offset 0 and scale factor 1 leave predictions uncorrected; only the fields change until the
	 * user applies them.
	 */
	private void resetButtonActionPerformed(ActionEvent evt) {
		for (int i = 0; i < this.offsetArray.size(); i++) {
			this.offsetArray.get(i).setNumber(0.0);
			this.scalefactorArray.get(i).setNumber(1.0);
		}
		hasChanged(true);
	}

	/**
	 * The new offset is the model's applied offset minus the prediction bias, and the scale factor
	 * is reset to 1; with an applied offset of 0.3 and a bias of 0.5 the field becomes -0.2. The
	 * model's stored offsets are used, not unapplied edits in the fields.
	 */
	private void setBiasButtonActionPerformed(ActionEvent evt) {
		AbstractPrediction predictionNode = plsModel.getLocalPredictionNode();
		if (predictionNode != null) {
			double[] offsets = plsModel.getOffset();
			ModelMatrix bias = (ModelMatrix) predictionNode.getMatrixByName("Bias");
			if (bias != null) {
				DenseVector biasVector = bias.getLastRM();
				for (int i = 0; i < biasVector.size(); i++) {
					double newOffset = -biasVector.get(i);
					if (offsets != null) {
						newOffset += offsets[i];
					}
					this.offsetArray.get(i).setNumber(newOffset);
					this.scalefactorArray.get(i).setNumber(1);
				}
			}
		}
		hasChanged(true);
	}

	private void updateBiasPanel() {
		// Set up list of variables
		this.valuePanel.setLayout(new GridBagLayout());
		// The model's "C" matrix sets the row count and supplies each row's name from its column
		// description.
		ModelMatrix C = (ModelMatrix) this.plsModel.getMatrixByName("C");
		int nVar = C.getK();
		String[] varName = new String[nVar];
		for (int p = 0; p < C.getK(); p++) {
			varName[p] = C.getColumnDescription(p, 0);
		}

		double[] offset = this.plsModel.getOffset();
		double[] scalefactor = this.plsModel.getScalefactor();

		// Write header
		int row = 0;
		int col = 0;
		this.valuePanel.add(new JBoldLabel("Variable"),
				new GridBagConstraints(col++, row, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
						new Insets(12, 12, 0, 0), 0, 0));

		this.valuePanel.add(new JBoldLabel("Offset"),
				new GridBagConstraints(col++, row, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
						new Insets(12, 12, 0, 0), 0, 0));

		this.valuePanel.add(new JBoldLabel("Scale factor"),
				new GridBagConstraints(col++, row, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
						new Insets(12, 12, 0, 0), 0, 0));

		row++;

		for (int i = 0; i < nVar; i++) {
			String name = varName[i];
			col = 0;

			this.valuePanel.add(new JLabel(name),
					new GridBagConstraints(col++, row, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
							new Insets(6, 12, 6, 0), 0, 0));

			JTextFieldButtonUppDown buttonOffset = new JTextFieldButtonUppDown(true);
			this.offsetArray.add(buttonOffset);
			// When the model has no correction arrays, the fields start at the identity values 0
			// and 1.
			buttonOffset.setNumber(offset != null ? offset[i] : 0);
			this.valuePanel.add(buttonOffset, new GridBagConstraints(col++, row, 1, 1, 1, 0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(6, 12, 0, 0), 0, 0));
			JTextFieldButtonUppDown buttonScalefactor = new JTextFieldButtonUppDown(true);
			this.scalefactorArray.add(buttonScalefactor);
			buttonScalefactor.setNumber(scalefactor != null ? scalefactor[i] : 1);
			this.valuePanel.add(buttonScalefactor,
					new GridBagConstraints(col++, row, 1, 1, 1, 0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(6, 12, 0, 12), 0, 0));

			// The listener is attached only after the initial value is set, once per field, so
			// every field reports edits to the same handler.
			buttonOffset.setNumberChangedInterface(this.numberChanged);
			buttonScalefactor.setNumberChangedInterface(this.numberChanged);
			row++;
		}
		// After the header col is 3 and each row resets it to 3, so this filler always lands in
		// column 2. Its weighty of 1 takes the leftover height and keeps the rows at the top.
		this.valuePanel.add(new JLabel(""), new GridBagConstraints(col - 1, row, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(6, 12, 0, 12), 0, 0));
	}

	private JButton applyButton;
	private JPanel bottomPanel;
	private JButton calcBiasButton;
	private JButton closeButton;
	private JScrollPane jScrollPane1;
	private JButton okButton;
	private JButton resetButton;
	private JButton setBiasButton;
	private JPanel setPanel;
	private JPanel valuePanel;

	/**
	 * Sizes the arrays from the column count of "C" and reads field i into index i, so the lists
	 * must hold at least that many entries. Fresh arrays are built on every call, and afterwards
	 * OK and Apply are disabled again.
	 */
	public void setBiasValues() {
		// Set all values
		ModelMatrix C = (ModelMatrix) this.plsModel.getMatrixByName("C");
		double[] offsets = new double[C.getK()];
		double[] scalefactors = new double[C.getK()];
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = this.offsetArray.get(i).getNumber();
			scalefactors[i] = this.scalefactorArray.get(i).getNumber();
		}

		this.plsModel.setOffset(offsets);
		this.plsModel.setScalefactor(scalefactors);
		this.plsModel.setChanged();
		hasChanged(false);
	}

	/**
	 * Ignores the index and the new value and only flags the dialog as changed.
	 */
	private class NumberChangedListener implements JValidateNumberField.NumberChangedInterface {
		@Override
		public void NumberChanged(int index, double number) {
			hasChanged(true);
		}
	}
}
