/*
 * Describes what a table-backed editing panel supplies. This covers header entries with an
 * optional colour (HeaderInfo shows its name through toString), value vectors built from a value
 * object, column widths, and moving data between the input fields and value objects.
 */
package se.telsatia.breeze.frontend.common.swing.table;

import java.awt.Color;
import java.util.List;
import java.util.Vector;

public interface BreezeTablePanelInterface<T> {

    public class HeaderInfo {

        public String name;
        public Color color;

        @Override
        public String toString() {
            return name;
        }
    }

    boolean checkInputValues();

    void clearInputfields();

    Object createVOFromFields(Object vo, boolean isNew);

    Vector createVOVector(T vo);

    List<Object> getTableHeader(List mandatoryColumns);

    void putVOIntoFields(Object vo);

    void selectFirstField();

    void setChanged(boolean status);

    void tableUpdated(BreezeTable table);

    void valueChanged();

    int[] getColumnWidth();
}
