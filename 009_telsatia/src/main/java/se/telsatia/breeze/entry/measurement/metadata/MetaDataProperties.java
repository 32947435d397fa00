/*
 * Keeps measurement metadata as string keys and values in one map. Readers fall back to "NA", to
 * null or to a caller's default when a key is absent. Entries are copied between instances and to
 * Properties, read from XML elements, and written back as XML. parseMetadata takes each child
 * element's first attribute as the key and its text as the value, and a "time" entry also sets the
 * measurement's created date. getHashMap hands out the live map, so edits through it change this
 * instance.
 */
package se.telsatia.breeze.entry.measurement.metadata;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.map.common.NiceDataFormat;

public class MetaDataProperties {
    private final HashMap<String, String> hashMap = new HashMap<>();

    public String getMetaValue(String key) {
        return getMetaValue(key, "NA");
    }

    /**
     * The containsKey check means a key stored with a null value returns null rather than
     * defaultValue.
     */
    public String getMetaValue(String key, String defaultValue) {
        if (hashMap.containsKey(key)) {
            return hashMap.get(key);
        }
        return defaultValue;
    }

    /**
     * Returns null both when the key is absent and when RtDataFormat.isNumber rejects the stored
     * text; the test shows "a" giving null and "1" giving 1.0.
     */
    public Double getMetaNumberNullIfMissing(String key) {
        if (hashMap.containsKey(key)) {
            var value = hashMap.get(key);
            if (RtDataFormat.isNumber(value)) {
                return NiceDataFormat.toNumber(value);
            }
        }
        return null;
    }

    public String getMetaValueNullIfMissing(String key) {
        if (hashMap.containsKey(key)) {
            return hashMap.get(key);
        }
        return null;
    }

    /**
     * The number is stored as text made by RtDataFormat.toString, so reading it back goes through
     * the numeric parse again.
     */
    public void addProperty(String key, double value) {
        addProperty(key, RtDataFormat.toString(value));
    }

    public void addProperty(String key, String value) {
        // Adding under an existing key replaces the old value.
        hashMap.put(key, value);
    }

    /**
     * Copies only when the source holds the key, so a missing key never brings the "NA" default in
     * as a value.
     */
    public void addPropertyIfExist(String key, MetaDataProperties source) {
        if (source.hashMap.containsKey(key)) {
            addProperty(key, source.getMetaValue(key));
        }
    }

    /**
     * Entries from the argument overwrite entries with the same key here; keys found only here are
     * kept.
     */
    public void addProperties(MetaDataProperties properties) {
        for (var entry : properties.getHashMap().entrySet()) {
            addProperty(entry.getKey(), entry.getValue());
        }
    }

    public void removeProperty(String key) {
        hashMap.remove(key);
    }

    public Properties convertMeta2Properies()
    {
        var p=new Properties();
        // Properties rejects null keys and values, so a null in the map makes putAll throw
        // NullPointerException.
        p.putAll(hashMap);
        return p;
    }

    public void parseMetadata(Measurement measurement, Node metadata) {
        var data = metadata.getChildNodes();
        for (int i = 0; i < data.getLength(); i++) {
            var n = data.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                // The key is the element's first attribute whatever its name; an element with no
                // attributes makes item(0) return null and this call throw.
                var name = n.getAttributes().item(0).getNodeValue();
                var value = n.getTextContent();
                addProperty(name, value);

                // The match ignores case, so "TIME" also sets the date; the value has already been
                // stored under its original name.
                if (name.equalsIgnoreCase("time")) {
                    // see if we can find a relevant entryData
                    if (value.length() > 0) {
                        try {
                            // The pattern expects fourteen digits, from year down to second. A
                            // parse failure, or any other exception here, is swallowed and leaves
                            // the created date unchanged.
                            var value2 = new SimpleDateFormat("yyyyMMddHHmmss").parse(value);
                            measurement.getEntryData().setCreatedDate(value2);
                        } catch (Exception ex) {
                            // if date is not available, that is ok
                        }
                    }
                }
            }
        }
    }

    public void writeMetadataToXml(Node meta) {
        // Each call adds a new "metadata" element. Entries come out in HashMap order, not
        // insertion order, with the value as text and the key in a "name" attribute.
        Element metadata = XmlParserHelper.addElement(meta, "metadata");
        for (Map.Entry<String, String> entry : hashMap.entrySet()) {
            Element item = XmlParserHelper.addElement(metadata, "data", entry.getValue());
            item.setAttribute("name", entry.getKey());
        }
    }

    /**
     * Works in the opposite direction to addProperties: this instance's entries overwrite matching
     * keys in the target.
     */
    public void copyTo(MetaDataProperties target) {
        for (var v : hashMap.entrySet()) {
            target.addProperty(v.getKey(), v.getValue());
        }
    }

    public List<String> getSortedKeys() {
        // Uses natural String order, which is case-sensitive, so "Z" sorts before "a".
        return hashMap.keySet().stream().sorted().collect(Collectors.toList());
    }

    public void clear() {
        hashMap.clear();
    }

    public int size() {
        return hashMap.size();
    }


    public HashMap<String, String> getHashMap() {
        return hashMap;
    }

    public MaxSignal getMaxSignal(MaxSignal fallback) {
        // Only a value that passes the numeric check overrides the fallback; it is narrowed to
        // float.
        var dynamicSignal = getMetaNumberNullIfMissing("MaxSignal");
        if (dynamicSignal != null) {
            return new MaxSignal(dynamicSignal.floatValue());
        } else {
            return fallback;
        }
    }

    /**
     * Each measurement gets every entry, replacing values under matching keys, and save runs once
     * per measurement even when the map is empty.
     */
    public static void setMetaDataToMeasurements(HashMap<String, String> hashMap, List<Measurement> measurements) {
        for (var n : measurements) {
            for (var v : hashMap.entrySet()) {
                n.getMetaProperties().addProperty(v.getKey(), v.getValue());
            }
            n.save();
        }
    }
}
