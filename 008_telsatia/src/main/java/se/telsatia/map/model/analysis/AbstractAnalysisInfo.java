package se.telsatia.map.model.analysis;

import java.util.Properties;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.script.EvinceScriptCommands;

public abstract class AbstractAnalysisInfo extends AbstractInfo {

    /**
     *  Constructs an AbstractAnalysisInfo object.
     */
    public AbstractAnalysisInfo() {
        super();
    }

    /**
     *  Performs some analysis.
     *
     *@param  progressManager  The progress manager of the operation
     *@param  param            The data on which the analysis is to be applied
     *@param  properties       The analysis properties
     *@return The analyzed data.
     */
    public abstract Object performAnalysis(ProgressManager progressManager, Object[] param, Properties properties);

    /**
     *  Calls performAnalysis( Object[] ) with a single object
     *
     *@param  progressManager  The progress manager of the operation
     *@param  param            The data with which the analysis is to be performed
     *@param  properties       The analysis properties
     *@return The analyzed data.
     */
    public Object performAnalysis(ProgressManager progressManager, Object param, Properties properties) {
        // Wraps the single object in a one-element array so subclasses only implement the array
        // form.
        return performAnalysis(progressManager, new Object[] { param }, properties);
    }

    /**
     * Does nothing by default; analyses without a dialog need not override it.
     */
    public void showAnalysisDialog(Project_GUI gui, DataTreeInterface data) {
    }

    /**
     *  Returns true if this analysis supports the data, by calling supportParam( Object[] )
     *
     *@param  data  The data on which the analysis is to be applied
     *@return       True if this analysis supports the data.
     */
    public boolean supportData(DataTreeInterface data) {
        // The tree node becomes the single element of the parameter array, so supportParam sees it
        // at index 0.
        return supportParam(new Object[] { data });
    }

    /**
     *  Returns true if this analysis supports the data.
     *
     *@param  param  The data on which the analysis is to be applied
     *@return        True if this analysis supports the data.
     */
    public abstract boolean supportParam(Object[] param);

    public boolean supportParam(String commandName, Object[] param) {
        // The command name is matched against this analysis's toString() lowercased with spaces
        // removed, so the caller must pass it in that form; a name with capitals or spaces never
        // matches.
        if (EvinceScriptCommands.removeSpace(toString().toLowerCase()).equals(commandName)) {
            return supportParam(param);
        }
        return false;
    }

    /**
     * By default a dialog is offered exactly when the data is supported; override to separate the
     * two.
     */
    public boolean supportShowDialog(DataTreeInterface data) {
        return supportData(data);
    }

    @Override
    protected void cleanUpChild() {
    }
    
    /**
     * Returns the name unchanged by default.
     */
    public String getApplyName(String name) {
    	return name;
    }
}
