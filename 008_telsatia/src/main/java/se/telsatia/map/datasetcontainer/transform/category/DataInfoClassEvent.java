/*
 * Carries a class change on a category together with its class type and a change kind taken from
 * the CLASS_* constants. The second constructor always produces CLASS_UPDATED and also stores the
 * previous and current orders and a direction flag. The first constructor leaves these null and
 * false, so listeners should read them only for CLASS_UPDATED. hasClassChanged is always true for
 * this event type.
 */
package se.telsatia.map.datasetcontainer.transform.category;

import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoEvent;

public class DataInfoClassEvent extends DataInfoEvent
{

   public static final int    CLASS_ADDED  =0;
   public static final int    CLASS_REMOVED=1;
   public static final int    CLASS_UPDATED=2; //with changed order
   public static final int    CLASS_CHANGED=3;
   public static final int    CLASS_COLOR_CHANGED=4;
   public static final int    CLASS_UPDATE_EXPLICIT=5;

   final private int changeType;
   final private ClassTypes classType;
   private int[] prevOrder; //only set when changeType=CLASS_UPDATED
   private int[] curOrder;//only set when changeType=CLASS_UPDATED
   private boolean isUp;//only set when changeType=CLASS_UPDATED

   /**
    * Builds any change kind passed in, without order data.
    */
   public DataInfoClassEvent(final AbstractDataInfo source,final byte makesDirty,final Category group,
         final ClassTypes classType,final int changeType)
   {
      super(source,makesDirty,group);
      this.classType=classType;
      this.changeType=changeType;
   }

   public DataInfoClassEvent(final AbstractDataInfo source,final byte makesDirty,final Category group,
         final ClassTypes classType,final int[] prevOrder,final int[] curOrder,final boolean isUp)
   {
      super(source,makesDirty,group);
      this.classType=classType;
      this.prevOrder=prevOrder;
      this.curOrder=curOrder;
      this.isUp=isUp;
      this.changeType=DataInfoClassEvent.CLASS_UPDATED;
   }

   public int getChangeType()
   {
      return changeType;
   }

   public ClassTypes getClassType()
   {
      return classType;
   }

   public int[] getCurOrder()
   {
      return curOrder;
   }

   public int[] getPrevOrder()
   {
      return prevOrder;
   }

   /**
    * Lets generic DataInfoEvent handlers recognise class changes without checking the type.
    */
   @Override
   public boolean hasClassChanged()
   {
      return true;
   }

   public boolean isUp()
   {
      return isUp;
   }

}
