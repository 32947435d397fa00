/*
 * Import panel that builds one HdrDataSource over all files from the import interface and returns
 * that same object as the table model, whatever progress manager or header-only flag is passed; it
 * offers no settings.
 */
package se.telsatia.map.dataimport.image.hdr;

import java.io.IOException;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class HdrImportPanel extends AbstractImportPanel {
  private HdrDataSource hdrModel;
  
  public HdrImportPanel(ImportInterface importInterface) throws IOException {
    super(importInterface.getFiles());
    
    this.hdrModel = new HdrDataSource(importInterface.getFiles(), (byte) 0);
  }

  public CellIdentifierModel getTableModel(ProgressManager progressManager, boolean readHeaderOnly) {
    return hdrModel;
  }
  
  public String getType() {
    return "Hdr Data File";
  }

  public boolean hasSettings() {
    return false;
  }

  /**
   * Only drops the reference, after which getTableModel returns null.
   */
  @Override
  protected void cleanUpChild() {
    if(hdrModel!=null){
      hdrModel=null;
    }
  }
  

 
}
