/*
 * Hosts one AbstractPlot at a time as a child component and tree node, and forwards popup,
 * interaction, information, settings, toolbar, screenshot and property requests to it when one is
 * set. switchTo first tears down the previous plot: it removes the tree node, calls
 * switchTo(false), removes the component and clears its frame. It then installs the new plot in
 * the centre of a BorderLayout and registers this container as a window with the Plot_GUI. Plots
 * given to it are cast both to AbstractPlot and to PlotContainerInterface, so they must implement
 * both. The shown plot is saved under the property name "current" and resolved back from it in the
 * stream constructor.
 */
package se.telsatia.map.plot;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.Point;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

import se.telsatia.map.common.BooleanArray;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.AbstractSettingsToolbar;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.window.AbstractWindowProperties;
import se.telsatia.map.main.window.AbstractWindow_GUI;

public class PlotContainer extends AbstractPlot {
	/**
	 * Plot that is shown and delegated to, or null when the container is empty.
	 */
	private AbstractPlot currentplot;

	public PlotContainer() {
		// The cast selects the superclass constructor that takes a Plot_GUI when null is passed.
		super( (Plot_GUI)null, null);
		setLayout( new BorderLayout() );
	}

	public PlotContainer( RandomInputStream input_stream, MapProperty input_methods ) throws IOException {
		super( input_stream, input_methods );
		// Reads back the node that SaveProperty writes under "current".
		this.currentplot = (AbstractPlot)input_methods.resolveNodeFromName( input_stream, "current" );
		setLayout( new BorderLayout() );
	}

	@Override
	public boolean addToPopup(Project_GUI project_gui, DataTreeInterface selected_node, Point p, JPopupMenu popuP,
			boolean addallpossible) {
		if (currentplot != null) {
			// The child is always asked with addallpossible set to true, and the container reports
			// false whatever the child added.
			currentplot.addToPopup(project_gui, selected_node, p, popuP, true);
		}
		return false;
	}

	@Override
	public boolean doInteraction(InteractionInterface interaction) {
		if (currentplot != null) {
			return currentplot.doInteraction( interaction );
		}
		return false;
	}

	@Override
	public void finishInteraction() {

	}

	public PlotContainerInterface getCurrentPlot() {
		return (PlotContainerInterface)currentplot;
	}

	@Override
	public String getGUI_Name() {
		if (currentplot != null) {
			currentplot.getGUI_Name();
		}
		return "PlotContainer";
	}

	@Override
	public String getInformation() {
		if (currentplot != null) {
			return currentplot.getInformation();
		}
		return "";
	}

	public BooleanArray getInteractionArray(boolean all) {
		return null;
	}

	public InteractionArray getInteractionArray(int minimum_size) {
		return null;
	}

	/**
	 * Returns the first tree child, in index order, whose tree type matches, or null if none does;
	 * every child is cast to AbstractPlot.
	 */
	public AbstractPlot getPlotWithTreeType(byte plot_type) {
		for (int i = 0; i < getTreeNodeCount(); i++) {
			AbstractPlot plot = (AbstractPlot)getTreeNodeAt( i );
			if (plot.getTreeType() == plot_type) {
				return plot;
			}
		}
		return null;
	}

	@Override
	public JPanel getSettingsPanel() {
		if (currentplot != null) {
			return currentplot.getSettingsPanel();
		}
		return null;
	}

	@Override
	public AbstractSettingsToolbar getSettingsToolbar() {
		if (currentplot != null) {
			return currentplot.getSettingsToolbar();
		}
		return null;
	}

	@Override
	public void getToolbars(Vector<JToolBar> toolbars) {
		// The container's own toolbars go into the vector before those of the child.
		super.getToolbars( toolbars );
		if (currentplot != null) {
			currentplot.getToolbars( toolbars );
		}
	}

	@Override
	public byte getTreeType() {
		return 6;
	}

	public void interactionFinished() {

	}

	@Override
	public void makeScreenShot(Graphics2D g2, int width, int height, boolean print, boolean loadings, boolean header) {
		if (currentplot != null) {
			currentplot.makeScreenShot( g2, width, height, print, loadings, header );
		}
	}

	@Override
	public void prepareInteraction() {

	}

	@Override
	public void setCreated(AbstractWindow_GUI mdiForm, boolean wait_for_threads) {
		// Only records the created state and window; the child gets its own setCreated call in
		// switchTo.
		isCreated = true;
		window_gui = mdiForm;
	}

	@Override
	public boolean showProperties() {
		if (currentplot != null) {
			// Fails only when a current plot refuses; an empty container reports success.
			if (currentplot.showProperties() == false) {
				return false;
			}
		}
		return true;
	}

	public void switchTo(Plot_GUI plot_gui, PlotContainerInterface new_plot) {
		// This is a reference comparison, so switching to the plot already shown does nothing;
		// switchToEquals clears currentplot to get around this.
		if (currentplot != new_plot) {
			if (currentplot != null) {
				removeTreeNode( currentplot );
				((PlotContainerInterface)currentplot).switchTo( false );
				remove( currentplot );
				currentplot.setAssociatedFrame( null );
				currentplot = null;
			}
			if (new_plot != null) {
				currentplot = (AbstractPlot)new_plot;
				if (hasTreeNode( currentplot ) == false) {
					addTreeNode( currentplot );
				}
				// Adds this container to the window list only once.
				if (plot_gui.hasWindow( this ) == false) {
					plot_gui.addWindow( this, false );
				}
				currentplot.setCreated( plot_gui, false );
				// The child shares the container's frame instead of having its own.
				currentplot.setAssociatedFrame( getAssociatedFrame() );
				plot_gui.selectedWindowUpdated( currentplot );
				add( currentplot, BorderLayout.CENTER );
				new_plot.switchTo( true );
				currentplot.repaint();
			}
			repaint();
		}
	}

	/**
	 * Runs the install steps of switchTo again for a plot equal to the current one. Clearing
	 * currentplot skips the teardown, so the node stays in the tree and the hasTreeNode check
	 * keeps it from being added twice. Does nothing when no plot is shown or the plot differs.
	 */
	public void switchToEquals(Plot_GUI plot_gui, PlotContainerInterface new_plot) {
		if (currentplot != null) {
			if (currentplot.equals( new_plot )) {
				currentplot = null;
				switchTo( plot_gui, new_plot );
			}
		}
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		// The child is cleaned up after the container's own cleanup, then dropped.
		if (currentplot != null) {
			currentplot.cleanUp();
			currentplot = null;
		}
	}

	@Override
	protected AbstractWindowProperties createProperties() {
		return null;
	}

	@Override
	protected String getDefaultTitle() {
		return null;
	}

	@Override
	protected AbstractInit loadInit(RandomInputStream input_stream, MapProperty property_reader) throws IOException {
		return null;
	}

	protected AbstractWindowProperties loadProperties(RandomInputStream input_stream, MapProperty property_reader)
			throws IOException {
		return null;
	}

	@Override
	protected void SaveProperty(RandomOutputStream output_stream) throws IOException {
		// Writes the shown plot, which may be null, under the key that the stream constructor
		// resolves.
		output_stream.writePropertyNode( "current", currentplot );
	}
}
