/*
 * Turns one Identifier into a single sortable report column, whose header shows the identifier's
 * name and whose cell for each Sample holds that identifier's text value.
 */
package se.telsatia.breeze.frontend.common.report.field;

import java.util.Collections;
import java.util.List;

import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.report.FreemarkerReportCreator.TableCell;
import se.telsatia.breeze.frontend.common.report.FreemarkerReportCreator.TableHeader;
import se.telsatia.breeze.frontend.common.report.ReportFieldList;

public class ReportFieldIdentifier implements ReportFieldList.ReportField<Sample> {

	private final Identifier identifier;

	public ReportFieldIdentifier(Identifier identifier) {
		this.identifier = identifier;
	}

	@Override
	public List<TableHeader> toTableHeaders() {
		// One header, matching the single cell toTableCells returns per sample.
		return Collections.singletonList(
				TableHeader.builder()
						.name(identifier.getName())
						.type("identifier")
						.sortable(true)
						.build()
		);
	}

	@Override
	public List<TableCell> toTableCells(Sample sample) {
		String textValue = identifier.getTextValue(sample);
		// The same text is passed as the first and third TableCell arguments, with the type
		// "identifier" matching the header's type.
		return List.of(new TableCell(textValue, "identifier", textValue));
	}
}
