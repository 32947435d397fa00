/*
 * Adds an include-settings page to the transformation wizard and passes script properties and
 * chosen settings to it. The panel exists only after `createWizard` has run, so `setProperties`
 * and `applySettingsToTransform` do nothing before that. `cleanUpChild` releases it.
 */
package se.telsatia.map.datasetcontainer.transform;

import java.util.Properties;
import java.util.Vector;

import javax.swing.JComponent;

import se.telsatia.map.main.script.ScriptHelper;

public abstract class AbstractDataTransformInfo extends AbstractTransformInfo {

   private DataTransformSettingsPanel settingsPanel;

   @Override
   public Vector<JComponent> createWizard() {
      Vector<JComponent> vector = super.createWizard();
      //add options panel
      settingsPanel = new DataTransformSettingsPanel();
      vector.add(settingsPanel);
      return vector;
   }

   public void setProperties(Properties p) {
      if (p == null || settingsPanel == null) {
         return;
      }

      // Only the "tablerows" key is read, and its text is handed to the panel as the include rule.
      if (ScriptHelper.hasKey(p, "tablerows")) {
         String s = ScriptHelper.getProperty(p, "tablerows");
         settingsPanel.setIncludeBy(s);
      }
   }

   protected void applySettingsToTransform(AbstractDataTransform adt) {
      if (settingsPanel != null) {
         settingsPanel.applySettingsToTransform(adt);
      }
   }

   @Override
   protected void cleanUpChild() {
      super.cleanUpChild();
      if (settingsPanel != null) {
         settingsPanel.cleanUp();
         settingsPanel = null;
      }
   }
}
