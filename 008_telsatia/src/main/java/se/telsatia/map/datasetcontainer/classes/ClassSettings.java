/*
 * One class of a category, holding its name, a reference index and a display color. The color is
 * generated from the reference index when none is given. Script access reads and writes the name
 * under the key "name" and passes other keys to the superclass.
 */
package se.telsatia.map.datasetcontainer.classes;

import java.awt.Color;

import se.telsatia.map.main.script.AbstractScriptDataBasic;
import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;

public class ClassSettings
extends AbstractScriptDataBasic
implements Cloneable {

  private String	name		= null;
  private Color color		= null;
  private int   refindex  = -1;

  public ClassSettings(String name, int refindex) {
    this.name	  = name;
    this.refindex = refindex;

    this.color	= PerfectSpread.generateColor(refindex);
  }

  public ClassSettings(String name, int refindex, Color color) {
    this.name	= name;
    this.refindex  = refindex;
    if(color != null) {
      this.color	= color;
    } else {
      this.color	= PerfectSpread.generateColor(refindex);
    }
  }

  public Object clone()
  throws CloneNotSupportedException {
    return super.clone();
  }

  public Object get(String key)
  throws Exception {
    if(key.equalsIgnoreCase("name")) {
      return name;
    }
    return super.get(key);
  }

  public Color getColor() {
    return color;
  }

  public String getName() {
    return name;
  }

  public int getRefindex() {
    return refindex;
  }

  public boolean isNoClass() {
    // "-" marks the placeholder entry that ClassTypes puts first for a column.
    return name.equals("-");
  }

  @Override
  public void set(String key, Object value)
  throws Exception {
    // get matches "name" ignoring case, but set takes only this exact spelling; other spellings go
    // to the superclass.
    if(key.equals("name")) {
      name	= value.toString();
    } else {
      super.set(key, value);
    }
  }

  public void setColor(Color color) {
    this.color = color;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setRefindex(int refindex) {
    this.refindex = refindex;
  }

  @Override
  public String toString() {
    return name;
  }
}
