/*
 * Table model for delimited text; analyzeDelimiter returns an index into DELIMITERS, so their
 * order must stay fixed.
 */
package se.telsatia.map.dataimport.raw;

import javax.swing.table.TableModel;

public interface TextImportModel extends TableModel
{
	char[] DELIMITERS = new char[] { '\t', ' ', ',', '-', ':', ';' };

	byte analyzeDelimiter(boolean treatConsecutiveAsOne);
	
	byte analyzeDelimiter(boolean treatConsecutiveAsOne, int maxRows);
}
