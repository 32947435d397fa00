/*
 * Builds the Sample column: a two-wide header over a thumbnail cell and an info cell. The
 * thumbnail comes from the measurement's custom image file, and the info cell shows the
 * measurement name in bold above "Sample" and the sample index. Both cells share one sort key
 * built from the measurement name and the sample index.
 */
package se.telsatia.breeze.frontend.common.report.field;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.report.FreemarkerReportCreator.TableCell;
import se.telsatia.breeze.frontend.common.report.FreemarkerReportCreator.TableHeader;
import se.telsatia.breeze.frontend.common.report.ReportFieldList.ReportField;
import se.telsatia.breeze.frontend.common.report.ReportUtils;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailSample;

public class ReportFieldSampleInfo implements ReportField<Sample> {

    @Override
    public List<TableHeader> toTableHeaders() {
        // Colspan 2 must match the two cells toTableCells returns for every row.
        return Collections.singletonList(TableHeader.builder()
                .name("Sample")
                .type("sample-info")
                .sortable(true)
                .colspan(2)
                .build());
    }

    @Override
    public List<TableCell> toTableCells(Sample sample) {
        return Arrays.asList(
                new TableCell(createImageTag(sample), "thumbnail", readSortValue(sample)),
                new TableCell(readValue(sample), "sample-info", readSortValue(sample))
        );
    }

    private String createImageTag(Sample sample) {
        Measurement measurement = sample.measurement();
        return ReportUtils.createImageTagString(new ThumbnailSample(measurement.getCustomImageFile(), measurement, sample), null);
    }

    private String readValue(Sample sample) {
        String s = String.format("Sample %s", sample.getIndexString());
        String nameString = sample.measurement().getName();
        return String.format("<strong>%s</strong><br/>%s", nameString, s);
    }

    private String readSortValue(Sample sample) {
        String sampleIndex = sample.getIndexString();
        // Strips the word Measurement, so "Measurement 12" with index 3 sorts as "12.3"; a name
        // that is only "Measurement" becomes "0", giving "0.3".
        String nameString = sample.measurement().getName().replace("Measurement", "").trim();
        if (nameString.equals(""))
            nameString = "0";
        return String.format("%s.%s", nameString, sampleIndex);
    }

}
