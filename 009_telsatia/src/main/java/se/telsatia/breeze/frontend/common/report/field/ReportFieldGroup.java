/*
 * Adds a sortable Group column whose cell shows the name of the parent of the sample's
 * measurement, as both the display text and the sort key.
 */
package se.telsatia.breeze.frontend.common.report.field;

import java.util.Collections;
import java.util.List;

import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.report.FreemarkerReportCreator.TableCell;
import se.telsatia.breeze.frontend.common.report.FreemarkerReportCreator.TableHeader;
import se.telsatia.breeze.frontend.common.report.ReportFieldList.ReportField;

public class ReportFieldGroup implements ReportField<Sample> {

    @Override
    public List<TableHeader> toTableHeaders() {
        return Collections.singletonList(TableHeader.builder()
                .name("Group")
                .type("Group")
                .sortable(true)
                .build());
    }

    @Override
    public List<TableCell> toTableCells(Sample sample) {
        // Needs the measurement to have a parent; a null parent throws NullPointerException.
        String name = sample.measurement().getParent().getName();
        return List.of(new TableCell(name, "Group", name));
    }

}
