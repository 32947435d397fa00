/*
 * Asks for a percentage, 50 by default. apply then picks that share of a model's score rows with
 * MarengoTodeschini2 sample selection and selects the matching rows in a table through
 * SelectHelper. getResult returns null, so the work happens in apply.
 */
package se.telsatia.breeze.frontend.main.record.panel;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import se.telsatia.breeze.entry.analyse.model.Model;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.mda.selection.MarengoTodeschini2;
import se.telsatia.mda.selection.MtSample;

public class SelectBinningPanel extends AbstractBreezeCustomPanel {

    private final BreezeInputField percentInputField;

    public SelectBinningPanel() {
        this.percentInputField = new BreezeInputField.Number("Percent of rows to be selected (0-100%)", 50.0, "");

        setLayout(new GridBagLayout());
        setOpaque(false);

        add(percentInputField, GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(40, 0, 0, 0)));

        // Focus first
        percentInputField.requestFocusAndSelectAll();
    }

    @Override
    public Object getResult() {
        return null;
    }

    public void apply(Model model, BreezeTable table) {
        final AbstractModel modelm = model.getModel();

        if (modelm != null) {
            final ModelMatrix scores = modelm.getScores();
            final int k = scores.getK();
            // Truncates toward zero: with k = 37 and 50%, 37 × 0.5 = 18.5 gives 18 rows.
            final int spectrain = (int) (k * (percentInputField.getNumber() / 100.0D));
            final int[] kref = scores.getKref();

            MarengoTodeschini2 desi = new MarengoTodeschini2(scores);

            ArrayList<MtSample> list = desi.selectSamples(spectrain, 0).getSamples();

            ArrayList<Integer> selectedRefs = new ArrayList<>();
            for (MtSample curr : list) {
                // Each selected sample's index is a row of the scores matrix; kref maps it to the
                // row reference that SelectHelper receives.
                selectedRefs.add(kref[curr.getIdx()]);
            }

            SelectHelper.select(table, selectedRefs);
        } else {
            // A model entry without a computed model is reported as an information message instead
            // of selecting anything.
            throw new ErrorHandler.InformationMessageException("Model is missing");
        }
    }
}
