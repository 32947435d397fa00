package se.telsatia.breeze.frontend.common.view.visualization;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.evince.data.VisualizationDataHelper;
import se.telsatia.breeze.evince.data.queue.CreateVisualizationJob;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.evince.data.queue.VisualizationJobQueue;
import se.telsatia.breeze.frontend.common.pp.PPEntryMainInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.main.model.table.BreezeInnerTable;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.data.AbstractTable;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeClass;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.main.Data_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.EvinceScriptCommands;

/**
 * Panel displayed when viewing a table.
 *
 */
public class TableViewPanel extends AbstractVisualizationPanel {

  private JPanel contentPanel;
  private JLabel tableLabel;
  private JPanel tablePanel;
  private JPanel toolbarPanel;
  private final String visualizationType;
  private DataTreeClass tableMatrix;
  private final String matrixType;

  /**
   * Creates view panel
   */
  public TableViewPanel() {
    this(null, "", "", "xtraining");
  }

  /**
   * Creates view panel with given title and matrix type
   *
   * @param ppemi                   the pp entry main interface, can be null
   * @param title                   the title of the view
   * @param windowVisualizationType the window type, can be empty string
   * @param matrixType              the matrix container type
   */
  public TableViewPanel(PPEntryMainInterface ppemi, String title, String windowVisualizationType,
                        String matrixType) {
    super(ppemi);
    this.visualizationType = windowVisualizationType;
    this.matrixType = matrixType;
    // The create job is queued before initComponents runs; it relies on the queue running it
    // later, since it touches contentPanel.
    VisualizationJobQueue.getInstance().addToQueue(new CreateDefaultTableMatrixJob());
    initComponents();
    setTitle(title);
    BreezeTheme theme = BreezeTheme.getInstance();
    setBackground(theme.getPanelBackground());
    tableLabel.setForeground(theme.getLabelForeground());
    contentPanel.setBackground(theme.getPanelBackground());
    tablePanel.setBackground(theme.getPanelBackground());
  }

  @Override
  public String getTitle() {
    return tableLabel.getText();
  }

  /**
   * Sets title
   *
   * @param title new title
   */
  public void setTitle(String title) {
    tableLabel.setText(title);
    // An empty title hides the label so it takes no space.
    tableLabel.setVisible(!title.isEmpty());
  }

  @Override
  public JPanel getChildPanel() {
    return tablePanel;
  }

  @Override
  public JPanel getContentPanel() {
    return contentPanel;
  }

  /**
   * Called very early in setup process
   *
   * @param projectMatrix project matrix
   * @throws Exception exception that will be handled gracefully
   */
  public void tableSetup(AbstractTable projectMatrix) throws Exception {
    // To override if needed
  }

  /**
   * Called very late in setup process
   *
   * @param projectMatrix project matrix
   * @throws Exception exception that will be handled gracefully
   */
  public void postSetup(AbstractTable projectMatrix) throws Exception {
    // To override if needed
  }

  @Override
  public void showEntry(Object showEntry, Object project) {
    super.showEntry(showEntry, project);
    // Each shown entry queues an update job; the queue is expected to run it after the create job
    // so tableMatrix exists.
    VisualizationJobQueue.getInstance().addToQueue(new UpdateTableVisualizationMatrixJob(showEntry, showProgressBar));
  }

  @Override
  protected void cleanUpChild() {
    super.cleanUpChild();
  }

  public String getVisualizationType() {
    return this.visualizationType;
  }

  /**
   * Job creating the table matrix
   */
  private class CreateDefaultTableMatrixJob extends CreateVisualizationJob {

    @Override
    protected void createVisualization(BreezeProgressManager progressManager) {
      // Start progress bar
      showProgressBar(progressManager);
      try {
        Project_GUI project = getOrCreateEvinceProject();
        Data_GUI evinceData = null;
        Case evinceManagedCase = null;
        if (project != null) {
          evinceManagedCase = createCase(project);
          evinceData = project.getData_GUI();
        } else {
          // With no project a standalone Data_GUI is built so setCreated below still has a target.
          evinceData = new Data_GUI(project, null);
        }
        String visType = getVisualizationType();
        tableMatrix = (DataTreeClass) VisualizationDataHelper.createDefaultData(evinceManagedCase, matrixType,
          visType);
        // Do not show the table when creating it since it is not ready
        Properties tableScriptProperties = new Properties();
        // The table is created hidden and not content-ready because it has no data until the
        // update job fills it.
        tableScriptProperties.put("show", "false");

        AbstractTable table = (AbstractTable) EvinceScriptCommands.createTable(project,
          progressManager, visType, tableMatrix, tableScriptProperties);
        // Marked not ready here; the update job sets it ready once data and postSetup are done.
        table.setContentReady(false);

        // Not added to gui windows
        table.setCreated(evinceData, false);

        BreezeTheme theme = BreezeTheme.getInstance();
        table.setBackground(theme.getPanelBackground());
        table.setForeground(theme.getLabelForeground());

        // The subclass hook runs before the table is handed to setVisualization.
        tableSetup(table);
        // Add the default visualization matrix without data values
        setVisualization(table);
        if (project != null && project.getData_GUI() != null) {
          // add to map entry list
          project.getData_GUI().addWindowContainer(table);
        }
      } catch (Exception ex) {
        Logg.error("Exception in createVisualization", ex);
        setContentInformation(ex.getMessage());
      }
      // Runs after failures too, so the progress bar is always hidden.
      getContentPanel().repaint();
      // End progress bar
      hideProgressBar(progressManager);
    }
  }

  /**
   * Job updating the data for the table matrix
   */
  private class UpdateTableVisualizationMatrixJob extends UpdateVisualizationJob {

    /**
     * Creates job with given entry and progress bar flag
     *
     * @param entryObject     table entry
     * @param showProgressBar true shows progress bar during execution
     */
    public UpdateTableVisualizationMatrixJob(final Object entryObject, final boolean showProgressBar) {
      super(TableViewPanel.this, entryObject, showProgressBar);
    }

    @Override
    protected void updateVisualizationMatrix(BreezeProgressManager progressManager) {

      AbstractTable tableMatrix = (AbstractTable) getVisualization();
      try {
        // If creation failed either field stays null and the update is skipped, but the table is
        // still marked ready.
        if (tableMatrix == null || TableViewPanel.this.tableMatrix == null) {
          getContentPanel().repaint();
          setVisualisationReady(true);
          return;
        }
        Object matrix = getInData(progressManager, this, matrixType, null, 0);
        if (matrix instanceof DataTreeClass) {
          // Copy listeners to keep connection to eg scatter plot listeners
          DataTreeClass dataTreeClass = (DataTreeClass) matrix;
          // Listeners are copied before the replace event so views such as scatter plots attached
          // to the old matrix follow the new one.
          TableViewPanel.this.tableMatrix.copyDataTreeChangeListeners(dataTreeClass);
          // trigger replace
          DataTreeEvent dte = new DataTreeEvent(
            UpdateTableVisualizationMatrixJob.this, TableViewPanel.this.tableMatrix, dataTreeClass);
          dataTreeClass.triggerReplaceEvent(dte);
        } else if (tableMatrix instanceof BreezeInnerTable) {
          BreezeInnerTable table = (BreezeInnerTable) tableMatrix;
          table.setData(matrix);
        }
        updateInteractionIfNeeded(tableMatrix.getProject_GUI(), matrix);
        postSetup(tableMatrix);
        tableMatrix.setContentReady(true);
      } catch (Analyse.ModelFileNotFoundException mfnfe) {
        // A missing model file is shown as a plain message instead of being logged.
        setContentInformationAndClearSourceOnException("No calibration available");
      } catch (ErrorHandler.MessageException me) {
        setContentInformationAndClearSourceOnException(me.getMessage());
      } catch (Exception ex) {
        Logg.error("Exception in updateWindowMatrix", ex);
        setContentInformationAndClearSourceOnException(ex.getMessage());
      }
      getContentPanel().repaint();
      // The visualization is marked ready even after a failure so waiting code does not block.
      setVisualisationReady(true);
    }
  }

  /**
   * Initializes gui components
   * Must be modified to suit current gui component positions
   */
  private void initComponents() {
    contentPanel = new JPanel();
    tablePanel = new JPanel();
    tableLabel = new JLabel();
    toolbarPanel = new JPanel();

    // These fixed colors are overwritten by the theme colors in the constructor.
    setBackground(new Color(255, 255, 255));
    setLayout(new GridBagLayout());

    contentPanel.setBackground(new Color(255, 255, 255));
    contentPanel.setLayout(new BorderLayout());

    tablePanel.setBackground(new Color(255, 255, 255));
    tablePanel.setLayout(new BorderLayout());
    contentPanel.add(tablePanel, "Center");

    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    // Rows are title 0, toolbar 1, content 2; only the content row takes extra space.
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    add(contentPanel, gridBagConstraints);

    tableLabel.setFont(new Font("Tahoma", 0, 16));
    tableLabel.setForeground(new Color(150, 150, 150));
    tableLabel.setText("Tabletitle");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(0, 0, 5, 0);
    add(tableLabel, gridBagConstraints);

    toolbarPanel.setLayout(new GridBagLayout());

    GridBagConstraints gridBagConstraints0 = new GridBagConstraints();
    gridBagConstraints0.gridx = 0;
    gridBagConstraints0.gridy = 1;
    gridBagConstraints0.fill = GridBagConstraints.BOTH;
    this.add(toolbarPanel, gridBagConstraints0);
  }

  @Override
  public String getType() {
    return "Window" + this.matrixType;
  }
}
