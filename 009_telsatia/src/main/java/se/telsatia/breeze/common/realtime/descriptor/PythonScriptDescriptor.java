/*
 * Offers a descriptor that runs a Python script chosen by the user. The parameters are the script
 * file (.py filter preselected), an optional interpreter file (with an .exe filter only on
 * Windows) and a choice between object and pixels. It declares one output, "value", always
 * reported as model statistics, and its node label shows the script's file name once one is set.
 */
package se.telsatia.breeze.common.realtime.descriptor;

import java.io.File;

import lombok.Getter;

import org.apache.commons.lang3.SystemUtils;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.function.FunctionDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FileParameter;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class  PythonScriptDescriptor extends AbstractDescriptor {
    /**
     * Lombok generates a public getter for this parameter. The interpreter parameter is not kept
     * in a field and exists only under its key "interpreter".
     */
    @Getter
    private final FunctionDescriptor.ObjectOrPixelsParameter typeParameter;
    private final FileParameter selectedFile;

    @Override
    public AbstractBreezeFunction.ResultType getResultType(int index) {
        return AbstractBreezeFunction.ResultType.ModelStatistics;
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
            return "Python script";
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

    public PythonScriptDescriptor(AbstractBreezeFunctionInfo info) {
        super(info);

        addParameter(selectedFile = new FileParameter("file", "Python file", "", "Select python script") {
            @Override
            public void customizeDialog(jopensaveDialog dialog) {
                dialog.setDialogTitle("Select python script file");
                // Keeps the all-files option available while making the .py filter the selected
                // one.
                dialog.setAcceptAllFileFilterUsed(true);
                ExtensionFilter extensionFilter = new ExtensionFilter("py", "Python script (*.py)");
                dialog.addChoosableFileFilter(extensionFilter);
                dialog.setFileFilter(extensionFilter);
            }
        });

        // Per its prompt, leaving this empty means the system default interpreter.
        addParameter(new FileParameter( "interpreter", "Python interpreter (optional)", "", "Select python interpreter (empty for system default)") {
            @Override
            public void customizeDialog(jopensaveDialog dialog) {
                dialog.setDialogTitle("Select custom python interpreter");

                // Only on Windows is the .exe filter added and selected; on other systems the
                // dialog keeps its default filters.
                if (SystemUtils.IS_OS_WINDOWS) {
                    dialog.setAcceptAllFileFilterUsed(true);
                    ExtensionFilter extensionFilter = new ExtensionFilter("exe", "Executable (*.exe)");
                    dialog.addChoosableFileFilter(extensionFilter);
                    dialog.setFileFilter(extensionFilter);
                }
            }
        });

        addParameter(typeParameter = new FunctionDescriptor.ObjectOrPixelsParameter("Apply on object or pixels"));

        addOutput("value");
    }

    @Override
    public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType type) {
        // The file is resolved against the workflow; with no file set, the label falls back to
        // "Python".
        File file = selectedFile.getFile(getWorkflow());
        if(file != null){
            return FileHelper.getFileName(file);
        }
        return "Python";
    }
}
