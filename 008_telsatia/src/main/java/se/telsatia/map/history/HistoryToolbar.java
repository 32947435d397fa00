/*
 * Builds a fixed toolbar over a history view: two toggles push hierarchy and auto-scroll settings
 * into the scroll pane, undo and redo act on whichever history node was last handed in, and two
 * more buttons export or display the script the pane generates. The pane is given at construction
 * and dropped on clean-up. The current node is set from outside through setCurrentNode, which also
 * decides whether undo and redo are enabled, while setButtonState pulls the toggle states back
 * from the pane so the toolbar mirrors changes made elsewhere.
 */
package se.telsatia.map.history;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.JDialog;

import se.telsatia.map.common.cleanup.CleanUpToolBar;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.common.swing.flat.JFlatToggleButton;
import se.telsatia.map.common.swing.flat.TextIcon;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.script.gui.ScriptEditorPanel;

public class HistoryToolbar extends CleanUpToolBar
{
	private HistoryScrollPane	historyScrollPane;
	private final JFlatToggleButton	buttonHierarch	= new JFlatToggleButton();
	private final JFlatToggleButton	autoScroll	= new JFlatToggleButton();

	private final JFlatButton		undoButton	= new JFlatButton();
	private final JFlatButton		redoButton	= new JFlatButton();
	private final JFlatButton		exportButton	= new JFlatButton();
	private final JFlatButton		viewButton	= new JFlatButton();
	/**
	 * Node chosen from outside; null until setCurrentNode is called, and undo and redo stay
	 * disabled while it is null or cannot move.
	 */
	private AbstractHistoryNode	node;

	public HistoryToolbar(HistoryScrollPane historyScrollPane)
	{
		this.historyScrollPane = historyScrollPane;
		try
		{
			// Failures while building the buttons are logged and reported rather than thrown, so
			// the constructor still returns a toolbar, possibly only partly built.
			jbInit();
		}
		catch (Exception ex)
		{
	        ErrorHandler.logAndReportException(ex);
		}
	}

	public void setButtonState()
	{
		this.buttonHierarch.setSelected(this.historyScrollPane.isHierarch());
		this.autoScroll.setSelected(this.historyScrollPane.isAutoscroll());
	}

	public void setCurrentNode(AbstractHistoryNode node)
	{
		this.node = node;
		// The undo and redo listeners dereference node directly, so these enabled states are what
		// keeps them from running while node is null.
		this.undoButton.setEnabled(node!=null && node.canUndo());
		this.redoButton.setEnabled(node!=null && node.canRedo());
	}

	@Override
	protected void cleanUpChild()
	{
		this.historyScrollPane = null;
	}

	private void jbInit() throws Exception
	{

		this.buttonHierarch.setToolTipText("Show/Hide Hierarchical Order");
		this.buttonHierarch.setIcon(new TextIcon("H", Color.black));
		this.buttonHierarch.addActionListener(actionEvent -> buttonHierarch_actionPerformed());

		this.autoScroll.setToolTipText("AutoScroll to Bottom");
		this.autoScroll.setIcon(new TextIcon("A", Color.black));
		// Starts selected; setButtonState later overwrites this with the pane's own setting.
		this.autoScroll.setSelected(true);
		this.autoScroll.addActionListener(actionEvent -> autoScroll_actionPerformed());

		this.undoButton.setToolTipText("Undo to this action");
		this.undoButton.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/undo.png")));
		this.undoButton.setSelected(true);
		// Moves the history to the current node, then re-runs setCurrentNode so the enabled states
		// follow the node's new canUndo and canRedo, and finally refreshes the table.
		this.undoButton.addActionListener(actionEvent -> {
            node.setHistoryNode();
            setCurrentNode(node);
            historyScrollPane.updateTable();
        });
		this.undoButton.setEnabled(false);

		this.redoButton.setToolTipText("Redo to this action");
		this.redoButton.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/redo.png")));
		this.redoButton.setSelected(true);
		// Redo reuses the undo button's listener, the only one registered on it at this point,
		// hence index 0, so both buttons call setHistoryNode on the current node and refresh the
		// same way.
		this.redoButton.addActionListener(this.undoButton.getActionListeners()[0]);
		this.redoButton.setEnabled(false);

		this.exportButton.setToolTipText("Save as Template");
		this.exportButton.setIcon(new ImageIcon(Main_GUI.class.getResource("icons/common/saveFile.png")));
		this.exportButton.setSelected(true);
		this.exportButton.addActionListener(actionEvent -> this.historyScrollPane.exportScript());

		this.viewButton.setToolTipText("View Template");
		this.viewButton.setIcon(new TextIcon("V", Color.black));
		this.viewButton.setSelected(true);
		this.viewButton.addActionListener(actionEvent -> {
            // Each click builds a new panel and a non-modal dialog owned by the main frame,
            // holding the script the pane generates at that moment; dialogs from earlier clicks
            // are not closed here.
            ScriptEditorPanel panel = new ScriptEditorPanel(false);
            panel.setScript(historyScrollPane.generateScript(), (String) null);
            JDialog dialog = new JDialog(IniManager.getMainFrame());
            dialog.setTitle("Template");
            dialog.getContentPane().add(panel);
            dialog.setSize(600, 500);
            dialog.setLocationRelativeTo(IniManager.getMainFrame());
            dialog.setVisible(true);

        });

		this.setBorder(null);
		this.setFloatable(false);

		// Order on screen: view toggles, then undo and redo, then export and view, split by
		// separators.
		this.add(this.buttonHierarch);
		this.add(this.autoScroll);
		this.addSeparator();

		this.add(this.undoButton);
		this.add(this.redoButton);
		this.addSeparator();

		this.add(this.exportButton);
		this.add(this.viewButton);


	}

	private void buttonHierarch_actionPerformed()
	{
		// Passes the toggle's new state straight to the pane; the toolbar keeps no copy of its
		// own.
		this.historyScrollPane.setHierarch(buttonHierarch.isSelected());
	}

	private void autoScroll_actionPerformed()
	{
		this.historyScrollPane.setAutoscroll(autoScroll.isSelected());
	}
}
