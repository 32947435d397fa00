/*
 * Hosts an Evince plot area for one workflow or group. The container's Evince project supplies
 * both the plot component, shown as the only view, and its settings component, placed in a
 * right-hand Settings section. An Add plot button drops the dataset's cached original matrix onto
 * the plot area, and no left settings panel is shown.
 */
package se.telsatia.breeze.frontend.main.record.panel;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JToolBar;

import se.telsatia.breeze.common.entry.ThingWithName;
import se.telsatia.breeze.entry.WorkflowOrGroup;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.Project_GUI;

public class GroupPlotPanel extends ViewContainer {
	private final DefaultSettingsPanel rigthSettingsPanel;
	private final Plot_GUI plot_GUI;

	/**
	 * dataset must be a WorkflowOrGroup; it is cast only when Add plot is clicked.
	 */
	public GroupPlotPanel(BreezeMainPanel mainpanel, ThingWithName dataset) {
		super(mainpanel, false);

		Project_GUI project_GUI = this.getOrCreateEvinceProject();
		plot_GUI = project_GUI.getPlot_GUI();
		AbstractViewPanel componentPlot = new AbstractViewPanel(mainpanel) {
			// Content comes from the Evince project, so a change of entry needs no update here.
			@Override
			public void showEntry(Object entry, Object tag) {
				// Nothing to do
			}

			@Override
			public String getType() {
				return "Plots";
			}
		};

		componentPlot.setLayout(new BorderLayout());
		componentPlot.add(plot_GUI, BorderLayout.CENTER);
		addViewPanel(componentPlot);


		// A single filled Settings section holds the project's settings component, with the
		// toolbar above it.
		rigthSettingsPanel = new DefaultSettingsPanel(250, true);
		DefaultSettingsPanel.SectionPanel h = rigthSettingsPanel.addSectionFill("Settings");
		h.getPanel().setLayout(new BorderLayout());
		h.getPanel().add(project_GUI.getSettingsEast(), BorderLayout.CENTER);

		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);
		toolbar.setOpaque(false);
		toolbar.add(EntryMainHelper.createButton("Add plot", "add2", () -> {
			// Reads DataSetCache at click time, so the data cached at that moment is used.
			plot_GUI.dataDropped(DataSetCache.get((WorkflowOrGroup) dataset).getOriginalMatrix(), 2);
		}));
		h.getPanel().add(toolbar, BorderLayout.NORTH);
	}

	/**
	 * Recurses only into JPanel children; components inside other container types keep their
	 * background.
	 */
	public void setTheme(Component panel) {
		panel.setBackground(BreezeTheme.getInstance().getLabelForegroundDifuse());
		if (panel instanceof JPanel) {
			for (int i = 0; i < ((JPanel) panel).getComponentCount(); i++) {
				setTheme(((JPanel) panel).getComponent(i));
			}
		}
	}

	@Override
	public boolean showLeftSettingsPanel() {
		return false;
	}

	@Override
	public EntrySettingsPanel.SettingsComponent getRightSettingsPanel(EntrySettingsPanel entrySettingsPanel) {
		return rigthSettingsPanel;
	}

	@Override
	public boolean showRightSettingsPanel() {
		return true;
	}

}
