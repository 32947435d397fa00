/*
 * A wizard built by scripts. It keeps the project GUI, script parser, title and optional
 * properties, and createPage appends pages under keys "page1", "page2" and so on. executeWizard
 * builds the page banner from the pages that exist at that moment, so every page must be created
 * first. It then sizes the window from optional width and height properties, defaulting to
 * 800x600, and opens a WizardDialog on the main frame. Page changes are passed on to the banner,
 * which highlights the matching button.
 */
package se.telsatia.map.common.wizard.script;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.WindowConstants;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.common.wizard.WizardDialog;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.datasetcontainer.BasicTreeInterface;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.main.script.ScriptParser;

public class BasicWizard extends AbstractWizard implements BasicTreeInterface
{
	private final Project_GUI project_GUI;
	private final ScriptParser scriptParser;
	private final String title;
	private final Properties properties;
	private PageBanner pageBanner = null;

	public BasicWizard(final Project_GUI project, final ScriptParser sp,
			final String aTitle, final Properties aProps)
	{
		super();

		project_GUI = project;
		scriptParser = sp;
		title = aTitle;
		properties = aProps;
	}

	@Override
	public boolean canFinish()
	{
		// Finishing needs a current page, that page to be the last one, and the page itself to
		// agree.
		return currentPage != null && isLastPage() && currentPage.canFinish();
	}

	public BasicWizardPage createPage()
	{
		return createPage("N/A");
	}

	public BasicWizardPage createPage(final String shortName)
	{
		final BasicWizardPage page = new BasicWizardPage(this, shortName);
		// The key uses the count before adding, so the first page is "page1" and the second
		// "page2".
		addPage(page, "page" + (getPageCount() + 1));

		return page;
	}

	@Override
	public int executeWizard()
	{
		try
		{
			// The banner reads the page count here, so pages added afterwards get no button;
			// pageChangedLocal relies on this field being set.
			pageBanner = new PageBanner(this);

			int width = 800;
			int height = 600;

			if (properties != null)
			{
				// Each dimension is optional and independent: width=1024 alone gives 1024x600.
				if (ScriptHelper.hasKey(properties, "width"))
				{
					width = ScriptHelper.getPropertyInt(properties, "width");
				}

				if (ScriptHelper.hasKey(properties, "height"))
				{
					height = ScriptHelper.getPropertyInt(properties, "height");
				}
			}

			setPreferredSize(new Dimension(width, height));

			wizardWindow = new WizardDialog(IniManager.getMainFrame(), title,
					this, pageBanner, true, false, false);

			return wizardWindow.executeWizard();
		} catch (final Exception e)
		{
			ErrorHandler.logAndReportException(e);
		}

		return 0;
	}

	@Override
	public boolean finished()
	{
		return true;
	}

	public void fullScreen()
	{
		// Full screen is used only when the window is a JDialog and the default screen device
		// supports it; otherwise nothing happens.
		final JDialog mainWindow = wizardWindow instanceof JDialog ? (JDialog) wizardWindow
				: null;

		final GraphicsEnvironment ge = GraphicsEnvironment
				.getLocalGraphicsEnvironment();
		final GraphicsDevice gd = ge.getDefaultScreenDevice();
		final boolean fullSupported = gd.isFullScreenSupported();
		if (fullSupported && mainWindow != null)
		{
			gd.setFullScreenWindow(mainWindow);
		}
	}

	@Override
	public String getDescription()
	{
		return "Import";
	}

	@Override
	public ImageIcon getIcon()
	{
		return null;
	}

	@Override
	public Project_GUI getProjectGUI()
	{
		return project_GUI;
	}

	public ScriptParser getScriptParser()
	{
		return scriptParser;
	}

	public void hideWizard()
	{
		// The close operation is set to DO_NOTHING_ON_CLOSE and the dialog is then hidden; windows
		// of other types are left as they are.
		if (wizardWindow instanceof JDialog)
		{
			((JDialog) wizardWindow)
					.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			((JDialog) wizardWindow).setVisible(false);
		}
	}

	@Override
	public boolean isLastPage()
	{
		// Also requires a current page, so the result is false before any page is shown.
		return super.isLastPage() && currentPage != null;
	}

	public Double showWizard()
	{
		// The int result of executeWizard is returned boxed as a Double.
		return (double) executeWizard();
	}

	@Override
	protected String getHelpID()
	{
		return "none";
	}

	@Override
	protected void pageChangedLocal(final WizardPageClass wpc, final int curPage)
	{
		// curPage is used as an index into the banner's buttons, so it must be below the page
		// count the banner was built with.
		pageBanner.togglePage(curPage);
	}
}
