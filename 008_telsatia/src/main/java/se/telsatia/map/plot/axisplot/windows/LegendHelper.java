/*
 * Collects the class labels of a layer's rows that are marked as included, mapping each label to
 * its class value so a legend can list them. The layer's zones decide which row indices are
 * examined. A helper then filters each index by its include flag and adds only labels not seen
 * before.
 */
package se.telsatia.map.plot.axisplot.windows;

import java.util.HashMap;

import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBooleanIncExc;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.ZoneArray;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxInterface;

public class LegendHelper implements SettingsBoxInterface {
    public static HashMap<String, Integer> getIncludedClasses(InnerColumnClass icc, InnerColumnBooleanIncExc iebi, AbstractAxisLayer layer,
                                                                    int recursiveValue) {
        HashMap<String, Integer> hash = getNewHashMap();

        // A missing class column, include column or zone list gives an empty map.
        if ((icc == null) || (iebi == null) || (layer.getZoneList() == null)) {
            return hash;
        }

        ClassTypes ct = icc.getObject();

        if (ct == null) {
            return hash;
        }

        for (ZoneLeaf zl : layer.getZoneList()) {
            if (zl.getType() == 0) {
                setIncludedClasses(ct, icc, iebi, hash, zl.getPrimaryIndex());
            } else {
                ZoneArray za = (ZoneArray)zl;
                int colIndex = za.getSecondaryIndex();

                // In a fold matrix each child maps to row foldN × primary + column: with foldN 4,
                // primary 2 and column 1, row 9 is read.
                if (layer.isFoldMatrix()) {
                    int sec = layer.getFoldN();

                    for (int i = 0; i < za.getNoChildren(); i++) {
                        setIncludedClasses(ct, icc, iebi, hash, sec * za.getPrimaryIndex(i) + colIndex);
                    }
                } else if (recursiveValue == 101) {
                    setIncludedClasses(ct, icc, iebi, hash, zl.getSecondaryIndex());
                } else {
                    for (int i = 0; i < za.getNoChildren(); i++) {
                        setIncludedClasses(ct, icc, iebi, hash, za.getPrimaryIndex(i));
                    }
                }
            }
        }

        return hash;
    }

    public static HashMap<String, Integer> getNewHashMap() {
        return new HashMap<>();
    }

    public static String[] toStringArray(HashMap<String, Integer> hash) {
        // Key order follows HashMap iteration and is not sorted.
        Object[] keys = hash.keySet().toArray();
        String[] retur = new String[keys.length];

        for (int i = 0; i < keys.length; i++) {
            retur[i] = keys[i].toString();
        }

        return retur;
    }

    private static void setIncludedClasses(ClassTypes ct, InnerColumnClass icc, InnerColumnBooleanIncExc iebi, HashMap<String, Integer> hash, int index) {
        String res = ct.getTypeDescriptionNull(icc.getValueShort(index));

        if (res == null) {
            return;
        }

        // The "-" description is shown as "No class".
        if (res.equals("-")) {
            res = "No class";
        }

        // The first value stored for a label is kept; later rows with the same label are ignored.
        if (iebi.getValueBool(index) && (!hash.containsKey(res))) {
            hash.put(res, (Integer)icc.getValue(index));
        }
    }

}
