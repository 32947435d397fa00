/*
 * Keeps index/object pairs in two parallel arrays used as a ring: start is the slot of the oldest
 * entry and rsize counts filled slots. Every method maps logical position i (0 = oldest) to slot
 * start+i, wrapped by subtracting size. Inserts fill the next free slot until the ring is full;
 * after that they reuse the oldest slot and move start forward. Lookups and replacements scan from
 * oldest to newest.
 */
package se.telsatia.map.common.performace;

import se.telsatia.map.common.cleanup.CleanUpClass;
import se.telsatia.map.common.error.Logg;

/**
 * Fixed-size ring buffer cache mapping indices to objects; the oldest entry is overwritten when full.
 */
public class IndexCache extends CleanUpClass {
    /**
     * Self-test: a 10-slot cache gets 100 entries, and each one must be found right after it is
     * put.
     */
    public static void main(String[] args) {
        IndexCache ic = new IndexCache(10);
        for (int i = 0; i < 100; i++) {
            ic.put(i, Integer.valueOf(i));
            ic.printCache();
            if (ic.get(i) == null) {
                Logg.error("Error");
            }
        }
    }
    
    long[] indexArray;
    Object[] cacheArray;
    int size;
    int start;
    int rsize;
    
    public IndexCache(int size) {
        this.size = size;
        start = 0;
        rsize = 0;
        indexArray = new long[size];
        cacheArray = new Object[size];
    }

    /**
     * Only the counters are reset; stale references stay in the arrays but fall outside the
     * scanned range.
     */
    public void flushCache() {
        start = 0;
        rsize = 0;
    }
    
    public Object get(long scanNbr) {
    	// If an index appears twice, the oldest matching entry is returned.
    	for(int i = 0; i < rsize; i++) {
    		int ix = i + start;
    		// For example, size 10, start 7, i 5 gives 12, which wraps to slot 2.
    		if(ix >= size) {
    			ix -= size;
    		}
    		if(indexArray[ix] == scanNbr) {
    			return cacheArray[ix];
    		}
    	}
    	return null;
    }
    
    public void printCache() {
    	for(int i = 0; i < rsize; i++) {
    		int ix = i + start;
    		if(ix >= size) {
    			ix -= size;
    		}
    		System.out.print("[" + indexArray[ix] + "," + cacheArray[ix].toString() + "]");
    	}
    	System.out.println();
    }
    
    // Claims a slot for the index and returns the object previously stored there, for reuse.
    public Object put(int scanNbr) {
    	int ix;
    	// When full, the oldest slot is reused; for example, with size 10 and start 9, slot 9 is
    	// taken and start wraps to 0.
    	if(rsize == size) {
    		ix = start++;
    		if(start == size) {
    			start = 0;
    		}
    	}
    	else {
    		// When not full, the slot goes right after the newest entry, and the ring grows by
    		// one.
    		ix = start + rsize++;
    		if(ix >= size) {
    			ix -= size;
    		}
    	}
		indexArray[ix] = scanNbr;
		return cacheArray[ix];
    }
    
    public void put(long scanNbr, Object o) {
    	int ix;
    	if(rsize == size) {
    		ix = start++;
    		if(start == size) {
    			start = 0;
    		}
    	}
    	else {
    		ix = start + rsize++;
    		if(ix >= size) {
    			ix -= size;
    		}
    	}
		indexArray[ix] = scanNbr;
		cacheArray[ix] = o;
    }
    
    /**
     * Only the first match is updated; an index that is not present is ignored rather than added.
     */
    public void replace(int scanNbr, Object o) {
    	for(int i = 0; i < rsize; i++) {
    		int ix = i + start;
    		if(ix >= size) {
    			ix -= size;
    		}
    		if(indexArray[ix] == scanNbr) {
    			cacheArray[ix] = o;
    			break;
    		}
    	}
    }

	@Override
	protected void cleanUpChild() {
		// Both arrays are released, so this instance cannot hold entries afterwards.
		indexArray = null;
		cacheArray = null;
	}
}
