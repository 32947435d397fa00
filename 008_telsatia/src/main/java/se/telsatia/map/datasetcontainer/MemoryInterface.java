/*
 * Contract for data that can move between memory and a file block, with the state flag constants
 * and their texts. Implementations record where their data was saved, load it back from that
 * position, and report nested calculation use and the last use time.
 */
package se.telsatia.map.datasetcontainer;

import java.io.File;
import java.io.IOException;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;

 public interface MemoryInterface {

  /**
   * Zero means no flag is set; the nonzero values are tested as bits, STATE_TEMP having both lower
   * bits set and STATE_DATASOURCELINK evaluating to 4.
   */
  public static final byte STATE_INMEMORY=0;
  public static final byte STATE_TEMPONDISK=1;
  public static final byte STATE_TEMPDATASOURCELINK=2;
  public static final byte STATE_TEMP=3;
  public static final byte STATE_DATASOURCELINK=STATE_TEMPDATASOURCELINK*2;

  /**
   * Indexed by a state value, so it covers values 0 to 4.
   */
  public static final String STATE_DESCR[]={"In memory", "On disk", "Data source link", "On disk (2)", "Data source link"};

  public void beginCalculations();
  public void ClearFromMemory() throws IOException;
  public void endCalculations();
  public long getBlockBegin();
  public int getDataByteSize();
  public int getDataSize();
  public long getLastUsed();
  public byte getMemoryState();
  public File getSaveFile();
  public boolean isCalculating();
  public boolean isLoaded();
  public boolean isMemoryState(byte state);
  public boolean isSupportClearMemory();
  public void LoadIntoMemory(RandomInputStream file) throws IOException;
  public void SaveData(RandomOutputStream file, int instance) throws IOException;
  public void setBlockBeginning(long start);
  public void setSaveFile(File f);
 }
