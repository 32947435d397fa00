package se.telsatia.map.common.swing;

import se.telsatia.map.common.ComplexName;

/**
 * An entry of a combo box: a shown name (a String or a ComplexName), a type, an index and an
 * optional attached object. Main items head the list; secondary items (mainitem false) follow
 * them and point at a row or column by index. Items compare by identity.
 */
public class ComboItem {

    /**
     * Not final, since setName can replace it with a String.
     */
    private Object name;
    private final int type;
    private int index;
    /**
     * Equal to index unless given apart; 0 in constructors without an index.
     */
    private int realIndex;
    private final boolean mainitem;
    private final Object object;
    private boolean enabled = true;

    /**
     * Index and realIndex are 0, it is a main item, and there is no object.
     */
    public ComboItem(Object name, int type) {
        this(name, type, 0, 0, true, null);
    }

    public ComboItem(Object name, int type, int index) {
        this(name, type, index, index, true, null);
    }

    public ComboItem(Object name, int type, Object object) {
        this(name, type, 0, 0, true, object);
    }

    public ComboItem(Object name, int type, int index, Object object) {
        this(name, type, index, index, true, object);
    }

    /**
     * Pass mainitem false for a secondary item.
     */
    public ComboItem(Object name, int type, int index, boolean mainitem) {
        this(name, type, index, index, mainitem, null);
    }

    /**
     * The only constructor where index and realIndex can differ.
     */
    public ComboItem(Object name, int type, int index, int realIndex, boolean mainitem) {
        this(name, type, index, realIndex, mainitem, null);
    }

    private ComboItem(Object name, int type, int index, int realIndex, boolean mainitem, Object object) {
        this.name = name;
        this.type = type;
        this.index = index;
        this.realIndex = realIndex;
        this.mainitem = mainitem;
        this.object = object;
    }

    public int getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getRealIndex() {
        return realIndex;
    }

    public void setRealIndex(int realIndex) {
        this.realIndex = realIndex;
    }

    public boolean isMainitem() {
        return mainitem;
    }

    public Object getObject() {
        return object;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The long form of the name when it is a ComplexName, else the name itself.
     */
    public String toNiceString() {
        if (name instanceof ComplexName complexName) {
            return complexName.toNiceString();
        }
        return toString();
    }

    /**
     * What the combo box shows; a null name shows "null". equals is not overridden, so items
     * compare by identity.
     */
    @Override
    public String toString() {
        return String.valueOf(name);
    }
}
