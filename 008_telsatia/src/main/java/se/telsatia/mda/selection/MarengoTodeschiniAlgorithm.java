/*
 * Supplies the "Space Filling" selection, which returns groups of row references chosen by
 * MarengoTodeschini2. getGroupLocal can reseed the shared staticRandom from a "randomseed"
 * property. It then builds one group per AbstractModel child of a model named "Model Container",
 * or a single group for any other model. Each group runs selectSamples on the model's score matrix
 * with getNoIterations passes and maps each chosen sample's row index through the matrix's kref
 * array.
 */
package se.telsatia.mda.selection;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.dataset.selection.AbstractSelectionInfo;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.AbstractModel;

/**
 * Marengo Todeschini Algorithm.
 */
public class MarengoTodeschiniAlgorithm extends AbstractSelectionInfo {
    public static Random staticRandom = new Random(System.currentTimeMillis());

    @Override
    public int[][] getGroupLocal(ProgressManager in_Pm, DataSet in_Cds, AbstractModel in_Mf, int inPartNr, Properties
            in_Props) {

        if (in_Props != null && ScriptHelper.hasKey(in_Props, "randomseed")) {
            try {
                // A seed that fails to parse is ignored, and the earlier generator stays in use.
                staticRandom = new Random((long) ScriptHelper.getPropertyDouble(in_Props, "randomseed"));
            } catch (Exception ignore) {
            }

        }

        if (in_Mf.getModelName().equals("Model Container")) {
            ArrayList<AbstractModel> models = new ArrayList<>();
            for (int c = 0; c < in_Mf.getTreeNodeCount(); c++) {
                if (in_Mf.getTreeNodeAt(c) instanceof AbstractModel) {
                    models.add((AbstractModel) in_Mf.getTreeNodeAt(c));
                }
            }
            int[][] sg = new int[models.size()][];
            int cnt = 0;
            for (AbstractModel model : models) {
                sg[cnt++] = getGroupFromModel(in_Pm, in_Cds, model, inPartNr);
            }
            return sg;
        }

        return new int[][]{getGroupFromModel(in_Pm, in_Cds, in_Mf, inPartNr)};
    }

    @Override
    public boolean supportData(DataTreeInterface in_Dti) {
        return true;
    }

    @Override
    public String toString() {
        return "Space Filling";
    }

    /**
     * Subclasses can override this to change the niter passed to selectSamples.
     */
    protected int getNoIterations() {
        return 100;
    }

    private int[] getGroupFromModel(ProgressManager in_Pm, DataSet in_Cds, AbstractModel in_Mf, int n) {
        ModelMatrix ld = in_Mf.getScores();
        // A request above the row count is capped to that count.
        n = Math.min(n, ld.getK());
        int[] kref = ld.getKref();
        MarengoTodeschini2 mtfin = new MarengoTodeschini2(ld);
        Grid testgrid = mtfin.selectSamples(n, getNoIterations());

        ArrayList<MtSample> test = testgrid.getSamples();
        int[] sg = new int[test.size()];
        for (int c = 0; c < test.size(); c++) {
            sg[c] = kref[test.get(c).getIdx()];
        }
        return sg;
    }
}
