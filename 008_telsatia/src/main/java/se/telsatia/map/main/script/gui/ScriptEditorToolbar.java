/*
 * Builds the script editor's toolbar and the matching Edit and Script menu and popup entries, all
 * acting on one ScriptEditorPanel. Undo and redo rely on an UndoManager subclass registered as the
 * document's undoable edit listener. It ignores edits made while the panel reports highlighting,
 * so the recolouring done around undo and redo is not recorded as user edits. Keyboard shortcuts
 * are registered on the panel for its focused window, and setScriptEditorPanel moves both them and
 * the listener when the panel changes. updateState enables Format and Run from the parse result
 * and the language.
 */
package se.telsatia.map.main.script.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import se.telsatia.map.common.cleanup.CleanUpToolBar;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.polynom.PolyNode;
import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.common.swing.flat.JFlatButtonComboBox;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.script.ScriptManager;
import se.telsatia.map.main.script.gui.template.AbstractScriptTemplateInfo;

public class ScriptEditorToolbar extends CleanUpToolBar
{
    /**
     * The highlighting flag is raised during redo so the listener skips the edits that redo
     * produces; the text is then re-highlighted and both buttons follow canUndo and canRedo. A
     * CannotRedoException is caught and ignored.
     */
    public class RedoAction extends AbstractAction
    {
		private final UndoManager manager;

		public RedoAction(UndoManager manager)
		{
			this.manager = manager;
		}

    	 public void actionPerformed(ActionEvent e) {
    	   try {
     			editorPanel.setHighLighting(true);
    			manager.redo();
     			editorPanel.setHighLighting(false);
     			editorPanel.highlight();
				undoButton.setEnabled(manager.canUndo());
    			redoButton.setEnabled(manager.canRedo());
     			
    	    }
    	    catch(CannotRedoException cre) {
    	    }
    	  }
    }

    /**
     * Mirrors RedoAction: the highlighting flag is raised around undo, the text is re-highlighted,
     * and the button states are refreshed; a CannotUndoException is caught and ignored.
     */
    public class UndoAction extends AbstractAction
    {
		private final UndoManager manager;

		public UndoAction(UndoManager manager)
		{
			this.manager = manager;
		}
    	
    	 public void actionPerformed(ActionEvent e) {
    	   try {
    			editorPanel.setHighLighting(true);
    	        manager.undo();
    			editorPanel.setHighLighting(false);
    			editorPanel.highlight();
    			undoButton.setEnabled(manager.canUndo());
    			redoButton.setEnabled(manager.canRedo());
    			
    	    }
    	    catch(CannotUndoException cre) {
    	    }
    	  }
    }


    /**
     * An UndoManager that serves as the document listener. Edits arriving while the panel is
     * highlighting are dropped; any other edit is recorded here for the undo and redo actions,
     * also added to the undo field, and the undo button is enabled.
     */
    protected class MyUndoableEditListener extends UndoManager {
      @Override
      public void undoableEditHappened(UndoableEditEvent e) {
    	  if (!editorPanel.isHighLighting())
    	  {
	          super.undoableEditHappened(e);
	          undo.addEdit(e.getEdit());
	          undoButton.setEnabled(true);
    	  }
      }
    }



	private final JFlatButton undoButton = new JFlatButton();
	private final JFlatButton redoButton = new JFlatButton();
	private ScriptEditorPanel editorPanel;
	private final JFlatButton searchButton = new JFlatButton(),searchAgainButton = new JFlatButton();
	private final JFlatButton formatButton = new JFlatButton();
	private final JFlatButton cutButton = new JFlatButton(), copyButton = new JFlatButton(), pasteButton = new JFlatButton();
	/**
	 * Also receives every edit that the listening manager records.
	 */
	private final UndoManager undo = new UndoManager();
	private final JFlatButtonComboBox templateComboBox = new JFlatButtonComboBox();
	private final JFlatButton runButton = new JFlatButton();

	
	/**
	 * Last search text; its initial value appears in the search-again tooltip set by jbInit, and
	 * search again stays disabled until a first search.
	 */
	private String searchString = "N/A";
	/**
	 * Backs both undoAction and redoAction and is the listener registered on the editor document.
	 */
	private final UndoManager manager = new MyUndoableEditListener();

	private final Action undoAction = new UndoAction(manager);
	private final Action redoAction = new RedoAction(manager);


	private ActionListener searchAction;
	private ActionListener searchAgainAction;	
	private ActionListener formatAction;
	
	/**
	 * The shortcuts are kept as fields so setScriptEditorPanel can unregister exactly these
	 * strokes from a previous panel.
	 */
	KeyStroke undoKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_Z, ActionEvent.CTRL_MASK);
	KeyStroke redoKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_Y, ActionEvent.CTRL_MASK);
	KeyStroke searchKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F, ActionEvent.CTRL_MASK);
	KeyStroke searchAgainKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0);
	KeyStroke formatKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK);
	/**
	 * jbInit builds the buttons first; the listeners are then created and attached, and
	 * setScriptEditorPanel runs last because it registers those listeners as shortcuts. Any
	 * exception is logged and reported, and the remaining steps are skipped.
	 */
	public ScriptEditorToolbar(ScriptEditorPanel scriptEditorPanel)
	{
		try
		{
			jbInit();
			
			// The text returned by search(null) becomes the string that search again reuses, and
			// search again is enabled.
			searchAction = (e)->
			{
				searchString = editorPanel.search(null);
				searchAgainButton.setEnabled(true);
			};

			searchAgainAction = (e)-> editorPanel.search(searchString);	

			formatAction = (e)->editorPanel.format();
			
			undoButton.addActionListener(undoAction);
			undoButton.setEnabled(false);
			redoButton.addActionListener(redoAction);		
			redoButton.setEnabled(false);
			searchButton.addActionListener(searchAction);
			searchAgainButton.addActionListener(searchAgainAction);
			searchAgainButton.setEnabled(false);
			formatButton.addActionListener(formatAction);

			setScriptEditorPanel(scriptEditorPanel);
			
		}
		catch (Exception ex)
		{
			ErrorHandler.logAndReportException(ex);
		}
	}
	
	/**
	 * Menu items are created from the toolbar's own buttons through createMenuItem.
	 */
	public void addToMenuBar(JMenuBar menuBar)
	{
		JMenu tempComponent = new JMenu("Edit");
		tempComponent.add(undoButton.createMenuItem("Undo"));
		tempComponent.add(redoButton.createMenuItem("Redo"));
		tempComponent.addSeparator();
		tempComponent.add(formatButton.createMenuItem("Format"));
		tempComponent.add(new AbstractAction("Select all") {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				editorPanel.getScriptTextArea().selectAll();
			}
		});
		tempComponent.add(new AbstractAction("Clear selection") {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// select(0,0) collapses the selection to the start of the text.
				editorPanel.getScriptTextArea().select(0,0);
			}
		});		
		tempComponent.addSeparator();		
		
		tempComponent.add(cutButton.createMenuItem("Cut"));		
		tempComponent.add(copyButton.createMenuItem("Copy"));
		tempComponent.add(pasteButton.createMenuItem("Paste"));

		menuBar.add(tempComponent);
		
		tempComponent = new JMenu("Script");

		tempComponent.add(templateComboBox.createMenuItem("Add from template"));		
		tempComponent.add(runButton.createMenuItem("Run"));

		menuBar.add(tempComponent);
	}

	/**
	 * Same entries as the Edit menu plus the template entry; Run is not offered here.
	 */
	public void addToPopup(JPopupMenu popupMenu)
	{
		popupMenu.add(undoButton.createMenuItem("Undo"));
		popupMenu.add(redoButton.createMenuItem("Redo"));
		popupMenu.addSeparator();
		popupMenu.add(formatButton.createMenuItem("Format"));
		popupMenu.add(new AbstractAction("Select all") {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				editorPanel.getScriptTextArea().selectAll();
			}
		});
		popupMenu.add(new AbstractAction("Clear selection") {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				editorPanel.getScriptTextArea().select(0,0);
			}
		});		
		popupMenu.addSeparator();
		popupMenu.add(cutButton.createMenuItem("Cut"));		
		popupMenu.add(copyButton.createMenuItem("Copy"));
		popupMenu.add(pasteButton.createMenuItem("Paste"));
		popupMenu.addSeparator();
		popupMenu.add(templateComboBox.createMenuItem("Add from template"));
	}

	@Override
	protected void cleanUpChild() {		
	}		

	/**
	 * The previous panel's listener and shortcuts are removed first, so edits from the old
	 * document do not reach this history and old shortcuts do not fire. The new panel must not be
	 * null, since its document is read.
	 */
	public void setScriptEditorPanel(ScriptEditorPanel scriptEditorPanel)
	{
        if (this.editorPanel != null)
        {
        	editorPanel.getDocument().removeUndoableEditListener(manager);
			this.editorPanel.unregisterKeyboardAction(undoKeyStroke);
			this.editorPanel.unregisterKeyboardAction(redoKeyStroke);
			this.editorPanel.unregisterKeyboardAction(searchKeyStroke);
			this.editorPanel.unregisterKeyboardAction(searchAgainKeyStroke);
			this.editorPanel.unregisterKeyboardAction(formatKeyStroke);
        }
		this.editorPanel = scriptEditorPanel;
		
        editorPanel.getDocument().addUndoableEditListener(manager);		
        
        		
		editorPanel.registerKeyboardAction(undoAction,undoKeyStroke,JComponent.WHEN_IN_FOCUSED_WINDOW);
		editorPanel.registerKeyboardAction(redoAction,redoKeyStroke,JComponent.WHEN_IN_FOCUSED_WINDOW);
		editorPanel.registerKeyboardAction(searchAction,searchKeyStroke,JComponent.WHEN_IN_FOCUSED_WINDOW);		
		editorPanel.registerKeyboardAction(searchAgainAction,searchAgainKeyStroke,JComponent.WHEN_IN_FOCUSED_WINDOW);
		editorPanel.registerKeyboardAction(formatAction,formatKeyStroke,JComponent.WHEN_IN_FOCUSED_WINDOW);
	}
	/**
	 * errorType is 1 when there is no parse root or the root has an error, and Format is enabled
	 * only at 0. Run is enabled for a null language or "custom" in any case, so "Custom" enables
	 * it and any other name disables it.
	 */
	public void updateState(String language, PolyNode polynomialRoot)
	{
		int errorType = polynomialRoot == null || polynomialRoot.hasError() ? 1 : 0;
		formatButton.setEnabled(errorType == 0);		
		runButton.setEnabled(language == null || language.equalsIgnoreCase("custom"));
	}

    private void jbInit()  throws Exception
	{
		undoButton.setToolTipText("Undo to this action");
		undoButton.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/undo.png")));
		redoButton.setToolTipText("Redo to this action");
		redoButton.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/redo.png")));

		searchButton.setToolTipText("Search text");
		searchButton.setIcon(new ImageIcon(ScriptEditorToolbar.class.getResource("images/search.gif")));
		// The tooltip is built once here from the initial search string.
		searchAgainButton.setToolTipText("Search again \"" + searchString + "\"");
		searchAgainButton.setIcon(new ImageIcon(ScriptEditorToolbar.class.getResource("images/searchagain.gif")));
		
		formatButton.setToolTipText("Auto format");
		formatButton.setIcon(new ImageIcon(ScriptEditorToolbar.class.getResource("images/format.gif")));
		// Format starts disabled and waits for updateState, as Run does below.
		formatButton.setEnabled(false);
		
		cutButton.setToolTipText("Cut");
		cutButton.setIcon(new ImageIcon(Main_GUI.class.getResource("button/cut.gif")));
		cutButton.addActionListener((e)->editorPanel.getScriptTextArea().cut());
		copyButton.setToolTipText("Copy");
		copyButton.setIcon(new ImageIcon(Main_GUI.class.getResource("button/copy.gif")));
		copyButton.addActionListener((e)->editorPanel.getScriptTextArea().copy());
		pasteButton.setToolTipText("Paste");
		pasteButton.setIcon(new ImageIcon(Main_GUI.class.getResource("button/paste.gif")));
		pasteButton.addActionListener((e)->editorPanel.getScriptTextArea().paste());
		
		runButton.setToolTipText("Run");
		runButton.setIcon(new ImageIcon(Main_GUI.class.getResource("button/play.gif")));
		runButton.setEnabled(false);
		// Each click evaluates the whole editor text with a new ScriptManager; any exception is
		// logged and reported instead of being passed to the event thread.
		runButton.addActionListener((e)->
		{
			try
			{
				String script = editorPanel.getScript();
				ScriptManager scriptManager = new ScriptManager(false);
				scriptManager.evaluteScript(script, false);				
			}
			catch (Exception ex)
			{
				ErrorHandler.logAndReportException(ex);
			}
		});
		
		//Setting Script editor Template button
		templateComboBox.setToolTipText("Insert Template");
		// Adds one button for each loaded info of the script template type; each is cast to
		// AbstractScriptTemplateInfo.
		for (AbstractInfo tempInfo : ExtClassLoader.getAbstractInfoFromType(AbstractInfo.SCRIPT_TEMPLATE_INFO.byteValue(), null))
		{
			final AbstractScriptTemplateInfo templateInfo = (AbstractScriptTemplateInfo)tempInfo;
			JFlatButton button = new JFlatButton();
			button.setToolTipText(templateInfo.getWizardInfo());
			button.setIcon(AbstractPaint.createIcon(3));
			button.addActionListener((e)->
			{
				try
				{
					// The generated text is inserted at the caret through the document, so the
					// undo listener records the insert like typing.
					int offset = editorPanel.getScriptTextArea().getCaretPosition();
					Document document = editorPanel.getDocument();
					document.insertString(offset,templateInfo.generateScript(),null);
				}
				catch (BadLocationException ex)
				{
					ErrorHandler.logAndReportException(ex);
				}
			});
			templateComboBox.addButton(button);
		}
		
		// Buttons are added in groups split by separators: history, search and format, clipboard,
		// templates, run.
		setBorder(null);
		setFloatable(false);

		add(undoButton);
		add(redoButton);

		addSeparator();
		add(searchButton);
		add(searchAgainButton);
		add(formatButton);

		addSeparator();
		add(cutButton);
		add(copyButton);
		add(pasteButton);
		
		addSeparator();
		add(templateComboBox);
		addSeparator();
		add(runButton);
	}

}
