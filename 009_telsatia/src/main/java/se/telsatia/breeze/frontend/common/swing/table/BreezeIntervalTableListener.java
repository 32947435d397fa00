package se.telsatia.breeze.frontend.common.swing.table;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * A mouse listener for the interval table
 * 
 */
public class BreezeIntervalTableListener extends MouseAdapter {
//==============================================

   /** Distance in pixels from a cell border within which drag-hooking starts. */
   private static final int LIMIT = 3;

   /** Last position for drag-event. */
   private Point lastPoint = null;
   /** Flag to mark if a hooking has started. */
   private boolean legalDrag = false;
   /** Include state to apply to the cells covered by the drag. */
   private boolean selectionChange = false;

   /** Table. */
   private final BreezeTable table;
   /** Panel. */
   private final BreezeTablePanel intervalTable;

   /** All columns that allows interval manipulation. */
   private final int[] intervalColumn;

   /** Callback. */
   private final BreezeIntervalTableListener.CallBack callBack;

   /**
    * Constructor.
    * 
    * Set up all references.
    * 
    * @param intervalTable Panel.
    * @param intervalColumn All columns that allows interval manipulation.
    * @param callBack Callback notified on interval changes.
    */
   public BreezeIntervalTableListener(
      final BreezeTablePanel intervalTable, 
      final int[] intervalColumn,
      final BreezeIntervalTableListener.CallBack callBack) {
   //-----------------------------------------------------
      this.intervalTable = intervalTable;
      // The array is kept as passed, not copied, so later changes by the caller change which
      // columns are supported.
      this.intervalColumn = intervalColumn;
      this.callBack = callBack;
      this.table = intervalTable.getTable();
   }

   @Override
   public void mouseClicked(final MouseEvent e) {
   //--------------------------------------------

      if(SwingUtilities.isLeftMouseButton(e)) {
         // Only double-clicks toggle a cell; a single click is left to the table's own selection
         // handling.
         if (e.getClickCount() > 1) {

            // row and column clicked on
            final Point p = e.getPoint();
            final int row = table.rowAtPoint(p);
            final int column = table.columnAtPoint(p);

            // only support on specific columns
            if (row >= 0 && supportColumn(column)) {

               // toggle include
               final BreezeIntervalClass breezeIntervalClass = (BreezeIntervalClass) table.getValueAt(row, column);
               // The cast assumes every supported column holds only BreezeIntervalClass values.
               breezeIntervalClass.setIncluded(!breezeIntervalClass.isIncluded());

               // update
               intervalTable.repaint();

               // callback with change
               this.callBack.intervalChanged();

               // consume event
               e.consume();
            }
         }
      }
   }

   /**
    * Event when dragging the mouse. Selection of include/exclude.
    * 
    * @param e mouse event
    */
   @Override
   public void mouseDragged(final MouseEvent e) {
   //-------------------------------------------

      // skip events already consumed
      if (!e.isConsumed()) {

         // only on legal drags
         if(legalDrag && SwingUtilities.isLeftMouseButton(e)) {

            // Dragging needs a press position, and lastPoint is set only by a left-button press.
            if (lastPoint != null && e.getPoint() != null) {

               // rows and column
               int fromrow = table.rowAtPoint(lastPoint);
               int torow = table.rowAtPoint(e.getPoint());
               final int column = table.columnAtPoint(lastPoint);

               // require that one is not out of bound
               if (fromrow >= 0 || torow >= 0) {

                  // out of bounds on from?
                  if (fromrow < 0) {
                     // last -> now
                     if (lastPoint.getY() < e.getY()) {
                        // The previous point lay above the table while moving down, so the range
                        // starts at the first row.
                        fromrow = 0;
                     }
                     // now -> last
                     else {
                        // The previous point lay below the table while moving up, so the range
                        // starts at the last row.
                        fromrow = table.getRowCount() - 1;
                     }
                  }
                  // out of bounds on to?
                  if (torow < 0) {
                     // last -> now
                     if (lastPoint.getY() < e.getY()) {
                        // One past the last row, because the top-down loop excludes torow; with 10
                        // rows, 10 covers rows 0 to 9.
                        torow = table.getRowCount();
                     }
                     // now -> last
                     else {
                        // One above the first row, because the bottom-up loop starts at torow + 1,
                        // so row 0 is still covered.
                        torow = -1;
                     }
                  }

                  // interval selection
                  // top-down
                  if (fromrow < torow) {
                     // Rows fromrow up to torow - 1 are set; the row under the pointer is left for
                     // the next event.
                     for (int row = fromrow; row < torow; row++) {
                        Object value = table.getValueAt(row, column);
                        if (value instanceof BreezeIntervalClass){
                           ((BreezeIntervalClass)value).setIncluded(selectionChange);
                        }
                     }
                  }
                  // bottom-up
                  else if (torow < fromrow) {
                     // Moving up sets the opposite state, so the border follows the pointer
                     // whichever way the drag goes.
                     for (int row = torow + 1; row <= fromrow; row++) {
                        Object value = table.getValueAt(row, column);
                        if(value instanceof BreezeIntervalClass) {
                           ((BreezeIntervalClass)value).setIncluded(!selectionChange);
                        }
                     }
                  }

                  // callback with change
                  this.callBack.intervalChanged();

                  // update
                  intervalTable.repaint();

                  // new drag position
                  lastPoint.setLocation(lastPoint.getX(), e.getPoint().getY());
               }

            }
            // Consumed even when no row changed, so later listeners skip a drag that belongs to
            // interval hooking.
            e.consume();
         }
      }
   }

   /**
    * Event when moving mouse over interval table. Podsition within interval 
    * will decide the start point of dragging for interval selection
    * 
    * @param e mouse event
    */
   @Override
   public void mouseMoved(final MouseEvent e) {
   //------------------------------------------

      // mouse position
      final Point p = e.getPoint();
      // Both are -1 when the pointer is outside the rows or columns, and then the cursor and drag
      // state stay unchanged.
      final int row = table.rowAtPoint(p);
      final int column = table.columnAtPoint(p);

      // vaild cell?
      if ((row >= 0) && (column >= 0)) {

         // only support on specific columns
         if (!supportColumn(column)) {
            intervalTable.setCursor(Cursor.getDefaultCursor());
            return;
         }

         // include/exclude status
         final boolean inc = ((BreezeIntervalClass) table.getValueAt(row,column)).isIncluded();
         // At the first row the cell above is treated as the opposite state, so its top edge
         // always counts as a border.
         boolean uinc = false;
         if (row <= 0) {
            uinc = !inc;
         } else {
            uinc = ((BreezeIntervalClass) table.getValueAt(row - 1, column)).isIncluded();
         }
         boolean linc = false;
         // At the last row the cell below is treated as the opposite state, so its bottom edge
         // always counts as a border.
         if (row >= table.getRowCount() - 1) {
            linc = !inc;
         } else {
            linc = ((BreezeIntervalClass) table.getValueAt(row + 1, column)).isIncluded();
         }

         // position and boundaries
         final Rectangle rec = table.getCellRect(row, column, false);

         // hooking top?
         if ((inc != uinc)
            && (Math.abs(rec.getY() - p.getY()) < LIMIT)) {
            // Near a top border, a downward drag sets the opposite of this cell's state, moving
            // the border down.
            intervalTable.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
            selectionChange = !inc;
            legalDrag = true;
         }
         // hooking bottom?
         else if ((inc != linc)
            && (Math.abs(rec.getY() + rec.getHeight() - p.getY()) < LIMIT)) {
            // Near a bottom border, a downward drag spreads this cell's state into the rows below.
            intervalTable.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
            selectionChange = inc;
            legalDrag = true;
         } else {
            intervalTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            legalDrag = false;
         }
      }
   }

   @Override
   public void mousePressed(final MouseEvent e) {
   //--------------------------------------------

      if(SwingUtilities.isLeftMouseButton(e)) {
         lastPoint = e.getPoint();
      }
   }

   @Override
   public void mouseReleased(final MouseEvent e) {
   //---------------------------------------------

      legalDrag = false;
   }

   /**
    * All columns that allows interval manipulation.
    * 
    * @param column Column in question, display columns.
    * @return True on included in interval columns.
    */
   protected boolean supportColumn(final int column) {
   //-----------------------------------------------

      for (int element : this.intervalColumn) {
         // A linear search, which suits the short list of interval columns.
         if (element == column) return true;
      }

      return false;
   }

   //===============================================================

   /**
    * Class to help return to the caller within the interval table.
    */
   public interface CallBack {

      /**
       * Callback.
       * 
       */
      public void intervalChanged();
   }
}
