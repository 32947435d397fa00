/*
 * Modal dialog where the user chooses how two matrices are merged: vertically or horizontally, and
 * whether A and B swap order. The radio buttons share a ButtonGroup with vertical preselected, so
 * one layout is always chosen. Every change to them or to the Reverse box repaints PanelVisual,
 * which sketches both layouts and emphasises the chosen one. Callers fill in the matrix names with
 * showModal, which blocks until the dialog closes, and then read mergeRows and isReverse.
 */
package se.telsatia.map.dataimport.merge;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;

public class MergeDialog extends JDialog {

	/**
	 * Preview drawn from the current control states on each paint; its only state is the two
	 * strokes.
	 */
	class PanelVisual extends JPanel {

		private final BasicStroke stroke = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10.0f);
		private final BasicStroke stroke2 = new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10.0f);

		@Override
		public void paint(Graphics og) {

			super.paint(og);
			// The left third shows the vertical layout as two boxes, one above the other. The
			// middle third onward shows the horizontal layout as two boxes side by side around
			// half the height. For a 300x200 panel, w_3 and h_2 are 100, so the vertical boxes are
			// (10,10,80,90) and (10,100,80,90). h_3 is 66 and h_5 is 33, so the horizontal boxes
			// are (110,67,90,66) and (200,67,90,66).
			int w = getWidth();
			int w_2 = w / 2;
			int w_3 = w / 3;
			int h = getHeight();
			int h_2 = h / 2;
			int h_4 = h / 4;
			int h_3 = h / 3;
			int h_5 = h_3 / 2;
			String a;
			String b;
			Graphics2D g = (Graphics2D) og;

			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			setAppearence(g, radioVertical.isSelected());
			FontMetrics fm = og.getFontMetrics();
			// Reverse swaps which letter goes in the first box of each layout, so the preview
			// shows B before A.
			a = (!checkReverse.isSelected() ? "A" : "B");
			b = (checkReverse.isSelected() ? "A" : "B");

			g.drawRect(10, 10, w_3 - 20, h_2 - 10);
			g.drawString(a, w_3 / 2 - fm.stringWidth(a) / 2, h_4);
			g.drawRect(10, h_2, w_3 - 20, h_2 - 10);
			g.drawString(b, w_3 / 2 - fm.stringWidth(b) / 2, h_2 + h_4);

			setAppearence(g, radioHorizontal.isSelected());
			g.drawRect(w_3 + 10, h_2 - h_5, w_3 - 10, h_3);
			g.drawString(a, w_3 + w_3 / 2 - fm.stringWidth(a) / 2, h_2);
			g.drawRect(w_3 + w_3, h_2 - h_5, w_3 - 10, h_3);
			g.drawString(b, w_3 + w_2 - fm.stringWidth(b) / 2, h_2);

		}

		/**
		 * Bold font, 2-pixel stroke and black for the chosen layout; plain font, 1-pixel stroke
		 * and dark grey otherwise. It changes the Graphics state, so all drawing after it keeps
		 * that style until the next call.
		 */
		private void setAppearence(Graphics2D g, boolean selected) {
			if (selected) {
				g.setFont(new Font("Dialog", Font.BOLD, 16));
				g.setStroke(stroke2);
				g.setColor(Color.black);
			} else {
				g.setFont(new Font("Dialog", Font.PLAIN, 16));
				g.setStroke(stroke);
				g.setColor(Color.darkGray);
			}

		}

	}

	/**
	 * Shared by both radio buttons; a switch fires for the one deselected and the one selected,
	 * and each event just repaints the preview.
	 */
	class RadioChanged implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent e) {
			panelVisual.repaint();
		}

	}

	JPanel jPanel1 = new JPanel();
	PanelVisual panelVisual = new PanelVisual();
	BorderLayout borderLayout1 = new BorderLayout();
	JRadioButton radioHorizontal = new JRadioButton();
	JRadioButton radioVertical = new JRadioButton();
	JCheckBox checkReverse = new JCheckBox();
	TitledBorder titledBorder1;
	ButtonGroup buttonGroup = new ButtonGroup();
	JPanel jPanel2 = new JPanel();
	BorderLayout borderLayout2 = new BorderLayout();
	JPanel jPanel3 = new JPanel();
	RadioChanged radioChanged = new RadioChanged();
	TitledBorder titledBorder2;
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JTextField textCellAmatrix = new JTextField();
	JTextField textCellBmatrix = new JTextField();
	JLabel jLabel1 = new JLabel();
	JLabel jLabel2 = new JLabel();
	JLabel jLabel3 = new JLabel();
	JLabel jLabel4 = new JLabel();
	JLabel jLabel5 = new JLabel();

	Project_GUI p_gui;

	/**
	 * Construct the dialog
	 */
	public MergeDialog() {
		// Modal, so the setVisible call in showModal blocks the caller until the dialog is hidden;
		// any exception while building the components is logged and reported rather than thrown.
		super(Main_GUI.get(), "Merge settings", true);
		try {
			jbInit();
			setLocationRelativeTo(null);
			pack();
		} catch (Exception e) {
			ErrorHandler.logAndReportException(e);
		}
	}

	public boolean isReverse() {
		return checkReverse.isSelected();
	}

	public boolean mergeRows() {
		return radioVertical.isSelected();
	}

	public void showModal(AbstractDataMatrix matrixA, AbstractDataMatrix matrixB) {
		// A null matrix leaves that field's earlier text in place; the fields are disabled and
		// only display the names.
		if (matrixA != null)
			textCellAmatrix.setText(matrixA.toString());
		if (matrixB != null)
			textCellBmatrix.setText(matrixB.toString());
		setVisible(true);
	}

	/**
	 * Component initialization
	 */
	private void jbInit() throws Exception {
		JPanel pane = (JPanel) getContentPane();
		textCellAmatrix.setEnabled(false);
		textCellBmatrix.setEnabled(false);
		titledBorder1 = new TitledBorder(EvinceBorderFactory.createEvinceBorder(), "Merge Layout");
		titledBorder2 = new TitledBorder(EvinceBorderFactory.createEvinceBorder(), "Merge Matrices");
		jPanel2.setLayout(borderLayout1);
		radioHorizontal.setText("Horizontal Merge");
		radioHorizontal.addItemListener(radioChanged);
		// Vertical is preselected, so mergeRows returns true if the user changes nothing.
		radioVertical.setSelected(true);
		radioVertical.setText("Vertical Merge");
		radioVertical.addItemListener(radioChanged);
		checkReverse.setText("Reverse");
		checkReverse.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				panelVisual.repaint();
			}
		});
		jPanel2.setBorder(titledBorder1);
		pane.setLayout(borderLayout2);
		jPanel3.setBorder(titledBorder2);
		jPanel3.setLayout(gridBagLayout1);
		jLabel2.setText("matrix");
		jLabel3.setFont(new Font("Dialog", Font.BOLD, 16));
		jLabel3.setText("A");
		jLabel4.setText("matrix");
		jLabel5.setFont(new Font("Dialog", Font.BOLD, 16));
		jLabel5.setToolTipText("");
		jLabel5.setText("B");
		jPanel2.add(jPanel1, BorderLayout.NORTH);
		jPanel1.add(checkReverse, null);
		jPanel1.add(radioVertical, null);
		jPanel1.add(radioHorizontal, null);
		pane.add(jPanel3, BorderLayout.NORTH);
		// Column 3 holds the two name fields and column 0 the large A and B letters; only the A
		// field has horizontal weight, which widens column 3 for both fields.
		jPanel3.add(textCellBmatrix, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 10, 10), 0, 0));
		jPanel3.add(textCellAmatrix, new GridBagConstraints(3, 0, 1, 2, 1.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 10, 10), 0, 0));
		jPanel3.add(jLabel1, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
				0, 0));
		jPanel3.add(jLabel2, new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE,
				new Insets(0, 0, 10, 0), 0, 0));
		jPanel3.add(jLabel3, new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE,
				new Insets(10, 10, 10, 0), 0, 0));
		jPanel3.add(jLabel4, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE,
				new Insets(0, 5, 10, 5), 0, 0));
		jPanel3.add(jLabel5, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE,
				new Insets(0, 10, 10, 0), 0, 0));
		pane.add(jPanel2, BorderLayout.CENTER);
		jPanel2.add(panelVisual, BorderLayout.CENTER);

		// Grouping makes the radio buttons exclusive, which the preview and mergeRows rely on.
		buttonGroup.add(radioVertical);
		buttonGroup.add(radioHorizontal);

	}
}
