/*
 * Shows, in a Swing table, the table model made by the window's data node when that node is a
 * ModelTableInterface. The window stays registered as that node's model listener until cleanup.
 * Both constructors end in initTable, which builds the table, takes the model from the node and
 * adds a mouse listener. Each mouse release asks the project to run an interaction from this
 * window, and prepareInteraction then hands the selected rows to the table model. Interactions
 * from other windows arrive through doInteraction, which lets the table model change the selection
 * while the interacting flag is set; the mouse listener checks that flag before it starts an
 * interaction.
 */
package se.telsatia.map.data.modeltable;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.data.AbstractTable;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.model.ModelListener;

/**
 * Table window that shows the table model of a model, statistic or other ModelTableInterface
 * node; selecting rows starts an interaction through the table model.
 */
public class ModelTable extends AbstractTable implements ModelListener {
	private JTable table;
	private AbstractTModel tableModel;
	private boolean interacting = false;

	public ModelTable(DataInit init) {
		super(init);
		initTable();
	}

	public ModelTable(RandomInputStream in, MapProperty map) throws IOException {
		super(in, map);
		initTable();
	}

	/**
	 * The node whose results the table shows.
	 */
	public ModelTableInterface getModelTable() {
		// Null when there is no node or the node is of another kind; then no table model is made
		// and the table stays empty.
		return dti instanceof ModelTableInterface ? (ModelTableInterface) dti : null;
	}

	public AbstractTModel getTableModel() {
		return tableModel;
	}

	/**
	 * With create, a cleared interaction array of the given tag and size is made for the node of
	 * the table; otherwise the current interaction array of the tag is returned, or null.
	 */
	public InteractionArray getInteractionArray(int matrixTag, int size, boolean create) {
		// Without a window GUI or a project there is nothing to get the array from, so both modes
		// return null.
		Project_GUI project_GUI = window_gui != null ? window_gui.getProject_GUI() : null;
		if (project_GUI == null) {
			return null;
		}
		if (create) {
			// The new array is keyed to the node's ancestor as DataTreeManager.getAncestor gives
			// it, and to this window's group index.
			return project_GUI.getInteractionArray(DataTreeManager.getAncestor(dti), matrixTag, size, getGroupIndexLocal());
		}
		return project_GUI.getInteractionArray(matrixTag, getGroupIndexLocal());
	}

	@Override
	public boolean doInteraction(InteractionInterface start) {
		// A start from this table itself is ignored, so the window's own interaction does not
		// reselect its rows.
		if (tableModel == null || start == this) {
			return false;
		}
		// The finally clears the flag even when the table model throws; otherwise later mouse
		// releases would never start an interaction again.
		interacting = true;
		try {
			return tableModel.doInteraction(this, start, table.getSelectionModel());
		} finally {
			interacting = false;
		}
	}

	@Override
	public void prepareInteraction() {
		if (tableModel != null) {
			tableModel.prepareInteraction(this, table.getSelectedRows());
		}
	}

	@Override
	public void finishInteraction() {
	}

	@Override
	public void modelUpdated() {
		// The structure change is posted to the event dispatch thread, whatever thread reports the
		// update. tableModel is checked when the task runs, since cleanup may have cleared it by
		// then.
		SwingUtilities.invokeLater(() -> {
			if (tableModel != null) {
				tableModel.fireTableStructureChanged();
			}
		});
	}

	@Override
	public void nodeReplaced(DataTreeEvent evt) {
		modelUpdated();
	}

	@Override
	public String getInformation() {
		StringBuilder sb = new StringBuilder();
		sb.append("<HTML><BODY><B>Model Table - ").append(this).append("</B>");
		if (table != null) {
			sb.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
			sb.append("<TR><TD>Rows:</TD><TD>").append(table.getRowCount()).append("</TD></TR>");
			sb.append("<TR><TD>Columns:</TD><TD>").append(table.getColumnCount()).append("</TD></TR>");
			sb.append("<TR><TD>Selected rows:</TD><TD>").append(table.getSelectedRowCount()).append("</TD></TR>");
			sb.append("</TABLE>");
		}
		sb.append("</BODY></HTML>");
		return sb.toString();
	}

	@Override
	public String getGUI_Name() {
		return dti != null ? "Model Table (" + dti + ")" : "Model Table";
	}

	@Override
	public byte getTreeType() {
		return DataTreeManager.MODELTABLE;
	}

	@Override
	public byte SendGlobalMessage(byte message, byte value) {
		// Message 0: the table goes when its node has been cleaned.
		if (message == 0 && (dti == null || dti.isCleaned())) {
			cleanUp();
			return 2;
		}
		return 0;
	}

	@Override
	protected String getDefaultTitle() {
		return "Model Table";
	}

	@Override
	protected void cleanUpChild() {
		ModelTableInterface modelTable = getModelTable();
		if (modelTable != null) {
			// The listener is removed before the fields are cleared, so the node stops calling
			// modelUpdated on a window whose table has gone.
			modelTable.removeModelListener(this);
		}
		table = null;
		tableModel = null;
		super.cleanUpChild();
	}

	private void initTable() {
		ModelTableInterface modelTable = getModelTable();
		table = new JTable();
		// Several separate row ranges can be selected, and prepareInteraction passes all of them
		// to the table model.
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// A fixed column order keeps the view column indices equal to the model indices.
		table.getTableHeader().setReorderingAllowed(false);
		if (modelTable != null) {
			tableModel = modelTable.createTableModel();
			table.setModel(tableModel);
			modelTable.addModelListener(this);
		}
		// A selection made by the user starts the interaction with the other windows.
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				if (!interacting && window_gui != null) {
					window_gui.getProject_GUI().doInteraction(ModelTable.this);
				}
				// DataSelected runs after every release, whether or not an interaction was
				// started.
				DataSelected();
			}
		});
		add(new JScrollPane(table), BorderLayout.CENTER);
	}
}
