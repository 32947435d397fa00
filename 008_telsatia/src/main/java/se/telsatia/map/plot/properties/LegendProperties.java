/*
 * Builds a tabbed editor for a plot's legends, with one LegendPanel tab for each LegendWindow the
 * plot's getLegends returns. Each tab lets the user pick a layer, which fills the legend's data
 * source, plus a sort flag and a position. The Add and Remove buttons change only the tabs, and
 * nothing reaches the plot until applyChanges. That call writes each tab's settings into its
 * LegendWindow and then drops from the plot every legend whose tab was removed, so the tabs act as
 * the working list the plot is synced to.
 */
package se.telsatia.map.plot.properties;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.border.Border;

import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.axisplot.windows.LegendInterface;
import se.telsatia.map.plot.axisplot.windows.LegendWindow;

/**
 * Class implements a LegendProperties panel.
 */
public class LegendProperties extends JPanel
{
	JButton addLegend = new JButton("Add");
	JButton removeLegend = new JButton("Remove");
	/**
	 * One LegendPanel per tab; which tabs exist, and in what order, is what applyChanges later
	 * commits to the plot.
	 */
	JTabbedPane tabbedPane = new JTabbedPane();
	
	/**
	 * Creates a new LegendProperties.
	 * @param parent Parent plot parent.
	 */
	public LegendProperties(AbstractAxisPlot parent)
	{
		super();
		setLayout(new GridBagLayout());
		ArrayList legends = parent.getLegends();
		Iterator iter = legends.iterator();
		while (iter.hasNext())
		{
			LegendPanel lp = new LegendPanel(parent, (LegendWindow)iter.next());
			// The title comes from the tab count before adding, so the first legend becomes Legend
			// 1.
			tabbedPane.addTab("Legend " + (tabbedPane.getTabCount() + 1), lp);
		}
		// Add takes Remove's preferred size so both buttons show at the same size.
		addLegend.setPreferredSize(removeLegend.getPreferredSize());
		addLegend.setMinimumSize(removeLegend.getPreferredSize());
		addLegend.addActionListener(au -> {
			LegendWindow lw = new LegendWindow(parent.getParentBaseWindow());
			// Layout 3 is the value setLegendWindow shows as Right, so a new legend starts on the
			// right.
			lw.setWindowLayout(3);
			LegendPanel lp = new LegendPanel(parent, lw);
			tabbedPane.addTab("Legend " + (tabbedPane.getTabCount() + 1), lp);
			removeLegend.setEnabled(true);
			tabbedPane.setSelectedComponent(lp);
		});
		// Remove is usable only while at least one tab exists; both listeners keep this in step
		// with the tab count.
		removeLegend.setEnabled(legends.size() > 0);
		removeLegend.addActionListener(au -> {
			// Only the tab goes away; the LegendWindow stays in the plot until applyChanges finds
			// that no tab refers to it.
			tabbedPane.removeTabAt(tabbedPane.getSelectedIndex());
			removeLegend.setEnabled(tabbedPane.getTabCount() > 0);
		});
		add(addLegend, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
		add(removeLegend, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 0), 0, 0));
		tabbedPane.setPreferredSize(new Dimension(300, 300));
		// The tab area spans both button rows and takes all spare width and height.
		add(tabbedPane, new GridBagConstraints(1, 0, 1, 2, 1.0, 1.0, 
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
	}
	
	public void applyChanges(AbstractAxisPlot plot)
	{
		// First pass: each tab's layout, sort flag and data source are written to its
		// LegendWindow, with the layout going through the plot's updateLegend.
		for (int i = 0; i < tabbedPane.getTabCount(); i++)
		{
			LegendPanel lp = (LegendPanel)tabbedPane.getComponentAt(i);
			LegendWindow lw = lp.getLegend();
			plot.updateLegend(lw, lp.getWindowLayout());
			lw.setSort(lp.isSort());
			lw.setLegendInterface(lp.getDataFrom());
			lw.contentPaint((byte)1);
		}
		// Second pass: any plot legend that no tab refers to is taken off the base window, cleaned
		// up and dropped from the list through the iterator, which avoids changing the list while
		// looping over it.
		Iterator iter = plot.getLegends().iterator();
		while (iter.hasNext())
		{
			LegendWindow lw = (LegendWindow)iter.next();
			if (!hasLegend(lw))
			{
				plot.getParentBaseWindow().removeWindow(lw);
				lw.cleanUp();
				iter.remove();
			}
		}
	}
	
	/**
	 * Linear scan over the tabs using equals; applyChanges calls it once per plot legend.
	 */
	private boolean hasLegend(LegendWindow legend)
	{
		for (int i = 0; i < tabbedPane.getTabCount(); i++)
		{
			if (((LegendPanel)tabbedPane.getComponentAt(i)).getLegend().equals(legend))
				return true;
		}
		return false;
	}
	
	/**
	 * Class implements a LegendPanel panel.
	 */
	private class LegendPanel extends JPanel
	{
		private final JCheckBox checkSort = new JCheckBox("Sort legend elements by name");
		private final JRadioButton radioTop = new JRadioButton("Top");
		private final JRadioButton radioLeft = new JRadioButton("Left");
		private final JRadioButton radioBottom = new JRadioButton("Bottom");
		private final JRadioButton radioRight = new JRadioButton("Right");
		private final JRadioButton radioFree = new JRadioButton("Free");
		private final JComboBox comboCollectDataFrom = new JComboBox();
		private final JComboBox layerBox = new JComboBox<>();
		/**
		 * The window this tab edits; getLegend returns it so applyChanges and hasLegend can match
		 * tabs to plot legends.
		 */
		private LegendWindow legend = null;
		
		/**
		 * Creates a new LegendPanel.
		 * @param plot Parent plot.
		 * @param legend Legend to apply properties for.
		 */
		public LegendPanel(AbstractAxisPlot plot, LegendWindow legend)
		{
			super();
			this.legend = legend;
			// Captured before initDataFrom can fill in a missing data source, so it still tells
			// whether the legend arrived without one.
			final boolean newLegend = legend == null || legend.getLegendInterface() == null;
			setLayout(new BorderLayout());
			
			comboCollectDataFrom.setBorder(BorderFactory.createLoweredBevelBorder());
			// Hidden, yet filled and read: the data source follows the selected layer rather than
			// a choice the user makes.
			comboCollectDataFrom.setVisible(false);
			
			plot.collectLegendLayers(layerBox);
			// With fewer than two layers there is nothing to choose, so the box is disabled,
			// though a single entry is still used below.
			if (layerBox.getItemCount() < 2)
				layerBox.setEnabled(false);
			if (layerBox.getItemCount() > 0)
			{
				layerBox.setSelectedIndex(0);
				initDataFrom((AbstractAxisLayer)layerBox.getSelectedItem());
			}
			
			// Added after the first selection so that call does not fire it; the later selections
			// made in setLegendWindow and selectFirstNonEmptyLayer do refill the data sources
			// through it.
			layerBox.addItemListener(il -> {
				initDataFrom((AbstractAxisLayer)il.getItem());
			});
			
			setLegendWindow();
			
			/* Initialize panels */
			JPanel windowPosition = new JPanel(new GridBagLayout());
			JPanel mainPanel = new JPanel(new GridBagLayout());
			
			windowPosition.setBorder(EvinceBorderFactory.createEvinceBorder("Position"));
			final Border border = EvinceBorderFactory.createEvinceBorder("General");
			mainPanel.setBorder(border);
			add(mainPanel, BorderLayout.NORTH);
			add(windowPosition, BorderLayout.CENTER);
			
			/* Main panel. */
			mainPanel.add(checkSort, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, 
					GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
			mainPanel.add(new JLabel("Layer:"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 
					GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(12, 12, 12, 0), 0, 0));
			mainPanel.add(layerBox, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, 
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(12, 6, 12, 12), 0, 0));
			mainPanel.add(comboCollectDataFrom, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, 
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(12, 12, 12, 12), 0, 0));
			
			/* Window position panel. */
			// x, y, dx, dy, weightx, weighty, anchor, fill, insets, ipadx, ipady
			windowPosition.add(radioTop, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 0, 12, 0), 0, 0));
			// The radios sit as a compass: Top at column 1 row 0, then Left, Free and Right across
			// row 1, and Bottom at row 2.
			windowPosition.add(radioLeft, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 12, 0, 12), 0, 0));
			windowPosition.add(radioBottom, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, 
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 0, 12, 0), 0, 0));
			windowPosition.add(radioRight, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 12, 0, 12), 0, 0));
			windowPosition.add(radioFree, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			
			// setLegendWindow has already selected exactly one radio on either branch, so adding
			// them to the group keeps that choice.
			ButtonGroup radios = new ButtonGroup();
			radios.add(radioTop);
			radios.add(radioLeft);
			radios.add(radioRight);
			radios.add(radioBottom);
			radios.add(radioFree);
			// Only a legend that came without a data source gets its layer moved to one with data,
			// overriding the layer setLegendWindow picked.
			if (newLegend)
				selectFirstNonEmptyLayer();
		}
		
		public LegendInterface getDataFrom()
		{
			// Null when the combo holds no entries.
			return (LegendInterface)comboCollectDataFrom.getSelectedItem();
		}
		
		public LegendWindow getLegend()
		{
			return legend;
		}
		
		public boolean isSort()
		{
			return checkSort.isSelected();
		}
		
		private byte getWindowLayout()
		{
			// The codes match setLegendWindow: 0 Top, 1 Bottom, 2 Left, 3 Right, with Free stored
			// as 5; any other stored value reads back as Free.
			if (radioTop.isSelected())
				return 0;
			else if (radioBottom.isSelected())
				return 1;
			else if (radioLeft.isSelected())
				return 2;
			else if (radioRight.isSelected())
				return 3;
			else
				return 5;
		}
		
		private void initDataFrom(AbstractAxisLayer layer)
		{
			comboCollectDataFrom.removeAllItems();
			layer.collectLegendBoxes(comboCollectDataFrom);
			// Enabled only when there is a real choice, that is two or more sources.
			comboCollectDataFrom.setEnabled(comboCollectDataFrom.getItemCount() > 1);
			// A data source that is already set is kept; only an unset one takes the combo's
			// current selection, which may be null.
			if (legend.getLegendInterface() == null)
				legend.setLegendInterface(getDataFrom());
		}

		private void selectFirstNonEmptyLayer() {
			// Zero or one layer leaves nothing to search.
			if(layerBox.getItemCount() <= 1) {
				return;
			}
			layerBox.setSelectedIndex(0);
			for(int i = 1; i < layerBox.getItemCount(); i++) {
				if(layerBox.getSelectedItem()==null) {
					continue;
				}
				AbstractAxisLayer currentLayer = (AbstractAxisLayer)layerBox.getSelectedItem();
				if(currentLayer.getPlotInit() == null) {
					continue;
				}
				if(currentLayer.getPlotInit().getMatrix(0) == null) {
					continue;
				}
				// Stops on the checked layer when its first matrix has more than one data point,
				// else moves to index i; with layers A (size 1) and B (size 5), i=1 checks A and
				// selects B, then i=2 checks B and returns.
				if(currentLayer.getPlotInit().getMatrix(0).getDataSize() > 1) {
					return;
				}
				layerBox.setSelectedIndex(i);
			}
		}
		private final void setLegendWindow()
		{
			// With no window, default to the first layer and Right, matching the layout 3 that Add
			// gives new windows.
			if (legend == null)
			{
				if (layerBox.getItemCount() > 0)
					layerBox.setSelectedIndex(0);
				radioRight.setSelected(true);
			}
			else
			{
				checkSort.setSelected(legend.isSort());
				switch (legend.getWindowLayout())
				{
				case 0:
					radioTop.setSelected(true);
					break;
				case 1:
					radioBottom.setSelected(true);
					break;
				case 2:
					radioLeft.setSelected(true);
					break;
				case 3:
					radioRight.setSelected(true);
					break;
				default:
					radioFree.setSelected(true);
				}
				// For a settings-box source, its layer is selected first, which refills the data
				// combo through the listener; the source is selected last so that refill does not
				// drop it.
				LegendInterface li = legend.getLegendInterface();
				if (li instanceof AbstractPlotSettingsBox)
				{
					AbstractAxisLayer layer = ((AbstractPlotSettingsBox)li).getLayer();
					if (layer == null && layerBox.getItemCount() > 0)
						layerBox.setSelectedIndex(0);
					else
						layerBox.setSelectedItem(layer);
				}
				// A source that is not among the combo's entries leaves the selection unchanged.
				comboCollectDataFrom.setSelectedItem(li);
			}
		}
	}
}
