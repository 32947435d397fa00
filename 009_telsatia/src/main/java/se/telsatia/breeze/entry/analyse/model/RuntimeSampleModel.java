/*
 * Extends the sample model with runtime settings and a list of runtime results. Both are read from
 * the analyse's setup XML when it has one, and both are written after the base setup on save. If a
 * training JSON file exists at save time, its results replace the loaded ones. The first of those
 * results is then marked selected, and its algorithm name, display name and runtime are copied
 * into the settings. The script file is kept in the settings as an absolute path string.
 */
package se.telsatia.breeze.entry.analyse.model;

import java.io.File;
import java.nio.file.Files;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;

import org.json.JSONObject;
import org.w3c.dom.Element;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;

public class RuntimeSampleModel extends SampleModel {

  @Getter @Setter private File newOnnxFile;
  @Getter @Setter private File trainingJsonFile;
  /**
   * Assigned once in the constructor: from the setup node when there is one, otherwise with
   * default settings.
   */
  private final AbstractRuntimeModel.RuntimeSettings runtimeSettings;
  /**
   * Starts as an empty list and is replaced only when the setup node exists, so an analyse without
   * a setup saves an empty result list unless a training JSON file is set.
   */
  private AbstractRuntimeModel.RuntimeResultList runtimeResults = new AbstractRuntimeModel.RuntimeResultList();

  public RuntimeSampleModel(Analyse analyse) {
    super(analyse);
    if(analyse.getSetupXmlNode() != null) {
      this.runtimeSettings = new AbstractRuntimeModel.RuntimeSettings(analyse.getSetupXmlNode());
      this.runtimeResults = new AbstractRuntimeModel.RuntimeResultList(analyse.getSetupXmlNode());
    } else {
      this.runtimeSettings = new AbstractRuntimeModel.RuntimeSettings();
    }
  }

  public File getScriptFile() {
    // Returns null until a path has been stored, either from the setup or by setScriptFile.
    if(runtimeSettings.scriptFile != null) {
      return new File(runtimeSettings.scriptFile);
    }
    return null;
  }

  public void setScriptFile(File file) {
    // Requires a non-null file; the absolute form is stored so the path does not depend on the
    // working directory.
    runtimeSettings.scriptFile = file.getAbsolutePath();
  }

  /**
   * Temporarily sets the model to zero components, reads the "Xres" matrix and restores the
   * previous count. For example, a model with 3 components is set to 0, Xres is read, and it is
   * set back to 3.
   */
  public AbstractDataMatrix getTrainingData(BreezeProgressManager progress) {
    int nc = getAbstractModel().getComponentsInt();
    getAbstractModel().setComponents(progress, 0);
    AbstractDataMatrix res = getEvinceMatrix(progress, "Xres");
    getAbstractModel().setComponents(progress, nc);
    return res;
  }

  @Override
  @SneakyThrows
  public void saveXml(Element element) {
    super.saveXml(element);
    // Without a training JSON file, the results and settings read from the setup are written
    // back as they were.
    if(trainingJsonFile != null && trainingJsonFile.exists() ) {
      runtimeResults = new AbstractRuntimeModel.RuntimeResultList(new JSONObject(Files.readString(trainingJsonFile.toPath())), BasicAnalyse.ModelType.Sample, true);
      // Requires the JSON to yield at least one result, because only the first one is used.
      AbstractRuntimeModel.RuntimeResult result = runtimeResults.results.get(0);
      result.selected = true;
      runtimeSettings.method = result.algorithmName;
      runtimeSettings.displayName = result.displayName;
      // The cast to int truncates toward zero when the runtime has a fraction, so 12.9 seconds is
      // stored as 12.
      runtimeSettings.time = (int) result.runtimeInSeconds;
    }
    // Written after the base setup, with results first and then settings.
    runtimeResults.save(element);
    runtimeSettings.save(element);
  }
}
