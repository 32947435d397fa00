/*
 * Renders one named column of a model component table row as a single identifier cell. The header
 * string doubles as the lookup key, resolved in this order: a matrix held by the row, the 1-based
 * component number, or an RMSECV_ or RMSEP_ prefixed variable looked up in the variance matrix of
 * the model or of its local prediction. Anything unresolved shows N/A.
 */
package se.telsatia.breeze.frontend.common.report.field;

import java.util.Collections;
import java.util.List;

import se.telsatia.breeze.frontend.common.report.FreemarkerReportCreator.TableCell;
import se.telsatia.breeze.frontend.common.report.FreemarkerReportCreator.TableHeader;
import se.telsatia.breeze.frontend.common.report.ReportFieldList;
import se.telsatia.breeze.frontend.main.model.table.BreezeModelTableModel;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.model.AbstractPrediction;

public class ReportFieldModelComponentRow implements ReportFieldList.ReportField<BreezeModelTableModel.ModelComponentRow> {

    private final String header;

    public ReportFieldModelComponentRow(String header) {
        this.header = header;
    }

    @Override
    public List<TableHeader> toTableHeaders() {
        return Collections.singletonList(TableHeader.builder()
                .name(header)
                .type("identifier")
                .sortable(true)
                .build());
    }

    @Override
    public List<TableCell> toTableCells(BreezeModelTableModel.ModelComponentRow row) {
        String v = getValue(row, header);
        return List.of(new TableCell(v, "identifier", v));
    }

    private String getValue(BreezeModelTableModel.ModelComponentRow row, String header) {
        // Order matters: a row matrix named like the header wins over the fixed names below.
        if (row.hasMatrix(header)) {
            return NiceDataFormat.toString(row.getValue(header));
        } else if (header.equals("Component")) {
            // component is zero-based, so component 0 is shown as 1.
            return String.valueOf(row.component + 1);
        } else if (header.startsWith("RMSECV_")) {
            // For example, header RMSECV_Fat looks for a column described as Fat in the model's
            // RMSECV_var matrix.
            return getMatrixValue(row, header.substring("RMSECV_".length()), row.model.getMatrixByName("RMSECV_var"));
        } else if (header.startsWith("RMSEP_")) {
            AbstractPrediction prediction = row.model.getLocalPredictionNode();
            // Without a local prediction node the header falls through to N/A.
            if (prediction != null)
                return getMatrixValue(row, header.substring("RMSEP_".length()), prediction.getMatrixByName("RMSEP_var"));
        }
        return "N/A";
    }

    private String getMatrixValue(BreezeModelTableModel.ModelComponentRow row, String startsWith, AbstractDataMatrix matrix) {
        if (matrix != null) {
            // Scans columns 0 to getK()-1 and takes the first one whose description at index 0
            // equals the name exactly, reading its value at the row's component.
            for (int c = 0; c < matrix.getK(); c++) {
                if (matrix.getColumnDescription(c, 0).equals(startsWith))
                    return NiceDataFormat.toString(matrix.getValue(row.component, c));
            }
        }
        return "N/A";
    }

}
