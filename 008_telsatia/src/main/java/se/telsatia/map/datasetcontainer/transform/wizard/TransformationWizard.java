/*
 * Builds and runs the "New Modification" wizard, which lists the transforms that fit a data set
 * and creates a layer for each one the user picks. `addExternTransforms` fills the selection page
 * from the extension class loader, using a fixed sort order and filters for axis and protection.
 * `pageChangedLocal` rebuilds the pages after the selection page whenever one transform is chosen.
 * `createLayers` runs inside a progress manager and turns every selected info into a transform or
 * description layer. Transforms are attached either to a settings object or to the target data
 * info's transformation node. `cleanUpChild` drops the page and data references once the wizard is
 * done.
 */
package se.telsatia.map.datasetcontainer.transform.wizard;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.common.wizard.AbstractWizardInfo;
import se.telsatia.map.common.wizard.ComponentBaner;
import se.telsatia.map.common.wizard.SelectWizardPage;
import se.telsatia.map.common.wizard.WizardDialog;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.data.DescriptionInfo;
import se.telsatia.map.data.datasettable.AbstractSettings;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoEvent;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.AbstractTransformInfo;
import se.telsatia.map.datasetcontainer.transform.category.CategoryInfo;
import se.telsatia.map.datasetcontainer.transform.reduce.ReduceInfo;
import se.telsatia.map.datasetcontainer.transform.value.AbstractAddedValueInfo;
import se.telsatia.map.datasetcontainer.transform.value.AddedValue;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.StatusBar;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.layer.AbstractLayer;
import se.telsatia.map.main.layer.LayerContainer;

/**
 * Each info is added at most once, because the observation and variable branches are exclusive on
 * `variables`. When `dti` is null, the support filter is skipped and `null` is passed on to the
 * `applies` checks. On a protected data set, only `globalAdd` transforms get through.
 */
public class TransformationWizard extends AbstractWizard {
	public static void addExternTransforms(boolean variables, List<? super AbstractTransformInfo> v, final DataSet dataSet, DataTreeInterface dti) {
		boolean isProtected = (dataSet == null) ? false : dataSet.isProtected();
		List<AbstractInfo> list = ExtClassLoader.getAbstractInfoFromType(AbstractInfo.TRANSFORM_INFO, 
				getTransformationComparator());
		for (AbstractInfo ai : list) {
			AbstractTransformInfo ti = (AbstractTransformInfo)ai;
			if (dti != null) {
				if (!ti.supportData(dti)) {
					continue; // not supported for this data
				}
			}
	    	if (!variables && ti.appliesToObservations(dti)) {
    			if (isProtected && ti.getType() != AbstractTransform.Type.globalAdd) {
    				continue;
    			}
	    		v.add(ti);
	    	}
	    	if (variables && ti.appliesToVariables(dti)) {
    			if (isProtected && ti.getType() != AbstractTransform.Type.globalAdd) {
    				continue;
    			}
	    		v.add(ti);
	    	}
    	}
	}
	/**
	 * Infos with shorter paths sort first, and a null path counts as length 0. With equal lengths,
	 * names found in ORDER come before unlisted ones, and an earlier ORDER entry wins. For
	 * example, "Pareto" against "Logarithm" meets "Pareto" first in the loop and returns -1. Two
	 * unlisted names, or any non-transform objects, fall back to comparing `toString()`
	 * alphabetically.
	 */
	private static Comparator getTransformationComparator() {
		return new Comparator() {
	   		final String[] ORDER = new String[] {
	   				"Center",
	   				"UV Scale",
	   				"Pareto",
	   				"Interaction Term",
	   				"Logarithm",
	   				"Quad Term",
	   				"Function",
	   				"Spectral"
	   		};

			public int compare(Object o1, Object o2) {
				if (o1 instanceof AbstractTransformInfo && o2 instanceof AbstractTransformInfo) {
					AbstractTransformInfo info1 = ((AbstractTransformInfo)o1);
					AbstractTransformInfo info2 = ((AbstractTransformInfo)o2);
					int path1L = 0;
					if (info1.getPath() != null) {
						path1L = info1.getPath().length();
					}
					int path2L = 0;
					if (info2.getPath() != null) {
						path2L = info2.getPath().length();
					}
					if (path1L != path2L) {
						return Float.compare(path1L, path2L);
					}
					for (String str:ORDER) {
				   		if (info1.toString().compareTo(str) == 0) {
				   			return (info2.toString().compareTo(str) == 0) ? 0 : -1;
				   		} else if (info2.toString().compareTo(str) == 0) {
				   			return 1;
				   		}	
					}
				}
				return o1.toString().compareTo(o2.toString()); 
			}
		};
	}
	protected SelectWizardPage page1;
	private final boolean variable;
	
	/**
	 * `dataInfo1` is the axis being modified: variables when `variable` is true, otherwise
	 * observations. `dataInfo2` is the opposite axis. Both are handed to category and reduce
	 * wizards.
	 */
	private AbstractDataInfo dataInfo1 = null;
	private AbstractDataInfo dataInfo2 = null;
	private DataSet dataSet;
	
	public TransformationWizard(boolean variable, final DataSet dataSet) {
		this.variable = variable;
		if (variable) { // variable
			dataInfo1 = dataSet.getVarDataInfo();
			dataInfo2 = dataSet.getObsDataInfo();
		} else { // observation
			dataInfo1 = dataSet.getObsDataInfo();
			dataInfo2 = dataSet.getVarDataInfo();
		}
		this.dataSet = dataSet;
		// Multi-selection lets several transforms be created in one finish; `canNext` then blocks
		// the per-transform pages.
		page1 = new SelectWizardPage(this, dataSet, false) {
			protected String getPageHeading() { return "Select Type:"; }
		};
		page1.allowMultiSelection(true);
		addPage(page1, "Page1");
	}
	/**
	 * The description entry is appended after the sorted transforms, so it always comes last in
	 * the list.
	 */
	public void addExtern(List<AbstractWizardInfo> info, DataTreeInterface dti) {
		addExternTransforms(variable, info, dataSet, dti);
		info.add(new DescriptionInfo());
	}
	
	public boolean canFinish() {
		return true;
	}
	/**
	 * Nothing happens once `cleanUpChild` has nulled `page1`. A null `settings` means a global
	 * transformation, attached to the tree under `targetDataInfo`. Otherwise each layer goes to
	 * `settings`.
	 */
	public void createLayers(final AbstractSettings settings, final AbstractDataMatrix dataMatrix, final boolean addedValuesInverted,
			final AbstractDataInfo targetDataInfo) {
		if (page1 != null) {
			final ProgressManagerImpl progress = new ProgressManagerImpl() {
			    public Object doWork() {
			    	setInfoText("Creating modification");
			    	// Transforms are collected here and only get `workDone` after every selection
			    	// has been handled. A failure on one info is logged and shown, and the loop
			    	// carries on with the rest.
			    	ArrayList<AbstractTransform> created = new ArrayList<AbstractTransform>();
			    	Project_GUI project = dataSet.getCase().getDataTreeManager().getProject();
			    	for (Object w:  page1.getAllWizardInfo()) { 
			    		if (w instanceof AbstractTransformInfo) {
				    		try {
				    			AbstractTransformInfo info = ((AbstractTransformInfo)w);
					    		// A multi-selection never visited the info's own pages, so its
					    		// wizard state is built here before `createTransform` uses it.
					    		if (!info.isCreated()) {
					    			info.createWizard();
					    		}
								// The measured creation time is kept on the transform as its
								// duration.
								long time = System.currentTimeMillis();
				    			AbstractTransform transform = 
				    				info.createTransform(dataMatrix, addedValuesInverted, targetDataInfo);
				    			transform.setDuration(System.currentTimeMillis() - time);
								if (settings == null) {
									// global transformation
									transform.setCreated(project, targetDataInfo);
					        	    // The node is picked by transform type, and the new transform
					        	    // copies that node's visibility before it is inserted.
					        	    LayerContainer transformationNode = (LayerContainer) targetDataInfo.getTransformationNode(
					        	    		transform.getTransformationType()); 
					        	    transform.setLayerVisible(transformationNode.isLayerVisible());
					        	    transformationNode.addTreeNode(transform);					    			
					    			
						    		// Listeners on the data set are told about the new transform
						    		// through this event, with type byte 0.
						    		DataInfoEvent event = new DataInfoEvent(targetDataInfo, 
						    				(byte) 0, transform, null, this);
					        	    dataSet.triggetDataInfoEvent(event);
								} else {
									settings.addLayer(transform, this);							
								}
								if (transform instanceof AddedValue) {
								}
								created.add(transform);
				    		} catch (Exception e) {
			    				ErrorHandler.logAndShowEvinceErrorDialogForException(e);
				    		}
			    		} else if (w instanceof DescriptionInfo) {
				    		try {
			    				AbstractLayer description = ((DescriptionInfo)w).createDescription(dataMatrix, addedValuesInverted, 
			    						targetDataInfo);
			    				// Without settings, the description is created but attached
			    				// nowhere. The apply-changes prompt still follows.
			    				if (settings != null) {
			    					settings.addLayer(description, this);
			    				}
					    		askIfShouldUpdate();
				    		} catch (Exception e) {
			    				ErrorHandler.logAndShowEvinceErrorDialogForException(e);
				    		}
			    		}
			    	}
			    	for (AbstractTransform transform:created) {
			    		transform.workDone(null);
			    	}
					Main_GUI.setStatusMessage(StatusBar.MessageType.INFORMATION, "Created modification(s)", 15);
			    	return null;
			    }
			};
			progress.run();	
		}
	}
	public int executeWizard() {
  		return executeWizard(0);
	}
	/**
	 * Each call creates a fresh `WizardDialog` stored in `wizardWindow` and returns whatever that
	 * dialog's `executeWizard` returns.
	 */
	public int executeWizard(int startPage) {
		setPreferredSize ( new Dimension (500, 400) );
		wizardWindow = new WizardDialog("New Modification Wizard", this, true, true, false);
  		return wizardWindow.executeWizard(startPage);
	}
	
	public boolean finished() {
		return canFinish();
	}

	public Image getBanner() {
		if (banner == null) banner = new ComponentBaner(150, 300, -1);
		return banner;
	}

	public String getDescription() { return "New Modification"; }

	public ImageIcon getIcon() { return null; }

	public int getPaintType() { return 2; }
	/**
	 * True only while more than one info is selected on the first page.
	 */
	public boolean isMultipleSelection() {
		if (page1 != null) {
			return (page1.getAllWizardInfo().size() > 1);
		}
		return false;
	}
	
	public void selectWizardType(String name) {
		page1.setCurWizardFromName(name);
	}
	/**
	 * With several transforms selected there are no follow-up pages to show, so only finishing is
	 * allowed.
	 */
	protected boolean canNext() {
		if (page1.getAllWizardInfo().size() > 1) {
			return false;
		} else {
			return super.canNext();
		}
	}
	
	protected void cleanUpChild() {
		super.cleanUpChild();
		if (page1 != null) {
			page1.cleanUp();
			page1 = null;
		}
		dataInfo1 = null;
		dataInfo2 = null;
		dataSet = null;
	}
	protected String getHelpID() {
		return "evinceModifications";
	}
	/**
	 * `curWizard` always follows the page's current selection, but pages are rebuilt only for
	 * event 0. Everything after the selection page is removed, then the chosen info's components
	 * are added, one page each. Category and reduce infos get the data set and both axes,
	 * added-value infos get only the modified axis, and all others get no arguments.
	 */
	protected void pageChangedLocal(WizardPageClass page, int event) {
		if (page1 != null) {
			curWizard = page1.getWizardInfo();
		}
		if (event != 0) {
			return;
		}
	    removePagesKeepOne();
        Vector components;
		if (curWizard != null) {
			if (curWizard instanceof CategoryInfo) {
				components = ((CategoryInfo)curWizard).createWizard(dataSet, dataInfo1, dataInfo2);
			} else if (curWizard instanceof ReduceInfo) {
				components = ((ReduceInfo)curWizard).createWizard(dataSet, dataInfo1, dataInfo2);
			} else if (curWizard instanceof AbstractAddedValueInfo) {
				components = ((AbstractAddedValueInfo)curWizard).createWizard(dataInfo1);
			} else {
				components = curWizard.createWizard();
			}
			if (components != null) {
				for (int i = 0; i < components.size(); ++i) {
					addPage((Component)components.elementAt(i), "page");
				}
			}	
		}
	}
	
	/**
	 * Runs on a new thread that waits 100 ms and then asks the user. The data set is captured
	 * before the thread starts, because `cleanUpChild` may set the field to null meanwhile.
	 * Protected data sets are never asked. A yes marks the set changed and runs `doUpdate` only if
	 * it then reports a change.
	 */
	private void askIfShouldUpdate() {
		final DataSet dataSetFinal = dataSet;
	    new Thread() {
	        public void run() {
	        	try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// OK - ignored...
				}
	        	if (!dataSetFinal.isProtected()) {
	    			if (javax.swing.JOptionPane.showConfirmDialog(null, 
	    					"New identifiers will not be available in models before changes are applied.\n\n Apply changes now?", "Apply changes?", 
	    					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
	    				dataSetFinal.setChanged(null);
	    				if (dataSetFinal.hasChanged()) {
	    					dataSetFinal.doUpdate(null);
	    				}
	    			}
	        	}
	    	}
	    }.start();		
	}
  }
