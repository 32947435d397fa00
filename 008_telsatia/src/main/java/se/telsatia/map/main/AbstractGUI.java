/*
 * Base panel for the application's windows, holding the owning project and the internal frame that
 * hosts the panel, both released on clean-up. The name reported to Swing comes from getGUI_Name,
 * and getOtherGUI pairs data-side windows with the project's plot window and plot-side windows
 * with its data window.
 */
package se.telsatia.map.main;

import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.common.swing.scrollabledesktop.BaseInternalFrame;
import se.telsatia.map.common.swing.scrollabledesktop.DesktopConstants;
import se.telsatia.map.common.swing.scrollabledesktop.FrameAccessorInterface;
import se.telsatia.map.data.AbstractTable;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.AbstractPlot;

public abstract class AbstractGUI extends CleanUpPanel implements GUI_Interface, FrameAccessorInterface, DesktopConstants
{
	protected Project_GUI project_GUI = null;
	protected BaseInternalFrame associatedFrame;

	public AbstractGUI(String name)
	{
		super(name);
	}
	
	public AbstractGUI(Project_GUI project_GUI, String name)
	{
		this(name);
		this.project_GUI = project_GUI;
	}

	@Override
	public BaseInternalFrame getAssociatedFrame() {
		return this.associatedFrame;
	}

	@Override
	public String getName()
	{
		return this.getGUI_Name();
	}

	public AbstractWindow_GUI getOtherGUI()
	{
		if (this.project_GUI != null)
		{
			// Data views map to the plot window and plot views to the data window; any other kind,
			// or no project, gives null.
			if (this instanceof Data_GUI || this instanceof AbstractTable)
				return this.project_GUI.getPlot_GUI();
			if (this instanceof Plot_GUI || this instanceof AbstractPlot)
				return this.project_GUI.getData_GUI();
		}
		return null;
	}

	public Project_GUI getProject_GUI()
	{
		return this.project_GUI;
	}

	public String getScriptType()
	{
		String name = this.getGUI_Name();
		// Data windows are reported under the script type "Table"; every other name passes through
		// unchanged, null included.
		if (name != null && name.equals("Data"))
			name = "Table";
		return name;
	}

	public boolean hasChanged()
	{
		return false;
	}

	public boolean isClosable()
	{
		return true;
	}

	public boolean isVisibleGUI()
	{
		if (this.project_GUI!=null)
			return this.project_GUI.isVisibleGUI(this);
		else
			return false;
	}

	@Override
	public void setAssociatedFrame(BaseInternalFrame associatedFrame) {
		this.associatedFrame = associatedFrame;
	}

	public void windowChangeSizeEvent()
	{
	}

	@Override
	protected void cleanUpChild()
	{
		// The frame is cleaned before the reference is dropped, so clean-up spreads from the panel
		// to the frame hosting it.
		if (this.associatedFrame!=null)
		{
			this.associatedFrame.cleanUp();
			this.associatedFrame = null;
		}
		this.project_GUI = null;
	}
}
