/*
 * Runs the plot wizard: it collects the plot choices that fit the current data, orders them, and
 * turns the chosen one into a plot window. addExternPlots gathers context scripts and loaded plot
 * infos, and sortExternPlots reorders that same list in place. createWindow builds a PlotInit from
 * the chosen info and sets its layer, name and wizard. It then either opens the window with the
 * plot's script attached or, when no window results, runs the script directly against the data.
 * pageChangedLocal keeps an axis plot's fold, name and secondary-index settings up to date as
 * wizard pages change.
 */
package se.telsatia.map.plot.plotgenerator;

import java.awt.Dimension;
import java.awt.Image;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractWizardInfo;
import se.telsatia.map.common.wizard.ComponentBaner;
import se.telsatia.map.common.wizard.WizardDialog;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.script.BasicScriptInfo;
import se.telsatia.map.main.script.ScriptFile;
import se.telsatia.map.main.script.ScriptManager;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindowInfo;
import se.telsatia.map.main.window.AbstractWindowWizard;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.main.window.WindowScriptInfo;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.AbstractPlot;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisPlotInfo;

/**
 * This is a wizard used to generate plots. 
 *  
 */
public class PlotGeneratorWizard extends AbstractWindowWizard {

	/**
	 * Adds the script based and external plot infos that support the given data, then sorts them.
	 */
	public static void addExternPlots(List<AbstractWizardInfo> infoList, DataTreeInterface initdti, String windowContext) {
		// Every plot-type info is fetched here, and support for the data is checked in the loop
		// below.
		List<?> infoFromType = ExtClassLoader.getAbstractInfoFromType(AbstractInfo.PLOT_INFO.byteValue());

		// Scripts registered for the window context are added before the loaded infos, and each
		// one is kept only if it supports the data.
		if (windowContext!=null) {
			List<ScriptFile> scriptByContext = ScriptManager.getScriptByContext(windowContext);
			for (ScriptFile scriptFile: scriptByContext) {
				WindowScriptInfo windowScriptInfo = new WindowScriptInfo(scriptFile);
				if (windowScriptInfo.supportData(initdti))
					infoList.add(windowScriptInfo);
			}
		}
		for (Object infoObject: infoFromType) {
			// With initdti null no support check is made, so every loaded info is added. With data
			// present, null and unsupported infos are skipped.
			if (initdti!=null && (infoObject==null || !((AbstractInfo)infoObject).supportData(initdti))) {
				continue;
			}
			infoList.add((AbstractPlotInfo) infoObject);
		}

		sortExternPlots(infoList,initdti);	
	}

	/**
	 * Moves script infos first, followed by the known plots in a fixed order.
	 * 
	 * @param infoList
	 */
	private static void sortExternPlots(List<AbstractWizardInfo> infoList, DataTreeInterface dataTreeInterface) {
		String[] sortList = null;

		// The first order is used only for an unfolded ModelMatrix whose name is "T"; every other
		// data source gets the model-oriented order.
		if ((dataTreeInterface instanceof ModelMatrix) && ((ModelMatrix)dataTreeInterface).toString().equals("T") && ((ModelMatrix)dataTreeInterface).isUnFolded()) {
			sortList = new String[] {
					"Scatter 2D Density",
					"Scatter 3D Density",
					"RGB Image",
					"Contour 2D",
					"Contour 3D",
					"Score 2D",
					"Score 3D",
					"Histogram"
			};
		}		
		else {
			sortList = new String[] {
					"Image Model Collection",
					"Model Collection",
					"Model Overview",
					"Score 2D Density",
					"Score RGB Image",
					"Score 2D",
					"Score 3D",
					"Score Contour 2D",
					"Score Contour 3D",
					"Loading",
					"Loading 3D",
					"Loading Line",
					"Loading Column",
					"Ypred Contour 2D Image",
					"Multiple Ypred Contour 2D Images",
					"Ypred Contour 2D Concentration Image",
					"Multiple Ypred Contour 2D Concentration Images",
					"Observed vs Calculated",
					"Observed vs Calculated CV",
					"Distance to Model",
					"Inner Relation"
			};
		}


		// extraAdd collects what ends up at the front of the list: first all script infos in their
		// original order, then the named plots in sortList order.
		Vector<AbstractWizardInfo> extraAdd = new Vector<AbstractWizardInfo>();
		Iterator<AbstractWizardInfo> iterator = infoList.iterator();
		while (iterator.hasNext()) {
			AbstractWizardInfo abstractInfo = iterator.next();
			if (abstractInfo instanceof WindowScriptInfo) {
				extraAdd.add(abstractInfo);
				iterator.remove();
			}
		}


		// For each name only the first matching info is moved. Names with no match are skipped,
		// and later duplicates stay among the remaining items.
		for (int i = 0; i < sortList.length; i++) {
			Iterator<AbstractWizardInfo> iterator2 = infoList.iterator();
			while (iterator2.hasNext()) {
				AbstractWizardInfo abstractInfo = iterator2.next();
				if (abstractInfo.toString().equals(sortList[i])) {
					extraAdd.add(abstractInfo);
					iterator2.remove();
					break;
				}
			}
		}
		// Inserting at index 0 from the back keeps extraAdd's order at the head. Example: [A,
		// Score 2D, S1 script, Loading] with the model order gives extraAdd [S1, Score 2D,
		// Loading], so the final list is [S1, Score 2D, Loading, A].
		for (int i = extraAdd.size()-1; i >= 0; i--) {
			infoList.add(0, extraAdd.get(i));
		}
	}

	@Override
	public void addExtern(List<AbstractWizardInfo> wizardInfos, DataTreeInterface initdti, String windowContext) {
		addExternPlots(wizardInfos,initdti,windowContext);
	}


	/**
	 * Constructor
	 * 
	 * @param owner -- the owner of the wizard
	 * @param initdti -- A possible reference point for this matrix
	 */
	public PlotGeneratorWizard(Plot_GUI owner, DataTreeInterface initdti) {
		super(owner, initdti);
	}

	@Override
	public AbstractWindow createWindow(AbstractWindow_GUI window_gui, AbstractWindowInfo wizardInfo) {
		// Without an explicit info, the one picked on the type selection page is used. Null is
		// returned if neither exists.
		if (wizardInfo==null && typeSelectPage!=null)
			wizardInfo = (AbstractWindowInfo)typeSelectPage.getWizardInfo();
		if (wizardInfo!=null) {
			// The cast needs the chosen info to produce a PlotInit. Layer is set only for
			// AbstractPlotInfo, while plotName always takes the info's display name.
			PlotInit init = (PlotInit)wizardInfo.getInit(initdti);
			if (wizardInfo instanceof AbstractPlotInfo) {
				init.layer  = ((AbstractPlotInfo)wizardInfo).getLayer();
			}
			init.plotName = wizardInfo.toString();

			// Links the init to the wizard of the current page, when a page is active.
			if (curWizard!=null) {
				init.wizard = curWizard.getWizard();
			}
			AbstractWindow createWindow = wizardInfo.createWindow(window_gui, initdti);
			if (createWindow!=null) {
				String script = wizardInfo.getScript();
				if (script!=null) {
					createWindow.getAbstractInit().scriptInfo = new BasicScriptInfo(script);
				}
			}
			else {
				// With no window the plot is script-only. A non-empty script runs in a new
				// ScriptManager that continues past errors, with the init's data bound to the
				// variable "data".
				String script = wizardInfo.getScript();
				if (script!=null && script.length()>0) {
					ScriptManager sm = new ScriptManager(null);
					sm.setExitOnError(false);
					sm.addVariable(init.getDataTreeInterface(), "data");
					sm.evaluteScript(script, false);
				}
			}
			// Usage is recorded whether or not a window was created.
			storeLastUsage(wizardInfo,initdti);
			return createWindow;
		}
		else
			return null;
	}

	/**
	 * @see se.telsatia.map.common.wizard.AbstractWizard#executeWizard()
	 */
	@Override
	public int executeWizard() {
		setPreferredSize(new Dimension(500,420));
		// The preferred size is set before the dialog is built. The dialog's executeWizard result
		// is returned as the wizard's result.
		wizardWindow = new WizardDialog("Plot Wizard",this,true,true,false);

		return wizardWindow.executeWizard();
	}

	/**
	 * @see se.telsatia.map.common.wizard.AbstractWizard#getBanner()
	 */
	@Override
	public Image getBanner() {
		// The banner is built on first request and then reused.
		if (banner==null)
			banner = new ComponentBaner(150, 300, -1);
		return banner;
	}

	/**
	 * @see se.telsatia.map.main.window.AbstractWindowWizard#getContext()
	 */
	@Override
	public String getContext() {
		return "PlotArea";
	}

	/**
	 * @see se.telsatia.map.common.wizard.AbstractWizard#getDescription()
	 */
	@Override
	public String getDescription() {
		return "Plot";
	}

	/**
	 * @see se.telsatia.map.common.wizard.AbstractWizard#getIcon()
	 */
	@Override
	public ImageIcon getIcon() {
		return AbstractPlot.plotIcon;
	}

	@Override
	public int getPaintType() {
		return 6;
	}

	/**
	 * @see se.telsatia.map.common.wizard.AbstractWizard#getHelpID()
	 */
	@Override
	protected String getHelpID() {
		return "evinceCreateplot";
	}

	@Override
	protected void pageChangedLocal(WizardPageClass newWizard,int pageNumber) {
		super.pageChangedLocal(newWizard,pageNumber);
		// Only axis plots have their init adjusted. For plots that support folding, dofold follows
		// the data. If the data is itself a matrix, its foldability decides. Otherwise the init's
		// first matrix decides. If there is no matrix, dofold becomes true for a container or
		// model. In any other case dofold is left unchanged.
		if (curWizard instanceof AbstractAxisPlotInfo) {
			PlotInit init = (PlotInit)((AbstractAxisPlotInfo)curWizard).getInit(initdti);
			if (((AbstractAxisPlotInfo)curWizard).doFold()) {
				if (initdti instanceof AbstractDataMatrix) {
					init.dofold = ((AbstractDataMatrix)initdti).isFoldable();
				}
				else {
					AbstractDataMatrix matrix = init.getMatrix(0);
					if (matrix != null) {
						init.dofold = matrix.isFoldable();
					}
					else if (initdti instanceof DataContainer || initdti instanceof AbstractModel) {
						init.dofold = true;
					}
				}
			}
			init.plotName = curWizard.toString();
			init.supportSecondaryIndex = ((AbstractAxisPlotInfo)curWizard).supportSecondaryIndex();
		}
	}



}
