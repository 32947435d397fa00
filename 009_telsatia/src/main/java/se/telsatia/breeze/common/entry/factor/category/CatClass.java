/*
 * Models one class of a category factor as a tree node: name, uid, a color kept as a string, an
 * optional index and inclusion flag, group and extra text, and subclasses linked back through
 * parent. An instance is built either fresh, taking a spread color from the factor's total count
 * and a new unique id, or from an XML node whose attributes and nested class elements it reads.
 * save writes the same attributes back and recurses into subclasses. Index lookups fall back to
 * the owning factor when no explicit index is stored.
 */
package se.telsatia.breeze.common.entry.factor.category;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.common.util.UniqueUID;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;

/** Class of a category */
public class CatClass {
  @Getter private final CategoryFactor factor;

  /**
   * Stays "NA" until a color is set; getColor turns any unparsable string into null.
   */
  private String color = "NA";

  @Getter @Setter private String name;

  @Getter @Setter private String uid;

  @Getter @Setter private Integer index;

  /**
   * Kept as a Boolean so null means unset: isIncluded then reports true and save omits the
   * attribute.
   */
  @Setter private Boolean included;

  /** This class groups these listed classes */
  @Getter private final java.util.List<CatClass> subClasses = new ArrayList<>();

  /** The class grouping this class */
  @Getter @Setter private CatClass parent;

  @Getter @Setter private String extraInfo;

  @Getter @Setter private String groupName;

  @Getter @Setter private String groupColor;

  private boolean noClass;

  public CatClass(String name, CategoryFactor factor) {
    this.name = name;
    this.factor = factor;
    if (factor != null) {
      // With no factor the color stays "NA"; otherwise it comes from the factor's current total
      // count.
      setColor(RtPerfectSpread.generateStringColor(factor.getTotalCount()));
    }
    uid = UniqueUID.getUniqueId();
  }

  public CatClass(Node node, CategoryFactor factor) {
    this.factor = factor;

    // A node without attributes is read as bare text whose content serves as both name and uid.
    if (node.getAttributes().getLength() > 0) {
      name = XmlParserHelper.getAttribute(node, "name");

      uid = XmlParserHelper.getAttribute(node, "id");
      // Without an id attribute the name doubles as the uid.
      if (uid == null) uid = name;

      String c = XmlParserHelper.getAttribute(node, "color");
      if (c == null) c = parseLegacyColor(node); // Legacy importing over multiple entries
      // If neither the attribute nor a usable color child exists, the "NA" default is kept.
      if (c != null) setColor(c);

      String i = XmlParserHelper.getAttribute(node, "index");
      if (i != null) {
        // A non-numeric index throws NumberFormatException and aborts loading this node.
        index = Integer.parseInt(i);
      }

      String x = XmlParserHelper.getAttribute(node, "included");
      if (x != null) {
        included = Boolean.parseBoolean(x);
      }

      x = XmlParserHelper.getAttribute(node, "noclass");
      if (x != null) {
        // Presence alone sets the flag, so the empty value written by save still counts.
        noClass = true;
      }

      extraInfo = XmlParserHelper.getAttribute(node, "extraInfo");
      groupName = XmlParserHelper.getAttribute(node, "groupName");
      groupColor = XmlParserHelper.getAttribute(node, "groupColor");

      java.util.List<Node> classes = XmlParserHelper.getNodeList(node, "class");
      // Nested class elements become subclasses recursively; addSubClass sets their parent.
      for (Node classnode : classes) addSubClass(new CatClass(classnode, factor));
    } else {
      name = node.getTextContent();
      uid = name;
      if (factor != null) {
        setColor(RtPerfectSpread.generateStringColor(factor.getTotalCount()));
      }
    }
  }

  /**
   * Returns the text of the first color child that is not "NA", or null if none.
   */
  private String parseLegacyColor(Node node) {
    java.util.List<Node> colorNodes = XmlParserHelper.parseChildNodes(node, "color");
    for (Node n : colorNodes) {
      String sv = n.getTextContent();
      if (!sv.equals("NA")) return sv;
    }
    return null;
  }

  @Override
  public CatClass clone() {
    return clone(factor);
  }

  public CatClass clone(CategoryFactor factor) {
    // The constructor's generated uid and color are overwritten by the copies below.
    CatClass ret = new CatClass(getName(), factor);
    ret.uid = getUid();
    ret.color = getColorString();
    ret.index = getIndex();
    ret.included = included;
    ret.extraInfo = getExtraInfo();
    ret.noClass = noClass;
    ret.groupName = getGroupName();
    ret.groupColor = getGroupColor();
    // Deep copy: each subclass is cloned under the same factor and reparented to the copy.
    for (CatClass subclass : getSubClasses()) ret.addSubClass(subclass.clone(factor));
    return ret;
  }

  @Override
  public boolean equals(Object other) {
    // Equality uses only name and color string; uid, index and subclasses are ignored.
    if (name != null && other instanceof CatClass)
      return name.equals(((CatClass) other).name) && color.equals(((CatClass) other).color);
    else return super.equals(other);
  }

  public Color getColor() {
    Color ret = null;
    try {
      ret = RtPerfectSpread.getColorFromString(color);
    } catch (Exception e) {
      ret = null;
    }
    return ret;
  }

  public String getColorString() {
    return color;
  }

  public int getValueIdx() {
    // A stored index wins; otherwise the position comes from the factor, which must not be null
    // here.
    if (index != null) return index;
    else return factor.indexOf(this);
  }

  public int getClassIndex() {
    return factor.getClassIndex(this);
  }

  public void save(Element parent) {
    org.w3c.dom.Element node = XmlParserHelper.addElement(parent, "class");
    node.setAttribute("name", name);
    node.setAttribute("id", getUid());
    node.setAttribute("color", getColorString());
    if (index != null) node.setAttribute("index", index.toString());
    if (included != null) node.setAttribute("included", included.toString());
    // isNoClass is also true for the name "-", so such classes gain the attribute and reload with
    // the flag set.
    if (isNoClass()) node.setAttribute("noclass", "");
    if (getExtraInfo() != null) node.setAttribute("extraInfo", getExtraInfo());
    if (getGroupColor() != null) node.setAttribute("groupColor", getGroupColor());
    if (getGroupName() != null) node.setAttribute("groupName", getGroupName());

    for (CatClass cc : subClasses) cc.save(node);
  }

  public void setColor(Color color) {
    setColor(RtPerfectSpread.getColorToString(color));
  }

  public void setColor(String colorString) {
    this.color = colorString;
  }

  @Override
  public String toString() {
    String n = getName();
    if (!isIncluded()) {
      // The "(e)" suffix marks a class that is excluded.
      n += "(e)";
    }
    return n;
  }

  public int getIndexOrZero() {
    if (index != null) {
      return index;
    }
    return 0;
  }

  public boolean isIncluded() {
    if (included != null) {
      return included;
    }
    return true;
  }

  public void addSubClass(CatClass sub) {
    sub.setParent(this);
    subClasses.add(sub);
  }

  public boolean isNoClass() {
    // A null name throws here when the flag is unset.
    return noClass || name.equals("-");
  }

  public boolean rootLevel() {
    return false;
  }

  public void forEveryClass(CategoryFactor.ClassCallback cc) {
    // Pre-order walk: this class first, then each subtree in list order.
    cc.withClass(this);
    getSubClasses().forEach(s -> s.forEveryClass(cc));
  }

  public static void render(java.awt.Graphics graphics, CatClass cc, int width, int height) {
    render(graphics, cc, width, height, 10);
  }

  /** Paints a bordered color swatch of the class at the given offset. */
  public static void render(
      java.awt.Graphics graphics, CatClass cc, int width, int height, int offset) {
    if (cc == null) {
      return;
    }
    Color col = cc.getColor();
    if (col != null) {
      // Example: height 50, offset 10, width 100 gives h = 30 and w = max(min(30, 20), 2) = 20, a
      // swatch capped at a fifth of the width and never under 2 pixels wide.
      int h = Math.max(0, height - (offset * 2));
      int w = Math.max(Math.min(h, (int) (width * 0.2)), 2);

      graphics.setColor(col);
      graphics.fillRect(offset, offset, w, h);
      graphics.setColor(Color.BLACK);
      graphics.drawRect(offset, offset, w, h);
    }
  }

  public void setNoClass() {
    noClass = true;
  }

  public boolean isGrouped() {
    return !subClasses.isEmpty();
  }

  public boolean hasChild(CatClass other) {
    return subClasses.contains(other);
  }
  
  public boolean isAdded()
  {
    // Classes made without a factor, as FromAdded makes them, count as added.
    return factor == null || "added".equalsIgnoreCase(extraInfo);
  }
  
  /** Parses a "##"-separated string whose second part is the color and third the name. */
  public static CatClass FromAdded(String added)
  {
    // The limit of 3 keeps later "##" in the name: "a##b##c##d" gives color "b" and name "c##d";
    // fewer than three parts throws.
    final String[] chunks = added.split("##",3);
    CatClass cc = new CatClass(chunks[2],null);
    cc.setColor( chunks[1]);
    return cc;
  }
}
