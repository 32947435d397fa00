/*
 * Manages a group of MDA submodels under one tree node, building one model per Y column of matrix
 * 2 in single-Y mode, or one model per class value of a category column otherwise, and nested
 * containers when both apply. doUpdateLocal is the core: it indexes the current children, reuses
 * and recalculates those whose key still matches, creates new ones through the private
 * createModel, and removes the rest. Popup-menu actions change className or subClassList and then
 * rerun doUpdateLocal through a ProgressManagerImpl. Two ModelContainerSummary nodes under an
 * "Explained variances" container are notified after each update and saved with the container.
 */
package se.telsatia.mda.model;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.data.modeltable.AbstractTModel;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeClass;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.matrix.event.DataMatrixEvent;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.datasetcontainer.transform.category.Category;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.model.ModelHelper;
import se.telsatia.map.model.ModelListener;
import se.telsatia.mda.model.PCA.PCAModel;
import se.telsatia.mda.model.PLS.PLSModel;

/**
 * Holds a set of submodels, created per class or per Y variable,
 * including nested model containers
 */
public class ModelContainer extends AbstractMDAModel {
	/**
	 * Selects the update mode: true builds one model per Y column, false builds one per class
	 * value of className.
	 */
	private boolean isSingleY = false;
	private String className = null;
	/**
	 * Class value descriptions chosen in the include/exclude dialog; null means every class value
	 * gets a model.
	 */
	private ArrayList<String> subClassList = null;
	/**
	 * Y column used by every class model in a nested per-Y container; -1 when the container has no
	 * fixed Y.
	 */
	private int Yindex = -1;
	/**
	 * Set by any checkbox toggle in the include/exclude dialog so that OK rebuilds subClassList
	 * and recalculates only when something changed.
	 */
	private boolean subclasschanged = false;
	
	private ModelContainerSummary sSX_CUM_Summary;
	private ModelContainerSummary q2Y_CUM_Summary;
	
	public ModelContainer(DataSet dataSet, String name, boolean isSingleY, String className) {
		super(dataSet, null, null, false);
		
		this.isSingleY = isSingleY;
		this.className = className;
		setName(name);
		
		transformedContainer.setVisibleInTree(false);
		createSummary();
	}
	
	public ModelContainer(DataSet dataSet, String name, String className, int Yindex) {
		super(dataSet, null, null, false);
		
		this.className = className;
		this.Yindex = Yindex;
		
		// A per-Y container takes its name from the description of that column in matrix 2, so the
		// given name is ignored when Yindex is 0 or more.
		if (Yindex >= 0)
			setName(dataSet.getMatrix(2).getColumnDescription(Yindex, 0));
		else
			setName(name);
		
		transformedContainer.setVisibleInTree(false);
		createSummary();
	}
	
	public ModelContainer(RandomInputStream is, MapProperty prop) throws IOException {
		super(is, prop);
		
		// The property keys read here must match those written in SaveModel, including the
		// "singeY" spelling, or stored containers lose their settings.
		isSingleY = prop.getPropertyBoolean("singeY");
		className = prop.getPropertyStringUTF("className");
		Yindex = prop.getPropertyInt("Yindex", -1);
		
		sSX_CUM_Summary = (ModelContainerSummary) prop.resolveNodeFromName(is, "sCS");
		q2Y_CUM_Summary = (ModelContainerSummary) prop.resolveNodeFromName(is, "qCS");
		
		// The summaries are created afresh only when neither node resolved from the stream.
		if (sSX_CUM_Summary == null && q2Y_CUM_Summary == null)
			createSummary(); //summaries not stored in stream
	}
	
	@Override
	public void addModelListener(ModelListener listener) {
		super.addModelListener(listener);
		
		// Forwards the listener to direct model children; nested containers pass it further down
		// through this same override.
		for (int i = 0; i < getTreeNodeCount(); i++)
			if (getTreeNodeAt(i) instanceof AbstractMDAModel)
				((AbstractMDAModel)getTreeNodeAt(i)).addModelListener(listener);
	}
	
	@Override
	public void addToPopupMenu(final Project_GUI gui, JPopupMenu popupMenu) {
		super.addToPopupMenu(gui, popupMenu);
		
		if (!isSingleY && dataSet != null) {
			Transformations transformations = dataSet.getObsDataInfo().getTransformationNode();
			CMenu menu = null;
			for (int i = 0; i < transformations.getColumnCount(); i++) {
				final AbstractTransform transf = transformations.getTransform(i);
				
				// Offers each category transform of the observation data except the one already
				// used for the current class split.
				if (transf instanceof Category && !transf.toString().equals(className)) {
					if (menu == null) {
						menu = new CMenu("Create models from class...", false);
						popupMenu.addSeparator();
						popupMenu.add(menu);
					}
					
					CMenuItem item = new CMenuItem(transf);
					item.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// Switching the class column resets the class filter so every value of
							// the new class gets a model, and hides the current models;
							// doUpdateLocal later shows the ones it reuses or creates and removes
							// the rest.
							className = transf.toString();
							subClassList = null;
							
							hideModels();
							triggerPropertyEvent(new DataTreeEvent(this, ModelContainer.this, (byte) 0));
							// The rebuild runs through ProgressManagerImpl.invokeLater rather than
							// directly in the menu action.
							new ProgressManagerImpl() {
								@Override
								public Object doWork() {
									doUpdateLocal(this);
									return null;
								}
							}.invokeLater();
						}
					});
					menu.add(item);
				}
			}
			
			if (className != null && dataSet != null) {
				CMenuItem item = new CMenuItem("Include/exclude class models");
				item.addActionListener(e -> {
					final JDialog dlg = new JDialog(IniManager.getMainFrame());
					dlg.setTitle("Select included class models");
					dlg.setMinimumSize(new Dimension(250, 0));
					
					final JPanel mainPanel = (JPanel)dlg.getContentPane();
					mainPanel.setLayout(new GridBagLayout());
					ClassTypes classType = getInnerColumnClass().getObject();
					
					// Class value index 0 is skipped here as in doUpdateLocal, so the dialog lists
					// exactly the values that can get a model.
					for (int k = 1; k < classType.size(); k++) {
						String classValue = classType.getTypeDescription(k);
						
						// A box starts checked when no filter exists yet or its value is already
						// in the filter.
						JCheckBox box = new JCheckBox(classValue, subClassList == null || subClassList.contains(classValue));
						box.addItemListener(e2 -> subclasschanged = true);
						
						// Each checkbox sits in grid row k, with a larger top inset only on the
						// first row.
						mainPanel.add(box, new GridBagConstraints(0, k, 1, 1, 0.0D, 0.0D
								,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(k == 1 ? 12 : 6, 12, 0, 12), 0, 0));
					}
					
					JButton okButton = new JButton("OK");
					// The OK button goes in row classType.size(), one below the last checkbox row.
					mainPanel.add(okButton, new GridBagConstraints(0, classType.size(), 1, 1, 1.0D, 1.0D
							,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(12, 6, 6, 6), 0, 0));
					
					okButton.addActionListener(e3 -> {
						if (subclasschanged) {
							subClassList = new ArrayList<String>();
							// The filter is rebuilt from the panel's checkboxes in panel order;
							// the OK button is skipped by the instanceof test.
							for (int k = 0; k < mainPanel.getComponentCount(); k++)
								if (mainPanel.getComponent(k) instanceof JCheckBox) {
									JCheckBox box = (JCheckBox)mainPanel.getComponent(k);
									if (box.isSelected())
										subClassList.add(box.getText());
								}
							dlg.dispose();

							new ProgressManagerImpl() {
								@Override
								public Object doWork() {
									doUpdateLocal(this);
									return null;
								}
							}.invokeLater();
						} else
							dlg.dispose();
					});
					// Reset after the boxes are built, so only the user's toggles in this dialog
					// count as a change.
					subclasschanged = false;

					dlg.pack();
					dlg.setLocationRelativeTo(IniManager.getMainFrame());
					dlg.setVisible(true);
				});
				
				popupMenu.add(item);
			}
		}
	}
	
	public List<AbstractMDAModel> buildModelList() {
		ArrayList<AbstractMDAModel> models = new ArrayList<>();
		buildModelList(models, this);
		return models;
	}
	
	/**
	 * Walks the tree depth first and collects only non-container models; it recurses into every
	 * child, including summaries and nested containers, so models inside nested containers are
	 * listed too.
	 */
	public void buildModelList(List<AbstractMDAModel> list, DataTreeInterface treeNode) {
		for (int i = 0; i < treeNode.getTreeNodeCount(); i++) {
			DataTreeInterface childNode = treeNode.getTreeNodeAt(i);
			
			if (childNode instanceof AbstractMDAModel && !((AbstractMDAModel)childNode).isModelContainer())
				list.add((AbstractMDAModel) childNode);
			
			buildModelList(list, childNode);
		}
	}
	
	@Override
	public boolean calcModel(ProgressManager manager, int nrCPUs) {
		for (int i = 0; i < getTreeNodeCount(); i++)
			if (getTreeNodeAt(i) instanceof AbstractMDAModel) {
				AbstractMDAModel model = (AbstractMDAModel)getTreeNodeAt(i);
				if (!model.isExternal()) {
					// The progress range is reset for each child to its iteration limit times the
					// CPU count before that child calculates.
					manager.setMaximumAndReset(model.getNitmax() * nrCPUs);
					model.calcModel(manager, nrCPUs);
				}
			}
		
		finishCalculation(manager);
		return true;
	}
	
	@Override
	public AbstractPrediction createPredictionLocal(ProgressManager manager, DataSet predSet, Properties properties) {
		// Predictions are built by each child model; the container itself returns no prediction
		// object.
		for (int i = 0; i < getTreeNodeCount(); i++)
			if (getTreeNodeAt(i) instanceof AbstractMDAModel) {
				AbstractMDAModel model = (AbstractMDAModel)getTreeNodeAt(i);
				model.createPredictionLocal(manager, predSet, properties);
			}
		
		return null;
	}
	
	@Override
	public AbstractDataMatrix getMatrixByName(String name) {
		AbstractDataMatrix matrix = super.getMatrixByName(name);
		if (matrix != null)
			return matrix;
		else {
			// Names not found by the superclass are looked up among the children of the node named
			// "explainedvariances".
			DataTreeInterface treeNode = getNodeByName("explainedvariances");
			if (treeNode instanceof DataTreeClass) {
				treeNode = ((DataTreeClass)treeNode).getNodeByName(name);
				if (treeNode instanceof AbstractDataMatrix)
					return (AbstractDataMatrix)treeNode;
			}
			
			return null;
		}
	}
	
	@Override
	public AbstractTModel createTableModel() {
		List<AbstractMDAModel> modelList = buildModelList();
		if (!modelList.isEmpty())
			return new AnalysTableModel(modelList);
		return null;
	}
	
	public void finishCalculation(ProgressManager manager) {
	}
	
	@Override
	public Object[] getChildren(boolean showExtractedModels) {
		ArrayList<AbstractModel> nodes = new ArrayList<>();
		
		// Only model children are returned, so the summary container is not shown as a child.
		for (int i = 0; i < getTreeNodeCount(); i++)
			if (getTreeNodeAt(i) instanceof AbstractMDAModel) //only include submodels
				nodes.add((AbstractMDAModel)getTreeNodeAt(i));
		
		return nodes.toArray();
	}
	
	@Override
	public String getClassName() {
		return className;
	}
	
	@Override
	public String[] getComponentNamesLocal() {
		return null;
	}
	
	@Override
	public ImageIcon getIcon(byte size) {
		return null;
	}
	
	@Override
	public String getInformation() {
		StringBuilder builder = new StringBuilder(420);
		builder.append("<HTML><BODY>");
		builder.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
		
		builder.append("<TR><TD>Model:</TD><TD>").append(getModelName()).append("</TD></TR>");
		if (getCase() != null)
			builder.append("<tr><td></td><td>").append(getCase()).append("</td></tr>");
		
		builder.append("<TR><TD>DataSet:</TD><TD>")
			   .append(getTreeParent() != null ? (Object) getTreeParent() : "N/A")
			   .append("</TD></TR>");
		
		builder.append("</TABLE></BODY></HTML>");
		return builder.toString();
	}
	
	public InnerColumnClass getInnerColumnClass() {
		return getClassByName(className);
	}
	
	/**
	 * Counts only AbstractModel children, so the summary container does not shift the index; an
	 * index past the last model returns null.
	 */
	public AbstractModel getModelAt(int index) {
		int count = 0;
		
		for (int i = 0; i < getTreeNodeCount(); i++)
			if (getTreeNodeAt(i) instanceof AbstractModel) {
				if (index == count++)
					return (AbstractModel)getTreeNodeAt(i);
			}
		
		return null;
	}
	
	public int getModelCount() {
		int count = 0;
		
		for (int i = 0; i < getTreeNodeCount(); i++)
			if (getTreeNodeAt(i) instanceof AbstractModel)
				count++;
		
		return count;
	}
	
	@Override
	public String getModelName() {
		return "Model Container";
	}
	
	public ModelContainerSummary getQ2Y_CUM_Summary() {
		return q2Y_CUM_Summary;
	}
	
	public ModelContainerSummary getSSX_CUM_Summary() {
		return sSX_CUM_Summary;
	}
	
	@Override
	public AbstractModel getSubModel(Double index) {
		// The index is 1-based: 1.0 maps to getModelAt(0), and fractions are truncated by
		// intValue.
		return getModelAt(index.intValue() - 1);
	}
	
	@Override
	public AbstractModel getSubModel(String name) {
		for (int i = 0; i < getTreeNodeCount(); i++) {
			DataTreeInterface node = getTreeNodeAt(i);
			// Name comparison ignores case and checks only direct children.
			if (node instanceof AbstractModel && node.toString().equalsIgnoreCase(name))
				return (AbstractModel) node;
		}
		
		return null;
	}
	
	@Override
	public byte getTreeType() {
		return 8;
	}
	
	@Override
	public Object getValueAt(int index) {
		if (index == 0)
			return this;
		
		return "";
	}
	
	/**
	 * Returns an array of length n + 1. A matching row holds the number of excluded rows before
	 * it, and a non-matching row holds -1. The last entry is the total excluded. For example, with
	 * class values 1, 2, 1, 1 and nominalValue 1, the result is 0, -1, 1, 1, 1.
	 */
	public int[] getXindxByClass(AbstractDataMatrix obsMatrix, InnerColumnClass classColumn, int nominalValue) {
		int[] indxVector = new int[obsMatrix.getN() + 1];
		int count = 0;
		// Row i is looked up in the class column through the matrix row reference nrefs[i].
		int[] nrefs = obsMatrix.getNref();
		int n = obsMatrix.getN();
		
		for (int i = 0; i < n; i++) {
			if (classColumn.getValueShort(nrefs[i]) == nominalValue)
				indxVector[i] = count;
			else {
				indxVector[i] = -1;
				count++;
			}
		}
		
		indxVector[indxVector.length - 1] = count; //store nr of excluded elements in last entry
		return indxVector;
	}
	
	@Override
	public MVmatrix getXMatrix() {
		return null;
	}
	
	@Override
	public int getYindex() {
		return Yindex;
	}
	
	@Override
	public MVmatrix getYMatrix() {
		return null;
	}
	
	@Override
	public boolean isModelContainer() {
		return true;
	}
	
	@Override
	public boolean isNode() {
		return true;
	}
	
	@Override
	public boolean isReduced() {
		// Delegates to the reference model, which may come from a sibling container when this one
		// has no models yet.
		AbstractMDAModel model = getReferenceModel(true);
		if (model != null)
			return model.isReduced();
		return false;
	}
	
	@Override
	public boolean isUnfolded() {
		// The first model child decides; the children are assumed to share the same setting.
		for (int i = 0; i < getTreeNodeCount(); i++)
			if (getTreeNodeAt(i) instanceof AbstractMDAModel)
				 return ((AbstractMDAModel)getTreeNodeAt(i)).isUnfolded();
		
		return false;
	}
	
	@Override
	public Object[] list(String kind)  {
		if (kind.equalsIgnoreCase("model")) {
			return buildModelList().toArray();
		} else
			return super.list(kind);
	}
	
	@Override
	public void modelChanged(AbstractModel model) {
		// Tells both explained-variance summaries to refresh after the set of submodels changes.
		sSX_CUM_Summary.triggerEvent(new DataMatrixEvent(this, sSX_CUM_Summary));
		q2Y_CUM_Summary.triggerEvent(new DataMatrixEvent(this, q2Y_CUM_Summary));
	}
	
	@Override
	public void removeModelListener(ModelListener listener) {
		super.removeModelListener(listener);
		
		for (int i = 0; i < getTreeNodeCount(); i++)
			if (getTreeNodeAt(i) instanceof AbstractMDAModel)
				((AbstractMDAModel)getTreeNodeAt(i)).removeModelListener(listener);
	}
	
	@Override
	public boolean supportPrediction() {
		return false;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(super.toString());
		
		// Single-Y containers show " (Single Y, class)", and class-only containers show " (class)"
		// or " (No class)". Nested per-Y containers, with Yindex 0 or more, add nothing because
		// their name is already the Y column.
		if (isSingleY)
			builder.append(" (Single Y").append(className != null ? ", " + className : "").append(")");
		else if (Yindex < 0)
			builder.append(" (").append(className != null ? className : "No class").append(")");
		
		return builder.toString();
	}
	
	/**
	 * When srcModel is null, a PLS model is built for single Y and a PCA model otherwise, using
	 * the given xindx and this container's own calcPred. The new model then serves as its own source for the
	 * cross-validation copy.
	 */
	protected AbstractMDAModel createDefaultModel(ProgressManager manager, AbstractMDAModel srcModel, int[] xindx, int Yindex) throws Exception {
		AbstractMDAModel newModel = null;
		// A copy of srcModel's kind is made for the new rows and Y column, keeping srcModel's
		// calcPred.
		if (srcModel != null)
			newModel = srcModel.createModel(manager, dataSet, xindx, Yindex >= 0 ? ModelHelper.createYindx(dataSet, Yindex) : null, srcModel.calcPred);
		else {
			if (isSingleY)
				newModel = new PLSModel(manager, dataSet, xindx, Yindex >= 0 ? ModelHelper.createYindx(dataSet, Yindex) : null, calcPred);
			else
				newModel = new PCAModel(manager, dataSet, xindx, calcPred, true);
			
			srcModel = newModel;
		}

		//copy crossvalidation setting
		if (srcModel instanceof CrossvalidationModel) {
			CrossvalidationModel src = (CrossvalidationModel)srcModel;
			CrossvalidationModel dest = (CrossvalidationModel)newModel;
			
			dest.nr_groups = src.nr_groups;
			dest.calc_ci = src.calc_ci;
			dest.setType(src.isTypeFull());
			
			// The index vector is cloned so the new model does not share the source's
			// cross-validation group vector.
			if (src.indxVector != null)
				dest.indxVector = (Vector)src.indxVector.clone();
		}
			
		return newModel;
	}
	
	@Override
	protected AbstractMDAModel createModel(ProgressManager manager, DataSet obsSet, int[] indxVector, int[] yIndx, boolean doPredictions) throws Exception {
		return null;
	}
	
	@Override
	protected synchronized void doUpdateLocal(ProgressManager manager) {
		// Without a data set there is nothing to split, so the children stay untouched.
		if (dataSet == null)
			return;
		
		HashMap<Object, AbstractMDAModel> map = new HashMap<>();
		
		//map existing models by key
		for (int i = 0; i < getTreeNodeCount(); i++) {
			DataTreeInterface child = getTreeNodeAt(i);
			if (child instanceof AbstractMDAModel) {
				AbstractMDAModel model = (AbstractMDAModel)child;
				
				if (!model.isExternal()) {
					// Existing models are keyed by their real Y index in single-Y mode and by name
					// otherwise, matching how the loops below look them up. External models are
					// left out, so they are never reused or removed here.
					Object key = isSingleY ? model.getRealYindex() : model.toString();
					
					if (map.containsKey(key)) {
						// A duplicate key is stored under a unique dummy key and hidden, so the
						// removal loop below discards it.
						map.put("$$Dummy_Key" + i, model);
						model.setVisibleInTree(false);
					} else
						map.put(key, model);
				}
			}
		}

		if (isSingleY) { //update from y-index
			// Non-varying columns are excluded first, so the Y columns iterated below are those
			// left in matrix 2.
			dataSet.excludeNonVarying(manager, true);
			
			AbstractDataMatrix obsMatrix = dataSet.getMatrix(2);
			for (int ik = 0; ik < obsMatrix.getK(); ik++) {
				int[] krefs = obsMatrix.getKref();
				// Column ik is mapped through the column references when present; for example,
				// krefs 0, 2, 5 make column 1 use key 2. Without references the key is ik itself.
				int kindx = krefs != null && ik < krefs.length ? krefs[ik] : ik;

				AbstractMDAModel model = map.get(kindx);
				String partName = obsMatrix.getColumnDescription(ik, 0);
				// A model is reused only if both its Y key and its name still match the column;
				// otherwise a new model is created and the old one stays in the map for removal.
				if (model != null && partName.equals(model.toString())) {
					model.setYindx(ModelHelper.createYindx(dataSet, ik));
					model.doUpdateLocal(manager);
					map.remove(kindx);
				} else
					model = createModel(manager, null, ik); //create new model
				
				if (model != null) {
					model.setName(partName);
					triggerPropertyEvent(new DataTreeEvent(this, model, partName));
					model.setVisibleInTree(true);
				}
			}
		} else if (className != null) {
			InnerColumnClass classColumn = getInnerColumnClass();
			
			// Class membership is read through matrix 0, whereas Y columns above come from matrix
			// 2.
			AbstractDataMatrix obsMatrix = dataSet.getMatrix(0);
			ClassTypes classType = classColumn.getObject();
			for (int ik = 1; ik < classType.size(); ik++) {
				if (subClassList != null && !subClassList.contains(classType.getTypeDescription(ik)))
					continue;
				
				int[] xindx = getXindxByClass(obsMatrix, classColumn, ik);
				// The last entry of xindx counts excluded rows, so a model is built only when at
				// least one row belongs to this class value.
				if (xindx[xindx.length - 1] < xindx.length - 1) { //check available elements
					String key = classType.getTypeDescription(ik);
					
					AbstractMDAModel model = map.get(key);
					if (model != null) {
						model.setXindx(xindx);
						
						// In a nested per-Y container, each class model is pointed at that
						// container's Y column.
						if (Yindex >= 0)
							model.setYindx(ModelHelper.createYindx(dataSet, Yindex));
						
						model.doUpdateLocal(manager);
						map.remove(key);
					} else
						model = createModel(manager, xindx, Yindex);
					
					if (model != null) {
						model.setName(key);
						triggerPropertyEvent(new DataTreeEvent(this, model, name));
						model.setVisibleInTree(true);
					}
				}
			}
		}
		
		//remove unused models
		for (Map.Entry<Object, AbstractMDAModel> entry : map.entrySet()) {
			AbstractMDAModel model = entry.getValue();
			model.cleanUp();
			removeTreeNode(model);
		}
		
		finishCalculation(manager);
		modelChanged(this);
		
		purgeSignal();
	}
	
	@Override
	protected void removeComponentLocal(int citr) throws Exception {
		// Removes the component from every non-external child; nested containers pass the call on
		// to their own models.
		for (int i = 0; i < getTreeNodeCount(); i++)
			if (getTreeNodeAt(i) instanceof AbstractMDAModel) {
				AbstractMDAModel model = (AbstractMDAModel)getTreeNodeAt(i);
				if (!model.isExternal())
					model.removeComponentLocal(citr);
			}
	}
	
	@Override
	protected void SaveModel(RandomOutputStream os) throws IOException {
		os.writePropertyBoolean("singeY", isSingleY);
		os.writePropertyStringUTF("className", className);
		os.writePropertyInt("Yindex", Yindex);
		
		// The summaries are written as nodes so the stream constructor can resolve them instead of
		// recreating them.
		os.writePropertyNode("sCS", sSX_CUM_Summary);
		os.writePropertyNode("qCS", q2Y_CUM_Summary);
	}
	
	@Override
	protected boolean supportInterface(DataTreeInterface node, SaveType type) {
		// For a save type that is not complete, any MDA model node is accepted, or any node that
		// some child model accepts; otherwise the superclass decides.
		if (!type.isComplete()) {
			if (node instanceof AbstractMDAModel) //same type = true
				return true;
			else { //look for modelcontainer/model children
				for (int i = 0; i < getTreeNodeCount(); i++) 
					if (getTreeNodeAt(i) instanceof AbstractMDAModel) 
						if (((AbstractMDAModel)getTreeNodeAt(i)).supportInterface(node, type))
							return true;
			}
		}
		
		return super.supportInterface(node, type);
	}
	
	private AbstractMDAModel createModel(ProgressManager manager, int[] indxVector, int yIndex) {
		try {
			// Single Y combined with a class column gives one nested container per Y column, which
			// then splits that column's data by class in its own doUpdateLocal.
			if (isSingleY && className != null) {
				AbstractDataMatrix matrix = dataSet.getMatrix(2);
				
				ModelContainer modelGroup = new ModelContainer(dataSet, matrix.getColumnDescription(yIndex, 0), className, yIndex);
				addTreeNode(modelGroup);
				modelGroup.doUpdateLocal(manager);
				
				return null; //models are part of model group
			}
			
			// The new model copies the kind and cross-validation settings of the reference model
			// when one exists, and is calculated with a fixed count of 3 CPUs before being added.
			AbstractMDAModel model = createDefaultModel(manager, getReferenceModel(true), indxVector, yIndex);
			model.beginCalculations();
			model.calcModel(manager, 3);
			model.endCalculations();
			
			addTreeNode(model);
			return model;
		} catch (Exception e) {
			// A failed creation is logged and reported, and null is returned, so the update loop
			// skips that key.
			ErrorHandler.logAndReportException(e);
		}
		
		return null;
	}
	
	private void createSummary() {
		DataContainer container = new DataContainer("Explained variances", (byte)-1);
		addTreeNode(container);
		
		sSX_CUM_Summary = new ModelContainerSummary(this, 0);
		container.addTreeNode(sSX_CUM_Summary);
		
		q2Y_CUM_Summary = new ModelContainerSummary(this, 1);
		container.addTreeNode(q2Y_CUM_Summary);
	}
	
	/**
	 * Returns the first model child. If there is none and up is true, it asks only the first
	 * ModelContainer among the parent's children, which may be this container, and that call does
	 * not climb further.
	 */
	private AbstractMDAModel getReferenceModel(boolean up) {
		for (int i = 0; i < getTreeNodeCount(); i++)
			if (getTreeNodeAt(i) instanceof AbstractMDAModel)
				return (AbstractMDAModel)getTreeNodeAt(i);
		
		if (up && getTreeParent() instanceof ModelContainer) {
			ModelContainer parentContainer = (ModelContainer)getTreeParent();
			for (int i = 0; i < parentContainer.getTreeNodeCount(); i++)
				if (parentContainer.getTreeNodeAt(i) instanceof ModelContainer)
					return ((ModelContainer)parentContainer.getTreeNodeAt(i)).getReferenceModel(false);
		}
		
		return null;
	}
	
	private void hideModels() {
		for (AbstractMDAModel model : buildModelList())
			model.setVisibleInTree(false);
	}
}
