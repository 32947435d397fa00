/*
 * Builds a Swing form that edits an OutputClass: a name field above a grid with one row per model
 * component or class, each row holding optional color and background controls plus min and max
 * number fields, and an optional DmodX row at the bottom. The constructor lays out the fixed frame
 * through initComponents and then fills the grid from the output. The per-row controls go into
 * four parallel lists in row order, and setModelValues later reads them back by index into an
 * output, so row i of the grid must match index i of that output. Any exception while filling the
 * grid is logged and reported instead of being thrown to the caller.
 */
package se.telsatia.map.model.output;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import se.telsatia.map.common.JTextFieldButtonUppDown;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.axisplot.settings.Color.PlotContinuousColor;
import se.telsatia.map.plot.axisplot.settings.Color.ScalePanel;

public class OutputPanel extends JPanel {

	/**
	 * Keeps the default label font's family and size and changes only the style to bold; it is
	 * used for the grid's header row.
	 */
	private class JBoldLabel extends JLabel {

		public JBoldLabel(String text) {
			super(text);
			Font f = getFont();
			setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
		}
	}

	/**
	 * Parallel lists: index i holds the control for grid row i, while colorArray and
	 * backgroundArray stay empty when the output had no color at build time.
	 */
	private final ArrayList<JTextFieldButtonUppDown> minArray = new ArrayList<JTextFieldButtonUppDown>();
	private final ArrayList<JTextFieldButtonUppDown> maxArray = new ArrayList<JTextFieldButtonUppDown>();
	private final ArrayList<ScalePanel> colorArray = new ArrayList<ScalePanel>();
	private final ArrayList<JCheckBox> backgroundArray = new ArrayList<JCheckBox>();

	/**
	 * The DmodX controls are fields rather than per-row locals so that setModelValues can read
	 * them; they are placed in the grid only when the model uses Dcrit.
	 */
	private final JTextField dmodxTextField = new JTextField();
	private final ScalePanel dmodxColorScalePanel = new ScalePanel(null);
	private final JCheckBox dmodxBackgroundCheckBox = new JCheckBox("Bg");

	private JLabel nameLabel;
	private JTextField nameTextField;
	private JPanel valuePanel;

	/**
	 * @param outputClass
	 *            the output whose values are shown.
	 */
	public OutputPanel(OutputClass outputClass) {
		// Must run first, because updateMinMaxPanel writes into nameTextField and valuePanel,
		// which initComponents creates.
		initComponents();
		try {
			updateMinMaxPanel(outputClass);
		} catch (Exception ex) {
			// A failure leaves the panel showing whatever rows were added before the exception.
			ErrorHandler.logAndReportException(ex);
		}
	}


	/**
	 * Writes the edited values back element by element into the arrays returned by getYmin and
	 * getYmax rather than setting new arrays, and skips either array when it is null.
	 */
	public void setModelValues(OutputClass output) {
		output.setName(nameTextField.getText());

		double[] minArray1 = output.getYmin();
		double[] maxArray1 = output.getYmax();
		// The loop runs once per grid row, so the output's arrays must have at least that many
		// entries, and output.hasColor() must agree with the build time, because the color lists
		// are empty otherwise.
		for (int i = 0; i < minArray.size(); i++) {
			if (minArray1 != null) {
				minArray1[i] = minArray.get(i).getNumber();
			}
			if (maxArray1 != null) {
				maxArray1[i] = maxArray.get(i).getNumber();
			}
			if (output.hasColor()) {
				output.setColor(i, colorArray.get(i).getFixedColor());
				output.setBackground(i, backgroundArray.get(i).isSelected());
			}
		}
		// DmodX name and color are written only under the same condition that added their controls
		// to the grid.
		if (output.getModel().isUseDcrit()) {
			output.setNamedmodx(dmodxTextField.getText());
			output.setColordmodx(dmodxColorScalePanel.getFixedColor()
					.getRGB());
		}
	}


	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {
		nameLabel = new javax.swing.JLabel();
		nameTextField = new javax.swing.JTextField();
		valuePanel = new javax.swing.JPanel();

		// Row 0 holds the name label and, to its right through the default relative gridx, the
		// name field; valuePanel sits on row 1 across both columns and takes all spare space
		// through its 1.0 weights.
		setLayout(new java.awt.GridBagLayout());

		nameLabel.setText("Name:");

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(6, 6, 0, 0);
		add(nameLabel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(6, 6, 0, 6);
		add(nameTextField, gridBagConstraints);

		valuePanel.setLayout(new java.awt.GridBagLayout());

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(6, 6, 6, 6);
		add(valuePanel, gridBagConstraints);
	}

	/**
	 * @param outputClass
	 *            the output whose values are shown.
	 * @throws Exception
	 */
	private void updateMinMaxPanel(OutputClass outputClass) throws Exception {

		nameTextField.setText(outputClass.getName());

		valuePanel.setLayout(new java.awt.GridBagLayout());

		AbstractModel model = outputClass.getModel();

		String matrixNames[] = null;
		int componentsInt;
		// A model named "pca" in any case gets rows labelled "Component 1" to "Component n", so
		// with 3 components the rows are "Component 1", "Component 2" and "Component 3"; any other
		// model gets one row per column of its "C" matrix, labelled with that column's
		// description.
		if (model.getModelName().equalsIgnoreCase("pca")) {
			componentsInt = model.getComponentsInt();
			matrixNames = new String[componentsInt];
			for (int i = 0; i < componentsInt; i++) {
				matrixNames[i] = "Component " + (i + 1);
			}
		} else {
			ModelMatrix matrix = (ModelMatrix) model.get("C");
			componentsInt = matrix.getK();
			matrixNames = new String[componentsInt];
			for (int i = 0; i < matrix.getK(); i++) {
				matrixNames[i] = matrix.getColumnDescription(i, 0);
			}
		}

		int row = 0;
		double minVal[] = outputClass.getYmin();
		double maxVal[] = outputClass.getYmax();
		boolean hasColor = outputClass.hasColor();
		int col;


		// The header row takes row 0 and col counts up, so the columns are Name, Min, Max, or
		// Name, Color, Background, Min, Max when the output has color.
		col = 0;
		valuePanel.add(new JBoldLabel("Name"), new GridBagConstraints(col++,
				row, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.NORTHWEST,
				java.awt.GridBagConstraints.HORIZONTAL, new Insets(6, 12, 0, 0),
				0, 0));
		if (hasColor) {
			valuePanel.add(new JBoldLabel("Color"), new GridBagConstraints(
					col++, row, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.NORTHWEST,
					java.awt.GridBagConstraints.HORIZONTAL,
					new Insets(6, 12, 0, 0), 0, 0));
			valuePanel.add(new JBoldLabel("Background"), new GridBagConstraints(
					col++, row, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.NORTHWEST,
					java.awt.GridBagConstraints.HORIZONTAL,
					new Insets(6, 12, 0, 0), 0, 0));
		}
		valuePanel.add(new JBoldLabel("Min"), new GridBagConstraints(col++,
				row, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.NORTHWEST,
				java.awt.GridBagConstraints.HORIZONTAL, new Insets(6, 12, 0, 0),
				0, 0));
		valuePanel.add(new JBoldLabel("Max"), new GridBagConstraints(col++,
				row, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.NORTHWEST,
				java.awt.GridBagConstraints.HORIZONTAL, new Insets(6, 12, 0, 0),
				0, 0));
		row++;

		for (int i = 0; i < componentsInt; i++) {
			String classname = matrixNames[i];
			// For a model named exactly "PLS-DA" the label keeps only the text after the first
			// colon, so "Y:Healthy" becomes "Healthy", and a label without a colon is kept whole.
			if (model.getModelName().equals("PLS-DA")) {
				int in = classname.indexOf(":");
				if (in >= 0) {
					classname = classname.substring(in + 1);
				}
			}

			col = 0;
			valuePanel.add(new JLabel(classname), new GridBagConstraints(col++,
					row, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.NORTHWEST,
					java.awt.GridBagConstraints.NONE, new Insets(6, 12, 6, 0),
					0, 0));

			if (hasColor) {
				Color c = outputClass.getColor(i);
				// Each row's color panel starts from a fixed continuous color built from the
				// output's color for that row.
				ScalePanel colorScalePanel = new ScalePanel(
						new PlotContinuousColor("fixed", c));
				valuePanel.add(colorScalePanel, new GridBagConstraints(col++,
						row, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.BOTH,
						new Insets(6, 12, 0, 0), 0, 0));
				colorArray.add(colorScalePanel);

				JCheckBox checkBox = new JCheckBox("Bg");
				checkBox.setSelected(outputClass.isBackground(i));
				valuePanel.add(checkBox, new GridBagConstraints(col++, row, 1,
						1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.BOTH, new Insets(6,
								12, 0, 0), 0, 0));
				backgroundArray.add(checkBox);
			}

			JTextFieldButtonUppDown textfield = new JTextFieldButtonUppDown(
					true);
			minArray.add(textfield);
			textfield.setNumber(minVal != null ? minVal[i] : 0);
			valuePanel.add(textfield, new GridBagConstraints(col++, row, 1, 1,
					1.0, 0.0, java.awt.GridBagConstraints.CENTER,
					java.awt.GridBagConstraints.HORIZONTAL,
					new Insets(6, 12, 0, 0), 0, 0));

			textfield = new JTextFieldButtonUppDown(true);
			maxArray.add(textfield);
			textfield.setNumber(maxVal != null ? maxVal[i] : 1);
			valuePanel.add(textfield, new GridBagConstraints(col++, row, 1, 1,
					1.0, 0.0, java.awt.GridBagConstraints.CENTER,
					java.awt.GridBagConstraints.HORIZONTAL,
					new Insets(6, 12, 0, 12), 0, 0));

			row++;
		}

		// Adds one DmodX row with a label, a color panel, the background checkbox and a name field
		// that spans two grid columns.
		if (model.isUseDcrit()) {
			col = 0;
			valuePanel
			.add(new JLabel("DmodX"), new GridBagConstraints(col++,
					row, 1, 1, 0.0, 0.0,
					java.awt.GridBagConstraints.NORTHWEST,
					java.awt.GridBagConstraints.NONE, new Insets(6, 12,
							6, 0), 0, 0));

			// Color(int) reads only the low 24 bits as RGB, so the stored value always yields an
			// opaque color.
			Color c = new Color(outputClass.getColordmodx());
			dmodxColorScalePanel
			.setContinuesColor(new PlotContinuousColor("fixed", c));
			valuePanel.add(dmodxColorScalePanel, new GridBagConstraints(col++,
					row, 1, 1, 1.0, 0.0,
					java.awt.GridBagConstraints.CENTER,
					java.awt.GridBagConstraints.BOTH, new Insets(6, 12, 0, 0), 0, 0));

			valuePanel.add(dmodxBackgroundCheckBox, new GridBagConstraints(col++,
					row, 1, 1, 1.0, 0.0,
					java.awt.GridBagConstraints.CENTER,
					java.awt.GridBagConstraints.BOTH, new Insets(6, 12, 0, 0), 0, 0));

			String title = outputClass.getNamedmodx();
			dmodxTextField.setText(title);
			valuePanel.add(dmodxTextField, new GridBagConstraints(col++, row, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL, new Insets(6, 12, 6, 12), 0, 0));
			row++;
		}

		// Fill the remaining space.
		valuePanel.add(new JLabel(""), new GridBagConstraints(col - 1, row, 1, 1, 1.0, 1.0,
				java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new Insets(6, 12, 0, 12), 0, 0));
	}
}
