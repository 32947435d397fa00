package se.telsatia.breeze.frontend.common.swing.table;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A measurement table is cleaned up with its page, thumbnail renderer included.
 */
public class BreezeTableTest {

    @Test
    public void tableIsCleanedUpWithItsThumbnailRenderer() {
        BreezeTable table = new BreezeTable();

        table.cleanUp();

        assertTrue(table.isCleaned());
    }
}
