/*
 * A jmatio double array whose storage is allocated for no_elements values as a column, after which
 * the reported dimensions are replaced by a copy of the caller's dim array.
 */
package se.telsatia.map.dataexport.matlab;

import com.jmatio.types.MLArray;
import com.jmatio.types.MLDouble;

public class MLDoubleCustom extends MLDouble {
    
    public MLDoubleCustom(String name, int no_elements){
        super(name,new int[]{no_elements, 1}, MLArray.mxDOUBLE_CLASS, 0);
    }
    public MLDoubleCustom(String name, int no_elements, int[] dim) {
        this(name,no_elements);
        
        this.dims = new int[dim.length];
        System.arraycopy(dim, 0, this.dims, 0, dim.length);
    }
}
