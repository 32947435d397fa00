/*
 * Keeps one application-wide map from analyses, measurements, groups and workflows to their loaded
 * DataSet objects, and closes each DataSet as it leaves the map. The public static methods are
 * typed entry points onto a single private Cache. On each lookup the Cache drops entries whose
 * DataSet reports cleaned, on put it closes a DataSet that is being replaced, and it evicts the
 * oldest entries while heap use is at or above a configured ratio. The clear methods also evict
 * related parent or child entries.
 */
package se.telsatia.breeze.evince;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import se.telsatia.breeze.entry.MeasurementOrSample;
import se.telsatia.breeze.entry.WorkflowOrGroup;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.datasetcontainer.dataset.DataSet;

public class DataSetCache {

  /**
   * Static, so every caller shares one map and one memory limit; the limit is read once, when this
   * class is first initialised.
   */
  private static final Cache cache = new Cache();

  public static boolean contains(Analyse analyse) {
    return cache.containsKey(analyse);
  }

  public static void set(Analyse analyse, DataSet dataSet) {
    cache.put(analyse, dataSet);
  }

  public static DataSet get(Analyse analyse) {
    return cache.get(analyse);
  }

  public static boolean contains(Measurement measurement) {
    return cache.containsKey(measurement);
  }

  public static void set(Measurement measurement, DataSet dataSet) {
    cache.put(measurement, dataSet);
  }

  public static DataSet get(Measurement measurement) {
    return cache.get(measurement);
  }

  /**
   * Dispatches on the runtime type: a Measurement or Group also evicts its parents, a Workflow or
   * Analyse only itself, and any other object is ignored.
   */
  public static void clear(final Object obj) {
    if (obj instanceof Measurement) {
      clearParents((Measurement) obj);
    } else if (obj instanceof Group) {
      clearParents((Group) obj);
    } else if (obj instanceof Workflow) {
      clear((Workflow) obj);
    } else if (obj instanceof Analyse) {
      clear((Analyse) obj);
    }
  }

  /**
   * Clear the dataset from cache and clears all predictions
   *
   */
  public static void clear(Measurement measurement) {
    cache.remove(measurement);
    measurement.clearPrediction();
  }

  /**
   * Marks each child measurement's cached DataSet for reload instead of evicting it; children with
   * no cached entry are skipped.
   */
  public static void reload(final WorkflowOrGroup obj) {
    List<Measurement> children = Measurement.getMeasurements(obj);
    for (final Measurement measurement : children) {
      reload(measurement);
    }
  }

  public static void reload(final Measurement measurement) {
    DataSet dataSet = cache.get(measurement);
    if (dataSet != null) {
      dataSet.setReload(true);
    }
  }

  /**
   * Removes group dataset and dataset of group parent from cache
   *
   */
  public static void clearParents(Measurement measurement) {
    // Evicts the measurement, its parent, then the parent's parent, so getParent() must not return
    // null here. A measurement under group G in workflow W evicts all three entries.
    clear(measurement);
    cache.remove(measurement.getParent());
    cache.remove(measurement.getParent().getParent());
  }

  /**
   * Removes group dataset from cache
   *
   */
  public static void clear(Group group) {
    cache.remove(group);
  }

  /**
   * Removes group and parent from cache
   *
   */
  public static void clearParents(Group group) {
    cache.remove(group);
    cache.remove(group.getParent());
  }

  /**
   * Removes workflow dataset from cache
   *
   */
  public static void clear(Workflow workflow) {
    cache.remove(workflow);
  }

  public static void clearMeasurements(WorkflowOrGroup obj) {
    clearMeasurements(Measurement.getMeasurements(obj));
  }

  /**
   * Unlike clear(Measurement), this removes and closes the entries but leaves each measurement's
   * prediction untouched.
   */
  public static void clearMeasurements(List<Measurement> list) {
    for (final Measurement measurement : list) {
      cache.remove(measurement);
    }
  }

  /**
   * Clear analyse dataset from cache
   *
   */
  public static void clear(final Analyse analyse) {
    cache.remove(analyse);
  }

  public static DataSet get(WorkflowOrGroup obj) {
    return cache.get(obj);
  }

  public static void set(WorkflowOrGroup obj, DataSet dataSet) {
    cache.put(obj, dataSet);
  }

  public static DataSet get(MeasurementOrSample obj) {
    return cache.get(obj);
  }

  public static void set(MeasurementOrSample obj, DataSet dataSet) {
    cache.put(obj, dataSet);
  }

  public static void clearRecursive(final Object obj) {
    clearRecursive(obj, true);
  }

  /**
   * A Workflow clears itself and recurses into each child group. A Group clears itself and, when
   * the flag is set (always, from the public entry), each child measurement through
   * clear(Measurement). Anything else goes to clear(Object), so a Measurement passed here also
   * evicts its parent and grandparent.
   */
  private static void clearRecursive(final Object obj, boolean clearMeasurements) {
    if (obj instanceof Workflow) {
      clear((Workflow) obj);
      for (final Group group : ((Workflow) obj).getChildList()) {
        clearRecursive(group, clearMeasurements);
      }
    } else if (obj instanceof Group) {
      clear((Group) obj);
      if (clearMeasurements) {
        for (final Measurement measurement : ((Group) obj).getChildList()) {
          clear(measurement);
        }
      }
    } else {
      clear(obj);
    }
  }

  public static void clearAll() {
    cache.clear();
  }

  private static class Cache {

    /**
     * Insertion order sets eviction order: the first key put is the first closed when memory runs
     * low, and putting an existing key again keeps its original position.
     */
    private final LinkedHashMap<Object, DataSet> cache = new LinkedHashMap<>();

    private final double maxMemoryRatio = BreezeProperties.getInstance().getMaxMemoryRatio();

    public boolean containsKey(Object key) {
      removeDataSetIfClosed(key);
      return cache.containsKey(key);
    }

    public void put(Object key, DataSet dataSet) {
      // A null dataSet still closes the current entry but is not stored; that stale entry is
      // dropped by a later get or containsKey once it reports cleaned.
      closePreviousDataSetIfExistsAndIsDifferent(key, dataSet);
      if (dataSet != null) {
        cache.put(key, dataSet);
        closeDataSetsIfMemoryIsRunnigLow(dataSet);
      }
    }

    public DataSet get(Object key) {
      removeDataSetIfClosed(key);
      return cache.get(key);
    }

    public void remove(Object key) {
      DataSet dataSet = cache.remove(key);
      if (dataSet != null && !dataSet.isCleaned()) {
        dataSet.close();
      }
    }

    public void clear() {
      final Iterator<DataSet> dataSetIterator = cache.values().iterator();
      while (dataSetIterator.hasNext()) {
        DataSet dataSet = dataSetIterator.next();
        dataSet.close();
        dataSetIterator.remove();
      }
    }

    private void removeDataSetIfClosed(Object key) {
      DataSet dataSet = cache.get(key);
      if (dataSet != null) {
        if (dataSet.isCleaned()) {
          cache.remove(key);
        }
      }
    }

    private void closePreviousDataSetIfExistsAndIsDifferent(Object key, DataSet dataSet) {
      DataSet previous = cache.get(key);
      if (previous != null) {
        // Identity comparison, so putting the same instance again does not close the DataSet being
        // kept.
        if (!previous.isCleaned() && previous != dataSet) {
          previous.close();
        }
      }
    }

    private void closeDataSetsIfMemoryIsRunnigLow(DataSet ignore) {
      final Iterator<DataSet> dataSetIterator = cache.values().iterator();
      // The ratio is read again after each eviction, so eviction stops as soon as use falls below
      // the limit. With a limit of 0.8 and use at 0.85, the oldest entry is removed and closed and
      // a GC is requested; if use then reads 0.7, the loop ends. The DataSet just stored is
      // skipped.
      while (dataSetIterator.hasNext() && getUsedMemoryRatio() >= maxMemoryRatio) {
        try {
          DataSet dataSet = dataSetIterator.next();
          if (dataSet.equals(ignore)) {
            continue;
          }
          dataSetIterator.remove();
          if (!dataSet.isCleaned()) {
            dataSet.close();
            System.gc();
          }
        } catch (Exception e) {
          ErrorHandler.logAndReportException(e);
        }
      }

    }

    private static double getUsedMemoryRatio() {
      double usedMemory;
      final Runtime runtime = Runtime.getRuntime();
      // Used heap compared with the most the JVM may grow to, not with the current heap. Total 600
      // MB, free 200 MB and max 1000 MB give 400 / 1000 = 0.4.
      usedMemory = runtime.totalMemory() - runtime.freeMemory();
      return usedMemory / runtime.maxMemory();
    }

  }

}
