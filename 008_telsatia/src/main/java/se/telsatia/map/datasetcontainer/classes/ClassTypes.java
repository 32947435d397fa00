/*
 * Ordered list of the classes of one category column, where a class's list position is the short
 * value stored in the column. Its refindex and color are kept alongside. addString, addType and
 * setTypeDescription notify the owning column with endUpdate((byte)3); addSorted and the NoEvent
 * variants do not. Lookups by position, name (ignoring case) or refindex return null, or -1 for
 * indexes, when nothing matches. LoadData and SaveData store a count followed by each class's
 * name, refindex and RGB.
 */
package se.telsatia.map.datasetcontainer.classes;

import java.awt.Color;
import java.io.IOException;
import java.util.Arrays;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.cleanup.CleanUpVector;
import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;

/**
 * This class contains the names of the different types of a category.
 */
public class ClassTypes
extends CleanUpVector<ClassSettings> {

  /**
   * Owning column. It is null with the no-argument constructor, after cleanUpChild, and in a copy
   * made with clone(null).
   */
  private InnerColumnClass	ic	= null;

  /**
   * Compares numerically when both strings parse as doubles, so "9" sorts before "10", and
   * lexically otherwise, where "10" precedes "9". A null on either side counts as equal.
   */
  private static int compareStringOrNumber(String s1, String s2) {
    if(s1 != null && s2 != null) {
      try {
        double d1 = Double.parseDouble(s1);
        double d2 = Double.valueOf(s2);

        return Double.compare(d1, d2);
      } catch (NumberFormatException e) {
      }
      return s1.compareTo(s2);
    }
    return 0;
  }


  public ClassTypes() {
  }

  public ClassTypes(InnerColumnClass ic) {
    this.ic	= ic;
    // A column's list starts with the "-" placeholder at position 0 with refindex 0.
    add(new ClassSettings("-", size()));
  }

  /**
   * Inserts before the first entry that compares greater and skips names already present, ignoring
   * case. The refindex is the size before inserting. With "-" and "5", adding "3" compares "-"
   * lexically (smaller) and "5" numerically (greater), so it lands at position 1 with refindex 2.
   */
  public final void addSorted(String new_)
  {
    if(getTypeDescriptionIndex(new_) < 0) {
      boolean	inserted = false;
      for(int index = 0; index < size() && inserted == false; index++)
      {
        String current_string = get(index).getName();
        if(compareStringOrNumber(current_string, new_) > 0) {
          add(index, new ClassSettings(new_, size()));
          inserted = true;
        }
      }
      if(inserted == false) {
        add(new ClassSettings(new_, size()));
      }
    }
  }

  public final short addString(String new_ids) {
    add(new ClassSettings(new_ids, size()));
    ic.endUpdate((byte)3);
    // The new position is returned as a short, so it wraps past Short.MAX_VALUE entries.
    return (short)(size() - 1);
  }

  /**
   * With useExisting, a name already present (ignoring case) returns its position without adding
   * or notifying.
   */
  public final short addString(String new_ids, boolean useExisting) {
    short index	= -1;
    if(useExisting) {
      index	= getTypeDescriptionIndex(new_ids);
    }
    if(index < 0) {
      index	= addString(new_ids);
    }
    return index;
  }

  public final short addStringNoEvent(String new_ids) {
    return addStringNoEvent(new_ids, null);
  }

  public final short addStringNoEvent(String new_ids, Color color) {
    add(new ClassSettings(new_ids, size(), color));
    return (short)(size() - 1);
  }

  /**
   * The new class is named after its position; for example, the fourth class is named "3".
   */
  public final short addType() {
    add(new ClassSettings(String.valueOf(size()), size()));
    ic.endUpdate((byte)3);
    return (short)(size() - 1);
  }

  public final Object clone(InnerColumnClass ic) {
    ClassTypes clone = (ClassTypes)clone();
    clone.ic	= ic;
    return clone;
  }

  /**
   * When this list has an owning column, equality is decided by the columns alone; otherwise the
   * superclass comparison is used.
   */
  @Override
  public final boolean equals(Object obj) {
    if(obj instanceof ClassTypes) {
      if(ic != null) {
        return ic.equals(((ClassTypes)obj).ic);
      }
    }
    return super.equals(obj);
  }

  public final ClassSettings getClassSettings(int channel) {
    if(channel >= 0 && channel < size()) {
      return get(channel);
    }
    return null;
  }

  public final ClassSettings getClassSettingsByName(String identifier) {
    for(int index = 0; index < size(); index++) {
      ClassSettings	ptr = get(index);
      if(ptr.getName().equalsIgnoreCase(identifier)) {
        return ptr;
      }
    }
    return null;
  }

  public final ClassSettings getClassSettingsByRefIndex(int value) {
    for(int index = 0; index < size(); index++) {
      ClassSettings	ptr = get(index);
      if(ptr.getRefindex() == value) {
        return ptr;
      }
    }
    return null;
  }

  public final Color getColor(int channel) {
    ClassSettings ptr = getClassSettings(channel);
    if(ptr != null) {
      return ptr.getColor();
    }
    return null;
  }

  /**
   * Counts entries, leaving out those named exactly "-" unless withNoClass is set; "-", "a", "b"
   * gives 2 without it and 3 with it.
   */
  public final int getSize(boolean withNoClass) {
    int result = 0;
    for(int index = 0; index < size(); index++) {
      if(withNoClass || !(getTypeDescription(index).equals("-") )) {
        result++;
      }
    }
    return result;
  }

  /**
   * This method returns the name of the class represented by the given index.
   *
   * @param cls The class to return the name for
   */
  public final String getTypeDescription(int cls) {
    // An index outside the list yields "No class" instead of null.
    String	cat_name	= getTypeDescriptionNull(cls);
    if(cat_name == null) {
      return "No class";
    }
    return cat_name;
  }

  public final short getTypeDescriptionIndex(String compareTo) {
    for(short index = 0; index < size(); index++) {
      if(getTypeDescription(index).equalsIgnoreCase(compareTo)) {
        return index;
      }
    }
    return -1;
  }

  public final String getTypeDescriptionNull(int inttype) {
    if(inttype >= 0 && inttype < size()) {
      return get(inttype).getName();
    }
    return null;
  }

  public final boolean hasTypeDescription(String compareTo) {
    return getTypeDescriptionIndex(compareTo) >= 0;
  }

  @Override
  public final int indexOf(Object obj) {
    return super.indexOf(obj);
  }

  /**
   * Replaces the contents. Before class version 3 only names are stored, so refindex is the
   * position and the color is generated from it. From version 3, each name is followed by its
   * refindex and RGB.
   */
  public final void LoadData(RandomInputStream input, int classversion)
  throws IOException {
    clear();

    int types	= input.ReadBlockInt();
    for(int classindex = 0; classindex < types; classindex++) {
      String	name	= input.ReadBlockUTF();
      int     refindex  = classindex;
      Color   color     = PerfectSpread.generateColor(classindex);

      if(classversion >= 3) {
        refindex        = input.ReadBlockInt();
        int   rgb       = input.ReadBlockInt();

        color		= new Color(rgb);
      }

      add(new ClassSettings(name, refindex, color));
    }
  }

  public final void SaveData(RandomOutputStream output, int classversion)
  throws IOException {
    // Writes the refindex and RGB after every name whatever classversion is passed, matching what
    // LoadData reads from version 3; a null color is saved as white.
    output.WriteBlockInt(size());
    for(int index = 0; index < size(); index++) {
      ClassSettings	ptr = get(index);

      output.WriteBlockUTF(ptr.getName());
      output.WriteBlockInt(ptr.getRefindex());
      Color color	= ptr.getColor();
      output.WriteBlockInt(color != null ? color.getRGB() : Color.white.getRGB());
    }
  }

  public final void setTypeDescription(int index, String new_id) {
    get(index).setName(new_id);
    ic.endUpdate((byte)3);
  }

  /**
   * Orders the names by the refindex of the class with the same name. A name with no matching
   * class compares equal to everything.
   */
  public final void sortStringListToClassOrder(String []str) {
    Arrays.sort(str, (o1, o2) -> {
      ClassSettings p1 = getClassSettingsByName(o1);
      ClassSettings p2 = getClassSettingsByName(o2);
      if(p1 != null && p2 != null) {
        return Float.compare(p1.getRefindex(), p2.getRefindex());
      }
      return 0;
    });
  }

  @Override
  public final String toString() {
    if(ic == null) {
      return "N/A";
    }
    return ic.toString();
  }

  @Override
  protected final void cleanUpChild() {
    // Drops the reference to the owning column when the list is cleaned up.
    ic	= null;
  }

  public Color [] createColorArray() {
    Color [] result	= new Color[size()];
    for(int index = 0; index < result.length; index++) {
      result[index]	= getClassSettings(index).getColor();
    }
    return result;
  }
}
