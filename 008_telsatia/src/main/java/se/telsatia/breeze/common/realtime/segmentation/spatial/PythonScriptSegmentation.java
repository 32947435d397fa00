/*
 * Defines a segmentation function that runs a user-selected Python script. It holds a file
 * parameter that opens on a .py filter, an interpreter parameter and one output named value.
 * Lombok's @Getter generates public getters for both fields, so other code can read the chosen
 * script and interpreter. getNodeString labels the tree node with the script's file name. The
 * nested Info supplies catalog metadata and creates instances.
 */
package se.telsatia.breeze.common.realtime.segmentation.spatial;

import java.io.File;

import lombok.Getter;

import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FileParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.PythonInterpreterParameter;
import se.telsatia.breeze.common.realtime.segmentation.AbstractHolderSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentationInfo;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

@Getter
public class PythonScriptSegmentation extends AbstractHolderSegmentation {

  private final FileParameter selectedFile;
  private final PythonInterpreterParameter interpreter;

  public PythonScriptSegmentation(AbstractSegmentationInfo info) {
    super(info);
    addParameter(selectedFile = new FileParameter("file", "Python file", "", "Select python script") {
      @Override
      public void customizeDialog(jopensaveDialog dialog) {
        dialog.setDialogTitle("Select python script file");
        // The all-files filter stays available, but the Python filter is added and made current so
        // the dialog opens on .py files.
        dialog.setAcceptAllFileFilterUsed(true);
        ExtensionFilter filter = new ExtensionFilter("py", "Python script (*.py)");
        dialog.addChoosableFileFilter(filter);
        dialog.setFileFilter(filter);
      }
    }, 1);

    // The interpreter is added after the file, and both use the same second argument, 1.
    addParameter(interpreter = new PythonInterpreterParameter(), 1);
    addOutput("value");
  }

  @Override
  public String getNodeString(FunctionTreeNode node, int x, FunctionTreeNode.TextType textType) {
    // The file is resolved against the workflow. When no file resolves, the superclass label is
    // used instead.
    File file = selectedFile.getFile(getWorkflow());
    if (file != null) {
      return FileHelper.getFileName(file);
    }
    return super.getNodeString(node, x, textType);
  }

  public static class Info extends AbstractSegmentationInfo {
    @Override
    public PythonScriptSegmentation createFunction() {
      // The covariant return type lets callers get a PythonScriptSegmentation directly. Passing
      // this Info ties the instance to its metadata.
      return new PythonScriptSegmentation(this);
    }

    @Override
    public String toString() {
      // The returned text, "PythonSegmentation", differs from the class name, and anything that
      // matches on toString must use this exact string.
      return "PythonSegmentation";
    }

    @Override
    public String getName() {
      return "Python";
    }

    @Override
    public String getDescription() {
      return "Python segmentation script runner";
    }

    @Override
    public String getShortDescription() {
      return "Python segmentation";
    }

    @Override
    public String getImageIcon() {
      return "python";
    }

    @Override
    public String getHelp() {
      return "python-script-segmentation";
    }
  }
}
