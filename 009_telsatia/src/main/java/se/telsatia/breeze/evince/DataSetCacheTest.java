/*
 * Checks that the cache closes a DataSet it evicts and stops returning one that was closed outside
 * it. Both tests share the static cache, each with a fresh measurement as key, so they do not see
 * each other's entries.
 */
package se.telsatia.breeze.evince;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.hamcrest.MatcherAssert.assertThat;

import org.junit.Test;

import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;
import se.telsatia.map.datasetcontainer.dataset.DataSet;

public class DataSetCacheTest {

  @Test
  public void shouldCleanDataSetOnRemove() {
    MeasurementWithoutIO measurement = new MeasurementWithoutIO();
    FakeDataSet dataSet = new FakeDataSet();

    DataSetCache.set(measurement, dataSet);
    assertThat(DataSetCache.get(measurement), is(dataSet));
    DataSetCache.clear(measurement);
    assertThat(DataSetCache.get(measurement), is(nullValue()));
    assertThat(dataSet.isCleaned(), is(true));
  }

  @Test
  public void shouldNotReturnCleanedDataSet() {
    MeasurementWithoutIO measurement = new MeasurementWithoutIO();
    FakeDataSet dataSet = new FakeDataSet();

    DataSetCache.set(measurement, dataSet);
    // Closing outside the cache makes the next get drop the entry, because the cache checks
    // isCleaned on lookup.
    dataSet.close();
    assertThat(DataSetCache.get(measurement), is(nullValue()));
  }

  /**
   * Records close() in a flag that isCleaned() reports, so the tests can check closing without
   * real data.
   */
  private static class FakeDataSet extends DataSet {

    private boolean cleaned = false;

    @Override
    public boolean isCleaned() {
      return cleaned;
    }

    @Override
    public void close() {
      cleaned = true;
    }

  }

}
