/*
 * Shows one plot inside a themed Swing panel with a title row, a toolbar holding previous and next
 * arrow buttons, a content area for the plot and a hidden south row for a description and a value.
 * The constructor queues a creation job on VisualizationJobQueue. That job builds one default
 * matrix per matrix type, creates and themes the plot, adds any further matrices as layers, and
 * stores the matrices through setData before calling setVisualization. Each showEntry queues an
 * update job that reads the stored matrices, fetches input data per layer, and swaps it in through
 * a replace event. The update job then calls the overridable hooks preSetup, dataUpdated and
 * postSetup, and marks the plot ready on the event thread. The update path depends on the matrices
 * from a successful creation; while getData is null it stops early.
 */
package se.telsatia.breeze.frontend.common.view.visualization;

import javax.swing.JLabel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.evince.data.DataTemplatesHelper;
import se.telsatia.breeze.evince.data.VisualizationDataHelper;
import se.telsatia.breeze.evince.data.queue.CreateVisualizationJob;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.evince.data.queue.VisualizationJobQueue;
import se.telsatia.breeze.frontend.common.pp.PPEntryMainInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.preview.BasicPreviewPanel;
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
import se.telsatia.map.datasetcontainer.event.DataTreeListener;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.category.DataInfoClassEvent;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.PlotPopupMenu;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.windows.FloatWindow;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

/**
 * Shares visualizationType, matrixType, data and analyse with its two inner job classes, which
 * read them through the getters on whatever thread runs the queue.
 */
public class PlotViewPanel extends AbstractVisualizationPanel implements ModelButtonHelper.VisualizationInterface {

    /**
     * Read only by the update job, which passes it to getInData; it stays null unless the
     * five-argument constructor or setAnalyse supplies one.
     */
    private Analyse analyse;
    /**
     * Chooses the plot kind passed to EvinceScriptCommands.createPlot, decides folding and
     * maximizing, and decides whether the arrow buttons can ever be shown.
     */
    private final String visualizationType;

    /**
     * One entry per plot layer, and its length is the layer count: entry 0 builds the base plot
     * and later entries are added as extra layers, with the same index used again when fetching
     * update data.
     */
    private final String matrixType[];
    /**
     * Holds the AbstractDataMatrix[] made by the creation job; it stays null if creation threw,
     * because setData is only reached after every step succeeded.
     */
    private Object[] data;

    /**
     * Uses fixed defaults with no entry interface: title "Test", a Scatter2D plot and one matrix
     * type "XTR".
     */
    public PlotViewPanel() {
        this(null, "Test", "Scatter2D", "XTR");
    }

    public PlotViewPanel(PPEntryMainInterface pmi, final String title, final String visType) {
        this(pmi, title, visType, "XTR");
    }

    public PlotViewPanel(PPEntryMainInterface pmi, final String title, final String visType, final String[] matrixType, final Analyse analyse) {
        this(pmi, title, visType, matrixType);
        setAnalyse(analyse);
    }

    /**
     * Wraps the single matrix type into a one-element array, so the plot gets exactly one layer.
     */
    public PlotViewPanel(PPEntryMainInterface pmi, final String title, final String visType, final String matrixType) {
        this(pmi, title, visType, new String[]{matrixType});
    }

    /**
     * Creates new form PlotViewPanel
     *
     * @param pmi
     * @param title
     * @param visType
     */
    public PlotViewPanel(PPEntryMainInterface pmi, final String title, final String visType, final String... matrixType) {
        super(pmi);
        this.matrixType = matrixType;

        this.visualizationType = visType;

        // Creation is queued rather than done here, so the plot appears only after the queue runs
        // the job and calls setVisualization.
        VisualizationJobQueue.getInstance().addToQueue(new CreateDefaultPlotVisualizationMatrixJob());

        initComponents();
        setTitle(title);
        // Stays hidden until setSubLabel fills and shows it.
        southPanel.setVisible(false);

        // Set background color of the panel
        BreezeTheme theme = BreezeTheme.getInstance();
        // These theme colours replace the fixed colours set in initComponents, so they must come
        // after it.
        setBackground(theme.getPanelBackground());
        titleLabel.setForeground(theme.getLabelForeground());
        plotCenterPanel.setBackground(theme.getPanelBackground());
        contentPanel.setBackground(theme.getPanelBackground());

        leftButton.setToolTipText("Previous");
        leftButton.setBackground(theme.getSettingPanelBackground());
        leftButton.setDescForegroundReal(theme.getLabelForegroundDifuse());
        leftButton.setBorder(BorderFactory.createLineBorder(theme.getLabelForegroundDifuse()));

        rightButton.setToolTipText("Next");
        rightButton.setBackground(theme.getSettingPanelBackground());
        rightButton.setDescForegroundReal(theme.getLabelForegroundDifuse());
        rightButton.setBorder(BorderFactory.createLineBorder(theme.getLabelForegroundDifuse()));

        // The arrows start hidden and are shown only after an update finds data for at least one
        // layer.
        showNextPrev(false);
    }

    @Override
    public String getTitle() {
        return titleLabel.getText();
    }

    public JLabel getTitleLabel() {
        return titleLabel;
    }

    /**
     * With true, Contour2D and RGBImage plots get the fold property and a fold count of 1 on every
     * matrix; a subclass returns false to skip folding.
     */
    protected boolean foldImageData() {
        return true;
    }

    /**
     * The title must not be null; an empty title hides the label so it takes no space in the top
     * row.
     */
    public void setTitle(final String title) {
        titleLabel.setText(title);
        titleLabel.setVisible(!title.isEmpty());
    }

    public void addToolbarComponent(final JComponent component) {
        addToolbarComponent(component, 0, 0, null);
    }

    /**
     * The column index is the toolbar's current component count, so with the two arrow buttons
     * already present the next component gets gridx 2. A null insets argument gives 20 pixels of
     * left spacing, and the int weights widen to double.
     */
    public void addToolbarComponent(final JComponent component, final int weightx, final int weighty, Insets insets) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = toolbarPanel.getComponentCount();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = weightx;
        gridBagConstraints.weighty = weighty;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = (insets != null) ? insets : new Insets(0, 20, 0, 0);
        toolbarPanel.add(component, gridBagConstraints);
    }

    /**
     * Hook for extra plot properties; the creation job then puts show, labels, width and
     * selectioncolor, overwriting any of those keys returned here.
     */
    public Properties createProperties() {
        return new Properties();
    }

    /**
     * Get additional menu items in popup menu
     *
     * @param plot
     * @param popupDialog
     */
    public void addCustomMenuItems(final AbstractPlotLayout plot, final BreezeContextMenu popupDialog) {
        popupDialog.addButtonCloseClick("Save image as...", () -> {
            PlotPopupMenu.showSaveDialog(getFrame(), getTitle(), false, plot.getWidth(), plot.getHeight(), true, new PlotSaveCallback());
        });
        popupDialog.addButtonCloseClick("Print image", () -> {
            PlotPopupMenu.printImage(plot);
        });
        popupDialog.addButtonCloseClick("Copy to clipboard", () -> {
            PlotPopupMenu.copyToClipboard(new PlotSaveCallback(), plot.getWidth(), plot.getHeight(), true);
        });
        popupDialog.addSeparator();
        popupDialog.addButtonCloseClick("Clear selection", () -> {
            plot.select(new Object[]{"clear"});
        });
        popupDialog.addButtonCloseClick("Invert selection", () -> {
            plot.select(new Object[]{"invert", plot.get("selection")});
        });
        popupDialog.addButtonCloseClick("Select all", () -> {
            plot.select(new Object[]{"all"});
        });
    }

    /**
     * Does nothing while the creation job has not yet set a plot.
     */
    public void selectAll() {
        AbstractPlotLayout plot = getVisualization();
        if (plot != null) {
            plot.select(new Object[]{"all"});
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
        return (AbstractPlotLayout) super.getVisualization();
    }

    @Override
    public void beginUpdate() {
        AbstractPlotLayout plot = getVisualization();
        if (plot != null) {
            plot.setContentReady(false);
        }
    }

    @Override
    public void endUpdate() {
        AbstractPlotLayout plot = getVisualization();
        if (plot != null) {
            plot.setContentReady(true);
            plot.repaint();
        }
    }

    public DataSet getDataSet() {
        AbstractPlotLayout plot = getVisualization();
        if (plot != null) {
            return plot.getDataSet();
        }
        return null;
    }

    /**
     * Returns null when there is no plot yet or the plot has no dataset.
     */
    public AbstractDataMatrix getOriginalMatrix() {
        AbstractDataMatrix originalDataMatrix = null;
        DataSet dataSet = getDataSet();
        if (dataSet != null) {
            originalDataMatrix = dataSet.getOriginalMatrix();
        }
        return originalDataMatrix;
    }

    public AbstractModel getModel() {
        AbstractPlotLayout plot = getVisualization();
        if (plot != null) {
            return plot.getModel();
        }
        return null;
    }

    /**
     * Called once near the end of creation, after layers and interaction are set but before
     * setData and setVisualization.
     */
    public void plotSetup(final AbstractPlotLayout plot) {
        // Override if additional functionality
    }

    /**
     * Called on each update after all layers were processed and the observation info event fired,
     * before the title is cleared and the arrows are set.
     */
    public void postSetup(BreezeProgressManager pManager, final AbstractPlotLayout plot) {
        // Override if additional functionality
    }

    /**
     * Called once per layer index during an update; vis tells whether input data was found for
     * that layer.
     */
    public void dataUpdated(final AbstractPlotLayout plot, final int range, final boolean vis) {
        // OVERRIDE in subclass...
    }

    /**
     * Called at the start of each update, before the matrices are checked, so it also runs when
     * creation failed and the plot may be null.
     */
    public void preSetup(BreezeProgressManager pManager, final AbstractPlotLayout plot) {
        // OVERRIDE in subclass...
    }

    public void setAnalyse(final Analyse analyse) {
        this.analyse = analyse;
    }

    @Override
    public void showEntry(Object entrydata, Object viewdata) {
        // Compares entries by identity: a new entry object hides the arrows until its update shows
        // them again, while showing the same object again leaves them as they are.
        if (getLastentrydata() != entrydata) {
            showNextPrev(false);
        }
        super.showEntry(entrydata, viewdata);
        // Queues the data update using the inherited showProgressBar flag.
        VisualizationJobQueue.getInstance().addToQueue(new UpdatePlotVisualizationMatrixJob(entrydata, showProgressBar));
    }

    public void setSubLabel(String description, String value) {
        informationLabel.setText(description);
        valueLabel.setText(value);
        southPanel.setVisible(true);
    }

    @Override
    protected void cleanUpChild() {
        super.cleanUpChild();
    }

    /**
     * Matching is case-insensitive: "contour2d" must match exactly, while scatter and score types
     * match by prefix, so "Scatter2DColored" also qualifies.
     */
    protected boolean supportChange() {
        String visType = getVisualizationType().toLowerCase();
        return visType.equals("contour2d") || visType.startsWith("scatter2d") || visType.startsWith("score2d");
    }

    /**
     * Contour2D steps one "Range" entry; other types step both X and Y by one, so both axes move
     * together. Any exception, including one from a missing plot, goes to ErrorHandler instead of
     * leaving the mouse listener.
     */
    protected void changeAxis(boolean right) {
        try {
            String dir = right ? "next" : "previous";
            AbstractPlotLayout plot = getVisualization();

            if (getVisualizationType().equalsIgnoreCase("contour2d")) {
                plot.setDataRange(new Object[]{"Range", dir, 1});
            } else {
                plot.setDataRange(new Object[]{"X", dir, 1});
                plot.setDataRange(new Object[]{"Y", dir, 1});
            }
        } catch (Exception ex) {
            ErrorHandler.logAndReportException(ex);
        }
    }

    /**
     * Returns no legend by default; PlotSaveCallback adds a legend to saved images only when this
     * returns a visible panel.
     */
    public JPanel getLegend() {
        return null;
    }

// <editor-fold defaultstate="collapsed" desc="---- Generated Code ----"> 
    // <editor-fold defaultstate="collapsed" desc="---- Generated Variables ----"> 
    // Variables declaration - do not modify
    private javax.swing.JLabel titleLabel;
    private javax.swing.JLabel valueLabel;
    private javax.swing.JLabel informationLabel;
    private javax.swing.JPanel toolbarPanel;
    private javax.swing.JPanel plotCenterPanel;
    private javax.swing.JPanel contentPanel;
    private javax.swing.JPanel southPanel;
    private se.telsatia.breeze.frontend.common.swing.BreezeButton rightButton;
    private se.telsatia.breeze.frontend.common.swing.BreezeButton leftButton;

    /**
     * Lays out the panel in three rows: the title in row 0 takes the spare width, with the toolbar
     * anchored east on the same row; the content panel in row 1 fills and takes all spare height;
     * the south panel in row 2 stretches horizontally. The plot panel sits at the top of the
     * content panel's BorderLayout.
     */
    private void initComponents() {

        titleLabel = new javax.swing.JLabel();
        toolbarPanel = new javax.swing.JPanel();
        leftButton = new se.telsatia.breeze.frontend.common.swing.BreezeButton();
        rightButton = new se.telsatia.breeze.frontend.common.swing.BreezeButton();
        southPanel = new javax.swing.JPanel();
        valueLabel = new javax.swing.JLabel();
        informationLabel = new javax.swing.JLabel();
        contentPanel = new javax.swing.JPanel();
        plotCenterPanel = new javax.swing.JPanel();

        setBackground(new java.awt.Color(255, 255, 255));
        setLayout(new java.awt.GridBagLayout());

        titleLabel.setFont(new java.awt.Font("Tahoma", 0, 16)); // NOI18N
        titleLabel.setForeground(new java.awt.Color(150, 150, 150));
        titleLabel.setText("Title");
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
        add(titleLabel, gridBagConstraints);

        toolbarPanel.setOpaque(false);

        leftButton.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(204, 204, 204)));
        leftButton.setDescForeground(new java.awt.Color(153, 153, 153));
        leftButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/direction/left_small.png"))); // NOI18N
        // A completed mouse click steps backwards through the axes; the right button below steps
        // forwards.
        leftButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                PlotViewPanel.this.changeAxis(false);
            }
        });
        toolbarPanel.add(leftButton);

        rightButton.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(204, 204, 204)));
        rightButton.setDescForeground(new java.awt.Color(153, 153, 153));
        rightButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/direction/right_small.png"))); // NOI18N
        rightButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                PlotViewPanel.this.changeAxis(true);
            }
        });
        toolbarPanel.add(rightButton);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
        add(toolbarPanel, gridBagConstraints);

        southPanel.setLayout(new java.awt.GridBagLayout());

        valueLabel.setFont(new java.awt.Font("Tahoma", 0, 24)); // NOI18N
        valueLabel.setForeground(new java.awt.Color(30, 30, 30));
        valueLabel.setText("Value");
        valueLabel.setName("valueLabel"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        southPanel.add(valueLabel, gridBagConstraints);

        informationLabel.setFont(new java.awt.Font("Tahoma", 0, 18)); // NOI18N
        informationLabel.setForeground(new java.awt.Color(150, 150, 150));
        informationLabel.setText("Information");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 0);
        southPanel.add(informationLabel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        add(southPanel, gridBagConstraints);

        contentPanel.setBackground(new java.awt.Color(255, 255, 255));
        contentPanel.setLayout(new java.awt.BorderLayout());

        plotCenterPanel.setBackground(new java.awt.Color(255, 255, 255));
        plotCenterPanel.setOpaque(false);
        plotCenterPanel.setLayout(new java.awt.BorderLayout());
        contentPanel.add(plotCenterPanel, java.awt.BorderLayout.PAGE_START);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(contentPanel, gridBagConstraints);

    }// </editor-fold>                        
    // </editor-fold>

    private void showNextPrev(boolean viz) {
        // Both buttons are shown only when the caller asks for them and the visualization type
        // supports stepping.
        boolean supportchange = supportChange();
        leftButton.setVisible(viz && supportchange);
        rightButton.setVisible(viz && supportchange);
    }

    public String getVisualizationType() {
        return visualizationType;
    }

    public String[] getMatrixType() {
        return matrixType;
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

    private class CreateDefaultPlotVisualizationMatrixJob extends CreateVisualizationJob {

        @Override
        protected void createVisualization(BreezeProgressManager progressManager) {
            showProgressBar(progressManager);
            try {
                int nplots = matrixType.length;
                String[] matrixType = getMatrixType();

                // Any matrix type starting with "model" sets this flag, which keeps rotate-folding
                // enabled and is passed to hasInteraction.
                boolean hasModel = false;
                for (String s : matrixType) {
                    if (s.startsWith("model")) {
                        hasModel = true;
                    }
                }
                // With a project, a case is created and the project's Plot_GUI is reused; without
                // one, a Plot_GUI is built with a null project and the case stays null for
                // createDefaultData.
                Project_GUI pGUI = getOrCreateEvinceProject();
                Plot_GUI plotGUI = null;
                Case caze = null;
                if (pGUI != null) {
                    caze = createCase(pGUI);
                    plotGUI = pGUI.getPlot_GUI();
                } else {
                    plotGUI = new Plot_GUI(pGUI, null);
                }

                // Only index 0 is filled before the plot exists, because it is the base data
                // passed to createPlot; the others are built afterwards and added as layers.
                AbstractDataMatrix[] matrix = new AbstractDataMatrix[nplots];
                matrix[0] = (AbstractDataMatrix) VisualizationDataHelper.createDefaultData(caze, matrixType[0], visualizationType);

                Properties properties = createProperties();
                properties.put("show", "false");
                properties.put("labels", "true");
                properties.put("width", "5");
                properties.put("selectioncolor", "yellow");
                boolean maximizeplot = false;
                boolean dofold = false;
                // For example, RGBImage with folding on and no model type gives fold "true",
                // rotatefold "false", a fold count of 1 and a maximized plot area. Line and
                // LineStacked only maximize, and other types neither fold nor maximize.
                boolean isImagePlot = visualizationType.equalsIgnoreCase("Contour2D") || visualizationType.equalsIgnoreCase("RGBImage");
                if (isImagePlot && foldImageData()) {
                    properties.put("fold", "true");
                    if (hasModel) {
                        // If has model then do not exclude
                    } else {
                        properties.put("rotatefold", "false");
                    }
                    matrix[0].setFoldN(1);
                    dofold = true;
                    maximizeplot = true;
                } else if (visualizationType.equalsIgnoreCase("Line") || visualizationType.equalsIgnoreCase("LineStacked")) {
                    maximizeplot = true;
                }
                AbstractPlotLayout plot = (AbstractPlotLayout) EvinceScriptCommands.createPlot(pGUI, progressManager, visualizationType, matrix[0], null, properties);
                // The plot stays not ready until an update job with data marks it ready on the
                // event thread.
                plot.setContentReady(false);

                BreezeTheme theme = BreezeTheme.getInstance();
                plot.setBackground(theme.getPanelBackground());
                plot.setForeground(theme.getLabelForeground());
                plot.setPlotBackgroundColor(theme.getPanelBackground());
                plot.setTextColor(theme.getLabelForeground(), properties);
                Object axisPlotCmp = plot.getMainWindow();
                // Axis colours are themed only when the main window is an AbstractAxisPlot; image
                // plots get a null zero-line colour.
                if (axisPlotCmp instanceof AbstractAxisPlot axisPlot) {
                    axisPlot.setBackground(theme.getPanelBackground());
                    axisPlot.setForeground(theme.getLabelForeground());
                    axisPlot.setAxisColor(theme.getLabelForeground());
                    axisPlot.setZeroColor(isImagePlot ? null : theme.getLabelForeground());
                    axisPlot.setObjectBorderColor(theme.getLabelForeground());
                    axisPlot.setGridColor(theme.getPlotGridColor());
                }

                plot.setTitle("");
                // Applied after creation, so the selection colour ends as white even though the
                // properties passed to createPlot said yellow.
                plot.setSelectionColor("white", properties);

                plot.setCustomMenuTrigger((MouseEvent e) -> {
                    // The menu is rebuilt on every right-button popup trigger and shown only if it
                    // has items and resize reports success; its position is set after the current
                    // event.
                    if (e.isPopupTrigger() && SwingUtilities.isRightMouseButton(e)) {
                        BreezeContextMenu popupDialog = new BreezeContextMenu(getFrame(), Color.red);
                        addCustomMenuItems(plot, popupDialog);
                        if (popupDialog.getComponentCount() > 0 && popupDialog.resize()) {
                            popupDialog.setPositionLater(e);
                            getFrame().addPage(popupDialog);
                        }
                    }
                });

                if (maximizeplot) {
                    // Removes every area and then makes the plot area 100 by 100 at position 0,0,
                    // so the plot fills the window without the other areas.
                    plot.removeArea("all");
                    FloatWindow plotarea = plot.getArea("plot");
                    plotarea.setDimension(100, 100);
                    plotarea.setPosition(0, 0);
                }
                plot.setCreated(plotGUI, false);

                // Builds layers from index 1 with the same type lookup as the update job, applying
                // the fold count when the base matrix was folded.
                for (int i = 1; i < nplots; i++) {
                    String tt = matrixType[0];
                    if (i < matrixType.length) {
                        tt = matrixType[i];
                    }
                    matrix[i] = (AbstractDataMatrix) VisualizationDataHelper.createDefaultData(caze, tt, visualizationType);
                    if (dofold) {
                        matrix[i].setFoldN(1);
                    }
                    plot.addLayer(matrix[i]);
                }

                // The inherited hasInteraction decision turns on freehand selection with flag 1,
                // or disables selection with flag 0 and tool "none".
                if (hasInteraction(hasModel)) {
                    plot.setInteractionFlag((byte) 1);
                    plot.setSelectionTool("freehand");
                } else {
                    plot.setInteractionFlag((byte) 0);
                    plot.setSelectionTool("none");
                }

                plotSetup(plot);

                // The matrices are stored before the plot is published, so an update job that sees
                // the plot also finds its matrices.
                setData(matrix);
                setVisualization(plot);
                // Registers the plot with the project's Plot_GUI only when both exist.
                if (pGUI != null && pGUI.getPlot_GUI() != null) {
                    pGUI.getPlot_GUI().addWindowContainer(plot);
                }
            } catch (Exception ex) {
                // A failure leaves data null, so later updates return early, and the exception
                // message is shown as the content information instead.
                Logg.error("Exception in createVisualization", ex);
                setContentInformation(ex.getMessage());
            }
            getContentPanel().repaint();
            hideProgressBar(progressManager);
        }
    }

    private class UpdatePlotVisualizationMatrixJob extends UpdateVisualizationJob {

        public UpdatePlotVisualizationMatrixJob(final Object entrydata, final boolean showProgressBar) {
            super(PlotViewPanel.this, entrydata, showProgressBar);
        }

        @Override
        protected void updateVisualizationMatrix(BreezeProgressManager progressManager) {
            try {
                String dtype = getVisualizationType();
                String[] matrixType = getMatrixType();
                AbstractPlotLayout plot = getVisualization();
                boolean vis = false;

                preSetup(progressManager, plot);

                AbstractDataMatrix[] matrix = (AbstractDataMatrix[]) PlotViewPanel.this.getData();
                // Without matrices from creation, the method returns here, which also skips the
                // repaint and setVisualisationReady call after the try.
                if (matrix == null) {
                    return;
                }

                Analyse analyse = getAnalyse();
                for (int i = 0; i < matrix.length; i++) {
                    String tt = matrixType[0];
                    if (i < matrixType.length) {
                        tt = matrixType[i];
                    }
                    // A null result leaves that layer's previous data in place and does not count
                    // towards showing the plot.
                    AbstractDataMatrix indata = (AbstractDataMatrix) getInData(progressManager, this, tt, analyse, i);
                    if (indata != null) {
                        // The old matrix's listeners are saved, copied onto the new data so the
                        // replace event reaches them, then removed from the new data and restored
                        // on the old matrix. The old matrix keeps its listeners and the new data
                        // keeps none. This is skipped when the old matrix has no listener list.
                        ArrayList dataTreeChangeListeners = matrix[i].getListenerList();
                        if (dataTreeChangeListeners != null) {
                            ArrayList<DataTreeListener> listenersCopy = new ArrayList<>(dataTreeChangeListeners);
                            matrix[i].copyDataTreeChangeListeners(indata);
                            indata.triggerReplaceEvent(new DataTreeEvent(this, matrix[i], indata));
                            indata.removeAllDataTreeChangeListener();
                            matrix[i].setListenerList(listenersCopy);
                        }

                        // Only the first layer's data sets the default band for the plot.
                        if (i == 0) {
                            DataTemplatesHelper.setDefaultBand(tt, dtype, indata, plot);
                        }
                        vis = true;
                    }
                    dataUpdated(plot, i, indata != null);
                }

                // After all layers are swapped, an event is fired on the dataset's observation
                // info so its listeners are notified once for the whole update.
                DataSet dataset = getDataSet();
                if (dataset != null) {
                    ObservationInfo obsDataInfo = dataset.getObsDataInfo();
                    obsDataInfo.triggerEvent(new DataInfoClassEvent(obsDataInfo, (byte) 0, null, null, 5));
                }

                postSetup(progressManager, plot);
                plot.setTitle("");

                // The arrows appear only if at least one layer received data and the type supports
                // stepping.
                showNextPrev(vis);

                // Interaction is updated with the plot's data tree only when something was shown;
                // otherwise it gets null.
                DataTreeInterface dataTreeInterface = vis ? getPlotData(plot) : null;
                updateInteractionIfNeeded(plot.getProject_GUI(), dataTreeInterface);

                if (vis) {
                    // Readiness, resizing and refresh are posted to the event thread, since this
                    // job may run off it.
                    SwingUtilities.invokeLater(() -> {
                        plot.setContentReady(true);
                        plot.baseResized();
                        plot.refresh();
                    });
                } else {
                    plot.setContentInformation("No content available");
                }
            } catch (Analyse.ModelFileNotFoundException mex) {
                setContentInformationAndClearSourceOnException("No calibration available");
            } catch (ErrorHandler.MessageException e) {
                setContentInformationAndClearSourceOnException(e.getMessage());
            } catch (Exception ex) {
                Logg.error("Exception in updateWindowMatrix", ex);
                setContentInformationAndClearSourceOnException(new UserFriendlyExceptionString(ex).getFirstLine());
            }
            // Runs after a normal finish or any caught exception, so the panel is always repainted
            // and marked ready, except after the early return above.
            getContentPanel().repaint();
            setVisualisationReady(true);
        }

        private DataTreeInterface getPlotData(AbstractPlotLayout plot) {
            // Returns null when the plot has no init object, which then reaches
            // updateInteractionIfNeeded as if nothing was shown.
            if (plot.getPlotInit() != null) {
                return plot.getPlotInit().getDataTreeInterface();
            }
            return null;
        }
    }

    /**
     * Supplies images for the save and copy menu items from the current plot; it expects a plot to
     * exist when called.
     */
    public class PlotSaveCallback implements PlotPopupMenu.ImageSaveCallback {

        public void saveSVG(final File file) {
        }

        public BufferedImage makeBufferedImageScreenShot(int w, int h, boolean includeSelection) {
            AbstractPlotLayout plot = getVisualization();
            BufferedImage image = plot.makeBufferedImageScreenShot(w, h, includeSelection);
            JPanel legend = getLegend();
            // A visible legend is merged into the screenshot. For the spectrum legend type, only
            // its main panel is drawn, not the whole legend panel.
            if (legend != null && legend.isVisible()) {
                if (legend instanceof PixelExploreInterface.SpectralPlotViewPanel.SpectrumLegendPanel) {
                    PixelExploreInterface.SpectralPlotViewPanel.SpectrumLegendPanel sp = (PixelExploreInterface.SpectralPlotViewPanel.SpectrumLegendPanel) legend;
                    return PlotPopupMenu.createImageWithLegend(sp.getMainPanel(), image);
                }
                return PlotPopupMenu.createImageWithLegend(legend, image);
            }
            return image;
        }
    }

}
