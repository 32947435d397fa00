/*
 * Placeholder plot window for when nothing else is open. Its only content is an
 * EmptySettingsPanel, returned as the settings panel. The popup, loading, saving, property and
 * interaction methods do nothing and return null, false, an empty string or -1. It is built
 * without a Plot_GUI, and cleanUpChild releases the panel after the base clean-up, after which
 * getSettingsPanel returns null.
 */
package se.telsatia.map.main.window;

import java.awt.Graphics2D;
import java.awt.Point;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import se.telsatia.map.common.BooleanArray;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.data.AbstractTable;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.plot.AbstractPlot;
import se.telsatia.map.plot.PlotInit;

public class EmptyWindow extends AbstractPlot {

	private EmptySettingsPanel main_panel;

	public EmptyWindow(Project_GUI project_gui) {
		// Built with no Plot_GUI; project_gui is only handed to the welcome panel.
		super((Plot_GUI)null, null);
		// The panel gets project_gui so its buttons can start the wizards.
		main_panel = new EmptySettingsPanel(project_gui);
	}

	public boolean addToPopup(Project_GUI project_gui,
			DataTreeInterface current_object, Point p, JPopupMenu popup,
			boolean inTree) {
		return false;
	}

	/**
	 * Loading returns null for both properties and init. Save, SaveData and SaveProperty all write
	 * nothing to the stream.
	 */
	protected AbstractWindowProperties loadProperties(RandomInputStream ri,
			MapProperty mp) throws IOException {
		return null;
	}

	protected AbstractInit loadInit(RandomInputStream ri, MapProperty mp)
			throws IOException {
		return null;
	}

	protected void SaveData(RandomOutputStream ro) throws IOException {
	}

	protected String getDefaultTitle() {
		return null;
	}

	protected void SaveProperty(RandomOutputStream ro) throws IOException {
	}

	/**
	 * No properties exist for the placeholder: createProperties and getWindowProperties return
	 * null, and showProperties returns false.
	 */
	protected AbstractWindowProperties createProperties() {
		return null;
	}

	/**
	 * Interaction hooks accept no selection and expose no interaction arrays, so any linked window
	 * gets nothing back from this one.
	 */
	public boolean interactiveSelection(AbstractTable table) {
		return false;
	}

	public InteractionArray getInteractionArray(int index) {
		return null;
	}

	public boolean doInteraction(InteractionInterface interaction) {
		return false;
	}

	public BooleanArray getInteractionArray(boolean is_x_axis) {
		return null;
	}

	public boolean interactiveSelection(LinkedList features,
			PlotInit plotinit) {
		return false;
	}

	public void prepareInteraction() {
	}

	public void finishInteraction() {
	}

	public AbstractWindowProperties getWindowProperties() {
		return null;
	}

	public void setInteractionFlag(byte mouseOption) {
	}

	public String getGUI_Name() {
		return "No Window";
	}

	/**
	 * Returns the welcome panel, or null once the window has been cleaned up.
	 */
	public JPanel getSettingsPanel() {
		return main_panel;
	}

	public String getInformation() {
		return "";
	}

	public void makeScreenShot(Graphics2D g2D, int width, int height,
			boolean on_screen, boolean keep_proportions, boolean white_background) {

	}

	public void Save(RandomOutputStream ro) throws IOException {
	}

	/**
	 * Returns the fixed value -1 as the tree type.
	 */
	public byte getTreeType() {
		return -1;
	}

	/**
	 * Base clean-up runs first, then the panel is cleaned and dropped. The null check makes a
	 * second call harmless.
	 */
	protected void cleanUpChild() {
		super.cleanUpChild();
		if(main_panel!=null) {
			main_panel.cleanUp();
			main_panel = null;
		}
	}
	public boolean showProperties() {
		return false;
	}
	/**
	 * Always sets isCreated to true, whatever is_created holds, and doesn't use window_gui.
	 */
	public void setCreated(AbstractWindow_GUI window_gui, boolean is_created) {
		isCreated = true;
	}

}
