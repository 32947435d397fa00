/*
 * Pairs a uid and an optional segment name with a list of integer indexes. When an entry is built
 * from a measurement, the uid is read live from that measurement. UidIndexList finds entries by
 * uid and segment, while UidIndexSegMap groups the entries of one uid by segment and keeps a
 * fallback for entries without a segment.
 */
package se.telsatia.breeze.entry.analyse.model;

import java.util.ArrayList;
import java.util.HashMap;

import se.telsatia.breeze.entry.measurement.Measurement;

public class UidIndex {
  
  private final String uid;
  private Measurement measurement;
  private String seg;
  /**
   * Duplicates are allowed. removeIndex drops only the first match, so [3,5,3] becomes [5,3] and
   * hasIndex(3) is still true.
   */
  public ArrayList<Integer> indexList = new ArrayList<>();

  public UidIndex(String uid, String seg) {
    this.uid = uid;
    this.seg = seg;
  }
  /**
   * The segment stays null for entries built from a measurement.
   */
  public UidIndex(Measurement measurement) {
    this.measurement = measurement;
    this.uid = measurement.getUid();
  }

  public String getUid() {
    if(measurement != null) return measurement.getUid();
    return uid;
  }

  public String getSeg() {
    return seg;
  }

  public void addIndex(int i) {
    indexList.add(i);
  }

  public void removeIndex(int i) {
    int index = indexOf(i);
    if(index >= 0) indexList.remove(index);
  }

  public int getIndexSize() {
    return indexList.size();
  }

  public ArrayList<Integer> getIndexList() {
    return indexList;
  }

  public boolean hasIndex(int i) {
    int index = indexOf(i);
    return index >= 0;
  }

  /**
   * A linear search that unboxes each element for comparison; it returns the first position, or -1
   * when the value is absent.
   */
  private int indexOf(int i) {
    for(int j=0; j<indexList.size(); j++) {
      if(i == indexList.get(j)) return j;
    }
    return -1;
  }

  /**
   * The copy keeps the current uid string and segment but not the measurement, and it gets its own
   * index list with the same values.
   */
  public UidIndex copy() {
    UidIndex uidIndex = new UidIndex(getUid(), this.seg);
    uidIndex.indexList.addAll(this.indexList);
    return uidIndex;
  }

  public static class UidIndexSegMap {
    /**
     * Keyed by segment; a null segment is a valid key.
     */
    private final HashMap<String, UidIndex> hashMap = new HashMap<>();
    private UidIndex def;
    
    /**
     * Entries with no segment (null, or "" as a saved model reads back) become the fallback; with
     * several, the last one wins.
     */
    public UidIndexSegMap(UidIndexList list, String uid) {
      for(UidIndex uidIndex : list) {
        if(uidIndex.getUid().equals(uid)) {
          if(uidIndex.getSeg() == null || uidIndex.getSeg().isEmpty()) def = uidIndex;
          hashMap.put(uidIndex.getSeg(), uidIndex);
        }
      }
    }

    /**
     * Falls back to the entry without a segment, or returns null when there is none.
     */
    public UidIndex getOrDefault(Object key) {
      UidIndex uidIndex = hashMap.get(key);
      if(uidIndex != null) return uidIndex;
      return def;
    }

    public void put(String uid, UidIndex uidIndex) {
      hashMap.put(uid, uidIndex);
    }
  }
  /**
   * Class is needed to be able the find functions
   */
  public static class UidIndexList extends ArrayList<UidIndex> {
    /**
     * Returns false when no entry matches the uid and segment.
     */
    public boolean hasUidIndex(String uid, String seg, int index) {
      UidIndex uidIndex = getUidIndex(uid, seg);
      if(uidIndex != null) {
        return uidIndex.hasIndex(index);
      }
      return false;
    }

    public UidIndexSegMap getUidIndexSegMap(String uid) {
      return new UidIndexSegMap(this, uid);
    }

    /**
     * The first match in list order wins. With entries (A,"s1") and (A,null), a query for (A,"s2")
     * returns the second entry, and a query for (A,null) returns the first.
     */
    public UidIndex getUidIndex(String uid, String seg) {
      for(UidIndex uidIndex : this) {
        // Match the uid, and the seg unless either seg is unset
        if(uidIndex.getUid().equals(uid)) {
          if(uidIndex.getSeg() == null || seg == null || seg.equals(uidIndex.getSeg())) return uidIndex;
        }
      }
      return null;
    }
  }

}
