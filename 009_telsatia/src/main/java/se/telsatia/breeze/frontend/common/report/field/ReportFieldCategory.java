/*
 * Turns one category factor into a single sortable report column. The header carries the factor's
 * name, and the cell shows the sample's category string, colored by the color of that category's
 * class and flagged when the value is missing.
 */
package se.telsatia.breeze.frontend.common.report.field;

import java.util.Collections;
import java.util.List;

import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.report.FreemarkerReportCreator.TableCell;
import se.telsatia.breeze.frontend.common.report.FreemarkerReportCreator.TableHeader;
import se.telsatia.breeze.frontend.common.report.ReportFieldList.ReportField;

public class ReportFieldCategory implements ReportField<Sample> {

    private final CategoryFactor factor;

    public ReportFieldCategory(CategoryFactor factor) {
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
        // The factor's string value is both the shown text and the sort key, so sorting uses the
        // same text the reader sees.
        TableCell cell =  new TableCell(factor.getStringValue(sample), "category-factor", factor.getStringValue(sample));
        cell.setColor(RtPerfectSpread.getColorToString(factor.getClass(sample).getColor()));
        cell.isMissingValue = factor.isMissing(sample);
        return List.of(cell);
    }

}
