/*
 * Base type for info descriptors, carrying the kind codes they are grouped by and default answers
 * that subclasses override. It is a CleanUpClass and can be cloned.
 */
package se.telsatia.map.main.extclass;

import java.util.Properties;

import se.telsatia.map.common.cleanup.CleanUpClass;
import se.telsatia.map.datasetcontainer.DataTreeInterface;

public abstract class AbstractInfo extends CleanUpClass implements Cloneable {

   /**
    * Each kind comes as a primitive byte constant, usable as a switch case label, and as a boxed
    * Byte for Byte-keyed calls such as getInfo(Byte). The codes skip 4, 5, 8 and 9, so they are
    * not indexes.
    */
   public final static byte TABLE_INFO_ = 0;
   public static final Byte TABLE_INFO = TABLE_INFO_;
   public final static byte PLOT_INFO_ = 1;
   public static final Byte PLOT_INFO = PLOT_INFO_;
   public final static byte MODEL_INFO_ = 2;
   public static final Byte MODEL_INFO = MODEL_INFO_;
   public final static byte IMPORT_INFO_ = 3;
   public static final Byte IMPORT_INFO = IMPORT_INFO_;
   public final static byte EXPORT_INFO_ = 6;
   public static final Byte EXPORT_INFO = EXPORT_INFO_;
   public final static byte TRANSFORM_INFO_ = 7;
   public static final Byte TRANSFORM_INFO = TRANSFORM_INFO_;
   public final static byte DESC_INFO_ = 10; //Instance of Descriptive Info
   public static final Byte DESC_INFO = DESC_INFO_;
   public final static byte STATISTICS_INFO_ = 11;
   public static final Byte STATISTICS_INFO = STATISTICS_INFO_;
   public final static byte WEBSTART_INFO_ = 12;
   public static final Byte WEBSTART_INFO = WEBSTART_INFO_;
   public final static byte TEMPLATE_INFO_ = 13;
   public static final Byte TEMPLATE_INFO = TEMPLATE_INFO_;
   public final static byte SCRIPT_INFO_ = 14;
   public static final Byte SCRIPT_INFO = SCRIPT_INFO_;
   public final static byte PANEL_INFO_ = 15;
   public static final Byte PANEL_INFO = PANEL_INFO_;
   public final static byte ANALYSIS_INFO_ = 16;
   public static final Byte ANALYSIS_INFO = ANALYSIS_INFO_;
   public final static byte SCRIPT_TEMPLATE_INFO_ = 17;
   public static final Byte SCRIPT_TEMPLATE_INFO = SCRIPT_TEMPLATE_INFO_;
   public final static byte STATISTIC_INFO_ = 18;
   public static final Byte STATISTIC_INFO = STATISTIC_INFO_;
   public final static byte SELECTION_INFO_=19;
   public static final Byte SELECTION_INFO = SELECTION_INFO_;

   public AbstractInfo() {
   }

   public AbstractInfo(String Name) {
      super(Name);
   }

   /**
    * Accepts every data tree by default, null included, since the argument is not read.
    */
   public boolean supportData(DataTreeInterface data) {
      return true;
   }
   
   /**
    * The name of this info; its text unless a subclass names it.
    */
   protected String getName() {
      // getShortName calls getName, which calls toString, so overriding toString alone renames
      // both.
      return toString();
   }

   public String getShortName() {
      return getName();
   }

   /**
    * Null when the info has no description.
    */
   public String getDescription() {
      return null;
   }

   /**
    * The class this info creates; null when it names none.
    */
   public Class getPPClass() {
      return null;
   }

   /**
    * No compound name by default, whatever the properties.
    */
   public String getCompoundName(Properties p) {
      return null;
   }

   @Override
   protected Object clone() throws CloneNotSupportedException {
      // Delegates to the superclass; since Cloneable is declared here, subclasses can use clone
      // without each implementing the interface.
      return super.clone();
   }
}
