/*
 * Base for statistic objects that live in a data set's tree, act as script data and serve as model
 * tables. Its static part builds the "New Statistics" menu from the statistic infos that
 * StatisticGeneratorWizard finds, and it runs the wizard. When the user accepts and the chosen
 * info passes its check, the statistic is created under a progress manager and added to the data
 * set's statistic container. It is then shown in the project tree and handed to the info's script.
 * Each instance keeps its own model listener list and adds table, plot, delete and rename entries
 * to its right-click menu.
 */
package se.telsatia.map.statistic;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.wizard.AbstractWizardInfo;
import se.telsatia.map.common.wizard.WizardInfoInterface;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.data.modeltable.ModelTableInterface;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.AbstractScriptDataClass;
import se.telsatia.map.main.script.ScriptManager;
import se.telsatia.map.model.ModelListener;

public abstract class AbstractStatistic extends AbstractScriptDataClass implements ModelTableInterface {
	public static final ImageIcon statisticsIcon = AbstractPaint.createIcon(17);

	/**
	 * A non-null wizardInfo preselects that statistic type in the wizard. The wizard is cleaned up
	 * at the end whether the user accepted, cancelled or the check failed.
	 */
	public static void createWindowFromWizard(final DataSet dataSet, final WizardInfoInterface wizardInfo) {
		final StatisticGeneratorWizard statisticGeneratorWizard = new StatisticGeneratorWizard(null,
				dataSet.getStatisticContainer(), dataSet, (AbstractStatisticInfo) wizardInfo);

		if (statisticGeneratorWizard.executeWizard() == 1 && statisticGeneratorWizard
				.checkStatistic(dataSet)) {
			new ProgressManagerImpl() {
				@Override
				public Object doWork() {
					Object ret = null;

					try {
						final AbstractStatisticInfo wizInfo = statisticGeneratorWizard
								.getSelectedInfo();

						if (wizInfo != null) {
							//create the statistic
							final AbstractStatistic statistic = wizInfo
									.createStatistic(this, dataSet, null);

							//add the statistic to the dataset
							dataSet.getStatisticContainer().addTreeNode(statistic);
							//update the tree
							final Project_GUI project_GUI = dataSet
									.getProject_GUI();

							if (project_GUI != null) {
								project_GUI.updateDataTree(statistic);
							}

							//run any script
							final String script = wizInfo.getScript();

							// The script runs only when it is non-empty, with the new statistic
							// bound to the variable "statistic".
							if (script.length() > 0) {
								final ScriptManager scriptMan = new ScriptManager(
										null);
								scriptMan.addVariable(statistic, "statistic");
								scriptMan.evaluteScript (this, script);
							}
						}
					} catch (final Exception e) {
						// Any failure while creating, adding or scripting is logged and shown in a
						// dialog instead of leaving the work method.
						ErrorHandler.logAndShowEvinceErrorDialogForException (e);
					}

					return ret;
				}
			}.invokeNow();
		}

		statisticGeneratorWizard.cleanUp();
	}

	/**
	 * Returns null when no statistic info is found, so callers must handle a missing menu. Infos
	 * are collected without data filtering, and an info that does not support the data set appears
	 * disabled instead of hidden.
	 */
	public static CMenu getStatisticMenu(final DataSet dataSet) {
		final CMenu mainMenu = new CMenu("New Statistics", false);
		mainMenu.setIcon(statisticsIcon);

		final Vector<AbstractWizardInfo> stats = new Vector<AbstractWizardInfo>();
		StatisticGeneratorWizard.addExternStatistic(stats, dataSet, false);

		if (stats.isEmpty())
			return null;

		//only show wizard if there is more the 1 elements
		if (stats.size() > 1) {
			// The Wizard item passes no info, so the user picks the type inside the wizard.
			final CMenuItem wizard = new CMenuItem("Wizard", false);
			wizard.addActionListener((final ActionEvent e) -> createWindowFromWizard(dataSet, null));
			mainMenu.add(wizard);
			mainMenu.addSeparator();
		}

		for (int i = 0; i < stats.size(); i++) {
			final AbstractStatisticInfo wizInfo = (AbstractStatisticInfo) stats.elementAt(i);
			final CMenuItem newModel = new CMenuItem(wizInfo.toString(), false);
			// Each item captures its own wizInfo, so it opens the wizard preset to that statistic
			// type.
			newModel.addActionListener((final ActionEvent e) -> createWindowFromWizard(dataSet, wizInfo));
			newModel.setEnabled(wizInfo.supportData(dataSet));
			mainMenu.add(newModel);
		}

		return mainMenu;
	}

	/**
	 * Holds the listeners registered through addModelListener. Removal takes out one matching
	 * entry, so a listener added twice needs two removals.
	 */
	private final ArrayList<ModelListener> listeners = new ArrayList<ModelListener>();

	public AbstractStatistic() {
		super("Statistics");
	}

	public AbstractStatistic(final RandomInputStream in, final MapProperty prop) throws IOException {
		super(in, prop);
	}

	/** Add a model listener
	 *
	 * @param li
	 */
	@Override
	public void addModelListener(final ModelListener li) {
		listeners.add(li);
	}

	//********************************************************
	public void addToPopupMenu(final Project_GUI project_GUI, final JPopupMenu rightClickPopup) {
		// Without a project GUI nothing is added to the popup.
		if (project_GUI == null)
			return;

		rightClickPopup.add(project_GUI.getData_GUI().getTableMenu (this));
		rightClickPopup.add(project_GUI.getPlot_GUI().getPlotMenu (this));
		rightClickPopup.addSeparator();

		//delete
		CMenuItem action = new CMenuItem("Delete", new ImageIcon(Main_GUI.class.getResource("gif/delete.png"))) {
			@Override
            public void actionPerformed(final ActionEvent e) {
				final int selectedOption = JOptionPane.showConfirmDialog(IniManager.getMainFrame(),
						"Really delete \"" + AbstractStatistic.this + "\"?", "Really delete?",
						JOptionPane.OK_CANCEL_OPTION);

				if (selectedOption == JOptionPane.OK_OPTION) {
					// Deletion happens only after the user confirms with OK, and cleanUp runs
					// before the project is told to purge.
					AbstractStatistic.this.cleanUp();

					if (project_GUI != null)
						project_GUI.purgeSignal();
				}
			}
		};

		rightClickPopup.add(action);

		//rename
		action = new CMenuItem("Rename", true);
		action.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/rename.png")));
		action.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(final ActionEvent e1) {
				final String name = JOptionPane.showInputDialog(IniManager.getMainFrame(),
						"Enter the new name for the model:", AbstractStatistic.this
								.toString());

				// A cancelled dialog returns null and leaves the name unchanged, while an empty
				// entry is still applied. The DataTreeEvent carries the new name.
				if (name != null) {
					setName(name);
					triggerPropertyEvent(new DataTreeEvent(
							this, AbstractStatistic.this, name));
				}
			}
		});
		rightClickPopup.add(action);
	}

	/** Return icon of the statistic
	 *
	 * @return ImageIcon
	 */
	@Override
	public ImageIcon getIcon(final byte scale) {
		// The same icon is returned for every scale.
		return statisticsIcon;
	}

	/**
	 * Adds no local properties to the output stream.
	 */
	@Override
	protected void SavePropertyLocal(final RandomOutputStream out) throws IOException {
	}

	/** Remove a model listener
	 *
	 * @param li
	 */
	@Override
	public void removeModelListener(final ModelListener li) {
		listeners.remove(li);
	}
}
