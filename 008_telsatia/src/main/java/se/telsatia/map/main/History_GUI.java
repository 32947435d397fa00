/*
 * History pane that shows the processes applied to a data set through a HistoryScrollPane. The
 * pane is created when the field is initialised and is passed to the project's data tree manager
 * in the constructor. Save writes a History_GUI block holding the title and then appends the
 * scroll pane's own properties after that block. The loading constructor reads them back in the
 * same order.
 */
package se.telsatia.map.main;

import java.awt.BorderLayout;
import java.awt.Point;
import java.io.IOException;
import java.util.Vector;

import javax.help.CSH;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.scrollabledesktop.BaseInternalFrame;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.datasetcontainer.AbstractDataNode;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.history.HistoryScrollPane;

/**
 *
 * The History_GUI class remember every process that has been applied to a data set
 *
 */
public class History_GUI extends AbstractMainGUI {
	/**
	 * Created before the constructor body runs, so jbInit and the data tree manager both get the
	 * same instance.
	 */
	HistoryScrollPane historyScrollPane = new HistoryScrollPane(this);

	public History_GUI(Project_GUI project_GUI, CMenu menu) {
		super(project_GUI, "History Gui", menu);
		project_GUI.setHistory_GUI(this);
		try {
			jbInit();
		} catch (Exception e) {
			ErrorHandler.logAndShowEvinceErrorDialogForException(e);
		}
		CSH.setHelpIDString(this, "evinceHistoryLayout");
		// Registers the scroll pane after jbInit has placed it in the centre panel.
		project_GUI.dataTreeManager.setHistory(historyScrollPane);
	}

	/**
	 * For loading
	 */
	public History_GUI(RandomInputStream raFile, Project_GUI project_GUI, CMenu menu) throws IOException {
		this(project_GUI, menu);
		MapProperty prop = raFile.readProperties("History_GUI");
		// The title is optional, and a missing block leaves the default text that jbInit set.
		if ((prop != null) && prop.hasProperty("title")) {
			northTitle.setText(prop.getLVStringUTF());
		}
		// Read after the block because Save writes these properties after endProperty.
		historyScrollPane.LoadProperties(raFile);
	}

	@Override
	public JPopupMenu createPopupMenu(Point p, Object source, boolean addSMILabel) {
		JPopupMenu pop = new JPopupMenu();

		return pop;
	}

	@Override
	public void DataTreeSelected(DataTreeInterface newDataTree) {
	}

	/**
	 * The script text comes straight from the history scroll pane.
	 */
	public String generateScript() {
		return historyScrollPane.generateScript();
	}

	@Override
	public String getGUI_Name() {
		return "History";
	}

	/**
	 * Returns the root node of the project, or null if there is no project
	 */
	public AbstractDataNode getRootNode() {
		if (project_GUI != null)
			return project_GUI.getRootNode();
		else
			return null;
	}

	@Override
	public JComponent getSettingsPanel() {
		return null;
	}

	@Override
	public void getToolbars(Vector tbs) {
		// no special toolbar
	}

	/**
	 * Used only in graph gui
	 */
	public void PurgeSignal() {
	}

	@Override
	public void Save(RandomOutputStream raFile) throws java.io.IOException {
		raFile.beginProperty("History_GUI");
		raFile.writePropertyStringUTF("title", northTitle.getText());
		raFile.endProperty();
		// Written outside the History_GUI block, so the loading constructor reads it after
		// readProperties.
		historyScrollPane.SaveProperties(raFile);
	}

	public void SaveCML(RandomOutputStream raFile) throws java.io.IOException {
	}

	@Override
	public void selectedFrameUpdated(BaseInternalFrame e) {
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
	}

	private void jbInit() throws Exception {
		northTitle.setText("History");
		northTitle.setIcon(AbstractPaint.createIcon(11));

		northTitle.addToolbar(historyScrollPane.getToolbar());

		// The history list fills the centre of the pane, below the title bar that holds its
		// toolbar.
		centerPanel.add(historyScrollPane, BorderLayout.CENTER);
	}
}
