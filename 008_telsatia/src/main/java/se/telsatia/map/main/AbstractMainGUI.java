/*
 * Lays out main windows as a header strip on top, holding a title row and a row of toolbars, over
 * a center panel that can carry a vertical settings toolbar on its west side. Only the
 * three-argument constructor installs this layout; the name-only one leaves the panel empty.
 * Subclasses fill the header through NorthPanel's addToolbar and addComponent calls, swap the
 * settings toolbar through setSettingsToolbar, and can mirror a toolbar's buttons into a menu with
 * setWindowMenu. Clean-up empties and drops each panel after the base class has released the frame
 * and project.
 */
package se.telsatia.map.main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToolBar;

import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.common.swing.flat.JFlatButtonComboBox;
import se.telsatia.map.common.swing.flat.JFlatToggleButton;
import se.telsatia.map.datasetcontainer.DataTreeInterface;

public abstract class AbstractMainGUI extends AbstractGUI
{

	/**
	 * Header with the toolbar row placed NORTH and the title row CENTER, plus an optional frame
	 * panel on the EAST side.
	 */
	public class NorthPanel extends JPanel
	{
		private final JLabel		label		= new JLabel();
		private final JPanel		toolbarPanel	= new JPanel(new GridBagLayout());
		private JPanel	titlePanel	= new JPanel(new BorderLayout());

		public NorthPanel()
		{
			super(new BorderLayout());
			// titlePanel is non-null here but not yet a child, so the removal inside addTitlePanel
			// does nothing and the same panel is re-added with its scaled height.
			this.addTitlePanel(this.titlePanel);
			this.add(this.toolbarPanel, BorderLayout.NORTH);
			this.toolbarPanel.setBackground(Color.white);
			this.titlePanel.add(this.label, BorderLayout.WEST);
			this.titlePanel.setBackground(Color.white);
		}

		public void addComponent(JComponent component, GridBagConstraints c)
		{
			this.toolbarPanel.add(component, c);
		}

		public void addComponent(JComponent component, int i, float ipan)
		{
			// Column i of the single toolbar row; ipan is the horizontal weight, so a column with
			// weight 0 takes no spare width.
			GridBagConstraints c = new GridBagConstraints(i, 0, 1, 1, ipan, 1 , GridBagConstraints.CENTER,
			        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
			this.toolbarPanel.add(component, c);
		}

		public void addTitlePanel(JPanel titleNewPanel)
		{
			// Passing null removes the current title row but keeps the field pointing at it, so
			// getTitlePanel still returns the detached panel.
			if (this.titlePanel != null)
				this.remove(this.titlePanel);
			if (titleNewPanel != null)
			{
				// Title height is 20 pixels, doubled to 40 on touch screens or high-density
				// displays; the width of 0 leaves width to the layout.
				int h = 20;
				if (Evince.touchscreen || Evince.isHidpi())
					h *= 2;
				this.titlePanel = titleNewPanel;
				this.titlePanel.setPreferredSize(new Dimension(0, h));
				this.add(this.titlePanel, BorderLayout.CENTER);
			}
		}

		public void addToolbar(JToolBar toolBar)
		{
			this.addToolbar(toolBar, 0);

		}

		public void addToolbar(JToolBar toolBar, int i)
		{
			// Column 0 gets weight 0 and any later column weight 1, so with toolbars at columns 0
			// and 1 the second absorbs all spare width.
			float ipan=0;
			if (i > 0) ipan = 1;
			GridBagConstraints c = new GridBagConstraints(i, 0, 1, 1, ipan, 1 , GridBagConstraints.CENTER,
			        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
			this.toolbarPanel.add(toolBar, c);
		}

		public void addToolbar(JToolBar toolBar, int i, float ipan)
		{
			GridBagConstraints c = new GridBagConstraints(i, 0, 1, 1, ipan, 1 , GridBagConstraints.CENTER,
			        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
			this.toolbarPanel.add(toolBar, c);
		}

		
		public void addToolbar(JToolBar toolBar, Object c)
		{
			this.toolbarPanel.add(toolBar, c);
		}

		public void createFramePanel()
		{
			this.createFramePanel(this);
		}

		/**
		 * Sets the outer window's framePanel field. The EAST constraint only has meaning if parent
		 * uses BorderLayout; the default parent is this header, which uses BorderLayout.
		 */
		public void createFramePanel(JPanel parent)
		{
			framePanel = new JPanel(new BorderLayout());
			parent.add(framePanel, BorderLayout.EAST);
		}

		public String getText()
		{
			return this.label.getText();
		}

		public JPanel getTitlePanel()
		{
			return this.titlePanel;
		}

		public void setIcon(Icon icon)
		{
			this.label.setIcon(icon);
		}

		public void setText(String text)
		{
			this.label.setText(text);
		}

		public void showToolbar(boolean show)
		{
			this.toolbarPanel.setVisible(show);
		}
	}

	protected NorthPanel	northTitle	= new NorthPanel();
	protected JPanel		framePanel;
	protected JPanel	centerPanel	= new JPanel(new BorderLayout());
	protected CMenu	menu;

	/**
	 * Vertical toolbar filled by setSettingsToolbar; hastoolbar records whether it is currently
	 * inside centerPanel, so it is added or removed only once.
	 */
	private final JToolBar		settingstoolbar	= new JToolBar(JToolBar.VERTICAL);
	private boolean			hastoolbar		= false;

	
	public AbstractMainGUI(String name)
	{
		super(name);
	}

	public AbstractMainGUI(Project_GUI project_GUI, String name, CMenu menu)
	{
		super(project_GUI, name);
		this.setLayout(new BorderLayout());
		this.add(this.northTitle, BorderLayout.NORTH);
		this.add(this.centerPanel, BorderLayout.CENTER);
		this.setPreferredSize(new Dimension(100, 100));
		this.menu = menu;
	}

	
	@Override
	public void closing()
	{}

	public abstract void DataTreeSelected(DataTreeInterface dtif);

	public abstract JComponent getSettingsPanel();

	/**
	 * The popup menu of this window at the point; none by default.
	 */
	public JPopupMenu createPopupMenu(Point p, Object source, boolean addSMILabel)
	{
		return null;
	}

	/**
	 * Adds the toolbars of this window to the vector; none by default.
	 */
	public void getToolbars(Vector<JToolBar> toolbars)
	{}

	public void showToolbar(boolean show)
	{
		this.northTitle.showToolbar(show);
	}

	@Override
	protected void cleanUpChild()
	{
		super.cleanUpChild();
		if (this.centerPanel != null)
		{
			this.centerPanel.removeAll();
			this.centerPanel = null;
		}
		if (this.framePanel != null)
		{
			this.framePanel.removeAll();
			this.framePanel = null;
		}
		if (this.northTitle != null)
		{
			this.northTitle.removeAll();
			this.northTitle = null;
		}
		this.menu = null;
	}

	protected void setSettingsToolbar(AbstractSettingsToolbar vector)
	{
		// Emptied first in both branches, so items from the previous settings vector never linger.
		this.settingstoolbar.removeAll();
		if (vector == null)
		{
			if (this.hastoolbar)
			{
				this.centerPanel.remove(this.settingstoolbar);
				this.hastoolbar = false;
			}
		}
		else
		{
			for (int i = 0; i < vector.size(); i++)
			{
				// Separators go between items, never before the first: three items give item,
				// separator, item, separator, item.
				if (i != 0)
					this.settingstoolbar.addSeparator();
				this.settingstoolbar.add((Component) vector.elementAt(i));
			}
			if (!this.hastoolbar)
			{
				this.centerPanel.add(this.settingstoolbar, BorderLayout.WEST);
				this.hastoolbar = true;
			}
			// Height 0 leaves the height to the layout; the width comes from the vector, 80 unless
			// a subclass overrides it.
			this.settingstoolbar.setPreferredSize(new Dimension(vector.getPreferedWidth(), 0));
			this.settingstoolbar.repaint();
		}
	}

	protected void setWindowMenu(JMenu menu, JToolBar toolBar)
	{
		// Walks the toolbar in order, turning each flat button into a menu item and each separator
		// into a menu separator, and flattens nested toolbars into the same menu by recursion. The
		// toggle and combo checks come before the plain JFlatButton check, so they win when a
		// component matches more than one; other component types are skipped.
		for (int i = 0; i < toolBar.getComponentCount(); i++)
		{
			Component c = toolBar.getComponentAtIndex(i);
			if (c instanceof JFlatToggleButton)
			{
				menu.add(((JFlatToggleButton) c).createMenuItem(null));
			}
			else if (c instanceof JFlatButtonComboBox)
			{
				menu.add(((JFlatButtonComboBox) c).createMenuItem(null));
			}
			else if (c instanceof JFlatButton)
			{
				menu.add(((JFlatButton) c).createMenuItem(null));
			}
			else if (c instanceof JSeparator)
			{
				menu.addSeparator();
			}
			else if (c instanceof JToolBar)
			{
				this.setWindowMenu(menu, (JToolBar) c);
			}
		}
	}
}
