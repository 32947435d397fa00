package se.telsatia.breeze.frontend.common.swing.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Icon-arrows used for display sort direction.
 * 
 */
public class BreezeSortArrowIcon implements Icon {
//===========================================

   /** The sorting direction: {none,descending,ascending}. */
   public static final int NONE = 0;
   /**
    * Any value other than DESCENDING or ASCENDING, such as NONE, paints nothing.
    */
   public static final int DESCENDING = 1;
   public static final int ASCENDING = 2;

   /** The sorting direction: {descending,ascending}. */
   private final int direction;
   /** The icon width. */
   private final int width = 16;
   /** The icon height. */
   private final int height = 16;

   /**
    * Creates a new BreezeSortArrowIcon instance
    * 
    * @param direction The direction of sort.
    */
   public BreezeSortArrowIcon(final int direction) {
   //--------------------------------------

      this.direction = direction;
   }

   /**
    * Returns the icon's height.
    * 
    * @return an int specifying the fixed height of the icon.
    */
   @Override
   public int getIconHeight() {
   //-------------------------

      return this.height;
   }

   /**
    * Returns the icon's width.
    * 
    * @return an int specifying the fixed width of the icon.
    */
   @Override
   public int getIconWidth() {
   //------------------------

      return this.width;
   }

   /**
    * Draws the icon at the specified location.
    * 
    * @param c The component to draw image on.
    * @param g The graphics to draw on
    * @param x The x coordinate
    * @param y The y coordinate
    */
   @Override
   public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
   //------------------------------------------------------------------------------------

      Color bg = c.getBackground();
      Color light = bg.brighter();
      Color shade = bg.darker();

      int w = width;
      int h = height;
      // The tip of the arrow sits at the horizontal middle; with a width of 16 that is x + 8.
      int m = w / 2;

      // down arrow ...
      if (direction == DESCENDING) {

         // outer triangle
         g.setColor(shade);
         // The drawing is 17 pixels wide and high, from x to x + w, which is one pixel more than
         // the reported size.
         g.drawLine(x, y, x + w, y);
         g.drawLine(x, y, x + m, y + h);

         // light line
         g.setColor(light);
         // The light edge on one side and the shaded edge on the other give the arrow a beveled
         // look.
         g.drawLine(x + w, y, x + m, y + h);
      }

      // up arrow ...
      if (direction == ASCENDING) {

         // flipped outer triangle
         g.setColor(shade);
         g.drawLine(x + m, y, x, y + h);

         // light flipped line
         g.setColor(light);
         g.drawLine(x, y + h, x + w, y + h);
         g.drawLine(x + m, y, x + w, y + h);
      }
   }
}
