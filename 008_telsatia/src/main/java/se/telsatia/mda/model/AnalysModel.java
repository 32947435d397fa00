package se.telsatia.mda.model;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;

import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.Threader;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.data.datasettable.DataSetTableInfo;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeClass;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.dataset.event.DataSetEvent;
import se.telsatia.map.datasetcontainer.dataset.event.DataSetListener;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.AbstractMVmatrix;
import se.telsatia.map.datasetcontainer.matrix.DataTypeInterface;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransform;
import se.telsatia.map.main.Data_GUI;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractModelResults;
import se.telsatia.map.model.output.OutputClass;
import se.telsatia.map.model.output.OutputDialog;
import se.telsatia.map.register.RegisterKeyManager;
import se.telsatia.mda.model.SIMCA.SIMCAModel;

/**
 * Defines general stuff of an model that build on the NIPALS algorithm 
 */
public abstract class AnalysModel extends AbstractModel implements DataTreeExtLibInterface, DataTypeInterface {
	
	protected static final int NITMAX = 200;
	protected int minNK;
	protected ModelMatrix[] mr;
	protected AbstractMDAResults res;
	
	
		/**
	 * Shared columnMV method which is needed in several places.
	 * @param matrix	Matrix from which to use K-contributions
	 * @param p			Vector index containing weights
	 * @param vDotV		Points towards present dotProduct, but then from a
	 *			previous calculation
	 * @param t			Vector index, gets values from matrix.
	 */
	protected static final void nipalsColMv( final AbstractDataMatrix matrix, final	DenseVector p, final double vDotV, final DenseVector t) {
		// Only K, N and the arrays are taken from the matrix. The loop reads p and writes t in
		// place, so t must already hold the unnormalised column sums and have length K.
		int K = matrix.getK();
		int N = matrix.getN();
		final double[] pd = p.getData();
		final double[] td = t.getData();
		final boolean[][] mis = matrix.getMissingMatrix();
		final int[] missing = matrix.getMissingCountForColumns(true);
	  
		new Threader()
		{
			@Override
			protected void doOp(boolean parallell, int k1, int k2)
			{
				// Each column k in [k1, k2) is written by exactly one call, so the parallel ranges
				// never write the same entry of td.
				for (int k = k1;k < k2;k++) {
					// A column with no missing cells is divided by the full-length dot product
					// vDotV that the caller supplied.
					if (missing[k] == 0) {		//No missing data problem
						td[k] /= vDotV;
					} else { //we have missing values
						// With missing cells, only the rows present in column k count toward the
						// norm. Example: p = (1, 2, 2) with row 1 missing gives 1 + 4 = 5 instead
						// of 9.
						double nmDotp = 0;
						for (int n = 0; n < N; n++) { 
							if (!mis[n][k]) { 
								double pDat = pd[n];
								nmDotp += pDat * pDat; 
							}
						}
						// If every present row has a zero weight, the sum is exactly zero. vDotV
						// is used then so the division never goes by zero.
						if (Double.compare(nmDotp,0) == 0) {
							td[k] /= vDotV;		//we keep the last valid value...
						} else {
							td[k] /= nmDotp;
						}
					}
				} 
			}
		}.execute(K);
	}
	
	
	/**
	 * Shared rowMV method which is needed in several places.
	 * @param matrix	Matrix from which to use N-contributions
	 * @param p			Vector index containing weights
         * @param vDotV	Points towards present dotProduct, but then from a
         *				previous calculation
         * @param t		Vector index, gets values from matrix.
    */
	public static final void nipalsRowMv( final AbstractDataMatrix matrix, final DenseVector p, final double vDotV, final DenseVector t) {
		// This is the row counterpart of nipalsColMv. t must have length N and already hold the
		// raw row sums. p holds one weight per column.
		int K = matrix.getK();
		int N = matrix.getN();
		final double[] pd = p.getData();
		final double[] td = t.getData();
		final boolean[][] mis = matrix.getMissingMatrix();
		final int[] missing = matrix.getMissingCountForRows(true);

		new Threader()
		{
			@Override
			protected void doOp(boolean parallell, int n1, int n2)
			{
				// Each thread owns the rows in [n1, n2), so writes to td never overlap between
				// threads.
				for (int n = n1;n < n2;n++) {
					if (missing[n] == 0) {		//No missing data problem
						td[n] /= vDotV;
					} else { //we have missing values
						// Only the columns present in row n count toward the squared norm of p, so
						// a row with gaps is not scaled down by weights it never used.
						double nmDotp = 0;
						boolean[] mn = mis[n];
						for (int k = 0; k < K; k++) { 
							if (!mn[k]) { 
								double pDat = pd[k];
								nmDotp += pDat * pDat; 
							}
						}
						// An all-zero partial norm falls back to vDotV. Dividing by it would give
						// infinity or NaN.
						if (Double.compare(nmDotp,0) == 0) {
							td[n] /= vDotV;		//we keep the last valid value...
						} else {
							td[n] /= nmDotp;
						}
					}
				} 
			}
		}.execute(N);
	}
	
	
	private class ModelListener implements DataSetListener {
		@Override
		public void dataSetChanged(DataSetEvent e) {
			// Changes to the data set only act once getDatasetchanged() reports pending changes.
			if (AnalysModel.this.getDatasetchanged()) { 
				// A model under a ModelContainer is not marked as changed here. Only its container
				// table is refreshed.
				if (!(AnalysModel.this.getTreeParent() instanceof ModelContainer)) {
					AnalysModel.this.setChanged(e.getProgressManager());
				}		
				// -1 asks the container window to refresh without naming one model property.
				AnalysModel.this.updateModelContainer((byte) -1);
			}
		}

		@Override
		public void dataSetPurged(DataSetEvent e) {
			AnalysModel.this.setChanged(e.getProgressManager());
		}

		@Override
		public void eventFinished(DataTreeEvent e) {
		}

		@Override
		public void nodeReplaced(DataTreeEvent e) {
			AnalysModel.this.setChanged(e.getProgressManager());
		}

		@Override
		public void propertyChanged(DataTreeEvent e) {
		}
	}

	protected ModelListener modelListener = new ModelListener();
	protected int[] Xindx, Yindx;
	protected boolean calcPred = false;
	
	protected AbstractMVmatrix X, Y;
	protected DataContainer transformedContainer = new DataContainer("Transformed X and Y", 
		(byte) 6, false);
	
	/**
	 * Returns the referenced column of Y when Y has exactly one variable,
	 * otherwise the result of getYindex().
	 * @return Index of the Y variable
	 */
	public int getRealYindex() {
	  // With exactly one referenced Y column, the column index in the source data is returned, not
	  // the position inside Yindx.
	  if (Y != null && Y.getKref() != null && Y.getKref().length == 1) {
	    return Y.getKref()[0];
	  }
	  return getYindex();
	}

	public void addRemoveAddComponentPopupMenu(JPopupMenu menu) {
		ImageIcon icon = new ImageIcon(Main_GUI.class.getResource("gif/compplus.gif"));
		CMenuItem addItem = new CMenuItem("Add One Component", icon) {
			public void actionPerformed(ActionEvent e)
			{
				historyManager.postEdit(new ComponentHistoryNode(null,
				  +1));
			}
		};
		addItem.setEnabled(canAddComponent());
		menu.add(addItem);
		
		ImageIcon icon2 = new ImageIcon(Main_GUI.class.getResource("gif/compminus.gif"));
		CMenuItem removeItem = new CMenuItem("Remove One Component", icon2) {
			public void actionPerformed(ActionEvent e) {
				historyManager.postEdit(new ComponentHistoryNode(null,
				  -1));
			}
		};
		removeItem.setEnabled(canRemoveComponent());
		menu.add(removeItem);
		
		CMenuItem setItem = new CMenuItem("Set Component", true) {
			public void actionPerformed(ActionEvent e) {
				String val;
				val = JOptionPane.showInputDialog(IniManager.getMainFrame(),
                                "Set number of components", String.valueOf(res.getRound()));
				if (val != null) {
					try {
						// The typed value is capped at the largest allowed component count. It is
						// then posted as a difference from the current count, so the history node
						// adds or removes that many. A value below zero is clamped later by
						// changeComponent.
						int nc = Math.min(Integer.parseInt(val), getMaxComponentCount());
						historyManager.postEdit(new ComponentHistoryNode(null, 
							  nc - res.getRound()));
					} catch (NumberFormatException ex) {
						String temp = "\"" + val + "\" is an illigal number";
						JOptionPane.showConfirmDialog(IniManager.getMainFrame(), temp, "Illigal number",
											JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
					}
				}
			}
		};
		setItem.setEnabled(!isProtected());
		menu.add(setItem);

		menu.addSeparator();
		CMenu viewMenu = new CMenu("Flip Component", true);
		// There is one entry per existing component. The label is 1-based, while the stored object
		// is the 0-based index passed to flipComponent.
		for (int i=0; i < res.getRound(); i++) {
			CMenuItem item = new CMenuItem(String.valueOf(i + 1)) {
				public void actionPerformed(ActionEvent e) {
					int c = ((Integer) getObject()).intValue();
					res.flipComponent(c);
				}
			};
			item.setObject(Integer.valueOf(i));
			viewMenu.add(item);
		}
		menu.add(viewMenu);
	}
	
	
	@Override
	public void addToPopupMenu(Project_GUI gui, JPopupMenu menu) {
		if (gui != null) {
			super.addToPopupMenu(gui, menu);
			if (dataSet != null) {
				CMenuItem viewItem = new CMenuItem(gui.getData_GUI(), DataSet.icon);
				viewItem.setText("View DataSet");
				viewItem.addActionListener(e -> {
					Data_GUI dataGui = (Data_GUI) ((CMenuItem) e.getSource()).getObject();
					DataSetTableInfo info = new DataSetTableInfo();
					dataGui.createWindowFromWizard(dataSet, info);
				});
				menu.add(viewItem);
				
				ImageIcon icon = new ImageIcon(Main_GUI.class.getResource("gif/update.png"));
				CMenuItem applyItem = new CMenuItem("Apply DataSet Changes", icon) {
					public void actionPerformed(ActionEvent e) {
						AnalysModel.this.setChanged();
						dataSet.checkApplyChangesNeeded();
					}
				};
				applyItem.setEnabled(getDatasetchanged());
				menu.add(applyItem);
			}
			if (supportPrediction()) {
				menu.addSeparator();
				CMenuItem predItem = new CMenuItem(true);
				predItem.setText("Predict Data from File");
				predItem.addActionListener(e -> createPredictionOnFile(gui));
				menu.add(predItem);
			}
		}
		// This does not depend on gui, so the component items are added even without a project
		// window, as long as a data set exists.
		if (dataSet != null && !isModelContainer()) {
			menu.addSeparator();
			addRemoveAddComponentPopupMenu(menu);
		}
		if (!isModelContainer() && RegisterKeyManager.isTelsatiaDevelopmentLicense()) {
			CMenuItem outputItem = new CMenuItem("Show output dialog", true);
			outputItem.addActionListener(e -> {
				OutputDialog.showDialog(IniManager.getMainFrame(), this);
				dataTreeManager.updateHistory();
			});
			menu.add(outputItem);
		}
	}
	
	
	public void applyTransformationX(AbstractDataMatrix m) {
		if (X != null) {
			X.applyTransformations(m, null, false);
		}
	}

	public void applyTransformationY(AbstractDataMatrix m) {
		if (Y != null) {
			Y.applyTransformations(m, null, false);
		}
	}

	
	public abstract boolean calcModel(ProgressManager  aProgress, int nrOfRoundsToBuild);
	
	
	public boolean canAddComponent() {
		// res must exist, and the current round count must stay below min(N, K) of X.
		return !isProtected() && res != null && res.getRound() < getMaxComponentCount();
	}

	public boolean canRemoveComponent() {
		return !isProtected() && hasComponents();
	}

	
	/**
	 * nc is a signed change in the number of components, not a target count.
	 */
	public void changeComponent(ProgressManager  pm, int nc) {
		int oc = res.getRound();
		int nrOfRem = oc + nc;
		// A removal larger than the current count is clamped so that the model ends with zero
		// components.
		if (nrOfRem < 0) {
			nc = -oc;
			nrOfRem = 0;
		}
		if (nc == 0) { 
		  return; // empty method call
		}
		try {
	    beginUpdateRecursive();
			beginCalculations();
			if (nc > 0) { // add new components
				if (pm != null) {
					// The progress maximum allows up to NITMAX iterations for each new component.
					pm.setMaximumAndReset(nc * NITMAX);
				}
				calcModel(pm, nc);
			} else { // remove components
				// Components are removed from the last one backwards, down to index nrOfRem. Each
				// removal first updates predictions, then drops the component and its results row,
				// so all three stay the same length.
				for (int i = res.getRound() - 1; i >= nrOfRem; i--) {
				  if (calcPred) {
				    calcPrediction(pm, false, true);
				  }				
					removeComponentLocal(i);
					res.removeLastRow();
				}
			}
			// Calculations and updates end before the SIMCA parent, the listeners and the
			// container table are told, so they see the finished state.
			endCalculations();
	    endUpdateRecursive();
      checkForSimcaPrediction(pm);
			modelChanged(this);
			updateModelContainer((byte) 3);
			// Only a removal sends a purge to the project.
			if (nc < 0) {
				Project_GUI proj = getProject_GUI();
				if (proj != null)
				{
					proj.purgeSignal();
				}
			}
		} catch (Exception e) {
			ErrorHandler.logAndShowEvinceErrorDialogForException(e);
		}		
	}
	
	
	public void checkForSimcaPrediction(ProgressManager pm) {
    // If SIMCA is the parent, let it finish its prediction for the changed component count.
    if (getTreeParent() instanceof SIMCAModel) {
      try {
        SIMCAModel model = (SIMCAModel) getTreeParent();
        model.finishPrediction(pm);
      } catch (Exception e) {
        ErrorHandler.logAndReportException(e);
      }
    }
	}
	
	
	@Override
	public Case getCase() {
		if (dataSet == null) {
			return super.getCase();
		}
		return dataSet.getCase();
	}
	
	public InnerColumnClass getClassByName(String name) {
		if (dataSet != null) {
		  try {
		    return dataSet.getCategory(name);
		  } catch (Exception e) {
		    ErrorHandler.logAndReportException(e);
		  }
		}
		return null;
	}
	
	public abstract String[] getComponentNamesLocal();
	
	@Override
	public ExtClassLoader.LicenseLibrary getLibrary() {
		return ExtClassLoader.LicenseLibrary.MDA;
	}

	
	public AnalysPredictionNode getLocalPredictionNode() {
		for (int i = 0; i < getTreeNodeCount(); i++) {
			if (getTreeNodeAt(i) instanceof AnalysPredictionNode) {
				return (AnalysPredictionNode) getTreeNodeAt(i);
			}
		}
		return null;
	}
	
	public AbstractDataMatrix getMatrixByName(String name) {
    // Model matrices are matched first and without regard to case. Then tree children are
    // searched, and last the transformed container, so a model matrix hides a child with the same
    // name.
    if (mr != null) {
      for (ModelMatrix m : mr) {
        if (m != null && m.toString().equalsIgnoreCase(name)) {
          return m;
        }
      }
    }
		DataTreeInterface temp = getNodeByName(name);
  	if (temp instanceof AbstractDataMatrix) {
  		return (AbstractDataMatrix) temp;
    }
		if (transformedContainer != null) {
			temp = transformedContainer.getNodeByName(name);
			if (temp instanceof AbstractDataMatrix) {
				return (AbstractDataMatrix) temp;
			}
    }
		return null;
	}

	/**
	 * Gets the highest number of components for this model.
	 * @return 0 if there is no X matrix, otherwise the smaller of N and K of X
	 */
	public int getMaxComponentCount() {
		if (X == null) {
		  return 0;
		}
		// For example, an X with 10 rows and 4 columns allows at most 4 components.
		return Math.min(X.getN(), X.getK());
	}
	
	
	public int getNitmax() {
		return NITMAX;
	}
	
	
	@Override
	public byte getNodeType() {
		return 5;
	}
	

	@Override
	public AbstractModelResults getResults() {
		return res;
	}
		
	
	public String getWhatIsHappenIfDelete() {
		return "What is happening if delete";
	}
	
	
	public int[] getXindx() {
		return Xindx;
	}
	
	
	public abstract AbstractMVmatrix getXMatrix();
	
	/**
	 * @return Index of first variable in the Y matrix, -1 if no variables
	 */
	public int getYindex() {
	  if (Yindx != null) {
	    for (int i=0; i < Yindx.length; i++) {
	      // An entry of -1 marks an unused position. The position, not the stored value, is
	      // returned.
	      if (Yindx[i] != -1) {
	        return i;
	      }
	    }
    }
    return -1;		
	}

	@Override
	public int[] getYindx() {
		return Yindx;
	}
	
	public abstract AbstractMVmatrix getYMatrix();
	
	
	
	/**
	 * Checks if the model has at least 1 round.
	 * @return true if it has components otherwise false
	 */
	public boolean hasComponents() {
		return res != null && res.hasRounds();
	}
	
	@Override
	public void modelChanged(AbstractModel ab) {
		super.modelChanged(ab);
		DataTreeInterface parent = ab.getTreeParent();
		if (parent instanceof ModelContainer) {
			((ModelContainer) parent).modelChanged(ab);
		}
	}
	
	
	
	
	
	/**
	 * @param x DenseMatrix with original x for prediction 
	 * @param kref Indices of the x variables that should be used
	 */
	public void reverseTransformationsX(DenseMatrix x, int[] kref, boolean messagesOk) {
		// The temporary matrix limits the reverse transform to the columns in kref. It is cleaned
		// up at once.
		MVmatrix mdatX = new MVmatrix(x, true);
		mdatX.setKref(kref);
		X.reverseTransformations(mdatX, null, messagesOk);   
		mdatX.cleanUp();
	}


	/**
	 * @param y DenseMatrix with original Y for prediction 
	 * @param kref Number of y variables and the index that should be used
	 */
	public void reverseTransformationsY(DenseMatrix y, int[] kref, boolean messagesOk) {
		MVmatrix mdatY = new MVmatrix(y, true);
		mdatY.setKref(kref);
		// Unlike the X version, Y is reversed inside a calculation block on the temporary matrix.
		mdatY.beginCalculations();
		Y.reverseTransformations(mdatY, null, messagesOk);   
		mdatY.endCalculations();
		mdatY.cleanUp();
	}


	/**
	 * Save all attributes.
	 *	 
	 * @param out RandomOutputStream to stream saved data to
	 * @exception IOException If I/O error occurs
	 */
	@Override
	public void SavePropertyLocal(RandomOutputStream out) throws IOException {
		super.SavePropertyLocal(out);
		// The properties are written before the subtype's SaveModel data. A reader must expect the
		// same order.
		out.writePropertyInt("minNK", minNK);
		out.writePropertyIntArray("Xindx", Xindx);
		out.writePropertyIntArray("Yindx", Yindx);
		out.writePropertyBoolean("calcPred", calcPred);
		out.writePropertyNode("trfC", transformedContainer);
		SaveModel(out);
	}
	
	  
	@Override  
	public void setTreeParent(DataTreeInterface parent) {  
	  // Parents other than a DataSet or a ModelContainer are ignored, and the tree parent stays as
	  // it was.
	  if (parent instanceof DataSet) {
	    dataSet = (DataSet) parent;
	    super.setTreeParent(parent);
	  } else if (parent instanceof ModelContainer) {
      super.setTreeParent(parent);
	  }
	}
	
	public void setXindx(int[] indx) {
		Xindx = indx;
	}
		
	
	public void setYindx(int[] indx) {
		Yindx = indx;
	}
	
	
	public void updateModelContainer(byte propertyOfModel) {
		Project_GUI proj = getProject_GUI();
		// The container window is looked up twice. Nothing is updated without a project or an open
		// window.
		if (proj != null && proj.getModel_GUI().getContainerWindow(this) != null) {
			proj.getModel_GUI().getContainerWindow(this).updateTable(this, propertyOfModel);
		}
	}
	
	
	/**
	 * Default method for calculation of predictions on all local and external prediction nodes.
	 * 
   * @param update Calculate one prediction if true, otherwise remove one prediction
   * @param finish Finish the predictions
   * @throws Exception
	 */
  protected void calcPrediction(ProgressManager pm, boolean update, boolean finish) throws Exception {
    List<AnalysPredictionNode> aplList = getAllPredictionNodes();
    for (AnalysPredictionNode t : aplList) {
      // Nodes that cannot calculate are skipped completely, including the finish step.
      if (t.canCalculate()) {
        if (update) {
          t.calcOnePrediction(pm);
        } else {
          t.removeOnePrediction();
        }
        if (finish) {
          t.finishPrediction(pm);
        }
      }
    }
  }
	
	protected void cleanUpChild() {
		super.cleanUpChild();
		mr = null; 
		if (res != null) {
			res.cleanUp();
			res = null;
		}
		if (dataSet != null) {
			// The listener is detached from matrices 0 and 2 and from the data set before the
			// references are dropped, so later data events do not reach a model that has been
			// cleaned up.
			AbstractDataMatrix x = dataSet.getMatrix(0);
			if (x != null) {
				x.removeDataTreeChangeListener(modelListener);	
			}
			x = dataSet.getMatrix(2);
			if (x != null) {
				x.removeDataTreeChangeListener(modelListener);	
			}
			dataSet.removeDataTreeChangeListener(modelListener);
			dataSet = null;
		}
		modelListener = null;
		Xindx = null;
		Yindx = null;
		if (X != null) {
			X.cleanUp();;
			X = null;
		}
		if (Y != null) {
			Y.cleanUp();;
			Y = null;
		}
		transformedContainer = null;
	}
	
	
	/**
	 * This method can be overridden if only some extra variables need to be reset before
	 * model calculations. Otherwise use resetModel(ProgressBar) to reset.  
	 */
	protected synchronized void	doUpdateLocal(ProgressManager aProgress) {
		if (res == null) {
			return;
		}
		try {
      beginUpdateRecursive();
      // The component count is recorded before the reset, so that the same number of components
      // can be rebuilt afterwards.
      int rounds = res.getRound();			
			try {
				// If resetModel returns false, the update is ended and nothing is recalculated. If
				// it throws ModelException, the error is reported and the recalculation still goes
				// on.
				if (!resetModel(aProgress)) {
				  endUpdateRecursive();
					return;
				}
			} catch (ModelException e) {
			  ErrorHandler.logAndReportException(e);
			}

			resetCrossvalidation();
			List<AnalysPredictionNode> others = getAllPredictionNodes();
			for (AnalysPredictionNode n : others) {
				n.resetPrediction();
			}
			beginCalculations();
			// Variables may have been removed, so the results are cut down to the new maximum when
			// it is lower. calcModel is still asked for the old count of rounds.
			int newRounds = getMaxComponentCount(); // it's possible that variables have been removed
			if (newRounds < rounds) {
				res.setSize(newRounds);
			}
			calcModel(aProgress, rounds);
			endCalculations();
      endUpdateRecursive();
			if (dataTreeManager != null) {
				dataTreeManager.updateHistory();
			}						
		} catch (Exception e) {
			ErrorHandler.logAndShowEvinceErrorDialogForException(e);
		}
	}	
	
	
	/**
	 * Gets all local and external predictions nodes.
	 * @return A list of all AnalysPredictionNode children
	 */
	protected List<AnalysPredictionNode> getAllPredictionNodes() {
		List<AnalysPredictionNode> aplList = new ArrayList<AnalysPredictionNode>();
		addAllPredictionNodes(aplList, this);
		DataContainer c = getExternalPredictions();
		if (c != null) {
			addAllPredictionNodes(aplList, c);
		}
		return aplList;
	}
	
	
	private void addAllPredictionNodes(List<AnalysPredictionNode> list, DataTreeInterface node) {
		// Only direct children are collected. Prediction nodes nested deeper are not found.
		for (int i = 0; i < node.getTreeNodeCount(); i++) {
			DataTreeInterface temp = node.getTreeNodeAt(i);
			if (temp instanceof AnalysPredictionNode) {
				list.add((AnalysPredictionNode) temp);
			}
		}
	}
	
	
	protected abstract void removeComponentLocal(int indx) throws Exception;
	
	
	/**
	 * Local method for reseting the subtype specific crossvalidation information.
	 */
	protected void resetCrossvalidation() {
	}
	
	
	/**
	 * Reset the model. Set minimum size of all AbstractModelResults, reset X and Y etc.
	 * 
	 * @param aProgress
	 * @throws Exception
	 */
	protected abstract boolean	resetModel(ProgressManager aProgress) throws Exception;
	

	/**
	 * @param treeParent Node that will be saved
	 * @param out RandomOutputStream to stream saved data to
	 * @param usePos Referens for all saved position
	 * @param saveType Type of save; residual matrices are replaced by empty matrices when not complete
	 * @exception IOException If I/O error occurs
	 */
	@Override
	protected void saveModel(DataTreeInterface treeParent, RandomOutputStream out,
	                                  int usePos, SaveType saveType) throws IOException {
	  // In an incomplete save, an Xres or Yres matrix is replaced by an empty 0 by 0 matrix with
	  // the same name and ID. Its children and its row and column descriptions are moved over, so
	  // the tree structure is kept without the residual values.
	  if (!saveType.isComplete() && (treeParent.toString().equals("Xres") ||
	                                 treeParent.toString().equals("Yres"))) {
	    AbstractDataMatrix m = (AbstractDataMatrix) treeParent;
	    MVmatrix temp = new MVmatrix(0, 0, m.toString());
	    temp.setVisibleInTree(false);
      temp.setID(((DataTreeClass) treeParent).getID());
      int count = treeParent.getTreeNodeCount();
      for (int i=0; i < count; i++) {
        temp.add(treeParent.getTreeNodeAt(i));
      }
      // A description that is already a child is not added a second time.
      if (m.getRowDescription() != null && !temp.contains(m.getRowDescription())) {
        temp.add(m.getRowDescription());
      }
      if (m.getColumnDescription() != null && !temp.contains(m.getColumnDescription())) {
        temp.add(m.getColumnDescription());
      }
      treeParent = temp;
	  }
	  super.saveModel(treeParent, out, usePos, saveType);
	}
	
	
	protected abstract void SaveModel(RandomOutputStream out) throws IOException;
	
	
	/**
	 * @param pm The progressbar to be used
	 * @param isProt If the new protected state is protected
	 */
	@Override
	protected void setProtectedLocal(ProgressManager  pm, boolean isProt) {
		// Removing protection marks the model as changed. Setting protection does nothing here.
		if (!isProt) {
			setChanged(pm);
		}
	}
	
	
	@Override
	protected boolean supportInterface(DataTreeInterface dti, AbstractModel.SaveType saveType) {
	  // In an incomplete save, only containers, transforms, descriptions, output, matrices under
	  // transforms or model matrices, column type 4 model matrices, and X and Y are kept.
	  // Everything else is left out.
	  if (!saveType.isComplete()) {
	    if (dti instanceof DataContainer && (dti.toString().equals("Explained variances") ||
	                                         dti.toString().equals("Output Container")) ||
	        dti instanceof AbstractDataTransform || dti instanceof Description) {
	      return true;
	    } else if (dti instanceof OutputClass ||
	               (dti instanceof AbstractDataMatrix && 
	                     ((AbstractDataMatrix) dti).getTreeParent() instanceof AbstractDataTransform)) {
	      return true;
	    } else if (dti instanceof AbstractDataMatrix && ((AbstractDataMatrix) dti).getTreeParent() instanceof ModelMatrix) {
        return true;
      } else if (dti instanceof ModelMatrix && ((ModelMatrix) dti).getColumnType() == 4) {
        return true;
      } else if (dti.equals(X) || dti.equals(Y)) {
        return true;
      }
      return false;
	  } else {
	    return super.supportInterface(dti, saveType);
	  }
	}
}
