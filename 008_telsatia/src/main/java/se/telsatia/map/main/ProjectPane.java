/*
 * Holds one project area in a BorderLayout and keeps references to the components placed north,
 * centre, west and south, so each can be replaced later. The area's index, type, maps to its bit
 * in ProjectLayout's mask, and setTypeSelected changes only that bit.
 */
package se.telsatia.map.main;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;

import se.telsatia.map.common.cleanup.CleanUpPanel;

public class ProjectPane extends CleanUpPanel
{
   private final byte type;
   private final Dimension minimumSize = new Dimension(0, 0);
   private JComponent northComponent = null;
   private JComponent centerComponent = null;
   private JComponent westComponent = null;
   private JComponent southComponent = null;

   public ProjectPane(byte type)
   {
      super(new BorderLayout());
      this.type = type;
   }

   public JComponent getCenterPanel()
   {
      return centerComponent;
   }

   /**
    * A 0 by 0 minimum lets a split-pane divider move over this area completely.
    */
   public Dimension getMinimumSize()
   {
      return minimumSize;
   }

   public JComponent getNorthPanel()
   {
      return northComponent;
   }

   public byte getType()
   {
      return type;
   }

   public byte getTypePos()
   {
      // 2 to the power of type; for example, type 6 gives 64, the same value as ProjectLayout's 1
      // << index flags.
      return (byte) Math.pow(2, type);
   }

   public boolean isTypeSelected(byte projectTypes)
   {
      return ProjectLayout.isTypeSelected(projectTypes, getTypePos());
   }

   public void setCenterPanel(JComponent newComponent)
   {
      changeComponent(centerComponent, newComponent, BorderLayout.CENTER);
      centerComponent = newComponent;

   }

   public void setNorthPanel(JComponent newComponent)
   {
      changeComponent(northComponent, newComponent, BorderLayout.NORTH);
      northComponent = newComponent;

   }

   public void setSouthPanel(JComponent newComponent)
   {
      changeComponent(southComponent, newComponent, BorderLayout.SOUTH);
      southComponent = newComponent;
   }

   /**
    * Returns projectTypes with only this area's bit set or cleared as asked. If the selection is
    * already as asked, the mask comes back unchanged. For example, mask 29 on the tree area with
    * false gives 28.
    */
   public byte setTypeSelected(byte projectTypes, boolean isTypeSelected)
   {
      if (isTypeSelected != isTypeSelected(projectTypes))
      {
         projectTypes = ProjectLayout.setTypeSelected(projectTypes, getTypePos(),
               isTypeSelected);
      }
      return projectTypes;
   }

   public void setWestPanel(JComponent newComponent)
   {
      changeComponent(westComponent, newComponent, BorderLayout.WEST);
      westComponent = newComponent;
   }

   protected void cleanUpChild()
   {
      northComponent = null;
      centerComponent = null;
      westComponent = null;
   }

   /**
    * Removes the old component if there is one and adds the new one if there is one, so passing
    * null clears that position. It then lays out and repaints right away.
    */
   private void changeComponent(JComponent oldComponent,
                                JComponent newComponent, String position)
   {
      if (oldComponent != null)
      {
         remove(oldComponent);
      }
      if (newComponent != null)
      {
         add(newComponent, position);
      }
      validate();
      doLayout();
      repaint();
   }
}
