/*
 * Shows a property factor as one sortable column whose cell text and sort key are both the
 * factor's string value.
 */
package se.telsatia.breeze.frontend.common.report.field;

import java.util.Collections;
import java.util.List;

import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.report.FreemarkerReportCreator.TableCell;
import se.telsatia.breeze.frontend.common.report.FreemarkerReportCreator.TableHeader;
import se.telsatia.breeze.frontend.common.report.ReportFieldList.ReportField;

public class ReportFieldProperty implements ReportField<Sample> {

    private final PropertyFactor factor;

    public ReportFieldProperty(PropertyFactor factor) {
        this.factor = factor;
    }

    @Override
    public List<TableHeader> toTableHeaders() {
        return Collections.singletonList(TableHeader.builder()
                .name(factor.getName())
                .type("factor")
                .sortable(true)
                .build());
    }

    @Override
    public List<TableCell> toTableCells(Sample sample) {
        // Any maximum other than exactly 0.0 makes the cell type percent, e.g. a maximum of 100
        // gives percent and a maximum of 0 gives factor.
        return Collections.singletonList(new TableCell(factor.getStringValue(sample),
                factor.getMax() != 0.0f ? "percent" : "factor", factor.getStringValue(sample)));
    }

}
