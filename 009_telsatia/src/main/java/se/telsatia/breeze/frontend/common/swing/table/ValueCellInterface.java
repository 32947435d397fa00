/*
 * Holds one Double that ValueCellEditor reads to show and writes back.
 */
package se.telsatia.breeze.frontend.common.swing.table;

public interface ValueCellInterface {
    Double getValue();
    void setValue(Double value);
}
