/*
 * Draws each list entry as a header-style label for the table row at the same index, so it serves
 * as a row header beside the table. Header colours are read once from the table header at
 * construction, and the row's selected state is read from the table, not from the list. One label
 * instance is reused for every index, so each call resets the text, border and colours before
 * returning itself. Its tooltip is taken from the text that the table's own renderer shows in
 * column 0 of that row.
 */
package se.telsatia.breeze.frontend.common.swing.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

public class BreezeRowHeaderRenderer extends JLabel implements ListCellRenderer {

   /**
    * The list index is used directly as a row index into this table, so list entries must line up
    * one-to-one with table rows.
    */
   private final JTable table;
   private final Color backgroundColor;
   private final Color foregroundColor;
   private final Border raisedBorder = BorderFactory.createRaisedBevelBorder();
   private final Border loweredBorder = BorderFactory.createLoweredBevelBorder();


   public BreezeRowHeaderRenderer(JTable table, int fontSize) {
   //----------------------------------------------------------

      this.table = table;
      setOpaque(true);
      setBorder(this.raisedBorder);
      setHorizontalTextPosition(JLabel.CENTER);
      setHorizontalAlignment(JLabel.CENTER);
      setFont(new Font("Tahoma", Font.PLAIN, fontSize));
      // Captured once, so later changes to the header's colours are not seen by this renderer.
      backgroundColor = table.getTableHeader().getBackground();
      foregroundColor = table.getTableHeader().getForeground();
   }

   @Override
   public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
   //--------------------------------------------------------------------------------------------------------------------------

      boolean isPressed = table.isRowSelected(index);
      setText((value == null) ? "" : value.toString());
      // The list's own isSelected flag is ignored: a row looks pressed (lowered bevel, selection
      // colours) exactly when the table has that row selected.
      if(isPressed) {
         setBorder(this.loweredBorder);
         setBackground(table.getSelectionBackground());
         setForeground(table.getSelectionForeground());
      } else {
         setBorder(this.raisedBorder);
         setBackground(this.backgroundColor);
         setForeground(this.foregroundColor);
      }

      // Column 0's renderer is asked for its component, without selection or focus, only so its
      // text can be read. Renderers whose component is not a JLabel leave the tooltip as it was.
      if(table.getColumnCount() > 0) {
         TableCellRenderer renderer = table.getCellRenderer(index, 0);
         Component comp = renderer.getTableCellRendererComponent(table, table.getValueAt(index, 0), false, false, index, 0);
         if(comp instanceof JLabel) {
            setToolTipText(((JLabel)comp).getText());
         }
      }

      return this;
   }
}
