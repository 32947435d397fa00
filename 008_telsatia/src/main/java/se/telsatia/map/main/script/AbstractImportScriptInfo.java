/*
 * Base for import script descriptions that by default keeps missing values instead of replacing
 * them with the median.
 */
package se.telsatia.map.main.script;

public abstract class AbstractImportScriptInfo extends AbstractScriptInfo {

  public boolean isReplaceMissingWithMedian() {
    return false;
  }
}
