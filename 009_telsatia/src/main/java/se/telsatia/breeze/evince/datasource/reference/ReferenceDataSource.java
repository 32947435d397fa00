package se.telsatia.breeze.evince.datasource.reference;

import java.util.List;

import se.telsatia.breeze.common.realtime.unmixing.Reference;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

/**
 * The Class ReferenceDataSource.
 */
public class ReferenceDataSource extends CellIdentifierModel{
	
	/** The list. */
	private final List<Reference> references;
	
	/** The names. */
	private String[] names = null;
	
	/** The information. */
	private final List<String> informations; 

	/**
	 * Instantiates a new reference data source.
	 *
	 * @param list the list
	 * @param data the data
	 * @param ii the ii
	 */
	public ReferenceDataSource(List<Reference> list, List<String> data, ImportInterface ii){
		// Row 0 is the header and each reference takes one row after it, so rows = references + 1.
		// Columns = wavelengths of the first reference, plus one name column when file names are
		// included, plus one column per information key. For example, 3 references with 200
		// wavelengths, names on and 2 keys give 4 rows by 203 columns. The list must not be empty.
		super(list.size()+1, list.get(0).getWavelength().length + (ii.includeFileNames()?1:0) + data.size());
		this.references = list;
		this.informations = data;
		
		if (ii.includeFileNames()){
			names = new String[list.size()];
			
			for(int i=0; i<list.size(); i++){
				names[i] = list.get(i).getName();
			
				// A missing name falls back to the zero-based index, for example "Obs: 0".
				if (names[i] == null)
					names[i] = "Obs: "+ i;
			}
		}
	}

	/* (non-Javadoc)
	 * @see se.telsatia.map.simpletableeditor.CellIdentifierModel#autoIdentifyData(se.telsatia.map.common.progress.ProgressManager, int)
	 */
	@Override
	public void autoIdentifyData(ProgressManager progressManager, int minNoStrings){
		// Row 0 is marked as the header row.
		addInterval(0, 0, (byte) 0);
		setPrimaryRow(0);
		
		int informationAt = 0; // column offset of the information columns
		if (names != null){
			// When present, the name column is column 0 and the primary column, and the
			// information columns shift right by one.
			addInterval(1, 0, (byte) 1);
			setPrimaryCol(0);
			informationAt++;
		}
			
		for(int i=0; i<informations.size(); i++)
			addInterval(1, i+informationAt, (byte) 1);
	}
	
	/* (non-Javadoc)
	 * @see se.telsatia.map.dataimport.DataSourceCellIdentifierModel#getDoubleAt_Transpose(int, int, se.telsatia.map.dataimport.FastDecimal)
	 */
	public FastDecimal getDoubleAt_Transpose(int rowTrans, int colTrans, FastDecimal result) {
		// The header row, the name column and the information columns return an error marker
		// instead of a number.
		if (rowTrans == 0) return result.error();
		
		// the name column holds no numeric value
		if (names != null){
			if (colTrans == 0) return result.error();
			// The name column is dropped here so the index counts from the first information
			// column.
			colTrans--;
		}
		
		// the information columns hold no numeric values
		if (colTrans < informations.size()) return result.error();
		
		int columnAt = colTrans-informations.size();
		// Spectral columns start after the information columns, and rowTrans-1 selects the
		// reference.
		result.setValue(references.get(rowTrans-1).getMatrix().get(columnAt));
		return result;
	}

	/* (non-Javadoc)
	 * @see se.telsatia.map.dataimport.DataSourceCellIdentifierModel#getValueAt_Transpose(int, int)
	 */
	public Object getValueAt_Transpose(int rowTrans, int colTrans) {
		// return the name header or the name of the observation
		if (names != null) {
			if (colTrans == 0) 
				return rowTrans == 0 ? "Name" : names[rowTrans -1];
		
			colTrans--;
		}
		
		// return all other data with a correct key of respective observation
		if (colTrans < informations.size()){
			String key = informations.get(colTrans);
			// Each reference is looked up by key, so a reference without that key gives whatever
			// its own information list returns for it.
			return rowTrans == 0 ? key : references.get(rowTrans-1).getInformation().get(key);
		} 
		
		// return the wave length for the first row, otherwise the spectral value
		int columnAt = colTrans-informations.size();
		// The header row shows the first reference's wavelengths for every reference.
		return rowTrans==0? Double.toString(references.get(0).getWavelength()[columnAt]): Double.toString(references.get(rowTrans-1).getMatrix().get(columnAt));
	}
}
