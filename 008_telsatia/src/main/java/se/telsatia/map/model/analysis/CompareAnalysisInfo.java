package se.telsatia.map.model.analysis;

import java.util.Properties;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.register.RegisterKeyManager;

/**
 * Analysis entry named "Compare", offered only under a development license.
 */
public class CompareAnalysisInfo extends AbstractAnalysisInfo {

    /**
     *  Constructs a CompareAnalysisInfo object.
     */
    public CompareAnalysisInfo() {
        super();
    }

    /**
     *  Performs no analysis.
     *
     *@param  data   The data on which the analysis is to be applied
     *@return        Always null.
     */
    public Object performAnalysis(ProgressManager progressManager, Object[] data, Properties properties) {
        // This analysis produces no result; callers must accept a null return.
        return null;
    }

    /**
     *  Returns true if a development license is registered.
     *
     *@param  param  The data on which the analysis is to be applied
     *@return        True if this analysis supports the data.
     */
    public boolean supportParam(Object[] param) {
        // Support depends only on the registered license, never on the parameters, which are
        // ignored.
        return RegisterKeyManager.isTelsatiaDevelopmentLicense();
    }

    @Override
    public String toString() {
        return "Compare";
    }
}
