package se.telsatia.map.data;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;

/**
 * Help structure for data table
 */

public class DataInit
        extends AbstractInit {

    /**
     * Signs the use of a new DataTable
     * @param dti data-tree that DataTable represent.
     */

    public DataInit(DataTreeInterface dti) {
        super("DataInit", dti);
    }

    /**
     * Sign that a old table is used
     * @param dis input stream
     * @param mpi match the input stream
     */

    public DataInit(RandomInputStream dis, MapProperty mpi) throws IOException {
        super(dis, mpi);
    }

    /**
     * clones the initialization for data table
     * @return AbstractInit clone
     */

    public AbstractInit cloneCurrent() {
        // The clone shares the same data tree reference; other init settings are copied by
        // copyInitTo.
        DataInit h = new DataInit(dataTreeInterface);

        copyInitTo(h);

        return h;
    }
}
