/*
 * Table component that registers renderers and editors for the application's value types and
 * installs a header with column-name tooltips and a sort-arrow renderer. When focus arrives with
 * nothing selected, it selects row 0, or cell (0,0) in cell-selection mode. A stored limit
 * configuration can trigger clearing of thumbnail caches across all model cells. Other helpers
 * restore a selection after a model update, hide columns by shrinking them to zero width while
 * remembering the old width, and provide a text editor that reports committed text by row.
 */
package se.telsatia.breeze.frontend.common.swing.table;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.sample.SamplePredictionList;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.client.workflow.RuntimeWorkflowObject;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.table.editor.CategoryCellEditor;
import se.telsatia.breeze.frontend.common.swing.table.editor.DefaultComponentCellEditor;
import se.telsatia.breeze.frontend.common.swing.table.editor.IdentifierCellEditor;
import se.telsatia.breeze.frontend.common.swing.table.editor.PropertyCellEditor;
import se.telsatia.breeze.frontend.common.swing.table.editor.SampleCellEditor;
import se.telsatia.breeze.frontend.common.swing.table.editor.ValueCellEditor;
import se.telsatia.breeze.frontend.common.swing.table.renderer.BreezeIntervalTableCellRenderer;
import se.telsatia.breeze.frontend.common.swing.table.renderer.BreezeSortHeaderRenderer;
import se.telsatia.breeze.frontend.common.swing.table.renderer.BreezeTableCellRenderer;
import se.telsatia.breeze.frontend.common.swing.table.renderer.CompareCellRenderer;
import se.telsatia.breeze.frontend.common.swing.table.renderer.DescriptorCellRenderer;
import se.telsatia.breeze.frontend.common.swing.table.renderer.FactorCellRenderer;
import se.telsatia.breeze.frontend.common.swing.table.renderer.FunctionTreeNodeCellRenderer;
import se.telsatia.breeze.frontend.common.swing.table.renderer.IdentifierCellRenderer;
import se.telsatia.breeze.frontend.common.swing.table.renderer.SampleCellRenderer;
import se.telsatia.breeze.frontend.common.swing.table.renderer.ThumbnailCellRenderer;
import se.telsatia.breeze.frontend.common.swing.table.renderer.WorkflowObjectCellRenderer;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.Thumbnail;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailProperty;
import se.telsatia.breeze.frontend.main.model.table.BreezeModelCompareTableModel;
import se.telsatia.breeze.frontend.main.play.edit.EditLimitPanel;
import se.telsatia.map.common.cleanup.CleanUpTable;

public class BreezeTable extends CleanUpTable {

   /**
    * Header renderer from before the sort-arrow renderer replaced it; disableSortColumnArrow puts
    * it back.
    */
   private TableCellRenderer defaultTableHeaderRenderer = null;
   /**
    * One shared instance is registered for several column classes, so the font-size and alignment
    * setters change all of them at once.
    */
   private BreezeTableCellRenderer defaultTableRenderer = null;
   private LimitConfiguration limitNode;
   /**
    * Time of the last thumbnail cache clear, handed to hasChanged when a new limit configuration
    * is set.
    */
   private Date limitUpdated = new Date();
   private boolean rowFocusEnabled = true;
   private boolean colFocusEnabled = false;
   private boolean selectOnFocus = true;
   private BreezeTablePanel breezeTablePanel;
   /**
    * View column index mapped to the width it had before being hidden; an entry exists only while
    * that column is hidden.
    */
   private final Map<Integer, Integer> columnWidthMap = new HashMap<>();

   public BreezeTable() {

      super();
      setTableHeader(new ToolTipHeader(getColumnModel()));
      // With reordering off, view column indices stay fixed, which setColumnVisible relies on
      // because it uses them as map keys.
      getTableHeader().setReorderingAllowed(false);

      defaultTableHeaderRenderer = getTableHeader().getDefaultRenderer();
      getTableHeader().setDefaultRenderer(new BreezeSortHeaderRenderer());
      defaultTableRenderer = new BreezeTableCellRenderer();
      // JTable looks up a renderer by column class and then by superclasses, so Object.class
      // catches any class not registered more specifically below.
      this.setDefaultRenderer(Object.class, defaultTableRenderer);
      this.setDefaultRenderer(Number.class, defaultTableRenderer);
      this.setDefaultRenderer(Date.class, defaultTableRenderer);
      this.setDefaultRenderer(Float.class, defaultTableRenderer);
      this.setDefaultRenderer(Double.class, defaultTableRenderer);
      this.setDefaultRenderer(Boolean.class, defaultTableRenderer);
      this.setDefaultRenderer(Long.class, defaultTableRenderer);
      this.setDefaultRenderer(Sample.class, new SampleCellRenderer());
      this.setDefaultEditor(Sample.class, new SampleCellEditor());
      this.setDefaultRenderer(Identifier.class, new IdentifierCellRenderer());
      this.setDefaultEditor(Identifier.class, new IdentifierCellEditor());
      this.setDefaultRenderer(PropertyFactor.class, new FactorCellRenderer());
      this.setDefaultEditor(PropertyFactor.class, new PropertyCellEditor());
      this.setDefaultRenderer(CategoryFactor.class, new FactorCellRenderer());
      this.setDefaultEditor(CategoryFactor.class, new CategoryCellEditor());
      this.setDefaultRenderer(FunctionResult.class, new DescriptorCellRenderer());
      this.setDefaultRenderer(RuntimeWorkflowObject.class, new WorkflowObjectCellRenderer());
      this.setDefaultRenderer(Thumbnail.class, new ThumbnailCellRenderer());
      this.setDefaultEditor(EditLimitPanel.LimitValueCell.class, new ValueCellEditor());
      this.setDefaultRenderer(BreezeIntervalClass.class, new BreezeIntervalTableCellRenderer());
      this.setDefaultRenderer(SamplePredictionList.class, new SamplePredictionList.PredictionCellRenderer());
      this.setDefaultRenderer(FunctionTreeNode.class, new FunctionTreeNodeCellRenderer());
      this.setDefaultRenderer(BreezeModelCompareTableModel.ModelCompare.class, new CompareCellRenderer());
      // In single-selection mode, each addRowSelectionInterval in setSelectedRows replaces the
      // previous one, so only the last row stays selected.
      this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      this.setRowSelectionAllowed(true);
      this.setRowFocusEnabled(true);
      this.addFocusListener(new FocusAdapter() {

         @Override
         public void focusGained(final FocusEvent fe) {
            ListSelectionModel lsm = getSelectionModel();
            if (getRowCount() > 0) {
               // In cell-selection mode, cell (0,0) is chosen only if both the row and column
               // selections are empty; an existing selection is kept.
               if (getCellSelectionEnabled()) {
                  if (lsm.isSelectionEmpty() && getColumnModel().getSelectionModel().isSelectionEmpty()) {
                     lsm.setSelectionInterval(0, 0);
                     getColumnModel().getSelectionModel().setSelectionInterval(0, 0);
                  }
               } else if (selectOnFocus && lsm.isSelectionEmpty()) {
                  lsm.setSelectionInterval(0, 0);
               }
            }
            // Repaint on both gaining and losing focus, so renderers can redraw any look that
            // depends on focus.
            BreezeTable.this.repaint();
         }

         @Override
         public void focusLost(final FocusEvent fe) {
            BreezeTable.this.repaint();
         }

      });
   }

   public void setSelectOnFocus(final boolean selectOnFocus) {
      this.selectOnFocus = selectOnFocus;
   }

   public void setFontSize(final int size) {
      // Uses JTable's per-class renderer map, so only renderers registered by class, and only
      // BreezeTableCellRenderer instances among them, receive the size.
      for (Object cellRenderer : this.defaultRenderersByColumnClass.values()) {
         if (cellRenderer instanceof BreezeTableCellRenderer) {
            ((BreezeTableCellRenderer) cellRenderer).setFontSize(size);
         }
      }
   }

   public void disableSortColumnArrow() {
      getTableHeader().setDefaultRenderer(defaultTableHeaderRenderer);
   }

   /**
    * Sets both flags the same; the two setters below always set them opposite.
    */
   public void setCellFocusEnabled(final boolean b) {
      colFocusEnabled = b;
      rowFocusEnabled = b;
   }

   public void setColumnFocusEnabled(final boolean b) {
      colFocusEnabled = b;
      rowFocusEnabled = !b;
   }

   public void setRowFocusEnabled(final boolean b) {
      rowFocusEnabled = b;
      colFocusEnabled = !b;
   }

   public boolean isRowFocusEnabled() {
      return rowFocusEnabled;
   }

   public boolean isColFocusEnabled() {
      return colFocusEnabled;
   }

   public void setVerticalCellAlignment(final int alignment) {
      defaultTableRenderer.setVerticalCellAlignment(alignment);
   }

   public void setHorizontalAlignment(final int alignment) {
      defaultTableRenderer.setHorizontalAlignment(alignment);
   }

   @Override
   protected void cleanUpChild() {
      //If the thumbnail renderer has to clean up
      BreezeTableCellRenderer renderer = (BreezeTableCellRenderer) getDefaultRenderer(Thumbnail.class);
      // Cleans up whatever renderer serves the Thumbnail class; the cast above requires it to be a
      // BreezeTableCellRenderer.
      if (renderer != null) {
         renderer.cleanUp();
      }
   }

   public void setLimitNode(final LimitConfiguration limitNode, final boolean force) {
      this.limitNode = limitNode;
      // A null configuration is stored without clearing anything. Otherwise caches are cleared,
      // and the timestamp renewed, when force is set or hasChanged reports a change since
      // limitUpdated.
      if (limitNode != null) {
         if (force || limitNode.hasChanged(this.limitNode, limitUpdated)) {
            limitUpdated = new Date();
            clearThumbnailCache(null);
         }
      }
   }

   /**
    * Clear ThumbnailProperty Cache that is related to a PropertyFactor
    * If propertyFactor is null, all Thumbnails will clear their caches
    * @param propertyFactor The factor whose thumbnails should be cleared, or null for all
    */
   public void clearThumbnailCache(final PropertyFactor propertyFactor) {
      TableModel model = getModel();
      // Walks every model cell, not just visible ones, so the cost is rows times columns.
      for (int r = 0; r < model.getRowCount(); r++) {
         for (int c = 0; c < model.getColumnCount(); c++) {
            Object valueAt = model.getValueAt(r, c);
            if (valueAt instanceof ThumbnailProperty tp) {
               // A null factor matches every ThumbnailProperty; otherwise only those whose factor
               // equals it are cleared.
               if (propertyFactor == null || propertyFactor.equals(tp.getFactor())) {
                  tp.clearCache();
               }
            }
         }
      }
      this.repaint();
   }
   
   public LimitConfiguration getLimitNode() {
      return limitNode;
   }

   @Override
   public void processEvent(final AWTEvent e) {
      super.processEvent(e);
   }

   @SuppressWarnings("rawtypes")
   public List getSelectedValues() {
      TableModel model = getModel();
      // Only a BreezeTableModel can map a row to its object; any other model yields an empty list.
      // View row indices are passed to getObjectAt without conversion.
      if (model instanceof BreezeTableModel tableModel) {
         int[] selectedRows = getSelectedRows();
         if (selectedRows != null && selectedRows.length > 0) {
            List selected = new ArrayList(selectedRows.length);
            for (int selectedRow : selectedRows) {
               Object objectAt = tableModel.getObjectAt(selectedRow);
               // Null row objects are skipped, so the list can be shorter than the selection.
               if (objectAt != null) {
                  selected.add(objectAt);
               }
            }
            return selected;
         }
      }
      return new ArrayList();
   }

   /**
    * Clears first so that only the given rows end up selected, then scrolls to the last entry in
    * list order, not to the largest index. An empty list just clears the selection.
    */
   public void setSelectedRows(final List<Integer> rows) {
      this.clearSelection();
      if (rows.size() > 0) {
         for (Integer row : rows) {
            this.addRowSelectionInterval(row, row);
         }
         this.scrollRectToVisible(this.getCellRect(rows.get(rows.size() - 1), 0, true));
      }
   }

   /**
    *
    * @param action        The action that will update the table
    * @param columnIndex   The column index used to scroll on
    */
   public void keepSelectionAndScroll(final Runnable action, final int columnIndex) {
      // Indices are captured before the action, which may rebuild the model and drop the
      // selection. The same indices, not the same objects, are restored: with rows 2 and 5
      // selected and the action inserting a row at the top, rows 2 and 5 are reselected but now
      // hold different data.
      int[] selectedRows = getSelectedRows();
      action.run();
      reselectedAndScroll(columnIndex, selectedRows);
   }

   public void reselectedAndScroll(final int columnIndex, final int[] selectedRows) {
      if (selectedRows.length > 0) {
         // The first index replaces any selection left by the action; the rest are added to it. An
         // empty array leaves the selection untouched.
         getSelectionModel().setSelectionInterval(selectedRows[0], selectedRows[0]);
         for (int i = 1; i < selectedRows.length; i++) {
            getSelectionModel().addSelectionInterval(selectedRows[i], selectedRows[i]);
         }
         scrollRectToVisible(getCellRect(selectedRows[selectedRows.length - 1], columnIndex, true));
      }
   }

   private static class ToolTipHeader extends JTableHeader {

      public ToolTipHeader(final TableColumnModel model) {
         super(model);
      }

      @Override
      public String getToolTipText(final MouseEvent e) {
         // The tooltip shows the full column name, which helps when a narrow header truncates it.
         int col = columnAtPoint(e.getPoint());
         int modelCol = getTable().convertColumnIndexToModel(col);
         return getTable().getColumnName(modelCol);
      }
   }

   /**
    * No-op implementation, so listeners can override only the events they care about.
    */
   public static class TableColumnModelAdapter implements TableColumnModelListener {

      //Methods not used in TableColumnModelAdapter
      public TableColumnModelAdapter() {
      }

      @Override
      public void columnAdded(final TableColumnModelEvent e) {
      }

      @Override
      public void columnRemoved(final TableColumnModelEvent e) {
      }

      @Override
      public void columnMoved(final TableColumnModelEvent e) {
      }

      @Override
      public void columnMarginChanged(final ChangeEvent e) {
      }

      @Override
      public void columnSelectionChanged(final ListSelectionEvent e) {

      }
   }

   public void setTablePanel(final BreezeTablePanel breezeTablePanel) {
      this.breezeTablePanel = breezeTablePanel;
   }

   public BreezeTablePanel getTablePanel() {
      return this.breezeTablePanel;
   }

   public void setColumnVisible(final int columnIndex, final boolean visible) {
      TableColumn column = getColumnModel().getColumn(columnIndex);
      if (visible) {
         // A column that was never hidden has no entry here, so showing it changes no widths and
         // only makes it resizable. When the column is restored, the saved width also becomes its
         // minimum width.
         if (columnWidthMap.remove(columnIndex) instanceof Integer originalWidth) {
            column.setMinWidth(originalWidth);
            column.setMaxWidth(Integer.MAX_VALUE);
            column.setPreferredWidth(originalWidth);
         }
      } else {
         // putIfAbsent keeps the first width on repeated hides: hiding a 120-pixel column stores
         // 120 and zeroes it, and hiding it again still keeps 120 for restoring.
         columnWidthMap.putIfAbsent(columnIndex, column.getWidth());
         column.setMinWidth(0);
         column.setMaxWidth(0);
         column.setPreferredWidth(0);
      }
      // Toggled in both branches, so a hidden column cannot be dragged open again.
      column.setResizable(visible);
   }

   public int getColumnIndexByName(final String columnName) {
      TableColumnModel model = getColumnModel();
      for (int i = 0; i < model.getColumnCount(); i++) {
         // Header values are compared with equals; the first matching column's view index is
         // returned, or -1 if none matches.
         if (model.getColumn(i).getHeaderValue().equals(columnName)) {
            return i;
         }
      }
      return -1;
   }

   public static class BreezeTextCellEditor extends DefaultComponentCellEditor {
      private final BreezeTextField textField = new BreezeTextField();
      /**
       * Row of the edit in progress; set when the editor component is requested and read when the
       * text field reports a change.
       */
      private int row;

      public BreezeTextCellEditor(final BreezeTextCellListener listener) {
         // On each change event from the text field, the text is reported with the remembered row
         // and editing is stopped.
         textField.addChangeListener((final TextActionEvent evt) -> {
            listener.setValue(row, evt.getText());
            stopCellEditing();
         });
      }

      @Override
      public final Component getTableCellEditorComponent(final JTable table,
                                                         final Object value, final boolean isSelected,
                                                         final int row, final int column) {
         // Selects the row being edited, so the selection follows the editor.
         table.getSelectionModel().setSelectionInterval(row, row);
         // A null cell value is shown as empty text.
         textField.setText(value == null ? "" : value.toString());
         this.row = row;
         // The text field itself is handed to the superclass in place of the cell value.
         return super.getTableCellEditorComponent(table, textField, isSelected, row, column);
      }

      public interface BreezeTextCellListener {
         void setValue(final int row, final String text);
      }
   }
}
