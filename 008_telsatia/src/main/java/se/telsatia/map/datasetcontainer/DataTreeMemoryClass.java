/*
 * Base for data tree nodes whose payload can be written to a block of a file, dropped from memory
 * and read back on demand. The loading constructor records the file and block position and marks
 * the node as on disk, so the payload is read only later, by LoadIntoMemory, which seeks to
 * blockBegin and calls the subclass's LoadDataLocal. SaveData writes the block through
 * SaveDataLocal and, when the stream stores positions, remembers where it went. Nested
 * beginCalculations/endCalculations calls load the payload before work starts, hide the free
 * option while work runs and stamp the last-use time when the outermost call ends.
 */
package se.telsatia.map.datasetcontainer;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JPopupMenu;

import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.main.Project_GUI;

public abstract class DataTreeMemoryClass
    extends DataTreeClass
    implements MemoryInterface {

  private long blockBegin; // begin where current data is stored
  /**
   * Bit flags from MemoryInterface; STATE_INMEMORY is zero, so no flag set means the payload is
   * held in memory.
   */
  private byte memorystate = STATE_INMEMORY;
  private File saveFile;
  /**
   * Milliseconds from System.currentTimeMillis of the last use outside a calculation, set by
   * endCalculations and checkAndLoadIntoMemory.
   */
  private long lastused;
  /**
   * Nesting depth of beginCalculations calls; a positive value means a calculation is in progress.
   */
  protected int iscalculating = 0;

  public DataTreeMemoryClass(RandomInputStream file, MapProperty prop) throws IOException {
    super(file, prop);

    saveFile = file.getFile();
    blockBegin = file.getFilePointer();
    // Restores the flags written by SavePropertyLocal under the key memstate.
    memorystate = prop.getPropertyByte("memstate");

    // The payload is not read here; it stays in the file at blockBegin until LoadIntoMemory runs.
    addMemoryState(STATE_TEMPONDISK);
  }

  public DataTreeMemoryClass(String name) {
    super(name);
    memorystate = STATE_INMEMORY;
  }

  /**
   * Adds only a flag not yet set, so a second add cannot carry into another bit: 0 plus
   * STATE_TEMPONDISK gives 1, and adding it again leaves 1.
   */
  public void addMemoryState(byte state) {
    if (!isMemoryState(state)) {
      memorystate += state;
    }
  }

  @Override
  public boolean addToPopup(Project_GUI main, DataTreeInterface node, Point p,
      JPopupMenu menu, boolean ismulti) {
    // Load or free is offered only for a single selection, only for subclasses that allow
    // clearing, and not while a calculation holds the payload.
    if (!ismulti && isSupportClearMemory() && !isCalculating()) {
      if (isMemoryState(STATE_TEMPONDISK)) {
        menu.add(new CMenuItem("Load into Memory", true) {
          @Override
          public void actionPerformed(ActionEvent e) {
            DataTreeManager.LoadIntoMemory(null, DataTreeMemoryClass.this, true);
          }
        });
      }
      else {
        menu.add(new CMenuItem("Free from Memory", true) {
          @Override
          public void actionPerformed(ActionEvent e) {
            dataTreeManager.ClearDataFromMemory(DataTreeMemoryClass.this);
          }
        });
      }

    }
    return true;
  }

  @Override
  public void beginCalculations() {
    super.beginCalculations();
    if (isMemoryState(STATE_TEMPONDISK)) {
      // Loads before the counter is raised, so the payload is present for the whole calculation.
      DataTreeManager.LoadIntoMemory(null, null, this, true);
    }
    iscalculating++;
  }

  public void changeState(ProgressManager progress, String state,
      Properties additionalInfo) {
    // State names match case-insensitively; any name other than unload or load throws.
    if (state.equalsIgnoreCase("unload")) {
      getDataTreeManager().ClearDataFromMemory(this);
    }
    else if (state.equalsIgnoreCase("load")) {
      DataTreeManager.LoadIntoMemory(null, this, true);
    }
    else {
      throw new RuntimeException("State is not supported: " + state);
    }
  }

  /**
   * The subclass drops its payload first, then the flag marks it as on disk so the next access
   * reloads it.
   */
  public void ClearFromMemory() throws IOException {
    ClearDataLocal();
    addMemoryState(STATE_TEMPONDISK);
  }

  @Override
  public void endCalculations() {
    super.endCalculations();
    iscalculating--;
    // Only the outermost end stamps lastused; resetting to zero keeps surplus end calls from
    // leaving the counter below zero, where a following begin would not count as a calculation.
    if (iscalculating <= 0) {
      lastused = System.currentTimeMillis();
      iscalculating = 0;
    }
  }

  public long getBlockBegin() {
    return blockBegin;
  }

  public int getDataByteSize() {
    return 800;
  }

  public int getDataSize() {
    return 100;
  }

  public long getLastUsed() {
    return lastused;
  }

  public byte getMemoryState() {
    return memorystate;
  }

  public String getMemoryStateDescr() {
    // Indexes STATE_DESCR with the combined flags, e.g. STATE_TEMPONDISK alone gives index 1, "On
    // disk".
    return STATE_DESCR[memorystate];
  }

  public File getSaveFile() {
    return saveFile;
  }

  public boolean isCalculating() {
    return (iscalculating > 0);
  }

  public boolean isLoaded() {
    // True only when no flag at all is set, unlike isMemoryState(STATE_INMEMORY), which is true in
    // every state because a zero mask always matches.
    return memorystate == STATE_INMEMORY;
  }

  public boolean isMemoryState(byte state) {
    // True when every bit of state is also set in memorystate.
    return ( (memorystate & state) == state);
  }

  public boolean isSupportClearMemory() {
    return false;
  }

  public void LoadIntoMemory(RandomInputStream file) throws IOException {
    // Seeks to the block recorded by the loading constructor, SaveData or setBlockBeginning; if
    // beginDataBlock returns false nothing is read and the on-disk flag stays set.
    file.seek(blockBegin);
    if (file.beginDataBlock("Loading " + this + " into memory", false)) {
      removeMemoryState(STATE_TEMPONDISK);
      LoadDataLocal(file);
      file.endDataBlock();
    }
  }

  public void removeMemoryState(byte state) {
    if (isMemoryState(state)) {
      memorystate -= state;
    }
  }

  public void resetMemoryState() {
    memorystate = STATE_INMEMORY;
  }

  public void SaveData(RandomOutputStream file, int index) throws IOException {
    saveIndex = index;
    // Only streams that store positions update blockBegin and saveFile, which is where a later
    // LoadIntoMemory reads from.
    if (file.isStorePosition()) {
      blockBegin = file.getFilePointer();
      saveFile = file.getFile();
    }
    file.beginDataBlock();
    SaveDataLocal(file);
    file.endDataBlock();
  }

  public void setBlockBeginning(long blockPos) {
    blockBegin = blockPos;
  }

  public void setSaveFile(File file) {
    saveFile = file;
  }

  protected final void checkAndLoadIntoMemory() {
    // Inside a calculation beginCalculations has already loaded the payload, so only idle access
    // stamps the time and reloads.
    if (iscalculating <= 0) {
      lastused = System.currentTimeMillis();
      if (isMemoryState(STATE_TEMPONDISK)) {
        DataTreeManager.LoadIntoMemory(null, null, this, true);
      }
    }
  }

  protected abstract void ClearDataLocal() throws IOException;

  protected abstract void LoadDataLocal(RandomInputStream file) throws
      IOException;

  protected abstract void SaveDataLocal(RandomOutputStream file) throws
      IOException;

  @Override
  protected void SavePropertyLocal(RandomOutputStream file) throws
      IOException {
    // Persists the flags so the loading constructor can restore them.
    file.writePropertyByte("memstate", memorystate);
  }

}
