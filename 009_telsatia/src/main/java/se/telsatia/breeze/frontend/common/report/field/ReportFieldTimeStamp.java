/*
 * Shows the creation date of the sample's measurement as a Time column, with date and time on
 * separate lines and epoch milliseconds as the sort key.
 */
package se.telsatia.breeze.frontend.common.report.field;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.report.FreemarkerReportCreator.TableCell;
import se.telsatia.breeze.frontend.common.report.FreemarkerReportCreator.TableHeader;
import se.telsatia.breeze.frontend.common.report.ReportFieldList.ReportField;

public class ReportFieldTimeStamp implements ReportField<Sample> {

    /**
     * SimpleDateFormat without an explicit zone formats in the JVM default time zone.
     */
    private static final SimpleDateFormat timeStampFormatDate = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat timeStampFormatTime = new SimpleDateFormat("HH:mm:ss");

    @Override
    public List<TableHeader> toTableHeaders() {
        return Collections.singletonList(TableHeader.builder()
                .name("Time")
                .type("timestamp")
                .sortable(true)
                .build());
    }

    @Override
    public List<TableCell> toTableCells(Sample sample) {
        return List.of(new TableCell(readTimeStamp(sample), "timestamp", readSortValue(sample)));
    }

    private String readTimeStamp(Sample sample) {
        Date date = sample.measurement().getEntryData().getCreatedDate();
        // Without a creation date the cell shows a placeholder, and readSortValue returns 0 for
        // the same case.
        if (date != null)
            return String.format("%s<br/>%s", timeStampFormatDate.format(date), timeStampFormatTime.format(date));
        else
            return "<Missing timestamp>";
    }

    public String readSortValue(Sample sample) {
        Date date = sample.measurement().getEntryData().getCreatedDate();
        // Milliseconds since the epoch, e.g. one second after it gives "1000".
        if (date != null)
            return String.format("%d", date.getTime());
        else
            return "0";
    }

}
