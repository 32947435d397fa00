/*
 * Configures a function-tree step for a user-chosen Python script. The constructor registers three
 * parameters (script file, interpreter, and whether to apply on objects or pixels) and one output
 * named value. Every output index reports model statistics. The nested Info creates instances and
 * supplies the name, descriptions, icon and help key. The node label is the script's file name
 * when the workflow resolves a file, and a fixed text otherwise.
 */
package se.telsatia.breeze.common.realtime.descriptor;

import java.io.File;

import lombok.Getter;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.function.FunctionDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FileParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.PythonInterpreterParameter;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class PythonScriptDescriptor extends AbstractDescriptor {

  protected final FileParameter scriptFileParameter;

  @Getter
  protected final FunctionDescriptor.ObjectOrPixelsParameter typeParameter;

  protected final PythonInterpreterParameter interpreterParameter;

  @Override
  public ResultType getResultType(int index) {
    return ResultType.ModelStatistics;
  }

  public PythonScriptDescriptor(AbstractBreezeFunctionInfo info) {
    super(info);
    // The anonymous subclass changes only the chooser dialog: the .py filter is both added and
    // preselected, while the accept-all filter stays enabled so files with other extensions can
    // still be picked.
    addParameter(scriptFileParameter = new FileParameter("file", "Python file", "", "Select python script") {
      @Override
      public void customizeDialog(jopensaveDialog dialog) {
        dialog.setDialogTitle("Select python script file");
        dialog.setAcceptAllFileFilterUsed(true);
        ExtensionFilter filter = new ExtensionFilter("py", "Python script (*.py)");
        dialog.addChoosableFileFilter(filter);
        dialog.setFileFilter(filter);
      }
    });
    addParameter(interpreterParameter = new PythonInterpreterParameter());
    // This field has a Lombok getter, so it is the only one of the three parameters readable from
    // outside the class and its subclasses.
    addParameter(typeParameter = new FunctionDescriptor.ObjectOrPixelsParameter("Apply on object or pixels", "object", "Apply to"));
    addOutput("value");
  }

  @Override
  public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType type) {
    // The file is resolved against the current workflow rather than read as a raw path; a null
    // result falls through to the fixed Python label.
    File file = scriptFileParameter.getFile(getWorkflow());
    if (file != null) {
      return FileHelper.getFileName(file);
    }
    return "Python";
  }

  public static class Info extends AbstractDescriptorInfo {
    @Override
    public AbstractBreezeFunction createFunction() {
      return new PythonScriptDescriptor(this);
    }

    @Override
    public String toString() {
      return "PythonScript";
    }

    @Override
    public String getDescription() {
      return "Python descriptor script runner";
    }

    @Override
    public String getShortDescription() {
      return "Python numerical";
    }

    @Override
    public String getImageIcon() {
      return "python";
    }

    @Override
    public String getHelp() {
      return "python-script-descriptor";
    }
  }
}
