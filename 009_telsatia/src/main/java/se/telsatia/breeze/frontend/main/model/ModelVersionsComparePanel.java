/*
 * Shows two analyses side by side for comparison, each in its own ModelOverviewPanel in one half
 * of a split pane that fills the panel's center. The panel returns no result. A main method opens
 * it in a plain frame with two stub analyses for manual viewing.
 */
package se.telsatia.breeze.frontend.main.model;

import java.awt.BorderLayout;

import javax.swing.JFrame;

import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeSplitPane;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.test.stubs.AnalyseWithoutIO;

/**
 * Side by side view of two models.
 */
public class ModelVersionsComparePanel extends AbstractBreezeCustomPanel {

	public ModelVersionsComparePanel(EntryMainPanel parent, Analyse left, Analyse right) {

		setLayout(new BorderLayout());
		
		BreezeSplitPane split = new BreezeSplitPane();
		
		// Both overview panels get the same parent entry panel. Each receives its analysis through
		// showEntry with a null second argument.
		ModelOverviewPanel leftPanel = new ModelOverviewPanel(parent);
		leftPanel.showEntry(left, null);
		split.setLeftComponent(leftPanel);
		
		ModelOverviewPanel rightPanel = new ModelOverviewPanel(parent);
		rightPanel.showEntry(right, null);
		split.setRightComponent(rightPanel);
		
		add(split, BorderLayout.CENTER);

		// The size is set through the frame helper as a 0.80 fraction, and usePreferredSize below
		// reports true for this panel.
		BreezeFrame.setRelativeSize(this, 0.80);
	}

	@Override
	public boolean usePreferredSize() {
		return true;
	}

	@Override
	public Object getResult() {
		return null;
	}

	/**
	 * For testing/debugging
	 */
	public static void main(String[] args) {

		JFrame frame = new JFrame("Model Versions Compare Dialog");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// A null parent is passed here, so this test frame only exercises showing the stub
		// analyses.
		frame.getContentPane().add(new ModelVersionsComparePanel(null, new AnalyseWithoutIO(), new AnalyseWithoutIO()));
		frame.setSize(800, 800);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);

	}
}
