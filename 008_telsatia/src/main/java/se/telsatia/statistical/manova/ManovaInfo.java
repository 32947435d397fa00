/*
 * Registers the "50-50 Manova" statistic with the wizard framework. supportData decides which tree
 * nodes offer it, createWizard supplies a single ManovaPanel, beginWizard loads the selected data
 * set into that panel, checkStatistic rejects a data set whose Y matrix has no columns, and
 * createStatistic runs Manova.calculate with the name, terms and normalization flag read from the
 * panel. The panel field is shared state: createWizard creates it once and reuses it, and
 * createStatistic depends on it already existing. getScript then builds a table, a bi-plot and a
 * line plot from the finished statistic.
 */
package se.telsatia.statistical.manova;

import java.awt.Window;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.statistic.AbstractStatistic;
import se.telsatia.map.statistic.AbstractStatisticInfo;

public class ManovaInfo extends AbstractStatisticInfo {

    private ManovaPanel manovaPanel = null;

    @Override
    public void beginWizard(DataTreeInterface treeNode) {
        super.beginWizard(treeNode);
        // beginWizard can run while the panel does not exist yet, and then nothing is loaded into
        // it.
        if (manovaPanel != null) {
            // When the wizard starts from a model, the model's own data set is used.
            manovaPanel.setDataSet(treeNode instanceof AbstractModel ? ((AbstractModel) treeNode).getDataSet() : (DataSet) treeNode);
        }
    }

    @Override
    public boolean checkStatistic(DataSet dataSet) {
        // Refuses the calculation when getK() of the matrix at index 2 is zero, which the message
        // reports as a zero Y dimension.
        if (dataSet.getMatrix(2).getK() == 0) {
            Window parent = IniManager.getMainFrame();
            // The error dialog is parented to the progress window when one is open, so it appears
            // above that window rather than behind it at the main frame.
            if (ProgressManagerImpl.getProgressManager() != null) {
                Window window = ProgressManagerImpl.getProgressManager().getWindow();
                if (window != null) {
                    parent = window;
                }
            }
            // DEFAULT_OPTION with ERROR_MESSAGE makes this a plain error notice. The method
            // returns false whatever the user clicks.
            JOptionPane.showConfirmDialog(parent, "Y matrix dimension cannot be Zero", "Cannot calculate " + this, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null);
            return false;
        }
        return true;
    }

    @Override
    public AbstractStatistic createStatistic(ProgressManager progress, DataSet dataSet, Properties initParam) throws Exception {
        // createWizard must have run first, because the name, terms and normalization flag are all
        // read from the panel it creates.
        Manova manova = new Manova(progress, dataSet.getName());
        manova.calculate(progress, dataSet, manovaPanel.getManovaName(), manovaPanel.getTermVector(), manovaPanel.isNormalization());
        return manova;
    }

    @Override
    public Vector<JComponent> createWizard() {
        Vector<JComponent> components = new Vector<JComponent>();
        // The panel is kept across wizard runs, so the next run reuses the same instance and its
        // components.
        if (manovaPanel == null) {
            manovaPanel = new ManovaPanel();
        }
        components.add(manovaPanel);
        return components;
    }

    @Override
    public String getScript() {
        StringBuilder script = new StringBuilder();
        script.append("createTable(\"manovatable\", statistic);");
        // Creates a table, a bi-plot and a line plot from the statistic. Both plots are colored
        // with an hsv scheme and given a "Terms" legend.
        script.append("biplot = createPlot(\"50-50manova-bi-plot\", statistic);");
        script.append("layer = biplot.getLayer(1);");
        script.append("layer.setColor(\"index\", {\"colorscheme=hsv\"});");
        script.append("biplot.addLegend(\"color\", {\"title=Terms\"});");
        script.append("line = createPlot(\"50-50manova-line\", statistic);");
        script.append("line.setColor(\"vector\", {\"colorscheme=hsv\"});");
        script.append("line.setAxisLabel(\"identifier\");");
        script.append("line.addLegend(\"color\", {\"title=Terms\"});");
        return script.toString();
    }

    @Override
    public String getType() {
        return "manova";
    }

    @Override
    public ImageIcon getWizardImage() {
        return null;
    }

    @Override
    public String getWizardInfo() {
        return "Create new 50-50 Manova statistical test";
    }

    @Override
    public boolean supportData(DataTreeInterface dti) {
        // A DataSet, or a model through its data set, qualifies only if the base check passes and
        // at least one X column or category term exists to choose from.
        if (!super.supportData(dti)) {
            return false;
        }
        DataSet dataSet = null;
        if (dti instanceof DataSet) {
            dataSet = (DataSet) dti;
        } else if (dti instanceof AbstractModel) {
            dataSet = ((AbstractModel) dti).getDataSet();
        }
        if (dataSet != null) {
            return !ManovaPanel.getAvailableNormalTerms(dataSet).isEmpty();
        }
        // Nodes that are neither a DataSet nor a model are rejected here.
        return false;
    }

    @Override
    public String toString() {
        return "50-50 Manova";
    }
}
