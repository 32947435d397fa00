package se.telsatia.map.dataexport;

import se.telsatia.map.common.progress.ProgressManager;

/**
 * Writes the model as comma separated text, laid out as the ascii export.
 */
public class ExportCSV extends ExportRaw {

  @Override
  public String getDescription() {
    return "Comma separated files (*.csv)";
  }

  @Override
  public String getExt() {
    return "csv";
  }

  /**
   * Same layout as the raw export; only the separator, a comma here, differs.
   */
  @Override
  protected void SaveNow(ProgressManager progress) {
    // Missing cells are left empty.
    saveRaw(',', "", progress);
  }
}
