/*
 * Writes a 3x3 matrix of numbers into a new .xlsx workbook with Apache POI, opens it through the
 * Excel importer's panel, and checks that the panel's cell model returns each value at the same
 * row and column.
 */
package se.telsatia.map.dataimport.xls;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;

import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.main.script.ImportClass;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class XlsImportPanelTest {

	/**
	 * An .xlsx sheet is read cell for cell by the Excel importer.
	 */
	@Test
	public void readsXlsxSheet() throws Exception {
		File f = File.createTempFile("matrix", ".xlsx");
		double[][] values = { { 400, 500, 600 }, { 0.1, 0.2, 0.3 }, { 0.4, 0.5, 0.6 } };
		// create(true) makes an XSSF workbook, the .xlsx format. Try-with-resources closes the
		// workbook and the stream once it is written.
		try (Workbook wb = WorkbookFactory.create(true); FileOutputStream out = new FileOutputStream(f)) {
			Sheet sheet = wb.createSheet();
			for (int r = 0; r < values.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < values[r].length; c++)
					row.createCell(c).setCellValue(values[r][c]);
			}
			wb.write(out);
		}
		AbstractImportPanel panel = new XlsImportInfo().getImportPanel(null, new ImportClass(new File[] { f }, (byte) 0, false, false), null);
		CellIdentifierModel model = panel.getCellIdentifierModel();
		// Tolerance 0 demands exact equality, so each parsed value must come back exactly as the
		// double that was stored.
		for (int r = 0; r < values.length; r++)
			for (int c = 0; c < values[r].length; c++)
				assertEquals(values[r][c], model.getDoubleAt(r, c, new FastDecimal()).getValue(), 0);
		f.delete();
	}
}
