/*
 * Builds and runs an object-identification dialog over one data matrix. The user picks either a
 * value threshold or a class column, tunes the area and unit settings, can add free Key=Value
 * properties and a script template, and then presses OK. The constructor resolves the matrix from
 * the data tree node, derives its value range, wires a contour preview and a histogram to the
 * threshold fields, and fills the class lists. Threshold edits, sub class picks, resizes and
 * setThreshold all go through radioButtonChanged, which maps the percent fields onto the matrix
 * range and refreshes the preview. On OK the settings become a Properties map for
 * ObjectIdentificationAlgorithm, whose result is wrapped in a CountDataSetGroup, added to the
 * case's tree and optionally passed to a script.
 */
package se.telsatia.image.count;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.util.Properties;

import javax.help.CSH;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;

import se.telsatia.image.count.algorithm.IdentifiedObjectListWithSummary;
import se.telsatia.image.count.algorithm.ObjectIdentificationAlgorithm;
import se.telsatia.image.count.plot.CountAnalysisContourPlot;
import se.telsatia.image.count.plot.CountAnalysisHistogramPlot;
import se.telsatia.map.common.JTextFieldButtonUppDown;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.swing.JComboBoxCell;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.classes.prediction.InnerColumnPredClass;
import se.telsatia.map.datasetcontainer.classes.prediction.PredictionClasses;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.AbstractScriptInfo;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.main.script.ScriptManager;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.register.RegisterKeyManager;

/**
 * Wizard page that holds the widgets built in initComponents; their values are read again when OK
 * is pressed, so the widget fields stay live for the whole life of the dialog.
 */
public class CountAnalysisPanel extends WizardPageClass
{
    /**
     * Opens the panel in a modeless dialog owned by the main frame. The panel gets the dialog so
     * that OK and Cancel can dispose it. pack sizes the dialog from the panel's preferred sizes,
     * and a null relative component centers it on the screen.
     */
    public static void showDialog(Project_GUI pg, DataTreeInterface dti)
    {
        JDialog dialog = new JDialog(IniManager.getMainFrame());
        CountAnalysisPanel panel = new CountAnalysisPanel(dialog, pg, dti);
        dialog.setTitle("Object Identification");
        dialog.getContentPane().add(panel, BorderLayout.CENTER);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }

    /**
     * Owning dialog, disposed by Cancel and right after OK schedules the work; cleanUpChild sets
     * it to null.
     */
    private JDialog dialog = null;
    /**
     * Handed to the ScriptManager when a template script is run after the analysis.
     */
    private Project_GUI project_GUI = null;
    /**
     * Source node: either a data matrix itself or a plot whose first matrix is used, as resolved
     * in getMatrix.
     */
    private DataTreeInterface dti;
    /**
     * Preview of the current threshold or class selection, refreshed by radioButtonChanged.
     */
    private CountAnalysisContourPlot contourPlot;
    private CountAnalysisHistogramPlot histogramPlot;
    /**
     * Minimum at index 0 and maximum at index 1 of the matrix values; it turns the 0-100 percent
     * threshold fields into matrix values, both for the preview and for the properties sent on OK.
     */
    private double[] minmax;

    /**
     * Order matters here: the widgets must exist before they are configured, minmax must be
     * computed before the histogram is built and before radioButtonChanged reads it, and the
     * threshold callbacks are registered only after the fields hold their start values.
     */
    public CountAnalysisPanel(JDialog mainDialog, Project_GUI pg, DataTreeInterface dt)
    {
        dialog = mainDialog;
        project_GUI = pg;
        dti = dt;

        initComponents();
        // checking which format we have... might be plot (values), fold or case

        AbstractDataMatrix matrix = getMatrix();

        // Overrides the selected state set in initComponents, so "Separate adjacent objects"
        // starts unchecked and the blob property is left out unless the user ticks it.
        blobCheckBox.setSelected(false);

        if (matrix != null)
        {
            // The nearest Case ancestor supplies its stored cell area and unit as defaults.
            // setSelectedItem on this non-editable combo changes the selection only when the unit
            // text matches one of the listed units. Without a Case the fields keep their defaults.
            Case cs = (Case) DataTreeManager.getAncestorNull(matrix, Case.class);
            if (cs != null)
            {
                areaUnitRatioTextField.setNumber(cs.getCellArea());
                unitComboBox.setSelectedItem(cs.getCellUnit());
            }

            minmax = matrix.calculateMinMax();

            // Minimum area accepts any non-negative value. 0 means no minimum, and in that case
            // the OK handler leaves the minarea property out.
            minAreaTextField.setMinMax(0.0, Double.MAX_VALUE);
            minAreaTextField.setNumber(0.0);

            // Both threshold fields work in percent of the value range and step by 1. They start
            // at the full 0 to 100 span, so the first preview covers every value.
            minThresTextField.setMinMax(0.0, 100.0);
            minThresTextField.setStepSize(1.0);
            minThresTextField.setNumber(0.0);

            maxThresTextField.setMinMax(0.0, 100.0);
            maxThresTextField.setStepSize(1.0);
            maxThresTextField.setNumber(100.0);

            contourPlot = new CountAnalysisContourPlot(matrix);
            histogramPlot = new CountAnalysisHistogramPlot(this, matrix, minmax[0], minmax[1]);
        }

        // Fills the class combo; the empty-combo check just below depends on this call.
        beginWizard();

        // fix if no class should be handled...
        if (classComboBox.getItemCount() == 0)
        {
            // With no class column there is nothing to pick on the Class tab, so the Threshold tab
            // at index 0 is selected and the Class tab at index 1 is disabled.
            createTabbedPane.setSelectedIndex(0);
            createTabbedPane.setEnabledAt(1, false);
        }

        // Gives the preview a 300 by 300 preferred size, which pack in showDialog uses to size the
        // dialog.
        contourPlot.setPreferredSize(new Dimension(300, 300));

        graphPanel.add(contourPlot, BorderLayout.CENTER);
        histogramPanel.add(histogramPlot, BorderLayout.CENTER);

        // update the contour plot when the panel is resized
        addComponentListener(new ComponentAdapter()
        {
            // Re-applying the current settings on each resize lets the contour preview redraw at
            // the new size.
            public void componentResized(ComponentEvent e)
            {
                radioButtonChanged();
            }
        });

        // Each threshold edit refreshes the contour preview and moves the histogram markers. The
        // other bound is read from its own field, so the histogram gets the pair in min, max order
        // from either field.
        minThresTextField.setNumberChangedInterface((index, value) ->
        {
            radioButtonChanged();
            histogramPlot.setThreshold(value, maxThresTextField.getNumber());
        });

        maxThresTextField.setNumberChangedInterface((index, value) ->
        {
            radioButtonChanged();
            histogramPlot.setThreshold(minThresTextField.getNumber(), value);
        });

        // When the license check returns false, every child of the Other properties panel is
        // hidden and its titled border is removed, so the user cannot type extra Key=Value
        // properties there.
        if (!RegisterKeyManager.isTelsatiaLicense())
        {
            for (int i = 0; i < propertiesPanel.getComponentCount(); i++)
            {
                propertiesPanel.getComponent(i).setVisible(false);
            }

            propertiesPanel.setBorder(BorderFactory.createEmptyBorder());
        }

        // Draws the first preview with the start values, after every widget and listener is in
        // place.
        radioButtonChanged();

        // Registers the context-sensitive help ID for this panel with JavaHelp.
        CSH.setHelpIDString(this, "objectidentification");
    }

    /**
     * Fills the class combo from the first data info (index 0) of the matrix's data set or case.
     * It also fills the template combo through ScriptManager using the key "object".
     */
    public void beginWizard()
    {
        setClasses(getMatrix(), 0);
        ScriptManager.addScriptInfoComboBox(scriptComboBox, "object", null);

    }

    @Override
    public boolean canNext()
    {
        return super.canNext();
    }

    /**
     * Public entry that sets both percent bounds at once; the histogram plot receives this panel
     * when it is constructed. The explicit refresh afterwards makes the preview show both new
     * bounds together.
     */
    public void setThreshold(double min, double max)
    {
        minThresTextField.setNumber(min);
        maxThresTextField.setNumber(max);

        radioButtonChanged();
    }

    /**
     * Drops the references to the dialog, the project and the source node held by this page.
     */
    @Override
    protected void cleanUpChild()
    {
        dialog = null;
        project_GUI = null;
        dti = null;
    }

    private void blobCheckBoxItemStateChanged(ItemEvent evt)
    {
    }

    /**
     * Closes the dialog without running the analysis or adding anything to the tree.
     */
    private void cancelButtonActionPerformed(ActionEvent evt)
    {
        dialog.dispose();
    }

    /**
     * Only the SELECTED event is handled, because a selection change also fires DESELECTED for the
     * old item.
     */
    private void classComboBoxItemStateChanged(ItemEvent evt)
    {
        if ((evt.getStateChange() == ItemEvent.SELECTED))
        {
            // The sub class list is rebuilt as "All" followed by each type description except "-",
            // so index 0 always means no type filter. For example, types A, -, B give All, A, B.
            // If the selection is not an InnerColumnClass, the list stays empty.
            subClassComboBox.removeAllItems();

            if (classComboBox.getSelectedItem() instanceof InnerColumnClass)
            {
                InnerColumnClass icc = (InnerColumnClass) classComboBox.getSelectedItem();
                subClassComboBox.addItem("All");
                ClassTypes classTypes = icc.getObject();
                for (int i = 0; i < classTypes.size(); i++)
                {
                    if (!classTypes.getTypeDescription(i).equals("-"))
                    {
                        subClassComboBox.addItem(classTypes.getTypeDescription(i));
                    }
                }

                // Enabled only when at least one real type follows "All".
                subClassComboBox.setEnabled(subClassComboBox.getItemCount() > 1);
            }

            // The class combo is enabled only when there is more than one entry to choose from.
            classComboBox.setEnabled(classComboBox.getItemCount() > 1);
        }
    }

    /**
     * Schedules the analysis through ProgressManagerImpl and then disposes the dialog right away.
     * doWork reads the widget values when it runs, and all results go into the data tree rather
     * than back to this panel.
     */
    private void createButtonActionPerformed(ActionEvent evt)
    {
        new ProgressManagerImpl()
        {
            @Override
            public Object doWork()
            {
                try
                {
                    ObjectIdentificationAlgorithm algo = new ObjectIdentificationAlgorithm();

                    AbstractDataMatrix dataMatrix = getMatrix();
                    Object[] data = new Object[]
                    {
                        dataMatrix
                    };
                    Properties prop = new Properties();

                    // Fixed grid value passed to the algorithm. A user property with the key grid,
                    // added later, replaces it.
                    prop.put("grid", "3x3");

                    if (blobCheckBox.isSelected())
                    {
                        prop.put("blob", "true");
                    }
                    // Minimum area is sent only when it is above zero, and it is truncated to an
                    // int: 12.7 becomes "12".
                    if (minAreaTextField.getNumber() > 0.0)
                    {
                        prop.put("minarea", String.valueOf((int) minAreaTextField.getNumber()));
                    }
                    // Pixel area and unit are always sent, the unit as the text shown in the
                    // combo.
                    prop.put("pixelarea", String.valueOf(areaUnitRatioTextField.getNumber()));
                    prop.put("pixelunit", unitComboBox.getSelectedItem().toString());

                    // Tab index 1 is the Class tab. The class column name goes under predcategory
                    // for prediction columns and under category otherwise. A sub class is added as
                    // type only when a specific one is picked, that is, an index above 0, past
                    // "All".
                    if (createTabbedPane.getSelectedIndex() == 1)
                    {
                        InnerColumnClass icr = (InnerColumnClass) classComboBox.getSelectedItem();
                        if (icr instanceof InnerColumnPredClass)
                        {
                            prop.put("predcategory", icr.toString());
                        }
                        else
                        {
                            prop.put("category", icr.toString());
                        }
                        if (subClassComboBox.getSelectedIndex() > 0)
                        {
                            prop.put("type", subClassComboBox.getSelectedItem());
                        }
                    }
                    else
                    {
                        // The Threshold tab converts percent to matrix values with value = percent
                        // / 100 × (max − min) + min. With min 10, max 50 and 25 % this gives 0.25
                        // × 40 + 10 = 20, and 0 and 100 map exactly to min and max.
                        // radioButtonChanged uses the same formula.
                        prop.put("minthreshold", String.valueOf((minThresTextField.getNumber() / 100) * (minmax[1] - minmax[0]) + minmax[0]));
                        prop.put("maxthreshold", String.valueOf((maxThresTextField.getNumber() / 100) * (minmax[1] - minmax[0]) + minmax[0]));
                    }

                    // add the user-defined Key=Value properties
                    for (String text : ScriptHelper.breakIntoTokens(propertiesTextPane.getText(), "\r"))
                    {
                        // Each token splits at its first "=", so "a=b=c" gives key "a" and value
                        // "b=c". Tokens without "=" are skipped, and both parts are trimmed. These
                        // entries are put last, so they override any built-in key with the same
                        // name.
                        int pos = text.indexOf("=");
                        if (pos < 0)
                        {
                            continue;
                        }
                        String key = text.substring(0, pos);
                        String value = text.substring(pos + 1);

                        prop.put(key.trim(), value.trim());
                    }

                    // Inside the anonymous class, this is the progress manager itself, so the
                    // algorithm receives it as its first argument. The matrix is wrapped in a
                    // one-element array.
                    IdentifiedObjectListWithSummary identifiedObjectList = algo.performAnalysis(this, data, prop);

                    // The result group is tied to the matrix's DataSet ancestor and keeps the
                    // exact properties that were used. It is then added to the tree of the
                    // matrix's case container.
                    DataSet dataSet = (DataSet) DataTreeManager.getAncestorNull(dataMatrix, DataSet.class);

                    CountDataSetGroup countGroup = new CountDataSetGroup(
                            dataSet, identifiedObjectList
                            , prop);

                    dataMatrix.getCase().getDsContainer().addTreeNode(countGroup);

                    // If a template script is chosen, it runs with the new group bound as the
                    // variable "dataset". Any item that is not an AbstractScriptInfo skips this
                    // step.
                    Object object = scriptComboBox.getSelectedItem();
                    if (object instanceof AbstractScriptInfo)
                    {
                        AbstractScriptInfo scriptInfo = (AbstractScriptInfo) object;

                        ScriptManager scriptManager = new ScriptManager(project_GUI);
                        scriptManager.addVariable(countGroup, "dataset");

                        scriptManager.evaluteScript(this, scriptInfo.getScript(), false, true);
                    }
                }
                catch (Exception e)
                {
                    // Any exception from building the properties, the analysis or the script is
                    // logged and reported, and doWork still returns null.
                    ErrorHandler.logAndReportException(e);
                }
                return null;
            }
        }.invokeLater();
        // Runs right after scheduling, without waiting for doWork to finish.
        dialog.dispose();
    }

    /**
     * Returns the node itself when it is a matrix. Otherwise the node is cast to a plot and its
     * first matrix (index 0) is used, so any other node type fails that cast with
     * ClassCastException.
     */
    private AbstractDataMatrix getMatrix()
    {
        AbstractDataMatrix matrix = null;
        if (dti instanceof AbstractDataMatrix)
        {
            matrix = (AbstractDataMatrix) dti;
        }
        else
        {
            // for plots
            matrix = ((AbstractAxisPlot) dti).getPlotInit().getMatrix(0);
        }
        return matrix;
    }

    /**
     * Builds the widget tree with GridBagLayout throughout. The General/Advanced tabs come first,
     * the template panel sits in row 1 and the button row in row 3. Inside General, the settings
     * block spans row 0, and the Threshold/Class tabs and the preview share row 1. Only layout and
     * listeners are set here; the values come from the constructor.
     */
    private void initComponents()
    {
        tabbedPane = new JTabbedPane();
        normalPanel = new JPanel();
        optionPanel = new JPanel();
        settingsPanel = new JPanel();
        minAreaLabel = new JLabel();
        minAreaTextField = new JTextFieldButtonUppDown();
        blobCheckBox = new JCheckBox();
        areaUnitLabel = new JLabel();
        areaUnitRatioTextField = new JTextFieldButtonUppDown();
        unitComboBox = new JComboBox<>();
        rightPanel = new JPanel();
        graphPanel = new JPanel();
        createTabbedPane = new JTabbedPane();
        thresholdPanel = new JPanel();
        minThresholdLabel = new JLabel();
        minThresTextField = new JTextFieldButtonUppDown();
        histogramPanel = new JPanel();
        maxThresholdLabel = new JLabel();
        maxThresTextField = new JTextFieldButtonUppDown();
        classPanel = new JPanel();
        classLabel = new JLabel();
        classComboBox = new JComboBoxCell();
        subClassComboBox = new JComboBoxCell();
        subClassLabel = new JLabel();
        advancePanel = new JPanel();
        propertiesPanel = new JPanel();
        jScrollPane1 = new JScrollPane();
        propertiesTextPane = new JTextPane();
        jLabel1 = new JLabel();
        buttonPanel = new JPanel();
        createButton = new JButton();
        cancelButton = new JButton();
        templatePanel = new JPanel();
        templateLabel = new JLabel();
        scriptComboBox = new JComboBoxCell();

        setLayout(new GridBagLayout());
        normalPanel.setLayout(new GridBagLayout());
        optionPanel.setLayout(new GridBagLayout());
        settingsPanel.setBorder(BorderFactory.createTitledBorder("Settings"));
        settingsPanel.setLayout(new GridBagLayout());

        minAreaLabel.setText("Min area (pixels):");
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints1.insets = new Insets(6, 12, 0, 0);
        settingsPanel.add(minAreaLabel, gridBagConstraints1);

        minAreaTextField.setPreferredSize(new Dimension(60, 20));
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 1;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.gridwidth = 2;
        gridBagConstraints2.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.weighty = 1.0;
        gridBagConstraints2.insets = new Insets(6, 6, 0, 6);
        settingsPanel.add(minAreaTextField, gridBagConstraints2);

        blobCheckBox.setSelected(true);
        blobCheckBox.setText("Separate adjacent objects");
        blobCheckBox.addItemListener(evt -> blobCheckBoxItemStateChanged(evt));
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridwidth = 2;
        gridBagConstraints3.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints3.insets = new Insets(6, 6, 0, 6);
        settingsPanel.add(blobCheckBox, gridBagConstraints3);

        areaUnitLabel.setText("Area/Unit ratio:");
        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.gridx = 0;
        gridBagConstraints5.gridy = 2;
        gridBagConstraints5.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints5.insets = new Insets(6, 12, 6, 0);
        settingsPanel.add(areaUnitLabel, gridBagConstraints5);

        areaUnitRatioTextField.setPreferredSize(new Dimension(60, 20));
        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.gridx = 1;
        gridBagConstraints6.gridy = 2;
        gridBagConstraints6.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints6.insets = new Insets(6, 6, 6, 0);
        settingsPanel.add(areaUnitRatioTextField, gridBagConstraints6);

        // Unit choices for the area ratio. A Case unit that is not in this list leaves px
        // selected.
        unitComboBox.setModel(new DefaultComboBoxModel<>(new String[]
        {
            "px", "nm", "\u00b5m", "mm", "cm", "dm", "m", "km"
        }));
        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridx = 2;
        gridBagConstraints7.gridy = 2;
        gridBagConstraints7.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints7.weightx = 1.0;
        gridBagConstraints7.insets = new Insets(6, 6, 6, 6);
        settingsPanel.add(unitComboBox, gridBagConstraints7);

        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.fill = GridBagConstraints.BOTH;
        gridBagConstraints8.weightx = 1.0;
        optionPanel.add(settingsPanel, gridBagConstraints8);

        GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        gridBagConstraints9.gridx = 0;
        gridBagConstraints9.gridy = 0;
        gridBagConstraints9.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints9.fill = GridBagConstraints.HORIZONTAL;
        normalPanel.add(optionPanel, gridBagConstraints9);

        rightPanel.setLayout(new GridBagLayout());
        graphPanel.setBorder(BorderFactory.createTitledBorder("Preview"));
        graphPanel.setLayout(new BorderLayout());

        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
        gridBagConstraints11.gridx = 0;
        gridBagConstraints11.gridy = 0;
        gridBagConstraints11.fill = GridBagConstraints.BOTH;
        gridBagConstraints11.weightx = 1.0;
        gridBagConstraints11.weighty = 1.0;
        rightPanel.add(graphPanel, gridBagConstraints11);

        GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
        gridBagConstraints12.gridx = 1;
        gridBagConstraints12.gridy = 1;
        gridBagConstraints12.fill = GridBagConstraints.BOTH;
        gridBagConstraints12.weightx = 1.0;
        gridBagConstraints12.weighty = 1.0;
        normalPanel.add(rightPanel, gridBagConstraints12);

        // Tabs sit on the left. Their order is relied on elsewhere: index 0 is Threshold and index
        // 1 is Class, both in the preview refresh and in the OK handler.
        createTabbedPane.setTabPlacement(JTabbedPane.LEFT);
        thresholdPanel.setBorder(BorderFactory.createTitledBorder("Create from threshold"));
        thresholdPanel.setLayout(new GridBagLayout());

        minThresholdLabel.setText("Min threshold (0-100%):");
        GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
        gridBagConstraints14.gridx = 0;
        gridBagConstraints14.gridy = 1;
        gridBagConstraints14.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints14.insets = new Insets(6, 6, 0, 0);
        thresholdPanel.add(minThresholdLabel, gridBagConstraints14);

        minThresTextField.setPreferredSize(new Dimension(80, 20));
        GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 1;
        gridBagConstraints15.gridy = 1;
        gridBagConstraints15.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints15.insets = new Insets(6, 6, 0, 6);
        thresholdPanel.add(minThresTextField, gridBagConstraints15);

        // The histogram spans row 0 of the threshold panel, above the two threshold fields.
        histogramPanel.setBorder(BorderFactory.createTitledBorder("Histogram"));
        histogramPanel.setMinimumSize(new Dimension(250, 150));
        histogramPanel.setPreferredSize(new Dimension(250, 150));
        histogramPanel.setLayout(new BorderLayout());

        GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
        gridBagConstraints16.gridx = 0;
        gridBagConstraints16.gridy = 0;
        gridBagConstraints16.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints16.fill = GridBagConstraints.BOTH;
        gridBagConstraints16.weightx = 1.0;
        gridBagConstraints16.weighty = 1.0;
        thresholdPanel.add(histogramPanel, gridBagConstraints16);

        maxThresholdLabel.setText("Max threshold (0-100%):");
        GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
        gridBagConstraints17.gridx = 0;
        gridBagConstraints17.gridy = 2;
        gridBagConstraints17.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints17.insets = new Insets(6, 6, 6, 0);
        thresholdPanel.add(maxThresholdLabel, gridBagConstraints17);

        maxThresTextField.setPreferredSize(new Dimension(80, 20));
        GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
        gridBagConstraints18.gridx = 1;
        gridBagConstraints18.gridy = 2;
        gridBagConstraints18.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints18.insets = new Insets(6, 6, 6, 6);
        thresholdPanel.add(maxThresTextField, gridBagConstraints18);

        createTabbedPane.addTab("Threshold", thresholdPanel);

        classPanel.setBorder(BorderFactory.createTitledBorder("Create from class"));
        classPanel.setLayout(new GridBagLayout());

        classLabel.setText("Class:");
        classLabel.setPreferredSize(new Dimension(60, 14));
        GridBagConstraints gridBagConstraints20 = new GridBagConstraints();
        gridBagConstraints20.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints20.insets = new Insets(6, 6, 0, 0);
        classPanel.add(classLabel, gridBagConstraints20);

        classComboBox.setMinimumSize(new Dimension(120, 18));
        classComboBox.setPreferredSize(new Dimension(120, 20));
        classComboBox.addItemListener(evt -> classComboBoxItemStateChanged(evt));
        GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
        gridBagConstraints21.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints21.insets = new Insets(6, 6, 0, 6);
        classPanel.add(classComboBox, gridBagConstraints21);

        subClassComboBox.setMinimumSize(new Dimension(120, 18));
        subClassComboBox.setPreferredSize(new Dimension(120, 20));
        // Picking a sub class refreshes the preview.
        subClassComboBox.addItemListener(evt -> subClassComboBoxItemStateChanged(evt));
        GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
        gridBagConstraints22.gridx = 1;
        gridBagConstraints22.gridy = 1;
        gridBagConstraints22.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints22.weightx = 1.0;
        gridBagConstraints22.weighty = 1.0;
        gridBagConstraints22.insets = new Insets(6, 6, 6, 6);
        classPanel.add(subClassComboBox, gridBagConstraints22);

        subClassLabel.setText("Sub class:");
        subClassLabel.setPreferredSize(new Dimension(60, 14));
        GridBagConstraints gridBagConstraints23 = new GridBagConstraints();
        gridBagConstraints23.gridx = 0;
        gridBagConstraints23.gridy = 1;
        gridBagConstraints23.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints23.insets = new Insets(6, 6, 6, 0);
        classPanel.add(subClassLabel, gridBagConstraints23);

        createTabbedPane.addTab("Class", classPanel);

        GridBagConstraints gridBagConstraints24 = new GridBagConstraints();
        gridBagConstraints24.gridx = 0;
        gridBagConstraints24.gridy = 1;
        gridBagConstraints24.fill = GridBagConstraints.BOTH;
        normalPanel.add(createTabbedPane, gridBagConstraints24);

        tabbedPane.addTab("General", normalPanel);

        advancePanel.setLayout(new GridBagLayout());

        propertiesPanel.setBorder(BorderFactory.createTitledBorder("Other properties"));
        propertiesPanel.setLayout(new GridBagLayout());

        // The free-text properties read on OK live in this pane, one Key=Value entry per token.
        jScrollPane1.setViewportView(propertiesTextPane);
        GridBagConstraints gridBagConstraints26 = new GridBagConstraints();
        gridBagConstraints26.gridx = 0;
        gridBagConstraints26.gridy = 1;
        gridBagConstraints26.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints26.fill = GridBagConstraints.BOTH;
        gridBagConstraints26.weightx = 1.0;
        gridBagConstraints26.weighty = 1.0;
        gridBagConstraints26.insets = new java.awt.Insets(6, 6, 6, 6);
        propertiesPanel.add(jScrollPane1, gridBagConstraints26);

        jLabel1.setText("Add properties (Key=Value)");
        GridBagConstraints gridBagConstraints27 = new GridBagConstraints();
        gridBagConstraints27.gridx = 0;
        gridBagConstraints27.gridy = 0;
        gridBagConstraints27.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints27.insets = new Insets(6, 12, 0, 0);
        propertiesPanel.add(jLabel1, gridBagConstraints27);

        GridBagConstraints gridBagConstraints28 = new GridBagConstraints();
        gridBagConstraints28.fill = GridBagConstraints.BOTH;
        gridBagConstraints28.weightx = 1.0;
        gridBagConstraints28.weighty = 1.0;
        advancePanel.add(propertiesPanel, gridBagConstraints28);

        tabbedPane.addTab("Advanced", advancePanel);

        GridBagConstraints gridBagConstraints29 = new GridBagConstraints();
        gridBagConstraints29.fill = GridBagConstraints.BOTH;
        gridBagConstraints29.weightx = 1.0;
        gridBagConstraints29.weighty = 1.0;
        add(tabbedPane, gridBagConstraints29);

        buttonPanel.setLayout(new GridBagLayout());

        // OK runs createButtonActionPerformed, which builds the properties and starts the
        // analysis.
        createButton.setText("OK");
        createButton.setMinimumSize(new Dimension(81, 26));
        createButton.setPreferredSize(new Dimension(81, 26));
        createButton.addActionListener(evt -> createButtonActionPerformed(evt));
        GridBagConstraints gridBagConstraints30 = new GridBagConstraints();
        gridBagConstraints30.anchor = GridBagConstraints.EAST;
        gridBagConstraints30.weightx = 1.0;
        gridBagConstraints30.insets = new Insets(12, 12, 12, 0);
        buttonPanel.add(createButton, gridBagConstraints30);

        cancelButton.setText("Cancel");
        cancelButton.setMinimumSize(new Dimension(81, 26));
        cancelButton.setPreferredSize(new Dimension(81, 26));
        cancelButton.addActionListener(evt -> cancelButtonActionPerformed(evt));
        GridBagConstraints gridBagConstraints31 = new GridBagConstraints();
        gridBagConstraints31.anchor = GridBagConstraints.EAST;
        gridBagConstraints31.insets = new Insets(12, 12, 12, 12);
        buttonPanel.add(cancelButton, gridBagConstraints31);

        GridBagConstraints gridBagConstraints32 = new GridBagConstraints();
        gridBagConstraints32.gridx = 0;
        gridBagConstraints32.gridy = 3;
        gridBagConstraints32.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints32.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints32.anchor = GridBagConstraints.SOUTH;
        add(buttonPanel, gridBagConstraints32);

        templatePanel.setBorder(BorderFactory.createTitledBorder("Template"));
        templatePanel.setLayout(new GridBagLayout());

        templateLabel.setText("Select template:");
        GridBagConstraints gridBagConstraints33 = new GridBagConstraints();
        gridBagConstraints33.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints33.insets = new Insets(6, 6, 0, 6);
        templatePanel.add(templateLabel, gridBagConstraints33);

        GridBagConstraints gridBagConstraints34 = new GridBagConstraints();
        gridBagConstraints34.gridx = 0;
        gridBagConstraints34.gridy = 1;
        gridBagConstraints34.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints34.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints34.weightx = 1.0;
        gridBagConstraints34.insets = new Insets(6, 6, 6, 6);
        templatePanel.add(scriptComboBox, gridBagConstraints34);

        GridBagConstraints gridBagConstraints35 = new GridBagConstraints();
        gridBagConstraints35.gridx = 0;
        gridBagConstraints35.gridy = 1;
        gridBagConstraints35.fill = GridBagConstraints.BOTH;
        add(templatePanel, gridBagConstraints35);
    }

    private JPanel advancePanel;
    private JLabel areaUnitLabel;
    private JTextFieldButtonUppDown areaUnitRatioTextField;
    private JCheckBox blobCheckBox;
    private JPanel buttonPanel;
    private JButton cancelButton;
    private JComboBoxCell classComboBox;
    private JLabel classLabel;
    private JPanel classPanel;
    private JButton createButton;
    /**
     * Index 0 is the Threshold tab and index 1 the Class tab; the constructor disables index 1
     * when there are no classes.
     */
    private JTabbedPane createTabbedPane;
    private JPanel graphPanel;
    private JPanel histogramPanel;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JTextFieldButtonUppDown maxThresTextField;
    private JLabel maxThresholdLabel;
    private JLabel minAreaLabel;
    private JTextFieldButtonUppDown minAreaTextField;
    private JTextFieldButtonUppDown minThresTextField;
    private JLabel minThresholdLabel;
    private JPanel normalPanel;
    private JPanel optionPanel;
    private JPanel propertiesPanel;
    private JTextPane propertiesTextPane;
    private JPanel rightPanel;
    /**
     * Holds the template scripts; only an AbstractScriptInfo selection makes OK run a script.
     */
    private JComboBoxCell scriptComboBox;
    private JPanel settingsPanel;
    private JComboBoxCell subClassComboBox;
    private JLabel subClassLabel;
    private JTabbedPane tabbedPane;
    private JLabel templateLabel;
    private JPanel templatePanel;
    private JPanel thresholdPanel;
    private JComboBox unitComboBox;

    /**
     * Shared preview refresh. It converts both percent fields into matrix values with the same
     * formula as OK. It then passes whether the Threshold tab is showing, together with the class
     * and sub class selections, so the preview can follow either mode.
     */
    private void radioButtonChanged()
    {
        double minValue = (minThresTextField.getNumber() / 100) * (minmax[1] - minmax[0]) + minmax[0];
        double maxValue = (maxThresTextField.getNumber() / 100) * (minmax[1] - minmax[0]) + minmax[0];

        contourPlot.setValues(createTabbedPane.getSelectedIndex() == 0, minValue, maxValue
                , (InnerColumnClass) classComboBox.getSelectedItem(), (String) subClassComboBox.getSelectedItem());
    }

    /**
     * Fills the class combo from a matrix's row info. A FoldMatrix is first swapped for the matrix
     * it references, so the ancestor lookups climb that matrix's tree.
     */
    private void setClasses(AbstractDataMatrix d, int infoIndex)
    {
        if (d instanceof FoldMatrix)
        {
            d = ((FoldMatrix) d).getReferencedMatrix();
        }

        DataSet dataSet = (DataSet) DataTreeManager.getAncestorNull(d, DataSet.class);
        Case caseInfo = (Case) DataTreeManager.getAncestorNull(d, Case.class);

        // The DataSet ancestor takes precedence over the Case. With neither, the combo is left as
        // it is and only its enabled state is updated at the end.
        if (dataSet != null || caseInfo != null)
        {
            AbstractDataInfo rowInfo = null;

            if (dataSet != null)
            {
                rowInfo = dataSet.getDataInfo(infoIndex);
            }
            else
            {
                rowInfo = caseInfo.getDataInfo(infoIndex);
            }
            // Only columns of column type 4 from the group fetched with type 10 are offered as
            // classes.
            Transformations classTransformations = (Transformations) rowInfo.getGroupColumnByType(10);

            // The selected index is remembered before clearing and restored below if it is still
            // in range. For example, index 2 survives only if at least three items are added
            // again.
            int classIndex = classComboBox.getSelectedIndex();

            classComboBox.removeAllItems();
            subClassComboBox.removeAllItems();
            subClassComboBox.setEnabled(false);
            int nbrColumns = classTransformations.getColumnCount();

            for (int index = 0; index < nbrColumns; index++)
            {
                if (classTransformations.getColumnType(index) == 4)
                {
                    classComboBox.addItem(classTransformations.getInnerColumn(index));
                }
            }

            // Prediction columns are appended after the class columns. A separator goes between
            // them only when class columns were already added.
            PredictionClasses predictionTransformations = (PredictionClasses) rowInfo.getGroupColumnByType(11);
            if (predictionTransformations != null && predictionTransformations.getColumnCount() > 0)
            {
                if (classComboBox.getItemCount() > 0)
                {
                    classComboBox.addSeparator();
                }

                for (int index = 0; index < predictionTransformations.getColumnCount(); index++)
                {
                    classComboBox.addItem(predictionTransformations.getInnerColumn(index));
                }
            }

            if (classIndex >= 0 && classIndex < classComboBox.getItemCount())
            {
                classComboBox.setSelectedIndex(classIndex);
            }
        }
        classComboBox.setEnabled(classComboBox.getItemCount() > 1);
    }

    /**
     * Only the SELECTED half of a selection change refreshes the preview, so one pick triggers one
     * refresh.
     */
    private void subClassComboBoxItemStateChanged(ItemEvent evt)
    {
        if (evt.getStateChange() == ItemEvent.SELECTED)
        {
            radioButtonChanged();
        }
    }
}
