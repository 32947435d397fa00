/*
 * Builds a settings panel for training a machine-learning runtime model and shows past training
 * runs in a table. The constructor reads the model's runtime settings object and wires each input
 * (algorithm, optimizing metric, time, cross-validation folds, top-K, cross-validate-all) so that
 * every change writes straight back into that same object. The static trainModel method later uses
 * those settings: it writes training and test data to workspace temp files, asks TcpManager to
 * train, and stores the JSON reply as the model's new runtime results. RuntimeTableModel turns
 * each stored result into a table row whose columns depend on the model type and the chosen
 * metric.
 */
package se.telsatia.breeze.frontend.wizard.model.panel.ml;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.stream.IntStream;

import lombok.Getter;
import lombok.Setter;

import org.json.JSONObject;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.AbstractRuntimeModel;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.TabPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinnerInputPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.swing.table.DefaultBreezeTableImpl;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.BrowserLauncher;
import se.telsatia.mda.model.PLSDA.PLSDAModel;

public class RuntimeModelPanel extends AbstractViewPanel implements TabPanel.Tab {

    /**
     * Display name and trainer name pairs for classification metrics. The first entry is the
     * default metric when settings has none, and the array length sets how many per-metric columns
     * the table header and rows carry.
     */
    private static final ListItem[] ClassificationOptimizers = new ListItem[]{
            new ListItem("Macro-accuracy", "MacroAccuracy"),
            new ListItem("Log-loss", "LogLoss"),
            new ListItem("Log-loss reduction", "LogLossReduction"),
            new ListItem("Micro-accuracy", "MicroAccuracy"),
            new ListItem("Top-K accuracy", "TopKAccuracy"),
    };
    /**
     * Metric list used for every type other than "Classification", with the same default-first and
     * column-count roles as the classification list.
     */
    private static final ListItem[] QuantificationOptimizers = new ListItem[]{
            new ListItem("R-squared", "RSquared"),
            new ListItem("Mean absolute error (MAE)", "MeanAbsoluteError"),
            new ListItem("Mean Squared Error (MSE)", "MeanSquaredError"),
            new ListItem("Root Mean Squared Error (RMSE)", "RootMeanSquaredError"),
    };
    /**
     * Model whose runtime settings are edited in place and whose runtime results fill the table.
     */
    private final AbstractRuntimeModel model;
    /**
     * True only when type equals "Classification"; it picks the metric list and decides whether
     * the top-K field is visible.
     */
    private final boolean isClassification;
    /**
     * Kept as a field so updateTopKMax can change its upper bound after construction.
     */
    private final BreezeSpinnerInputPanel topKInputField;
    @Getter
    private final BreezeTablePanel table;

    public RuntimeModelPanel(AbstractRuntimeModel model, String type) {
        this.model = model;
        setLayout(new GridBagLayout());
        var settings = model.getRuntimeSettings();
        final BreezeComboBoxInputField cb = new BreezeComboBoxInputField<ListItem>("Algorithm");
        cb.addItem(new ListItem("Auto", "Auto"));
        cb.addSeparator();
        cb.getComboBox().setName("algoBox");
        // getMLMethods yields a map from trainer name to display name; each key becomes the
        // ListItem trainer name and its value the shown text, with the entry matching
        // settings.method preselected.
        var mlMethods = TcpManager.getInstance().getMLMethods(type);
        for (var method : mlMethods.keySet()) {
            ListItem item = new ListItem(mlMethods.get(method), method);
            cb.addItem(item);
            if (method.equals(settings.method)) {
                cb.setSelectedItem(item);
            }
        }

        cb.setLabelWidth(200);
        cb.setUnitLabelWidth(100);
        cb.setUnit(" ");
        // Copies both names into settings: method is what training uses, and displayName feeds the
        // progress text in trainModel.
        cb.setChangedListener(o -> {
            settings.method = ((ListItem) cb.getSelectedItem()).getTrainerName();
            settings.displayName
                    = ((ListItem) cb.getSelectedItem()).getDisplayName();
        });
        GridBagConstraints constraints = new GridBagConstraints();
        // Using the current component count as gridy puts each component on its own new row below
        // the ones already added.
        constraints.gridy = getComponentCount();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(10, 0, 0, 0);
        add(cb, constraints);
        table = new BreezeTablePanel(false, false);
        isClassification = type.equals("Classification");
        // The metric must be filled before the optimizer combo and the table model are built,
        // since both read it; for new classification settings it becomes "MacroAccuracy".
        if (settings.metric == null) {
            settings.metric = (isClassification ? ClassificationOptimizers[0].getTrainerName() : QuantificationOptimizers[0].getTrainerName());
        }

        final BreezeComboBoxInputField optimizer = new BreezeComboBoxInputField<ListItem>("Optimizing Metric");
        for (ListItem item : (isClassification ? ClassificationOptimizers : QuantificationOptimizers)) {
            optimizer.addItem(item);
            if (Objects.equals(item.getTrainerName(), settings.metric)) {
                optimizer.setSelectedItem(item);
            }
        }
        optimizer.setChangedListener(o -> {
            settings.metric = ((ListItem) optimizer.getSelectedItem()).getTrainerName();
        });

        optimizer.setFormat(BreezeInputFieldHelper.Format.OneRow);
        optimizer.setLabelWidth(200);
        optimizer.setUnit(" ");
        optimizer.setUnitLabelWidth(100);
        constraints = new GridBagConstraints();
        constraints.gridy = getComponentCount();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(10, 0, 0, 0);
        add(optimizer, constraints);

        // Spinner from 0 to 9999999 seconds in steps of 1; the value is stored as an int.
        BreezeSpinnerInputPanel timePanel = new BreezeSpinnerInputPanel("Time", "", 0, 9999999, 1, settings.time, "Seconds", (s) -> {
            settings.time = s.intValue();
        });
        timePanel.setName("time");
        timePanel.setFormat(BreezeInputFieldHelper.Format.OneRow);
        timePanel.setLabelWidth(200);
        timePanel.setUnitLabelWidth(100);
        constraints = new GridBagConstraints();
        constraints.gridy = getComponentCount();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(10, 0, 0, 0);
        add(timePanel, constraints);

        final BreezeSpinnerInputPanel cvFoldsPanel = new BreezeSpinnerInputPanel("Number of cross validation folds", "", 0f, 100f, 1f,
                settings.numberOfCvFolds, " ", (s) -> {
            settings.numberOfCvFolds = s.intValue();
        });
        cvFoldsPanel.setName("cvFolds");
        cvFoldsPanel.setFormat(BreezeInputFieldHelper.Format.OneRow);
        cvFoldsPanel.setLabelWidth(200);
        cvFoldsPanel.setUnitLabelWidth(100);
        constraints = new GridBagConstraints();
        constraints.gridy = getComponentCount();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(10, 0, 0, 0);
        add(cvFoldsPanel, constraints);

        // The initial upper bound of 1000 is only a start; updateTopKMax lowers it to fit the
        // class count.
        topKInputField = new BreezeSpinnerInputPanel("Top-K classes", "", 1, 1000, 1,
                settings.topK, " ", (s) -> {
            settings.topK = s.intValue();
        });
        topKInputField.setName("topk");
        topKInputField.setFormat(BreezeInputFieldHelper.Format.OneRow);
        topKInputField.setLabelWidth(200);
        topKInputField.setUnitLabelWidth(100);
        // The field is still added for quantification, so it keeps its row index and the later
        // rows do not shift.
        topKInputField.setVisible(isClassification);
        constraints = new GridBagConstraints();
        constraints.gridy = getComponentCount();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(10, 0, 0, 0);
        add(topKInputField, constraints);

        // The check box and the help button share one row
        int startingY = getComponentCount();

        // startingY was captured before adding this check box, so it and the help button get the
        // same gridy.
        BreezeCheckBox crossValidateCb = new BreezeCheckBox("Cross validate all experiments", settings.crossValidateAll);
        crossValidateCb.addItemListener(e -> settings.crossValidateAll = crossValidateCb.isSelected());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = startingY;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        add(crossValidateCb, gridBagConstraints);
        // The help button opens an online help page in the system browser.
        BreezeButton helpButton = EntryMainHelper.createButton("", "help",
                () -> {
                    BrowserLauncher.open("https://help.vendor.example/product/machine-learning");
                });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = startingY;
        // Same cell as the check box; the WEST and EAST anchors put the check box at the left and
        // the button at the right of that row.
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        add(helpButton, gridBagConstraints);

        RuntimeTableModel tableModel;
        var results = model.getRuntimeResults().results;
        // When the first stored result is named "External", the table uses five fixed headers; a
        // null type also turns off the per-metric padding in createVOVector.
        if (results != null && !results.isEmpty() && results.getFirst().algorithmName.equals("External")) {
            tableModel = new RuntimeTableModel(null, null, Arrays.<Object>asList("Name", "Accuracy", "Test Accuracy", "Cross Validation", "Runtime in Seconds"));
        } else {
            tableModel = new RuntimeTableModel(type, settings.metric);
        }
        table.initTable(tableModel, null, false);
        table.setTableList(model.getRuntimeResults().results, null);
        table.setColumnWidth(0);
        constraints = new GridBagConstraints();
        constraints.gridy = getComponentCount();
        // Only the table gets weights, so it takes all extra space when the panel grows.
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = new Insets(20, 0, 0, 0);
        add(table, constraints);
    }

    @Override
    public String getType() {
        return "runtime";
    }

    @Override
    public void showEntry(Object file1, Object object) {

    }

    /**
     * Caps top-K at the class count minus one, but at least 1, for a PLS-DA model; with 5 classes
     * the bound becomes 4 and a current value of 10 is lowered to 4.
     */
    public void updateTopKMax() {
        if (isClassification) {
            int max = 0;
            // The cast to Object lets the pattern match compile whatever type getModel declares.
            if ((Object) model.getModel() instanceof PLSDAModel plsdaModel) {
                max = Math.max(plsdaModel.getInnerColumnClass().getObject().getSize(false) - 1, 1);
            }
            topKInputField.setMax(max);
            topKInputField.setValue(Math.min(max, topKInputField.getValueDouble()));
        }
    }

    @Override
    public String toString() {
        return "Runtime";
    }

    @Override
    public String getName() {
        return "runtime";
    }

    /**
     * Writes the training and test data, then trains through TcpManager and replaces the model's
     * runtime results. The model file is returned on both paths; when the test data is empty
     * training is skipped and the progress is aborted.
     */
    public static File trainModel(BreezeProgressManager progress, Analyse analyse, AbstractRuntimeModel model, BreezeFrame frame) {
        File trainFile = FileHelper.createTempFileInWorkspace("train.csv");
        model.saveTrainingData(progress, trainFile, false);
        File testFile = FileHelper.createTempFileInWorkspace("test.csv");
        model.saveTestData(progress, testFile, false);
        File modelFile = FileHelper.createTempFileInWorkspace("model.onnx");

        // An empty test file means no test set was chosen, so the user is warned and the run stops
        // before any training request.
        if (testFile.length() == 0) {
            BreezeOptionDialog.showDialog(frame,
                    AbstractBreezeDialog.MessageType.WARNING_OPTION.createConfig()
                            .setColor(BreezeType.Analyse.getColor())
                            .setTitle("Add Test Set Required")
                            .setText("""
                                    You have not selected any test set for training the ML model. Please ensure you select a test set to proceed with training.
                                    A test set is crucial for evaluating the model's performance and generalization."""));
            progress.abort();
            return modelFile;
        }

        var settings = model.getRuntimeSettings();
        progress.setInfoText("Training model using " + settings.displayName);
        // Top-K bound: 2 for non-PLS-DA models, otherwise classes minus one with a floor of 1.
        // With topK 5 and 3 classes the bound is 2, so settings.topK becomes 2 before it is sent.
        int max = 2;
        if ((Object) model.getModel() instanceof PLSDAModel plsdaModel) {
            max = Math.max(plsdaModel.getInnerColumnClass().getObject().getSize(false) - 1, 1);
        }
        settings.topK = Math.min(settings.topK, max);
        var res = TcpManager.getInstance().train(progress, trainFile, testFile, modelFile, analyse.getModelMethod().getType(),
                settings, max);
        // The reply is parsed as JSON and replaces the whole result list, which the table of a
        // RuntimeModelPanel shows.
        model.setRuntimeResults(new AbstractRuntimeModel.RuntimeResultList(new JSONObject(res), analyse.getModelMethod().getType(), false));
        return modelFile;
    }

    @Override
    public AbstractViewPanel getPanel() {
        return this;
    }

    /**
     * Pairs the text shown in a combo box (returned by toString) with the trainer name stored in
     * settings. Lombok generates getDisplayName and getTrainerName from the capitalized fields.
     */
    @Getter
    @Setter
    public static class ListItem {
        String DisplayName;
        String TrainerName;

        public ListItem(String displayName, String trainerName) {
            setDisplayName(displayName);
            setTrainerName(trainerName);
        }

        @Override
        public String toString() {
            return getDisplayName();
        }
    }


    public static class RuntimeTableModel extends DefaultBreezeTableImpl {
        private final String type;
        @Setter
        private String metric;
        /**
         * When set, this fixed header replaces the one built from type and metric.
         */
        private List<Object> headers = null;

        /**
         * Uses the first metric of the type's list, the same default the panel applies.
         */
        public RuntimeTableModel(String type) {
            this(type, Objects.equals(type, "Classification") ? ClassificationOptimizers[0].getTrainerName() : QuantificationOptimizers[0].getTrainerName());
        }

        public RuntimeTableModel(String type, String metric) {
            this.type = type;
            this.metric = metric;
        }

        public RuntimeTableModel(String type, String metric, List<Object> header) {
            this.type = type;
            this.metric = metric;
            headers = header;
        }

        /**
         * Builds one row: the result name with "(X) " in front when selected, each accuracy value,
         * padding, test accuracy, cross-validation value unless the metric is top-K, and the
         * runtime. Any value of -1 is shown as "N/A".
         */
        @Override
        public Vector<Object> createVOVector(Object object) {
            var r = (AbstractRuntimeModel.RuntimeResult) object;
            Vector<Object> v = new Vector<>();
            // A first accuracy of -1 marks a run that did not finish; this only changes the
            // runtime cell.
            boolean unfinished = r.accuracy.getFirst() == -1;
            v.add((r.selected ? "(X) " : "") + r);
            for (var d : r.accuracy) {
                v.add(d == -1 ? "N/A" : d);
            }
            // A result with just one accuracy is padded so that each metric column has a cell: 4
            // extra "N/A" for classification (5 metrics), 3 for quantification (4 metrics).
            if (r.accuracy.size() == 1 && type != null) {
                IntStream.range(0, (Objects.equals(type, "Classification") ? ClassificationOptimizers.length - 1 : QuantificationOptimizers.length - 1)).forEach(m -> v.add("N/A"));
            }
            v.add(r.accuracyTest == -1 ? "N/A" : r.accuracyTest);
            // The cross-validation cell is left out for TopKAccuracy, matching the header, which
            // also drops that column.
            if (!StringHelper.equals(metric, "TopKAccuracy")) {
                v.add(r.crossValidationResult == -1 ? "N/A" : r.crossValidationResult);
            }
            // The runtime uses two decimals in the default locale, so 12.345 becomes "12.35", plus
            // " (Did not finish)" for unfinished runs.
            v.add(String.format("%.2f", r.runtimeInSeconds) + (unfinished ? " (Did not finish)" : ""));
            return v;
        }

        @Override
        public List<Object> getTableHeader(List listVO) {
            if (headers != null) {
                return headers;
            }
            List<Object> header = new ArrayList<>();
            header.add("Algorithm Name");
            String metricLabel = StringHelper.formatLabel(metric);
            for (var op : (Objects.equals(type, "Classification") ? ClassificationOptimizers : QuantificationOptimizers)) {
                header.add(StringHelper.formatLabel(op.getTrainerName()));
            }
            header.add(metricLabel + " Test");
            if (!StringHelper.equals(metric, "TopKAccuracy")) {
                header.add("CV " + metricLabel);
            }
            header.add("Runtime in Seconds");
            return header;
        }

    }

}
