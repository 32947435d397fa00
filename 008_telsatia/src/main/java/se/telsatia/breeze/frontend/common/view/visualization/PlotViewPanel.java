/*
 * Swing panel that hosts one plot layout: a queued creation job builds the plot, and a queued
 * update job refreshes its data each time an entry is shown. The constructor queues the creation
 * job. It makes one default data matrix per matrix type, creates the plot from the first, adds the
 * rest as layers and themes it. It then stores the matrices with setData and publishes the plot
 * with setVisualization. showEntry queues the update job, which reads those stored matrices,
 * fetches fresh data for each and swaps it into the plot, calling the preSetup, dataUpdated and
 * postSetup hooks in that order. Arrow buttons step the plotted axes, and a right-click menu
 * offers save, print, copy and selection actions.
 */
package se.telsatia.breeze.frontend.common.view.visualization;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.evince.data.DataTemplatesHelper;
import se.telsatia.breeze.evince.data.VisualizationDataHelper;
import se.telsatia.breeze.evince.data.queue.CreateVisualizationJob;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.evince.data.queue.VisualizationJobQueue;
import se.telsatia.breeze.frontend.common.pp.PPEntryMainInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.main.record.measurement.panel.PixelExploreInterface;
import se.telsatia.breeze.frontend.wizard.model.panel.ModelButtonHelper;
import se.telsatia.breeze.util.UserFriendlyExceptionString;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.category.DataInfoClassEvent;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.PlotPopupMenu;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.windows.FloatWindow;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

/**
 * Subclasses shape the plot through the overridable hooks (createProperties, plotSetup, preSetup,
 * dataUpdated, postSetup, getLegend, foldImageData, getNoContentAvailableText) without touching
 * the job logic below.
 */
public class PlotViewPanel extends AbstractVisualizationPanel implements ModelButtonHelper.VisualizationInterface {

    private JPanel contentPanel;
    private JLabel informationLabel;
    private BreezeButton leftButton;
    private JPanel plotCenterPanel;
    private BreezeButton rightButton;
    private JPanel southPanel;
    private JLabel titleLabel;
    private JPanel toolbarPanel;
    private JLabel valueLabel;
    private Analyse analyse;
    /**
     * Plot kind handed to plot creation and to default data creation; its case-insensitive value
     * also decides whether the axis arrows are offered and whether image folding and area
     * extraction apply.
     */
    private final String visualizationType;
    /**
     * Matrices made by the creation job, one per matrix type; the update job casts this back to
     * AbstractDataMatrix[] and does nothing while it is still null.
     */
    private Object[] data;
    /**
     * One plot layer per entry: the first type creates the plot and the others are added as
     * layers, and any type starting with "model" turns on model handling through hasModel.
     */
    private final String[] matrixType;
    
    public PlotViewPanel() {
        // Defaults for a standalone instance: no UI interface, title "Test", and a single XTR
        // matrix on a Scatter2D plot.
        this(null, "Test", "Scatter2D", "XTR");
    }

    public PlotViewPanel(PPEntryMainInterface uiInterface, String title, String visualizationType) {
        this(uiInterface, title, visualizationType, "XTR");
    }
    
    public PlotViewPanel(PPEntryMainInterface uiInterface, String title, String visualizationType, String[] matrixType, Analyse analyse) {
        this(uiInterface, title, visualizationType, matrixType);
        setAnalyse(analyse);
    }

    public PlotViewPanel(PPEntryMainInterface uiInterface, String title, String visualizationType, String matrixType) {
        // Wraps the single type in a one-element array, so the rest of the class always works with
        // an array of types.
        this(uiInterface, title, visualizationType, new String[]{ matrixType });
    }
    
    public PlotViewPanel(PPEntryMainInterface uiInterface, String title, String visualizationType, String[] matrixType) {
        super(uiInterface);
        
        this.visualizationType = visualizationType;
        this.matrixType = matrixType;
        
        // Queued only after visualizationType and matrixType are assigned, because the creation
        // job reads both; that job later fills data and the visualization which showEntry's update
        // job depends on.
        VisualizationJobQueue.getInstance().addToQueue(new CreateDefaultPlotVisualizationMatrixJob());

        initComponents();

        setTitle(title);
        // The value row stays hidden until setSubLabel supplies text.
        southPanel.setVisible(false);
        
        BreezeTheme breezeTheme = BreezeTheme.getInstance();
        setBackground(breezeTheme.getPanelBackground());
        titleLabel.setForeground(breezeTheme.getLabelForeground());
        plotCenterPanel.setBackground(breezeTheme.getPanelBackground());
        contentPanel.setBackground(breezeTheme.getPanelBackground());

        leftButton.setToolTipText("Previous");
        leftButton.setBackground(breezeTheme.getSettingPanelBackground());
        leftButton.setDescForegroundReal(breezeTheme.getLabelForegroundDifuse());
        leftButton.setBorder(BorderFactory.createLineBorder(breezeTheme.getLabelForegroundDifuse()));
        rightButton.setToolTipText("Next");
        rightButton.setBackground(breezeTheme.getSettingPanelBackground());
        rightButton.setDescForegroundReal(breezeTheme.getLabelForegroundDifuse());
        rightButton.setBorder(BorderFactory.createLineBorder(breezeTheme.getLabelForegroundDifuse()));

        // The arrows stay hidden until an update finds content for a plot type that supports
        // stepping.
        showNextPrev(false);
    }
    
    @Override
    public String getTitle() {
        return titleLabel.getText();
    }

    public JLabel getTitleLabel() {
        return titleLabel;
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
        // An empty title hides the label so it takes no space; title must not be null, since
        // isEmpty is called on it.
        titleLabel.setVisible(!title.isEmpty());
    }

    public void addToolbarComponent(JComponent comp) {
        addToolbarComponent(comp, 0, 0, null);
    }

    public void addToolbarComponent(JComponent comp, int weightx, int weighty, Insets insets) {
        GridBagConstraints c = new GridBagConstraints();
        // The column is the current child count, so with the two arrow buttons already present the
        // first added component gets column 2, and each later one goes right of the previous.
        c.gridx = toolbarPanel.getComponentCount();
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = weightx;
        c.weighty = weighty;
        c.fill = GridBagConstraints.BOTH;
        // Without explicit insets each component gets a 20-pixel gap on its left.
        c.insets = insets != null ? insets : new Insets(0, 20, 0, 0);
        toolbarPanel.add(comp, c);
    }

    public Properties createProperties() {
        // Returns a new, empty set on each call; the creation job adds its own keys to it, so an
        // override can preset extra plot properties.
        Properties properties = new Properties();
        return properties;
    }

    /**
     * Called by the plot's right-click trigger to fill a new menu each time; the save, print and
     * copy actions are always added and use PlotSaveCallback so a visible legend is included.
     */
    public void addCustomMenuItems(AbstractPlotLayout plotLayout, BreezeContextMenu plotMenu) {
        //Save image as...
        plotMenu.addButtonCloseClick("Save image as...", 
                () -> PlotPopupMenu.showSaveDialog(
                        getFrame(),
                        getTitle(),
                        false,
                        plotLayout.getWidth(),
                        plotLayout.getHeight(),
                        true,
                        new PlotSaveCallback()
                )
        );

        //Print image
        plotMenu.addButtonCloseClick("Print image", () -> PlotPopupMenu.printImage(plotLayout));

        //Copy to clipboard
        plotMenu.addButtonCloseClick("Copy to clipboard", () -> PlotPopupMenu.copyToClipboard(
                new PlotSaveCallback(),
                plotLayout.getWidth(),
                plotLayout.getHeight(),
                true
        ));

        // Selection entries appear only when the plot was created with interaction on, using the
        // same hasInteraction(hasModel()) test as the creation job.
        if (hasInteraction(hasModel())) {
            //Selection actions
            plotMenu.addSeparator();
            plotMenu.addButtonCloseClick("Clear selection", () -> plotLayout.select(new Object[]{"clear"}));
            // Invert sends the layout's current selection along with the command.
            plotMenu.addButtonCloseClick("Invert selection", () -> plotLayout.select(new Object[]{"invert", plotLayout.get("selection")}));
            plotMenu.addButtonCloseClick("Select all", () -> plotLayout.select(new Object[]{"all"}));
        }
    }

    public void selectAll() {
        // Does nothing until the creation job has set a visualization.
        AbstractPlotLayout layout = getVisualization();
        if (layout != null) {
            layout.select(new Object[]{"all"});
        }
    }

    public Analyse getAnalyse() {
        return analyse;
    }

    @Override
    public JPanel getChildPanel() {
        return plotCenterPanel;
    }

    @Override
    public JPanel getContentPanel() {
        return contentPanel;
    }

    @Override
    public JPanel getInnerVisualizationPanel() {
        return plotCenterPanel;
    }

    @Override
    public AbstractPlotLayout getVisualization() {
        // The creation job only ever sets an AbstractPlotLayout here, so the cast holds for
        // visualizations set by this class.
        return (AbstractPlotLayout)super.getVisualization();
    }
    
    @Override
    public void beginUpdate() {
        AbstractPlotLayout visualization = getVisualization();
        if (visualization != null) {
            // Marks the plot not ready so it waits for data; pair each call with endUpdate, which
            // marks it ready again and repaints.
            visualization.setContentReady(false);
        }
    }
    
    @Override
    public void endUpdate() {
        AbstractPlotLayout visualization = getVisualization();
        if (visualization != null) {
            visualization.setContentReady(true);
            visualization.repaint();
        }
    }
    
    public DataSet getDataSet() {
        AbstractPlotLayout plotLayout = getVisualization();
        if (plotLayout != null) {
            // Null until the creation job has set a plot, and getOriginalMatrix and getModel
            // return null in that case too.
            return plotLayout.getDataSet();
        }
        return null;
    }
    
    public AbstractDataMatrix getOriginalMatrix() {
        DataSet dataSet = getDataSet();
        if (dataSet != null) {
            return dataSet.getOriginalMatrix();
        }
        return null;
    }
    
    public AbstractModel getModel() {
        AbstractPlotLayout plotLayout = getVisualization();
        if (plotLayout != null) {
            return plotLayout.getModel();
        }
        return null;
    }
    
    /**
     * Make modifications to plotLayout after it is created, before it is set
     * as the visualization.
     */
    public void plotSetup(AbstractPlotLayout plotLayout) {
    }

    /**
     * Make modifications to plotLayout after data is set. Called in background 
     * thread!
     */
    public void postSetup(BreezeProgressManager progressManager, AbstractPlotLayout plotLayout) {
    }

    /**
     * Called for each matrix during data preparation in background thread. Can
     * be used to calculate properties and values to be used in postSetup().
     */
    public void dataUpdated(AbstractPlotLayout plotLayout, int index, boolean hasData) {
    }

    /**
     * Called in the background thread to prepare.
     */
    public void preSetup(BreezeProgressManager progressManager, AbstractPlotLayout plotLayout) {
    }

    public void setAnalyse(Analyse analyse) {
        this.analyse = analyse;
    }
    
    @Override
    public void showEntry(Object modelOrLastEntryData, Object additionalInfo) {
        // Compared by reference: only a different entry object hides the arrows, so re-showing the
        // same entry leaves them as they were until the update decides again.
        if (getLastentrydata() != modelOrLastEntryData) {
            showNextPrev(false);
        }

        super.showEntry(modelOrLastEntryData, additionalInfo);

        // A new update job is queued on every call, even for the same entry, carrying the
        // superclass's current progress-bar setting.
        VisualizationJobQueue.getInstance().addToQueue(new UpdatePlotVisualizationMatrixJob(
                modelOrLastEntryData,
                super.showProgressBar
        ));
    }

    public void setSubLabel(String information, String value) {
        informationLabel.setText(information);
        valueLabel.setText(value);

        // Reveals the value row hidden at construction; it stays visible from then on.
        southPanel.setVisible(true);
    }
    
    @Override
    protected void cleanUpChild() {
        super.cleanUpChild();
    }
    
    protected boolean supportChange() {
        String visType = getVisualizationType().toLowerCase();
        // contour2d must match exactly, while scatter2d and score2d also accept longer names, so
        // for example "Scatter2DColored" lowercased qualifies.
        return visType.equals("contour2d") || visType.startsWith("scatter2d") || visType.startsWith("score2d");
    }
    
    protected void changeAxis(boolean next) {
        try {
            String nextPrev = next ? "next" : "previous";
            AbstractPlotLayout visualization = getVisualization();
            // Contour plots step a single data range; other plots step the X and Y ranges
            // together, each by one position in the chosen direction.
            if (getVisualizationType().equalsIgnoreCase("contour2d")) {
                visualization.setDataRange(new Object[]{"Range", nextPrev, 1});
            } else {
                visualization.setDataRange(new Object[]{"X", nextPrev, 1});
                visualization.setDataRange(new Object[]{"Y", nextPrev, 1});
            }
        } catch (Exception ex) {
            // Any failure, including a missing visualization before creation finishes, is reported
            // here instead of escaping into the mouse handler.
            ErrorHandler.logAndReportException(ex);
        }
    }
    
    public JPanel getLegend() {
        // No legend by default, so saved and copied images hold only the plot; a subclass
        // returning a visible panel has it merged in by PlotSaveCallback.
        return null;
    }
    
    /**
     * Builds the panel grid: title and toolbar at the top, the content panel holding the plot in
     * row 1 taking all extra space, and the hidden value row in row 2.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        titleLabel = new JLabel();
        toolbarPanel = new JPanel();
        leftButton = new BreezeButton();
        rightButton = new BreezeButton();
        southPanel = new JPanel();
        valueLabel = new JLabel();
        informationLabel = new JLabel();
        contentPanel = new JPanel();
        plotCenterPanel = new JPanel();

        setBackground(new Color(255, 255, 255));
        setLayout(new GridBagLayout());

        titleLabel.setFont(new Font("Tahoma", 0, 16)); // NOI18N
        titleLabel.setForeground(new Color(150, 150, 150));
        titleLabel.setText("Title");
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new Insets(0, 0, 5, 0);
        add(titleLabel, gridBagConstraints1);

        toolbarPanel.setOpaque(false);

        leftButton.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));
        leftButton.setDescForeground(new Color(153, 153, 153));
        // The icon must be on the classpath; a missing resource makes ImageIcon throw and
        // construction fail.
        leftButton.setIcon(new ImageIcon(this.getClass().getResource("/images/direction/left_small.png"))); // NOI18N
        leftButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // Left steps back and right steps forward; the themed colours set in the
                // constructor replace the defaults set here.
                PlotViewPanel.this.changeAxis(false);
            }
        });
        toolbarPanel.add(leftButton);

        rightButton.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));
        rightButton.setDescForeground(new Color(153, 153, 153));
        rightButton.setIcon(new ImageIcon(this.getClass().getResource("/images/direction/right_small.png"))); // NOI18N
        rightButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                PlotViewPanel.this.changeAxis(true);
            }
        });
        toolbarPanel.add(rightButton);

        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.anchor = GridBagConstraints.EAST;
        gridBagConstraints3.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints3.insets = new Insets(0, 0, 0, 0);
        add(toolbarPanel, gridBagConstraints3);

        southPanel.setLayout(new GridBagLayout());

        valueLabel.setFont(new Font("Tahoma", 0, 24)); // NOI18N
        valueLabel.setForeground(new Color(30, 30, 30));
        valueLabel.setText("Value");
        valueLabel.setName("valueLabel"); // NOI18N
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 1;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new Insets(10, 10, 10, 10);
        southPanel.add(valueLabel, gridBagConstraints2);

        informationLabel.setFont(new Font("Tahoma", 0, 18)); // NOI18N
        informationLabel.setForeground(new Color(150, 150, 150));
        informationLabel.setText("Information");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
        gridBagConstraints.insets = new Insets(10, 10, 10, 0);
        southPanel.add(informationLabel, gridBagConstraints);

        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.gridx = 0;
        gridBagConstraints5.gridy = 2;
        gridBagConstraints5.gridwidth = 2;
        gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
        add(southPanel, gridBagConstraints5);

        contentPanel.setBackground(new Color(255, 255, 255));
        contentPanel.setLayout(new BorderLayout());

        plotCenterPanel.setBackground(new Color(255, 255, 255));
        // Non-opaque so the content panel's background shows through behind the plot.
        plotCenterPanel.setOpaque(false);
        plotCenterPanel.setLayout(new BorderLayout());
        // The plot panel sits at the top (PAGE_START) of the content panel rather than in its
        // centre.
        contentPanel.add(plotCenterPanel, BorderLayout.PAGE_START);

        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 1;
        gridBagConstraints4.gridwidth = 2;
        gridBagConstraints4.fill = GridBagConstraints.BOTH;
        gridBagConstraints4.weightx = 1.0;
        gridBagConstraints4.weighty = 1.0;
        add(contentPanel, gridBagConstraints4);
    }//GEN-END:initComponents

    private void showNextPrev(boolean show) {
        boolean change = supportChange();
        // A button shows only when asked to and the plot type supports stepping, so the
        // constructor's false always hides both.
        leftButton.setVisible(show && change);
        rightButton.setVisible(show && change);
    }

    /**
     * @return the visualizationType
     */
    public String getVisualizationType() {
        return visualizationType;
    }

    /**
     * @return the matrixType
     */
    public String[] getMatrixType() {
        return matrixType;
    }
    
    public boolean hasModel() {
        String[] matrixTypes = getMatrixType();
        
        // Any type starting with "model" counts, e.g. {"XTR", "modelScores"} returns true, while
        // an empty array returns false.
        for (String type : matrixTypes) {
            if (type.startsWith("model")) {
                return true;
            }
        }
        
        return false;
    }
    
    @Override
    public String getType() {
        return "Window" + matrixType;
    }
    
    public Object[] getData() {
        return data;
    }
    
    public void setData(Object[] data) {
        this.data = data;
    }
    
    protected int getBand(AbstractAxisLayer axis, int index) {
        // Only the first matrix of the axis's plot data is consulted; with no matrix the index
        // itself is used as the band.
        AbstractDataMatrix matrix = axis.getPlotInit().getMatrix(0);
        
        if (matrix != null) {
            return matrix.getBand(index);
        }
        
        return index;
    }
    
    protected boolean foldImageData() {
        // Returning false makes the creation job leave Contour2D and RGBImage data unfolded, with
        // no fold properties set.
        return true;
    }
    
    protected String getNoContentAvailableText() {
        // Shown by the update job in place of the plot when no matrix has content.
        return "No content available";
    }
        
    /**
     * Runs from the queue once per panel; any failure leaves the panel showing the exception
     * message and no visualization set.
     */
    private class CreateDefaultPlotVisualizationMatrixJob extends CreateVisualizationJob {

        @Override
        protected void createVisualization(BreezeProgressManager progressManager) {
            // Shown here and hidden after the try block, so the bar is removed whether creation
            // succeeds or fails.
            showProgressBar(progressManager);

            try {
                int numberOfVis = matrixType.length;
                String[] types = getMatrixType();
                boolean usesModel = hasModel();
                
                // With no project there is no case, so default data is made with a null case and a
                // separate Plot_GUI is created.
                Project_GUI projectGUI = getOrCreateEvinceProject();
                Case caze = null;
                Plot_GUI plot_GUI = null;
                AbstractPlotLayout plotLayout;
                if (projectGUI != null) {
                    caze = createCase(projectGUI);
                    plot_GUI = projectGUI.getPlot_GUI();
                } else {
                    plot_GUI = new Plot_GUI(projectGUI, null);
                }
                AbstractDataMatrix[] dataMatrixs = new AbstractDataMatrix[numberOfVis];
                // Only the first matrix is made here because the plot is created from it; the
                // others become layers after setCreated.
                dataMatrixs[0] = (AbstractDataMatrix) VisualizationDataHelper.createDefaultData(caze, types[0], visualizationType);
                
                Properties properties = createProperties();
                properties.put("show", "false");
                properties.put("labels", "true");
                properties.put("width", "5");
                properties.put("selectioncolor", "yellow");
                
                boolean extractAreas = false;
                boolean fold = false;
                // Contour2D and RGBImage count as images, matched case-insensitively, which turns
                // on area extraction and, when foldImageData allows, folding.
                boolean isImage = visualizationType.equalsIgnoreCase("Contour2D") || visualizationType.equalsIgnoreCase("RGBImage");
                if (isImage) {
                    extractAreas = true;
                    if (foldImageData()) {
                        properties.put("fold", "true");
                        // With a model the fold rotation is left at its default; without one
                        // rotatefold is turned off.
                        if(!usesModel) {
                            properties.put("rotatefold", "false");
                        }
                        dataMatrixs[0].setFoldN(1);
                        fold = true;
                    }
                } else if (visualizationType.equalsIgnoreCase("Line") || visualizationType.equalsIgnoreCase("LineStacked")) {
                    // Line plots extract areas like images but are never folded.
                    extractAreas = true;
                }

                plotLayout = (AbstractPlotLayout) EvinceScriptCommands.createPlot(projectGUI, progressManager, visualizationType, dataMatrixs[0], null, properties);

                // Marked not ready so the empty default plot is not shown as content until the
                // update job sets real data.
                plotLayout.setContentReady(false);

                BreezeTheme breezeTheme = BreezeTheme.getInstance();
                plotLayout.setBackground(breezeTheme.getPanelBackground());
                plotLayout.setForeground(breezeTheme.getLabelForeground());
                plotLayout.setPlotBackgroundColor(breezeTheme.getPanelBackground());
                plotLayout.setTextColor(breezeTheme.getLabelForeground(), properties);

                if (plotLayout.getMainWindow() instanceof AbstractAxisPlot) {
                    AbstractAxisPlot plot = (AbstractAxisPlot) plotLayout.getMainWindow();
                    plot.setBackground(breezeTheme.getPanelBackground());
                    plot.setForeground(breezeTheme.getLabelForeground());
                    plot.setAxisColor(breezeTheme.getLabelForeground());
                    // Image plots get no zero-line colour; all other plots use the label colour
                    // for it.
                    plot.setZeroColor(isImage ? null : breezeTheme.getLabelForeground());
                    plot.setObjectBorderColor(breezeTheme.getLabelForeground());
                    plot.setGridColor(breezeTheme.getPlotGridColor());
                }
                
                plotLayout.setTitle("");     
                plotLayout.setSelectionColor("white", properties);
                plotLayout.setCustomMenuTrigger(e -> {
                    // Only a right-button popup trigger opens the menu; other mouse events pass
                    // through untouched.
                    if (e.isPopupTrigger() && SwingUtilities.isRightMouseButton(e)) {                
                        BreezeContextMenu plotMenu = new BreezeContextMenu(getFrame(), Color.red);

                        addCustomMenuItems(plotLayout, plotMenu);

                        // The menu is shown only if it gained items and resize() succeeds, with
                        // its position set from the triggering event.
                        if (plotMenu.getComponentCount() > 0) {
                            if (plotMenu.resize()) {
                                plotMenu.setPositionLater(e);
                                getFrame().addPage(plotMenu);
                            }
                        }
                    }
                });
                //change image areas and make show at start up
                if (extractAreas) {
                    // Every area is removed, then the plot area is sized to 100 by 100 from the
                    // origin so it fills the layout.
                    plotLayout.removeArea("all");
                    FloatWindow plotArea = plotLayout.getArea("plot");
                    plotArea.setDimension(100.0, 100.0);
                    plotArea.setPosition(0.0, 0.0);
                }

                // Extra layers are added only after the plot is marked created.
                plotLayout.setCreated(plot_GUI, false);

                // Starts at 1 because the first matrix already created the plot.
                for (int i = 1; i < numberOfVis; i++) {

                    // Falls back to the first type when the index is past the end of the type
                    // list.
                    String type = types[0];
                    if (i < types.length) {
                        type = types[i];
                    }

                    dataMatrixs[i] = (AbstractDataMatrix) VisualizationDataHelper.createDefaultData(caze, type, visualizationType);

                    // Extra layers get the same fold setting as the first matrix.
                    if (fold) {
                        dataMatrixs[i].setFoldN(1);
                    }

                    plotLayout.addLayer(dataMatrixs[i]);
                }

                // With interaction the plot takes freehand selections; otherwise selection is
                // switched off entirely.
                if (hasInteraction(usesModel)) {
                    plotLayout.setInteractionFlag((byte)1);
                    plotLayout.setSelectionTool("freehand");
                } else {
                    plotLayout.setInteractionFlag((byte)0);
                    plotLayout.setSelectionTool("none");
                }

                plotSetup(plotLayout);
                
                // setData comes before setVisualization so the matrices are already stored when
                // the plot is published for the update job.
                setData(dataMatrixs);
                setVisualization(plotLayout);

                if(projectGUI != null && projectGUI.getPlot_GUI() != null) {
                    // Registered with the project's Plot_GUI only when both exist.
                    projectGUI.getPlot_GUI().addWindowContainer(plotLayout);
                }
            } catch (Exception ex) {
                // On failure the exception message is shown in place of the plot; the repaint and
                // progress-bar hide below run either way.
                Logg.error("Exception in createVisualization", ex);
                setContentInformation(ex.getMessage());
            }

            getContentPanel().repaint();
            hideProgressBar(progressManager);
        }
    }
    
    private class UpdatePlotVisualizationMatrixJob extends UpdateVisualizationJob {

        public UpdatePlotVisualizationMatrixJob(final Object entryData, final boolean showProgressBar) {
            super(PlotViewPanel.this, entryData, showProgressBar);
        }
        
        @Override
        protected void updateVisualizationMatrix(BreezeProgressManager progressManager) {
            try {
                String visType = getVisualizationType();
                String types[] = getMatrixType();
                AbstractPlotLayout plotLayout = getVisualization();
    
                boolean hasContent = false;
    
                // preSetup runs even when no matrices exist yet, since the null check comes after
                // it.
                preSetup(progressManager, plotLayout);
                
                AbstractDataMatrix[] dataMatrixs = (AbstractDataMatrix[]) getData();
                
                // Before the creation job stores matrices there is nothing to update; this return
                // also skips the repaint and setVisualisationReady below.
                if (dataMatrixs == null) {
                    return;
                }
                
                Analyse a = getAnalyse();
    
                for (int i = 0; i < dataMatrixs.length; i++) {
                    // Falls back to the first type when the index is past the end of the type
                    // list.
                    String type = types[0];
                    if (i < types.length) {
                        type = types[i];
                    }
    
                    // Fetches the fresh matrix for this type and layer index using the panel's
                    // analysis; null means there is no data for this layer.
                    AbstractDataMatrix updateDataMatrix = (AbstractDataMatrix) getInData(progressManager, this, type, a, i);
    
                    if (updateDataMatrix != null) {
                        //replace data in create plot
                        ArrayList listeners = dataMatrixs[i].getListenerList();
                        // The old matrix's listeners are copied onto the new one and a replace
                        // event is fired so the plot switches to the new data; a null list means
                        // no replace happens.
                        if (listeners != null) {
                            ArrayList tmpListeners = new ArrayList<>(listeners);
                            dataMatrixs[i].copyDataTreeChangeListeners(updateDataMatrix); //switch listeners
                            //force update                    
                            updateDataMatrix.triggerReplaceEvent(new DataTreeEvent(this, dataMatrixs[i], updateDataMatrix));
                            // The new matrix's listeners are then removed and the saved list
                            // restored on the stored matrix, so dataMatrixs keeps the
                            // creation-time matrices and each update replaces from them again.
                            updateDataMatrix.removeAllDataTreeChangeListener();
                            dataMatrixs[i].setListenerList(tmpListeners);
                        }
    
                        // Only the first matrix sets the plot's default band.
                        if (i == 0) {
                            //set default band
                            DataTemplatesHelper.setDefaultBand(type, visType, updateDataMatrix, plotLayout);
                        }
    
                        // One matrix with content is enough for the whole update to count as
                        // having content.
                        if (updateDataMatrix.hasContent()) {
                            hasContent = true;
                        }
                    }
    
                    // Called for every index, with hasData false when the fetch returned null.
                    dataUpdated(plotLayout, i, updateDataMatrix != null);
                }
                
                DataSet dataSet = getDataSet();
                if (dataSet != null) {
                    ObservationInfo observationInfo = dataSet.getObsDataInfo();
                    // Fires a class event on the observation info once all layers have been
                    // swapped.
                    observationInfo.triggerEvent(new DataInfoClassEvent(observationInfo, (byte) 0, null, null, 5));
                }
    
                postSetup(progressManager, plotLayout);
                
                plotLayout.setTitle("");
                
                // Arrows appear only when some content arrived and the plot type supports
                // stepping.
                showNextPrev(hasContent);
    
                // Interaction is given the plot's data tree only when there is content; otherwise
                // it receives null.
                updateInteractionIfNeeded(plotLayout.getProject_GUI(), hasContent ? getPlotData(plotLayout) : null);
    
                if (hasContent) {
                    // Readiness and the view reset run later on the Swing event thread;
                    // baseResized resets the view before refresh redraws it.
                    SwingUtilities.invokeLater(() -> {
                        plotLayout.setContentReady(true);
                        //force reset view
                        plotLayout.baseResized();
                        plotLayout.refresh();
                    });
                } else {
                    plotLayout.setContentInformation(getNoContentAvailableText());
                }
                
            } catch (Analyse.ModelFileNotFoundException ex) {
                // A missing model file shows a calibration message, message exceptions show their
                // own text, and anything else is logged and shows the first line of a
                // user-friendly string.
                setContentInformationAndClearSourceOnException("No calibration available");
            } catch (ErrorHandler.MessageException ex) {
                setContentInformationAndClearSourceOnException(ex.getMessage());
            } catch (Exception ex) {
                Logg.error("Exception in updateWindowMatrix", ex);
                setContentInformationAndClearSourceOnException(new UserFriendlyExceptionString(ex).getFirstLine());
            }
    
            // Reached after success or a caught exception, but not after the early return on
            // missing data.
            getContentPanel().repaint();
            setVisualisationReady(true);
        }
        
        private DataTreeInterface getPlotData(AbstractPlotLayout plotLayout) {
            // Returns null when the layout has no plot init, the same value interaction receives
            // when there is no content.
            if (plotLayout.getPlotInit() != null) {
                return plotLayout.getPlotInit().getDataTreeInterface();
            }
            
            return null;
        }
    }

    /**
     * Supplies images for the save and copy menu actions, adding the legend when one is shown.
     */
    public class PlotSaveCallback implements PlotPopupMenu.ImageSaveCallback {

        @Override
        public BufferedImage makeBufferedImageScreenShot(int width, int height, boolean transparent) {
            // Renders the plot at the requested size and transparency, not at its on-screen size.
            BufferedImage screenShot = getVisualization().makeBufferedImageScreenShot(width, height, transparent);
            JPanel legend = getLegend();
            // Only a visible legend is merged; otherwise the plain screenshot is returned.
            if (legend != null && legend.isVisible()) {
                // A spectrum legend contributes its main panel rather than the whole legend panel.
                if (legend instanceof PixelExploreInterface.SpectralPlotViewPanel.SpectrumLegendPanel) {
                    PixelExploreInterface.SpectralPlotViewPanel.SpectrumLegendPanel spectralPlotLegend = (PixelExploreInterface.SpectralPlotViewPanel.SpectrumLegendPanel) legend;
                    return PlotPopupMenu.createImageWithLegend(spectralPlotLegend.getMainPanel(), screenShot);
                }

                return PlotPopupMenu.createImageWithLegend(legend, screenShot);
            }

            return screenShot;
        }

        @Override
        public void saveSVG(File writetFile) {
            //SVG export is not supported
        }
    }
}
