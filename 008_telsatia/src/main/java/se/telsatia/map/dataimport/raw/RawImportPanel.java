/*
 * Settings panel for importing delimited text that wraps a RawDataSource over the selected files.
 * For a single import it also shows a DelimiterPanel, whose preview refresh calls back into this
 * panel. The delimiter used for indexing comes from the panel's choice, else the data source's
 * stored index, else a fresh analysis. The preview is rebuilt on the Swing event thread after
 * updateInfo and whenever the DelimiterPanel asks.
 */
package se.telsatia.map.dataimport.raw;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.main.script.ImportClass;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class RawImportPanel extends AbstractImportPanel
{
	private DelimiterPanel delimiterPanel;
	private RawDataSource dsciModel;

	public RawImportPanel(ImportInterface ii)
	{
		super(new BorderLayout(), ii.getFiles());
		// On a read error the dialog is shown and dsciModel stays null, so getTableModel returns
		// null.
		try {
			dsciModel = new RawDataSource(filenames, ii.getMergeType(), ii.includeFileNames());
			boolean isMulti = false;
			// Only an ImportClass can mark a multi import; then no DelimiterPanel is made, and
			// getTableModel analyzes the delimiter itself with tcad off.
			if (ii instanceof ImportClass) {
				isMulti |= ((ImportClass) ii).isMulti();
			}
			if (!isMulti) {
				delimiterPanel = new DelimiterPanel(dsciModel) {
					@Override
					public void updatePreviewTable()
					{
						RawImportPanel.this.updatePreviewTable();
					}
				};
				add(delimiterPanel, BorderLayout.CENTER);
			}
		} catch (IOException e) {
			ErrorHandler.logAndShowEvinceErrorDialogForException(e);
		}
	}

	public boolean canFinish()
	{
		return false;
	}

	public CellIdentifierModel getCashedCiModel()
	{
		if (delimiterPanel != null) {
			TableModel model = delimiterPanel.getTableModel();
			
			// Null unless the panel holds a built model, for example right after updateInfo swaps
			// in an empty DefaultTableModel.
			if (model instanceof CellIdentifierModel) {
				return (CellIdentifierModel) model;
			}
		}
		return null;
	}

	public CellIdentifierModel getTableModel(ProgressManager pm, boolean preview)
	{
		if (dsciModel != null) {
			byte separator = 2;
			boolean tcad = false;
			if (delimiterPanel != null) {
				tcad = delimiterPanel.treatConsecutiveDelimitersAsOne();
				if (delimiterPanel.getDelimiterIndex() >= 0)
					separator = delimiterPanel.getDelimiterIndex();
				else if (dsciModel.getDelimiterIndex() >= 0)
					separator = dsciModel.getDelimiterIndex();
				else
					separator = dsciModel.analyzeDelimiter(tcad);
			} else {
				separator = dsciModel.analyzeDelimiter(tcad);
			}
			// preview is passed as detectErrors, so a preview indexes at most 15 rows and 15
			// columns.
			dsciModel.indexDataSource(pm, separator, tcad, preview);
		}
		return dsciModel;
	}

	public String getType()
	{
		return "Delimiter";
	}

	public boolean hasSettings()
	{
		return true;
	}

	public void setDelimiter(String sample) {
		delimiterPanel.setDelimiter(sample);
	}
	
	public void updateInfo(ImportInterface ci)
	{
		// The preview is cleared before the data source switches to the new files; then the
		// delimiter is re-analyzed and the preview rebuilt.
		delimiterPanel.setTableModel(new DefaultTableModel());
		super.updateInfo(ci);
		try {
			dsciModel.set(ci.getFiles(), ci.getMergeType(), ci.includeFileNames());
		} catch (IOException e) {
			ErrorHandler.logAndShowEvinceErrorDialogForException(e);
		}
		analyseDelimiter(true);
		updatePreviewTable();
	}
	
	public void updatePreviewTable()
	{
		// The work is queued on the Swing event thread, passing this progress manager and true for
		// preview; a null result leaves the table unchanged.
		SwingUtilities.invokeLater(new ProgressManagerImpl()
		{
			public Object doWork()
			{
				setInfoText("Checking file");
				CellIdentifierModel model = RawImportPanel.this.getCellIdentifierModel(this, true);
				if (model != null) {
					RawImportPanel.this.delimiterPanel.setTableModel(model);
				}
				return null;
			}
		});
	}

	protected String bytesToString(byte[] buffer)
	{
		if (buffer == null || buffer.length == 0)
			return "";
		// Decodes with the platform default charset.
		return new String(buffer);
	}

	protected void cleanUpChild()
	{
		super.cleanUpChild();
		dsciModel = null;
		if (delimiterPanel != null) {
			delimiterPanel.cleanUp();
			delimiterPanel = null;
		}
	}

	private void analyseDelimiter(boolean tcad)
	{
		if (delimiterPanel != null) {
			delimiterPanel.analyzeDelimiter(tcad);
		}
	}
}
