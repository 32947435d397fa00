/*
 * Replaces groups of observations with the per-column average of each group, or, on the variable
 * path, runs of consecutive included columns with per-row averages. applyTransformationLocal reads
 * group type, size and category from its SettingsPanel, works out how many output rows or columns
 * there are, fills a description per group, and then averages in parallel with Threader, each
 * worker owning a disjoint range of columns (observation path) or rows (variable path). Settings
 * reach the panel from the wizard through setSettingsPanel, from a stream, from a cloned transform
 * or from script properties, and SaveProperty writes them back.
 */
package se.telsatia.map.datasetcontainer.transform.reduce;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.IOException;
import java.util.Properties;

import javax.swing.SwingUtilities;

import no.uib.cipr.matrix.Matrix;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.Threader;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransform;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.main.script.ScriptHelper;

/**
 * Reduce data to average of defined size. 
 *
 */
public class ReduceToAverage extends AbstractDataTransform {
	private SettingsPanel settingsPanel = new SettingsPanel(this);
	/**
	 * Fold width from FoldMatrix, set only for row and column grouping and read by the workers to
	 * place each row.
	 */
	private int foldN;
	public ReduceToAverage(AbstractDataInfo icb, boolean isObservation) {
		super(icb, isObservation);
	}
	public ReduceToAverage(RandomInputStream rin, MapProperty p) throws IOException {
		super(rin, p);
		settingsPanel.LoadProperty(rin, p);
	}
	/**
	 * Copies the source transform's choices with panel events switched off so these set calls fire
	 * none; the earlier event state is restored afterwards.
	 */
	public ReduceToAverage(Transformations tree, AbstractDataTransform icb) {
		super(tree, icb);
		if (icb instanceof ReduceToAverage) {
			SettingsPanel sp = ((ReduceToAverage)icb).settingsPanel;
			boolean tmp = settingsPanel.getDoEvent();
			settingsPanel.setDoEvent(false);
			settingsPanel.setGroupType(sp.getGroupType());
			settingsPanel.setGroupSize(sp.getGroupSize());
			settingsPanel.setSelectedClass(sp.getSelectedClass());
			settingsPanel.setDoEvent(tmp);
		}
	}
	/**
	 * When true, the single-group case with no missing cells goes through fastRowAverage; it
	 * starts false.
	 */
	public boolean calcFastAverage = false; 
	public AbstractDataMatrix applyTransformationLocal(AbstractDataMatrix wS, Matrix copy, ProgressManager pm) throws Exception {
		int groupSize = settingsPanel.getGroupSize();
		int n = wS.getN();
		int k = wS.getK();
		int[] Nref = wS.getNref();
		wS.beginCalculations();
		int count = 1;
		// group types: 0 all, 1 fixed size, 2 category, 3 by row, 4 by column
		byte groupType = settingsPanel.getGroupType();
		InnerColumnClass icc = settingsPanel.getSelectedClass();
		if (groupType == 1) {
			int realN = 0;
			for (int no = 0; no < (isObs ? n : k); no++) {
				if (isIncluded(no)) {
					realN++;
				}
			}
			// Only included rows (columns in the variable path) count. For example, 7 included
			// rows with group size 3 give ceil(7/3) = 3 groups, the last holding one row.
			count = (int)Math.ceil((double)realN/(double)groupSize);
		} else if (groupType == 2) {
			// One output row per category value of the selected class column.
			count = icc.getObject().size();
		} else if (groupType == 3 || groupType == 4) {
			// FoldMatrix is built only to read the folded shape and fold width, then released.
			FoldMatrix fm = new FoldMatrix(wS);
			if (groupType == 3) {
				count = fm.getN(); 
			} else {
				count = fm.getK(); 
			}
			foldN = fm.getFoldN();
			fm.cleanUp();
		}
		final String[] descr = new String[count];
		if (groupType == 0) {
			descr[0] = "Average all";
		} else if (groupType == 2) {
			ClassTypes icct = icc.getObject();
			for (int i = 0; i < icct.size(); i++) {
				descr[i] = "Avg (" + icct.getTypeDescription(i) + ")";
			}
		} else if (groupType == 3 || groupType == 4) {
			String t = groupType == 3 ? "row" : "column";
			for (int i = 0; i < count; i++) {
				descr[i] = "Avg (" + t + ": " + (i+1) + ")";
			}
		}
		final InnerColumnBoolean icBool = (InnerColumnBoolean)ic;
		// Per-column, per-group count of values actually added; indexed by column first, so each
		// worker only touches the entries for its own columns.
		final int[][] caseCount = new int[k][count];
		final int gS = groupSize;
		if (isObs) {
			createResults(count, k);
			results.beginCalculations();
			final int tcount = count;
			final boolean hasMissing = wS.hasMissing();
			final Matrix iresults = results.getInternalMatrixPublic(); 
			if (calcFastAverage && !hasMissing && groupType == 0 && tcount == 1) {
				fastRowAverage(n, k, icBool, wS);
			} else {
				Threader th = new Threader() {
					protected void doOp(boolean hasPoolTh, int from, int to) {
						for (int j = from; j < to; j++) {
							int curCount = 0;
							int curGroup = 0;
							for (int i = 0; i < n; i++) {
								// Only rows the include column marks true are used; with no
								// include column nothing is added and every group ends up flagged
								// below.
								if (icBool != null && icBool.getValueBool(i)) {
									curCount++;
									if (!hasMissing || !wS.isMissing(i, j)) {
										double v = wS.getValue(i, j);
										if (groupType == 2) {
											// Nref maps the working row to its index in the class
											// column, so the category is read from the matching
											// row.
											curGroup = icc.getValueShort(Nref != null ? Nref[i]: i);
										} else if (hasPoolTh && groupType == 1) {
											// Only when hasPoolTh is set, each fixed-size group
											// gets its label from a row's description; later rows
											// overwrite earlier ones, so the last non-missing row
											// of the group names it.
											descr[curGroup] = "Avg (" + wS.getRowDescription(i, 0) + ")";
										} else if (groupType == 3) {
											// Example with foldN 4: row 9 lands in group 9 % 4 = 1
											// for row grouping and 9 / 4 = 2 for column grouping.
											curGroup = i % foldN;
										} else if (groupType == 4) {
											curGroup = i/foldN;
										}
										iresults.add(curGroup, j, v);
										caseCount[j][curGroup]++;
									}
									// curCount counts every included row, missing or not, so fixed
									// groups are cut by position: with size 3, included rows 1 to
									// 3 go to group 0 and rows 4 to 6 to group 1.
									if (groupType == 1) {
										if (curCount >= gS) {
											curGroup++;
											curCount = 0;
										}
									}
								}
							}
							// Sums become means by dividing by the non-missing count; a group with
							// no values, such as a category absent from this column, is written as
							// 0 with the flag set.
							for (int o = 0; o < tcount; o++) {
								if (caseCount[j][o] == 0) {
									results.setValue(o, j, 0, true);
								} else {
									iresults.set(o, j, iresults.get(o, j)/caseCount[j][o]);
								}
							}
						}
					}
				};
				th.execute(k);
			}
			setObsDescription(results, descr);
		} else {
			// The variable path keeps n rows and averages over columns; each worker handles one
			// row range.
			createResults(n, count);
			results.beginCalculations();
			Threader th = new Threader() {
				protected void doOp(boolean hasPoolTh, int from, int to) {
					for (int i = from; i < to; i++) {
						int curCount = 0;
						int curMissing = 0;
						int curGroup = 0;
						double curSum = 0;
						// Groups are counted over all columns of this worker's rows, so each
						// output cell is written by one worker only.
						for (int j = 0; j < k; j++) {
							// Missing cells still count toward curCount, so group boundaries
							// follow the positions of included columns; only the divisor leaves
							// them out.
							if (icBool.getValueBool(j)) {
								if (wS.isMissing(i, j)) {
									curMissing++;
								}
								curSum += wS.getValue(i, j);
								curCount++;
								// The first included column of each group supplies its label, and
								// only on the hasPoolTh call.
								if (hasPoolTh && descr[curGroup] == null) {
									descr[curGroup] = wS.getColumnDescription(j, 0) + " - Avg";
								}
							} else {
								continue;
							}
						
							// Example with group size 3 and 8 included columns: groups 0 and 1
							// close here after three columns each, and the last two columns are
							// left for the trailing write below.
							if (curCount >= gS) {
								if (curCount == curMissing) {
									results.setValue(i, curGroup, 0, true);
								} else {
									results.setValue(i, curGroup, curSum/(curCount-curMissing));
								}
								curGroup++;
								curCount = 0;
								curSum = 0;
								curMissing = 0;
							}
						}
						// Writes the last, partial group; nothing remains to write when the
						// included columns divide evenly by the group size.
						if (curCount > 0) {
							if (curCount == curMissing) {
								results.setValue(i, curGroup, 0, true);
							} else {
								results.setValue(i, curGroup, curSum/(curCount-curMissing));
							}
						}
					}
				}
			};
			th.execute(n);

			setVarDescription(results, descr);
		}
		results.endCalculations();
		wS.endCalculations();
		return results;
	}
	public AbstractTransform<Boolean> cloneThis(Transformations tree) {
		return new ReduceToAverage(tree, this);
	}
	public String getName() {
		return "Reduce to Average";
	}
	public String getShortName() {
		return "Reduce";
	}
	public AbstractTransform.Type getTransformationType() {
		return AbstractTransform.Type.localAdd;
	}
	public byte getTreeType() {
		return 12;
	}
	public boolean isObservation() {
		return !isObs;
	}
	public void SaveProperty(RandomOutputStream rou) throws IOException {
		super.SaveProperty(rou);
		settingsPanel.SaveProperty(rou);
	}
	/**
	 * Script keys grouptype, category and groupsize are applied in that order, each only if
	 * present; a null property set is handed to the parent instead.
	 */
	public void setExtraArgument(Properties prop) {
		if (prop != null) {
			if (ScriptHelper.hasKey(prop, "grouptype")) {
				settingsPanel.setGroupType(ScriptHelper.getProperty(prop, "grouptype"));
			}
			if (ScriptHelper.hasKey(prop, "category")) {
				settingsPanel.setCategory(ScriptHelper.getProperty(prop, "category"));
			}
			if (ScriptHelper.hasKey(prop, "groupsize")) {
				settingsPanel.setGroupSize(ScriptHelper.getPropertyInt(prop, "groupsize"));
			}
		} else {
			super.setExtraArgument(prop);
		}
	}
	/**
	 * Copies the wizard page's group type, size and category into this transform's own settings
	 * with panel events off, then restores the prior event state.
	 */
	public void setSettingsPanel(ReduceSettingsPanel rsp, AbstractDataMatrix mat) {
		boolean tmp = settingsPanel.getDoEvent();
    	settingsPanel.setDoEvent(false);
    	settingsPanel.setGroupType(rsp.getGroupType());
    	settingsPanel.setGroupSize(rsp.getGroupSize());
    	settingsPanel.setSelectedClass(rsp.getSelectedClass());
    	settingsPanel.setDoEvent(tmp);
	}
	public double transformValue(AbstractDataMatrix wS, int no, int k, int otherNo, int k2, double val) {
		return val;
	}
	/**
	 * After a run with a progress manager and category grouping, finishTransformation is queued on
	 * the Swing event thread rather than called from the caller's thread.
	 */
	public void workDone(ProgressManager pm) {
		super.workDone(pm);
		if (pm != null) {
			if (settingsPanel.getGroupType() == 2) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						settingsPanel.finishTransformation();
					}
				});
			}
		}
	}
	protected byte changeEffects() {
		return 6;
	}
	protected void cleanUpChild() {
		super.cleanUpChild();
		if (settingsPanel != null) {
			settingsPanel.cleanUp();
			settingsPanel = null;
		}
	}
	protected boolean hasResultMatrix() {
		return true;
	}
	protected void initiateGUILocal() {
		mainPanel.add(settingsPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0.1, 
	    		   GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
	    		   new Insets(5, 5, 5, 5), 0, 0));
	}
	protected void setIcDefault() {
		setIcDefault(false);
	}

	
	/**
	 * Fast path for one group with no missing cells: each worker sums the non-excluded rows of its
	 * columns into output row 0 and divides by their count, so included values 2, 4 and 6 give 12
	 * / 3 = 4. With no include column every row counts.
	 */
	private void fastRowAverage(final int n, final int k, final InnerColumnBoolean icBool, final AbstractDataMatrix wS) {
		final boolean[] excluded = new boolean[n];
		if (icBool != null) {
			for (int i = 0; i < n; i++) {
				excluded[i] = !icBool.getValueBool(i);
			}
		}
		final Matrix iresults = results.getInternalMatrixPublic(); 
		Threader th = new Threader() {
			protected void doOp(boolean hasPoolTh, int from, int to) {
				for (int j = from; j < to; j++) {
					int curCount = 0;
					for (int i = 0; i < n; i++) {
						if (! excluded[i]) {
							double v = wS.getValue(i, j);
							iresults.add(0, j, v);
							curCount++;
						}
					}
					// A column with no included rows is flagged instead of being divided by zero.
					if (curCount == 0) {
						results.setValue(0, j, 0, true);
					} else {
						iresults.set(0, j, iresults.get(0, j)/curCount);
					}
				}
			}
		};
		th.execute(k);
	}
}
