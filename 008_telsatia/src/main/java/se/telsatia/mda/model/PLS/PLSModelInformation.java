/*
 * Information window for PLS models that adds a licensed Validate button for a permutation test.
 * validatePLS gets the responses and the permutation count from ValidatePLSDialog, attaches a
 * fresh "Validation" node, and queues a worker. For each response, the worker refits a PLSModel on
 * shuffled copies and records the correlation with the original plus two fit statistics.
 * generateValidationPlot then charts them. vplsd carries the dialog from the click to the worker,
 * which cleans it up.
 */
package se.telsatia.mda.model.PLS;

import java.util.LinkedList;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractMVmatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.model.modelgenerator.AbstractModelInfo;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.LeafList;
import se.telsatia.map.plot.axisplot.PlotAxisLayerPanel;
import se.telsatia.map.plot.axisplot.plot2D.scatter.Scatter2D;
import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;
import se.telsatia.map.register.RegisterKeyManager;
import se.telsatia.mda.model.AbstractMDAContainerWindow;
import se.telsatia.mda.model.AbstractMDAModel;
import se.telsatia.mda.model.PLSDA.PLSDAModelInfo;

public class PLSModelInformation extends AbstractMDAContainerWindow {

	/**
	 * Each of the nrPermu rows is a random permutation of 0..n-1, drawn uniformly from the
	 * remaining indices; for example, n = 3 may give {2, 0, 1}. Each row empties the list, so it
	 * is refilled per row. The clock seed gives new shuffles on each run.
	 */
	private static int[][] generatePerm(int nrPermu, int n) {
		int[][] p = new int[nrPermu][n];

		LinkedList<Integer> list = new LinkedList<Integer>();
		Random rand = new Random(System.currentTimeMillis());
		for (int ir = 0; ir < nrPermu; ir++) {

			for (int i = 0; i < n; i++)
				list.add(i);

			int i = 0;
			while (!list.isEmpty()) {
				int pi = Math.abs(rand.nextInt() % list.size());
				p[ir][i++] = list.get(pi);
				list.remove(pi);
			}
		}
		return p;
	}

	private final JButton buttonValidatePLS = new JButton("Validate");
	private ValidatePLSDialog vplsd;

	public PLSModelInformation(Case component, DataContainer treeDataSet) {
		super("PLS-Models", component, PLSModel.getComponentNames(), treeDataSet);
		informationToolbar.addSeparator();

		if (RegisterKeyManager.isTelsatiaLicense()) {
			informationToolbar.add(buttonValidatePLS);
		}
		buttonValidatePLS.setToolTipText("Validate the current PLS Model");
		buttonValidatePLS.addActionListener(e -> validatePLS());
	}

	@Override
	public AbstractModelInfo createModelInfo() {
		return new PLSModelInfo();
	}

	@Override
	public boolean supportInfo(AbstractModelInfo mi) {
		return mi instanceof PLSModelInfo || mi instanceof PLSDAModelInfo;
	}

	public void validatePLS() {
		final AbstractMDAModel model = (AbstractMDAModel) currentInformation;
		if (model == null)
			return;

		vplsd = new ValidatePLSDialog(model.getYMatrix());

		if (vplsd.showModal()) {
			// Any earlier "Validation" node is cleaned up before a new empty one is attached for
			// this run.
			for (int i = model.getTreeNodeCount() - 1; i >= 0; i--) {
				DataTreeInterface sub = model.getTreeNodeAt(i);
				if (sub.toString().equals("Validation"))
					sub.cleanUp();
			}
			final DataContainer vcomp = new DataContainer("Validation", (byte) -1);
			model.addTreeNode(vcomp);

			// The work runs in doWork, posted with invokeLater, with the new container passed as
			// arguments[0].
			ProgressManager vProgressManager = new ProgressManagerImpl() {

				@Override
				public Object doWork() {
					DataContainer vcomp = (DataContainer) arguments[0];

					try {
						AbstractMDAModel model = (AbstractMDAModel) currentInformation;
						
						DataSet ds = (DataSet) model.getTreeParent();

						// x and y are taken with the model's index arrays and given the model's
						// own transformations, so the refits see data prepared like the original
						// fit.
						MVmatrix x = ds.getMatrix(0).subMatrix(model.getXindx(), null);
						MVmatrix y = ds.getMatrix(2).subMatrix(model.getXindx(), model.getYindx());
						model.getXMatrix().applyTransformations(x, null);
						AbstractMVmatrix yo = model.getYMatrix();
						yo.applyTransformations(y, null);

						int nrPermu = vplsd.getNrPerm();
						int[] yindex = vplsd.getYindex();

						// create all perm indexes before the loop
						int nitmax = model.getResults().getRound();
						int row = y.getN();
						// The shuffles are drawn once and reused for every selected response.
						int[][] p = generatePerm(nrPermu, row);
						for (int yi : yindex) {
							// mvy starts as a copy of column yi, including missing flags. The
							// refit is built on it once, and each permutation rewrites mvy in
							// place.
							MVmatrix mvy = new MVmatrix(row, 1);
                            for (int j = 0; j < y.getN(); j++)
                                mvy.setValue(j, 0, y.getValue(j, yi), y.isMissing(j, yi));

							// TODO: Should we exlcude missing values for Y in
							// the AbstractMVmatrix? If so, code below isn't valid.
							PLSModel mo = new PLSModel(ds, x, mvy);
							mo.setCrossvalidation((byte) 1, 7, null, false);

							// Each result matrix has nrPermu + 1 rows: one per permutation, plus a
							// last row for the original model.
							MVmatrix mo_vs = new MVmatrix(nrPermu + 1, 1, yo
									.getColumnDescription(yi, 0));
							MVmatrix mo_cv = new MVmatrix(nrPermu + 1, 1,
									"SSY_CV_var_cum");
							MVmatrix mo_y = new MVmatrix(nrPermu + 1, 1,
									"SSY_var_cum");

							int s = setGroupMaximumAndReset(nrPermu);
							setMaximumAndReset(mo.getNitmax() * nitmax * nrPermu);

							for (int i = 0; i < nrPermu; i++) {
								for (int j = 0; j < y.getN(); j++) {
                                    // Row j's value moves to row p[i][j]. Since p[i] is a
                                    // permutation, every row is rewritten, so no value from the
                                    // previous shuffle survives.
                                    mvy.setValue(p[i][j], 0, y.getValue(j, yi), y.isMissing(j, yi));
								}

								// correlation between the original and the permuted response
								double syy = 0;
								double y1 = 0;
								double y2 = 0;
								double y12 = 0;
								double y22 = 0;
								for (int j = 0; j < y.getN(); j++) {
									double yvj = y.getValue(j, yi);
									double yvp = mvy.getValue(j, 0);

									y12 += yvj * yvj;
									y1 += yvj;

									syy += yvj * yvp;
									y2 += yvp;

									y22 += yvp * yvp;
								}
								// Absolute Pearson correlation from the running sums. For example,
								// y = 1, 2, 3 permuted to 3, 2, 1 gives |10 − 6·6/3| / √((14 −
								// 12)(14 − 12)) = 2/2 = 1. A constant response makes the
								// denominator zero.
								double mrc = Math.abs(syy - y1 * y2 / y
										.getN())
										/ Math
												.sqrt((y12 - y1 * y1 / y.getN())
														* (y22 - y2 * y2
																/ y.getN()));

								mo_vs.setValue(i, 0, mrc);

								// The refit's result entries 12 and 10 go into the CV and fit
								// matrices. The components are then removed so the next
								// permutation starts from none.
								mo.calcModel(this, "Permutation " + (i + 1)
										+ ": ", nitmax);
								PLSModel.PLSresults mor = (PLSModel.PLSresults) mo.getResults();

								mo_cv.setValue(i, 0, mor.getMR()[12].getLastScalar());
								mo_y.setValue(i, 0, mor.getMR()[10].getLastScalar());

								mo.removeAllComp(this);

								incStepGroup(s);
							}

							// The last row is the original model: a correlation of 1.0 with
							// itself, and its own entries 12 and 10.
							PLSModel.PLSresults mor = (PLSModel.PLSresults) model.getResults();
							double syy = mor.getMR()[12].getLastScalar();
                            double y1 = mor.getMR()[10].getLastScalar();

							// Set original
							mo_vs.setValue(nrPermu, 0, 1.0);
							mo_cv.setValue(nrPermu, 0, syy);
							mo_y.setValue(nrPermu, 0, y1);

							// show result
							vcomp.addTreeNode(mo_vs);
							vcomp.addTreeNode(mo_cv);
							vcomp.addTreeNode(mo_y);
							mo.cleanUp();
							mvy.cleanUp();

							setInfoText("Creating validation plot");
							generateValidationPlot(mo_vs, mo_cv, mo_y);
						}

						project_GUI.updateDataTree(model);

						x.cleanUp();
						y.cleanUp();
					} catch (Exception e) {
						ErrorHandler.logAndShowEvinceErrorDialogForException(e);
					}

					// The dialog is cleaned up here because the worker reads its selections after
					// validatePLS has returned.
					if (vplsd != null) {
						vplsd.cleanUp();
						vplsd = null;
					}

					return null;
				}

			};
			vProgressManager.setArguments(new Object[] { vcomp });
			SwingUtilities.invokeLater(vProgressManager);
		} else {
			// On cancel no worker runs, so the dialog is released at once.
			vplsd.cleanUp();
			vplsd = null;
		}

	}

	@Override
	protected String getModeltype() {
		return "PLS";
	}

	/**
	 * Plots correlation on the x axis against the CV and fit statistics as two layers. The last
	 * point of each layer, the original model, gets an "Original" sub-layer with its own shape.
	 */
	private void generateValidationPlot(MVmatrix mo_vs, MVmatrix mo_cv, MVmatrix mo_y) {
		Plot_GUI plot_gui = getProject_GUI().getPlot_GUI();
		AbstractMDAModel model = (AbstractMDAModel) currentInformation;

		PlotInit plotInit = new PlotInit(mo_vs);
		plotInit.autoCreateLayer = false;
		plotInit.title = "Validation Model\n$model ($matrix)";
		// Permutation count is rows minus the original row, so 51 rows give "50 permutations".
		plotInit.axislable[0] = (mo_vs.getN() - 1)
				+ " permutations, " + model.getResults().getRound()
				+ " components";
		plotInit.axislable[1] = "";

		Scatter2D mv = new Scatter2D(plot_gui, plotInit);

		PlotAxisLayerPanel axisLayerPanel = (PlotAxisLayerPanel) mv
				.getSettingsPanel();

		axisLayerPanel.setCreated(plot_gui, false);

		PlotInit init = new PlotInit(mo_vs);
		init.setMatrix(0, mo_vs);
		init.setMatrix(1, mo_cv);
		init.minmax[0][0] = 0.0;
		init.minmax[0][1] = 1.0;

		init.filterRoot = dataSetContainer;
		init.initshape = 4;
		init.initcolor = PerfectSpread.generateColor(0);
		AbstractAxisLayer mailmodel1 = axisLayerPanel.addLayer(true, init, mo_cv.toString());

		LeafList subleaflist = mailmodel1.getSubList(mo_vs.getN() - 1,
				mo_vs.getN() - 1);
		init.initshape = 9;
		AbstractAxisLayer orginalmodel1 = mailmodel1.createSubLayer(subleaflist, 1, init);

		axisLayerPanel.addSubLayer(mailmodel1, orginalmodel1, true, true);
		orginalmodel1.setLayerName("Original");

		PlotInit init2 = new PlotInit(null);
		init2.setMatrix(0, mo_vs);
		init2.setMatrix(1, mo_y);
		init.minmax[0][0] = 0.0;
		init.minmax[0][1] = 1.0;

		init2.filterRoot = dataSetContainer;
		init2.initshape = 3;
		init2.initcolor = PerfectSpread.generateColor(2);
		AbstractAxisLayer mailmodel2 = axisLayerPanel.addLayer(true, init2, mo_y.toString());

		subleaflist = mailmodel2.getSubList(mo_vs.getN() - 1, mo_vs.getN() - 1);
		init2.initshape = 8;
		AbstractAxisLayer orginalmodel2 = mailmodel2.createSubLayer(subleaflist, 1, init2);
		axisLayerPanel.addSubLayer(mailmodel2, orginalmodel2, true, true);
		orginalmodel2.setLayerName("Original");

		plot_gui.addWindow(mv, false);
	}

}
