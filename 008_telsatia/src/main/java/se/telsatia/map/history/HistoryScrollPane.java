/*
 * Shows the history entries of a project in a tree table with timestamp, entry, action, duration
 * and user columns, and can export their scripts as a template. The model walks the data tree from
 * the GUI's root node and collects history entries into historyList sorted by timestamp. It then
 * either nests their child histories (hierarchical mode) or flattens them into that list. Column 1
 * returns the entry itself, which the renderer, the selection listener and the right-click popup
 * read to reach the node. Mode and autoscroll are saved and loaded as one property block, and
 * updateHistory rebuilds the list under the lock generateScript also takes.
 */
package se.telsatia.map.history;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.common.swing.treetable.AbstractTreeTableModel;
import se.telsatia.map.common.swing.treetable.JTreeTable;
import se.telsatia.map.common.swing.treetable.TreeTableModel;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.ShortcutInterface;
import se.telsatia.map.main.DataMonitor;
import se.telsatia.map.main.History_GUI;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.script.ScriptFile;
import se.telsatia.map.main.script.ScriptManager;

public class HistoryScrollPane extends JScrollPane{

	public class CustomTableCellRenderer extends DefaultTableCellRenderer{
		/**
		 * Registered for String columns, so it covers all but the tree column. Undone entries are
		 * grey whether selected or not; other rows turn black only when unselected, so the
		 * selection colour stays.
		 */
		public Component getTableCellRendererComponent(JTable table,Object obj,boolean isSelected,boolean hasFocus,int row,int column){
			Component comp = super.getTableCellRendererComponent(table,obj,isSelected,hasFocus,row,column);
			Object value = historyTreeTable.getValueAt(row,1);
			if(value instanceof AbstractHistoryNode && !((AbstractHistoryNode)value).hasBeenDone()){
				comp.setForeground(Color.lightGray);
			}else if(!isSelected){
				comp.setForeground(Color.black);
			}
			return comp;
		}
	}

	class HistoryTreeTableModel extends AbstractTreeTableModel implements TreeTableModel{

		/**
		 * Column headers; their count sets the column count, and getColumnClass and getValueAt
		 * assume the order Timestamp, Name, Action, Time, Username.
		 */
		private final String[] cNames;
		private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd, HH:mm");
		/**
		 * One Date is reset for each timestamp cell instead of creating a new one per cell.
		 */
		private final Date date = new Date();

		public HistoryTreeTableModel(String[] cNames){
			super(historyList);
			this.cNames = cNames;
			// Runs while historyTreeTable is still null, so this first build fills the list but
			// skips the refresh and scrolling.
			buildList();
		}

		public void autoScroll(){
			int rows = historyTreeTable.getRowCount();
			// Rows are sorted oldest first, so the last row holds the newest entry.
			if(autoscroll && rows > 0){
				Rectangle destRect = historyTreeTable.getCellRect(rows - 1,0,true);
				historyTreeTable.scrollRectToVisible(destRect);
			}
		}

		@Override
		public Object getChild(Object parent,int index){
			// A history entry's children come from its own history list; any other parent is
			// treated as the root and served from historyList.
			if(parent instanceof HistoryInterface){
				HistoryInterface h = (HistoryInterface)parent;
				List list = h.getHistory();
				if(0 <= index && index < list.size()){
					return list.get(index);
				}else{
					return null;
				}
			}else{
				if(0 <= index && index < historyList.size()){
					return historyList.get(index);
				}else{
					return null;
				}
			}
		}

		@Override
		public int getChildCount(Object parent){
			if(parent instanceof HistoryInterface){
				List list = ((HistoryInterface)parent).getHistory();
				// Only hierarchical mode exposes child histories. In flat mode they are already in
				// historyList, so nesting them as well would show them twice.
				if(ishierarch && list != null){
					return ((HistoryInterface)parent).getHistory().size();
				}else{
					return 0;
				}
			}else{
				return historyList.size();
			}
		}

		public Class getColumnClass(int columnIndex){
			switch(columnIndex){
				case 0:
					return String.class;
				case 1:
					// Marks column 1 as the tree column; getValueAt returns the node itself there.
					return TreeTableModel.class;
				case 2:
					return String.class;
				case 3:
					return String.class;
				case 4:
					return String.class;
				default:
					return String.class;
			}
		}

		public int getColumnCount(){
			return cNames.length;
		}

		public String getColumnName(int column){
			return cNames[column];
		}

		@Override
		public Object getRoot(){
			return historyList;
		}
		
		public JToolBar getToolbar(){
			return historyToolbar;
		}

		@Override
		public Object getValueAt(JTree tree,Object node,int row,int column){
			if(node instanceof HistoryInterface){
				HistoryInterface history = (HistoryInterface)node;
				switch(column){
					case 0:
						date.setTime(history.getTimestamp());
						return format.format(date);
					case 1:
						return history;
					case 2:
						return history.getDescription();
					case 3:
						return formatTime(history.getDuration());
					case 4:
						return history.getUsername();
				}
			}
			// Rows that are not history entries show this placeholder in every column.
			return "No value";
		}

		private synchronized void buildList(){
			historyList.clear();
			DataTreeInterface dti = history_GUI.getRootNode();
			buildList(dti);
			// Sorts oldest first; Collections.sort is stable, so entries with equal timestamps
			// keep their tree-walk order.
			Collections.sort(historyList,(Object h1,Object h2)->{
				HistoryInterface h3 = (HistoryInterface)h1;
				HistoryInterface h4 = (HistoryInterface)h2;
				long one = h3.getTimestamp();
				long two = h4.getTimestamp();
				return Double.compare(one,two);
			});
			if(historyTreeTable == null){
				return;
			}
			updateTable();
			autoScroll();
		}

		private boolean buildList(DataTreeInterface dti){
			// Null or cleaned nodes are skipped together with their subtrees.
			if(dti == null || dti.isCleaned()){
				return false;
			}
			// Invisible nodes are walked only when they are DataContainers; the switch lets every
			// tree type through.
			if(!dti.isVisibleInTree()){
				if(dti instanceof DataContainer){
					DataContainer dc = (DataContainer)dti;
					switch(dc.getTreeType()){
						case 5:
							break;
						case 4:
							break;
					}
				}else{
					return false;
				}
			}
			// Shortcut nodes are skipped together with their subtree.
			if(dti instanceof ShortcutInterface){
				ShortcutInterface si = (ShortcutInterface)dti;
				if(si.isShortcut()){
					return false;
				}
			}
			if(dti instanceof HistoryInterface){
				HistoryInterface h = (HistoryInterface)dti;
				List list = h.getHistory();
				historyList.add(h);
				// Flat mode appends the child history right after its parent, and the sort that
				// follows orders all of them by timestamp.
				if(list != null && !ishierarch){
					historyList.addAll(list);
				}
			}
			int cnt = dti.getTreeNodeCount();
			for(int i = 0;i < cnt;i++){
				buildList(dti.getTreeNodeAt(i));
			}
			return true;
		}

		private String formatTime(long ms){
			// Values are truncated to one decimal, not rounded. For example, 50 gives "50 msek",
			// and 1234 gives 12/10, i.e. "1.2 sec". Likewise 150000 gives 25/10, i.e. "2.5 min",
			// and 5400000 gives 15/10, i.e. "1.5 hour".
			if(ms < 100){
				return ms + " msek";
			}else if(ms < 60000L){
				return ((int)(ms / 100.0)) / 10.0 + " sec";
			}else if(ms < 3600000L){
				return ((int)(ms / 6000.0)) / 10.0 + " min";
			}else{
				int val = (int)(ms / 360000.0);
				return val / 10.0 + " hour";
			}
		}

	}

	private final History_GUI history_GUI;
	private final JTreeTable historyTreeTable;
	private final HistoryTreeTableModel tableModel;
	private final ArrayList<Object> historyList;
	private final HistoryToolbar historyToolbar;
	/**
	 * Relative widths per column, multiplied by 100 to give preferred widths; needs one entry per
	 * column name.
	 */
	private final int[] columnwidth;
	private boolean ishierarch;
	private boolean autoscroll;

	public HistoryScrollPane(History_GUI history_GUI){
		autoscroll = true;
		ishierarch = false;
		historyToolbar = new HistoryToolbar(this);
		// historyList and history_GUI must be set before the model is created, because its
		// constructor builds the list from them.
		historyList = new ArrayList<>();
		columnwidth = new int[]{3,8,2,1,2};
		this.history_GUI = history_GUI;
		setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_NEVER);
		String[] columnNames = {"Timestamp","Name","Action","Time","Username"};
		tableModel = new HistoryTreeTableModel(columnNames);
		historyTreeTable = new JTreeTable(tableModel);
		historyTreeTable.setDefaultRenderer(String.class,new CustomTableCellRenderer());
		// Keeps the toolbar's current node in step with the selection, or null when nothing or a
		// non-entry row is selected.
		historyTreeTable.getSelectionModel().addListSelectionListener((ListSelectionEvent arg0) -> {
			int selectedRow = historyTreeTable.getSelectedRow();
			Object value = selectedRow >= 0 ? historyTreeTable.getValueAt(selectedRow,1) : null;
			if(value instanceof AbstractHistoryNode){
				AbstractHistoryNode node = (AbstractHistoryNode)value;
				historyToolbar.setCurrentNode(node);
			}else{
				historyToolbar.setCurrentNode(null);
			}
		});
		historyTreeTable.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent mevt){
				if(mevt.isConsumed()){
					return;
				}
				int index = historyTreeTable.rowAtPoint(mevt.getPoint());
				// A double left click outside the tree column expands or collapses that row, then
				// the table is redrawn.
				if(historyTreeTable.columnAtPoint(mevt.getPoint()) != 1
				   && SwingUtilities.isLeftMouseButton(mevt)
				   && mevt.getClickCount() > 1){
					//DoubleClick and expand / collapse path
					if(historyTreeTable.getTree().isExpanded(index)){
						historyTreeTable.getTree().collapseRow(index);
					}else{
						historyTreeTable.getTree().expandRow(index);
					}
					updateTable();
				}else if(SwingUtilities.isRightMouseButton(mevt)){
					Object node = historyTreeTable.getValueAt(index,1);
					if(node instanceof DataTreeInterface){
						DataMonitor.showPopup(historyTreeTable,HistoryScrollPane.this.history_GUI.getProject_GUI(),
						                      (DataTreeInterface)node,mevt.getPoint());
					}
				}
				// Consumed events are ignored by the check at the top of this method.
				mevt.consume();
			}
		});
		TableColumnModel tcm = historyTreeTable.getColumnModel();
		for(int i = 0;i < tcm.getColumnCount();i++){
			TableColumn c = tcm.getColumn(i);
			c.setPreferredWidth(columnwidth[i] * 100);
		}
		setViewportView(historyTreeTable);
		getViewport().setBackground(historyTreeTable.getBackground());
	}

	/* Export the history script to a template
	 */
	public void exportScript(){
		try{
			// Suggests the project name inside the script directory when one is configured; the
			// script is built and written only if the user confirms the save dialog.
			jopensaveDialog fc = new jopensaveDialog("Choose name for template",IniManager.getMainFrame());
			fc.addExtension("txt","Evince Template File (*.txt)");
			File templateDirectory = IniManager.getScriptDir();
			if(templateDirectory != null){
				String file = history_GUI.getProject_GUI().getProjectName();
				File suggestedFile = new File(templateDirectory.getAbsolutePath() + IniManager.getFileSeparator() + file);
				fc.setCurrentDirectory(templateDirectory);
				fc.setSelectedFile(suggestedFile);
			}
			if(fc.saveshow()){
				String scriptdata = generateScript();
				ScriptFile script = new ScriptFile();
				script.setScriptInfo("Evince Template File");
				script.setType("import");
				script.setScript(scriptdata);
				ScriptManager.saveScriptFile(script,fc.getSelectedFile(),false);
			}
		}catch(IOException e){
			ErrorHandler.logAndReportException(e);
		}
	}

	public String generateScript(){
		StringBuilder str = new StringBuilder();
		synchronized(historyList){
			// Concatenates scripts in list order, oldest first, and skips entries without a
			// script. In hierarchical mode child histories are not in the list, so their scripts
			// are left out.
			for(HistoryInterface hi : (ArrayList<HistoryInterface>)(ArrayList)historyList){
				String script = hi.getScript();
				if(script != null){
					str.append(script);
				}
			}
		}
		return str.toString();
	}

	public JToolBar getToolbar(){
		return historyToolbar;
	}

	public boolean isAutoscroll(){
		return autoscroll;
	}

	public boolean isHierarch(){
		return ishierarch;
	}

	public boolean isVisibleGUI(){
		boolean visible = false;
		if(history_GUI != null){
			visible = history_GUI.isVisibleGUI();
		}
		return visible;
	}

	public void LoadProperties(RandomInputStream is) throws IOException{
		// A missing block leaves the current settings in place; autoscroll defaults to true when
		// its key is absent.
		MapProperty set = is.readProperties("HistoryScrollPane");
		if(set == null){
			return;
		}
		ishierarch = set.getPropertyBoolean("ishierarch");
		autoscroll = set.getPropertyBoolean("as",true);
		historyToolbar.setButtonState();
		updateHistory();
	}

	public void SaveProperties(RandomOutputStream os) throws IOException{
		os.beginProperty("HistoryScrollPane");
		os.writePropertyBoolean("ishierarch",ishierarch);
		os.writePropertyBoolean("as",autoscroll);
		os.endProperty();
	}

	public void setAutoscroll(boolean autoscroll){
		this.autoscroll = autoscroll;
		// Scrolls to the newest row at once when autoscroll is on.
		tableModel.autoScroll();
	}

	public void setHierarch(boolean ishierarch){
		this.ishierarch = ishierarch;
		// Rebuilt because the mode decides which entries sit in historyList.
		tableModel.buildList();
	}    
	
	public void updateHistory(){
		// Holds the same lock as generateScript, so an export does not read the list while this
		// call rebuilds it.
		synchronized(historyList){
			tableModel.buildList();
		}
	}
	
	public void updateTable(){
		// Redraws the table after the list or the expansion state changes.
		historyTreeTable.updateUI();
	}
		
}
