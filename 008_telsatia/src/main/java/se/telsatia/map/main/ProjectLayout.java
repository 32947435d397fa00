/*
 * Arranges seven project areas (tree, graph, data, plot, settings, history, model) in a fixed tree
 * of six nested split panes and tracks which are shown in a byte mask, projectTypes, where bit 1
 * << index belongs to the area at that index. updateProjectTypes writes the mask, then walks the
 * split panes from the root, collapsing sides whose areas are unselected and restoring sides that
 * come back. Dragging a divider near an edge works the other way: the overridden
 * setDividerLocation hides that side and clears its bits. SaveProperty and the property
 * constructor store and restore the mask and every divider in the same order.
 */
package se.telsatia.map.main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.register.RegisterKeyManager;

/**
 * The constructors must run jbInit before any area or split pane is used, because the two arrays
 * are only filled there; getProjectPane, setProjectPane and updateProjectTypes all depend on it.
 */
public class ProjectLayout extends CleanUpPanel
{
   //Projects

   /** Konstant för data-projektet */
   public static final byte DATA = 2;

   /** Konstant för graf-projektet */
   public static final byte GRAPH = 1;

   /** Konstant för modell-projektet */
   public static final byte MODEL = 6;

   /** Konstant för plot-projektet */
   public static final byte PLOT = 3;

   /** Konstant för settings-projektet */
   public static final byte SETTINGS = 4;

   /** Konstant för tree-projektet */
   public static final byte TREE = 0;

   //History
   public static final byte HISTORY = 5;

   /** Konstant för filnamn för varje projekt */
   public static final String LAYOUT[] = {"datatree", "grapharea",
         "tablearea", "plotarea", "settings", "historyarea", "modelarea"};

   //Position of the projects
   public static final byte TREEPOS = 1 << TREE;

   /** Bitflagga för graf-projektet */
   public static final byte GRAPHPOS = 1 << GRAPH;

   /** Bitflagga för data-projektet */
   public static final byte DATAPOS = 1 << DATA;

   /**
    * Each POS flag is 1 shifted by the area index, giving 1, 2, 4, 8, 16, 32 and 64; index 6 is
    * the highest whose flag still fits in a signed byte.
    */
   public static final byte PLOTPOS = 1 << PLOT;

   public static final byte SETTINGSPOS = 1 << SETTINGS;

   public static final byte HISTORYPOS = 1 << HISTORY;

   public static final byte MODELPOS = 1 << MODEL;

   //Show data and plot
   public static final byte DATAPLOT = DATAPOS | PLOTPOS;
   /**
    * GRAPHDATAPLOT is 2 | 4 | 8 = 14.
    */
   public static final byte GRAPHDATAPLOT = GRAPHPOS | DATAPLOT;
   /**
    * PANELS is 1 | 16 = 17, the tree and settings flags.
    */
   public static final byte PANELS = TREEPOS | SETTINGSPOS;
   /**
    * DEFAULT is 12 | 1 | 16 = 29: tree, data, plot and settings shown; graph, history and model
    * hidden.
    */
   public static final byte DEFAULT = DATAPLOT | TREEPOS | SETTINGSPOS;

   //SplitPane positions
   private static final byte WEST = 0;
   /**
    * These index projectSplitPane, RESIZE_WEIGHT and SPLITPANE_NAMES; jbInit uses the same numbers
    * as literals, so WEST is the root with the tree on its left, and EAST has settings on its
    * right.
    */
   private static final byte EAST = 1;

   /**
    * GDP stacks graph above DP, and DP puts data left of plot.
    */
   private static final byte GDP = 2;
   private static final byte DP = 3;

   /**
    * HGDP stacks GDP above history; MHGDP, the left side of EAST, stacks model above HGDP.
    */
   private static final byte HGDP = 4;
   private static final byte MHGDP = 5;

   /**
    * Builds a separate frame for trying the layout: with no property a default layout is made,
    * otherwise one is restored from the property. Every area gets a coloured panel, and the mask
    * is then set to DATAPLOT. The Save and Open button writes this layout to a file and opens a
    * second frame from it.
    */
   public static void createTestFrame(MapProperty property)
   {
      ProjectLayout pl = null;
      if (property == null)
      {
         pl = new ProjectLayout(null);
      }
      else
      {
         try
         {
            pl = new ProjectLayout(null, property);
         }
         catch (IOException e1)
         {
            ErrorHandler.logAndReportException(e1);
         }
      }

      JButton saveBtn = new JButton("Save and Open");
      ActionListenerTest listener = new ActionListenerTest(pl);
      saveBtn.addActionListener(listener);
      JFrame f = new JFrame();

      JPanel tree = new JPanel();
      tree.setBackground(Color.black);
      tree.setPreferredSize(new Dimension(200, 200));
      JPanel settings = new JPanel();
      settings.setBackground(Color.yellow);
      settings.setPreferredSize(new Dimension(100, 200));

      JPanel graph = new JPanel();
      graph.setBackground(Color.white);
      graph.setPreferredSize(new Dimension(200, 100));

      JPanel data = new JPanel();
      data.setBackground(Color.blue);
      data.setPreferredSize(new Dimension(100, 100));

      JPanel plot = new JPanel();
      plot.setBackground(Color.red);
      plot.setPreferredSize(new Dimension(100, 100));

      JPanel history = new JPanel();
      history.setBackground(Color.gray);
      history.setPreferredSize(new Dimension(200, 100));

      JPanel model = new JPanel();
      model.setBackground(Color.cyan);
      model.setPreferredSize(new Dimension(200, 100));

      pl.setProjectPane(tree, TREE);
      pl.setProjectPane(settings, SETTINGS);
      pl.setProjectPane(graph, GRAPH);
      pl.setProjectPane(data, DATA);
      pl.setProjectPane(plot, PLOT);
      pl.setProjectPane(history, HISTORY);
      pl.setProjectPane(model, MODEL);

      // For a default-built layout this goes from 29 to 12, clearing the tree and settings bits,
      // so WEST and EAST move their dividers to the edges but keep them, as both splits are
      // unhideable.
      pl.updateProjectTypes(DATAPLOT);

      JPanel content = (JPanel) f.getContentPane();
      content.add(pl, BorderLayout.CENTER);
      content.add(pl.getToolbar(), BorderLayout.NORTH);
      JPanel south = new JPanel();
      south.add(saveBtn);
      south.add(listener.getButton());
      content.add(south, BorderLayout.SOUTH);
      f.pack();
      f.setLocationRelativeTo(null);
      f.setVisible(true);

   }

   /**
    * Example: newTypes 12, prevTypes 29, type TREEPOS (1): 12 lacks the bit and 29 has it, so the
    * result is true.
    */
   public static boolean isTypeDifferent(byte newTypes, byte prevTypes,
                                         byte type)
   {
      return isTypeSelected(newTypes, type) != isTypeSelected(prevTypes, type);
   }

   /**
    * A multi-bit type counts only when all its bits are set: (29 & 12) == 12 is true, but (13 &
    * 14) == 14 is false, because 13 & 14 is 12.
    */
   public static boolean isTypeSelected(byte types, byte type)
   {
      return (types & type) == type;
   }

   public static void main(String[] args)
   {
      createTestFrame(null);
   }

   /**
    * Subtraction clears the bits only because the test has just shown that all of them are set;
    * the OR adds them back when selecting. For example, 29 with DATAPOS and false gives 25, and 25
    * with DATAPOS and true gives 29. A multi-bit type that is only partly set stays unchanged when
    * deselected.
    */
   public static byte setTypeSelected(byte types, byte type, boolean select)
   {
      if (isTypeSelected(types, type))
      {
         types -= type;
      }
      if (select)
      {
         return (byte) (types | type);
      }
      return types;
   }

   /**
    * The property key for the mask. SaveProperty writes it, and the property constructor checks
    * for it.
    */
   private static final String PT = "pT";
   /**
    * These actions are passed down the split-pane tree. RESIZE_SUBPANELS moves dividers to match
    * the mask. HIDE_SUBPANELS only clears the bits of every area inside a side that is being
    * collapsed.
    */
   private static final byte RESIZE_SUBPANELS = 0;
   private static final byte HIDE_SUBPANELS = 1;
   /**
    * The default resize weight for each split pane, in WEST..MHGDP order. updatePanels restores it
    * when a hidden side returns.
    */
   private static final double[] RESIZE_WEIGHT =
         {0, 1, 0, 0.5, 1, 0};
   private static final String[] SPLITPANE_NAMES =
         {"WEST", "EAST", "GDP", "DP", "HGDP", "MHGDP"};
   /**
    * A divider placed closer to an edge than this many pixels collapses that side. Between this
    * distance and the side's preferred size, the divider snaps to the preferred size.
    */
   private static final int minsize = 10; //Cutoff value before hiding of panes

   /**
    * Indexed by the area constants TREE..MODEL, not by the POS flags.
    */
   private final ProjectPane[] projectPane = new ProjectPane[7];

   /**
    * Indexed by WEST..MHGDP.
    */
   private final ProjectSplitPane[] projectSplitPane = new ProjectSplitPane[6];

   /**
    * Always projectSplitPane[0]. Every walk by updateProjectTypes starts here.
    */
   private ProjectSplitPane rootSplitPane;

   private ProjectToolbar toolbar;

   /**
    * A mask of POS flags for the areas shown. Both updateProjectTypes and the split panes' hiding
    * logic write it.
    */
   private byte projectTypes;
   /**
    * True only while the property constructor loads the split panes, so the overridden
    * setDividerLocation stores saved locations without snapping, hiding or notifying.
    */
   private boolean isload = false;
   /**
    * May be null, as in the test frame, so every notification checks it first.
    */
   private Project_GUI project_GUI = null;

   /**
    * The mask starts at 0, so updateProjectTypes(DEFAULT) is not skipped as unchanged. Any failure
    * is reported, not thrown.
    */
   public ProjectLayout(Project_GUI project_GUI)
   {

      this.project_GUI = project_GUI;
      try
      {
         jbInit();
         updateProjectTypes(DEFAULT);

      }
      catch (Exception e)
      {
         ErrorHandler.logAndReportException(e);
      }
   }

   /**
    * Restores a saved layout when the property has the PT key; otherwise it builds the default
    * layout like the other constructor. The mask is read before jbInit so the toolbar is created
    * with it, and the split panes are read under prefixes "0".."5" in the order SaveProperty wrote
    * them.
    */
   public ProjectLayout(Project_GUI project_GUI, MapProperty property) throws IOException
   {
      this.project_GUI = project_GUI;
      try
      {
         if (property.hasProperty(PT))
         {
            projectTypes = property.getLVByte();
            jbInit();
            isload = true;
            for (int i = 0; i < projectSplitPane.length; i++)
            {
               property.setPrefix(String.valueOf(i));
               projectSplitPane[i].LoadProperty(property);
            }
            // Resets the prefix so later reads from this property are not scoped to the last split
            // pane.
            property.setPrefix("");
            // From here on, divider moves go through the snapping rules again.
            isload = false;

            //Without a development license the History pane is closed.
            if (RegisterKeyManager.isTelsatiaDevelopmentLicense() ||
                !isTypeSelected(projectTypes, HISTORYPOS))
               return;

            // The bit is known to be set here, so subtraction clears only that bit; for example,
            // 61 becomes 29.
            projectTypes -= HISTORYPOS;
            //Resize the history subpane
            projectSplitPane[4].setDividerSize(0);
            projectSplitPane[4].setLastDividerLocation(Integer.MAX_VALUE);
            // This call goes through the snapping override. The distance to the far edge is below
            // minsize, so the history side is hidden and the toolbar is refreshed from the new
            // mask.
            projectSplitPane[4].setDividerLocation(Integer.MAX_VALUE);
         }
         else
         {
            jbInit();
            updateProjectTypes(DEFAULT);
         }
      }
      catch (Exception e)
      {
         ErrorHandler.logAndReportException(e);
      }
   }

   /**
    * En metod som returnerar valda pane.
    * @param idx int
    * @return ProjectPane
    */
   public ProjectPane getProjectPane(byte idx)
   {
      // idx is an area index from TREE to MODEL. A POS flag such as PLOTPOS (8) would fall outside
      // the seven-element array.
      return projectPane[idx];
   }

   public byte getProjectTypes()
   {
      return projectTypes;
   }

   public ProjectToolbar getToolbar()
   {
      return toolbar;
   }

   /**
    * Finds the area whose centre panel equals gui and returns that area's bit in the mask. A gui
    * that sits in no area counts as not visible.
    */
   public boolean isVisibleGUI(AbstractGUI gui)
   {
      for (ProjectPane pane : projectPane)
      {
         if (gui.equals(pane.getCenterPanel()))
         {
            return pane.isTypeSelected(projectTypes);
         }
      }
      return false;
   }

   public void printState()
   {
      System.out.println("STATE");
      for (ProjectSplitPane pane : projectSplitPane)
      {
         pane.printState();
      }
   }

   /**
    * Writes the mask under PT, then the divider data of each split pane under prefixes "0".."5".
    * The property constructor reads them in exactly this order, so both must change together.
    */
   public void SaveProperty(RandomOutputStream os) throws IOException
   {
      os.writePropertyByte(PT, projectTypes);
      for (int i = 0; i < projectSplitPane.length; i++)
      {
         os.setPrefix(String.valueOf(i));
         projectSplitPane[i].SaveProperty(os);
      }
      os.setPrefix("");
   }

   /**
    * En metod som hanterar lagning av paness.
    * @param pane de paness som ska användas
    */
   public void setProjectPane(JPanel pane, byte idx)
   {
      // idx is an area index from TREE to MODEL. The panel replaces that area's previous centre
      // panel.
      projectPane[idx].setCenterPanel(pane);
   }

   /**
    * Reads a percentage: for example, data_plot=30 gives resize weight 0.3 and places the DP
    * divider at 30 % of its extent. It uses JSplitPane's proportional setter, which rejects values
    * outside 0..1, and the resulting pixel location then goes through the snapping override. Only
    * one key is applied, so when both are present, model is ignored.
    */
   public void setProperties(Properties properties) throws Exception
   {
      if (ScriptHelper.hasKey(properties, "data_plot"))
      {
         int value = ScriptHelper.getPropertyInt(properties, "data_plot");
         projectSplitPane[DP].setResizeWeight(value * 0.01);
         projectSplitPane[DP].setDividerLocation(value * 0.01);

      }
      else if (ScriptHelper.hasKey(properties, "model"))
      {
         int value = ScriptHelper.getPropertyInt(properties, "model");
         projectSplitPane[MHGDP].setResizeWeight(value * 0.01);
         projectSplitPane[MHGDP].setDividerLocation(value * 0.01);
      }
   }

   public void updateLayout()
   {
      // toolbar is null after cleanUpChild.
      if (toolbar != null)
      {
         toolbar.updateLayout();
      }
   }

   /**
    * En metod som hanterar lagning av paness, bl.a inre paness av andra
    * paness.
    * @param newProjectTypes En byte-array som innehåller vilka paness
    * som ska visas
    */
   public void updateProjectTypes(byte newProjectTypes)
   {

      //Is the project changed?
      if (projectTypes == newProjectTypes)
      {
         // Equal masks skip both the divider walk and the change notification.
         return;
      }

      //Graph
      projectTypes = projectPane[GRAPH].setTypeSelected(projectTypes,
            isTypeSelected(newProjectTypes, GRAPHPOS));

      //Data
      projectTypes = projectPane[DATA].setTypeSelected(projectTypes,
            isTypeSelected(newProjectTypes, DATAPOS));

      //Plot
      projectTypes = projectPane[PLOT].setTypeSelected(projectTypes,
            isTypeSelected(newProjectTypes, PLOTPOS));

      //Model
      projectTypes = projectPane[MODEL].setTypeSelected(projectTypes,
            isTypeSelected(newProjectTypes, MODELPOS));

      //History
      projectTypes = projectPane[HISTORY].setTypeSelected(projectTypes,
            isTypeSelected(newProjectTypes, HISTORYPOS));

      //Tree
      projectTypes = projectPane[TREE].setTypeSelected(projectTypes,
            isTypeSelected(newProjectTypes, TREEPOS));

      //Settings
      projectTypes = projectPane[SETTINGS].setTypeSelected(projectTypes,
            isTypeSelected(newProjectTypes, SETTINGSPOS));

      // Runs only after all seven bits are written, because the walk reads projectTypes to decide
      // visibility. Each split pane updates its children before moving its own divider.
      rootSplitPane.updatePanels(RESIZE_SUBPANELS);
      if (project_GUI != null)
      {
         project_GUI.setProjectChanged();
      }
   }

   /**
    * Collapses the tree and settings areas when their flags are missing: WEST goes to 0 and EAST
    * to the far end. These splits are unhideable, so updatePanels never removes their dividers.
    * The moves are queued on the event thread. When both are needed, the EAST move is queued from
    * inside the WEST task, so it runs after that move. The parameter hides the field of the same
    * name.
    */
   public void updateUnhideablePanels(final int projectTypes)
   {

      if ((projectTypes & TREEPOS) == 0)
      {
         SwingUtilities.invokeLater(() -> {
            projectSplitPane[WEST].setDividerLocation(0);
            if ((projectTypes & SETTINGSPOS) == 0)
            {
               SwingUtilities.invokeLater(() -> projectSplitPane[EAST]
                     .setDividerLocation(Integer.MAX_VALUE));
            }
         });
      }
      else if ((projectTypes & SETTINGSPOS) == 0)
      {
         SwingUtilities.invokeLater(() -> projectSplitPane[EAST]
               .setDividerLocation(Integer.MAX_VALUE));
      }
   }

   /**
    * After this, updateLayout does nothing.
    */
   protected void cleanUpChild()
   {
      toolbar = null;
   }

   /**
    * Builds the split panes, the toolbar and the areas, then nests them: WEST(tree | EAST),
    * EAST(MHGDP | settings), MHGDP(model over HGDP), HGDP(GDP over history), GDP(graph over DP),
    * DP(data | plot). The toolbar gets the current mask, so projectTypes must be set before this
    * call wherever that matters.
    */
   private void jbInit() throws Exception
   {
      for (int i = 0; i < projectSplitPane.length; i++)
      {
         projectSplitPane[i] = new ProjectSplitPane(RESIZE_WEIGHT[i]);
         projectSplitPane[i].setName(SPLITPANE_NAMES[i]);
      }
      toolbar = new ProjectToolbar(this, projectTypes);

      for (byte i = 0; i < projectPane.length; i++)
      {
         projectPane[i] = new ProjectPane(i);
      }

      //Layout
      setLayout(new BorderLayout());

      //Tree and settings always visible
      projectSplitPane[0].setUnhideable();
      // An unhideable split never drops its divider size to 0, so a collapsed tree or settings
      // side can still be dragged back.
      projectSplitPane[1].setUnhideable();
      //Settings keeps its size on resize
      projectSplitPane[1].setResizeWeight(1);

      //History panels are above/below
      projectSplitPane[5].setOrientation(JSplitPane.VERTICAL_SPLIT);
      projectSplitPane[4].setOrientation(JSplitPane.VERTICAL_SPLIT);
      // With weight 1, HGDP gives extra height to its top side, so the history area keeps its
      // size.
      projectSplitPane[4].setResizeWeight(1);

      //GraphDataPlot includes panes above/below
      projectSplitPane[2].setOrientation(JSplitPane.VERTICAL_SPLIT);

      //DataPlot includes panes side by side
      projectSplitPane[3].setResizeWeight(0.5);

      //Adding projectpanes to splitpanes
      add(projectSplitPane[0], BorderLayout.CENTER);
      projectSplitPane[0].add(projectPane[TREE], JSplitPane.LEFT);
      projectSplitPane[0].add(projectSplitPane[1], JSplitPane.RIGHT);
      projectSplitPane[1].add(projectSplitPane[5], JSplitPane.LEFT);
      projectSplitPane[1].add(projectPane[SETTINGS], JSplitPane.RIGHT);
      projectSplitPane[5].add(projectPane[MODEL], JSplitPane.TOP);
      projectSplitPane[5].add(projectSplitPane[4], JSplitPane.BOTTOM);
      projectSplitPane[4].add(projectSplitPane[2], JSplitPane.TOP);
      projectSplitPane[4].add(projectPane[HISTORY], JSplitPane.BOTTOM);
      projectSplitPane[2].add(projectPane[GRAPH], JSplitPane.TOP);
      projectSplitPane[2].add(projectSplitPane[3], JSplitPane.BOTTOM);
      projectSplitPane[3].add(projectPane[DATA], JSplitPane.LEFT);
      projectSplitPane[3].add(projectPane[PLOT], JSplitPane.RIGHT);

      // Set all splitpanes border to null
      for (ProjectSplitPane pane : projectSplitPane)
      {
         pane.setBorder(null);
      }

      //Only 1 rootSplitPane is currently in use
      rootSplitPane = projectSplitPane[0];
   }

   /**
    * Saves the layout to test.map in the working directory, reads it back, and opens a second test
    * frame from the loaded property.
    */
   static class ActionListenerTest implements ActionListener
   {

      private final ProjectLayout projectLayout;


      public ActionListenerTest(ProjectLayout projectLayout)
      {
         this.projectLayout = projectLayout;
      }

      public void actionPerformed(ActionEvent e)
      {
         try
         {
            //SAVE PropertyFile
            File file = new File("test.map");
            RandomOutputStream os = new RandomOutputStream(file, false, null);
            os.writeHeader(8);

            os.writeIndexTable();
            // Slot 8 of the index table gets the start position of the Project_GUI block, and
            // after the block its end position.
            os.setStartIndex((byte) 8, os.getFilePointer());
            os.beginProperty("Project_GUI");

            projectLayout.SaveProperty(os);

            os.endProperty();
            os.setEndIndex((byte) 8, os.getFilePointer());
            os.setDatabaseID(5);
            // The index table is written a second time, after the slot positions and the database
            // id are set.
            os.writeIndexTable();
            os.close();

            // OPEN PropertyFile
            RandomInputStream is = new RandomInputStream(file, null);
            is.readFileFramework(true);

            // This name must match the name passed to beginProperty when saving.
            MapProperty property = is.readProperties("Project_GUI");

            ProjectLayout.createTestFrame(property);

            is.close();
         }
         catch (IOException e1)
         {
            ErrorHandler.logAndReportException(e1);
         }
      }

      /**
       * Each call returns a new button that prints the divider size and locations of every split
       * pane to standard output.
       */
      public JButton getButton()
      {
         JButton btn = new JButton("Print State");
         btn.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               projectLayout.printState();
            }
         });
         return btn;
      }

   }

   /**
    * A split pane that marks a hidden side with divider size 0 and the divider at 0 (left or top)
    * or Integer.MAX_VALUE (right or bottom). When that side returns, it goes back to the
    * remembered last location.
    */
   private class ProjectSplitPane extends JSplitPane
   {

      private final int dividersize;
      private boolean ishidable = true;
      private final double defaultResizeWeight;

      /**
       * The divider size after the touchscreen adjustment is kept so updatePanels can restore it
       * after a side was hidden. The cast requires the installed UI to be a BasicSplitPaneUI.
       */
      public ProjectSplitPane(final double defaultResizeWeight)
      {
         this.defaultResizeWeight = defaultResizeWeight;
         if (Evince.touchscreen)
         {
            setDividerSize(15);
         }
         dividersize = getDividerSize();
         BasicSplitPaneUI ui = (BasicSplitPaneUI) getUI();
         ui.getDivider().setBackground(Color.white);
      }

      /**
       * This mirrors SaveProperty. Right-anchored values are distances from the right edge: a
       * saved 200 with a current width of 900 gives location 700, and a value of 0 or less means
       * the side was collapsed and becomes Integer.MAX_VALUE. Otherwise the stored location is
       * used as it is, falling back to the far end when the resize weight is positive and to 0
       * when it is not; the last location falls back to -1.
       */
      public void LoadProperty(MapProperty property) throws IOException
      {
         //Set the divider size first
         setDividerSize(property.getPropertyInt("ds"));
         //Is divider location set from the right side?
         if (property.getPropertyBoolean("right"))
         {
            if (property.hasProperty("dl"))
            {
               int value = property.getLVInt();
               if (value > 0)
               {
                  setDividerLocation(getWidth() - value);
               }
               else //The divider/last was hidden
               {
                  setDividerLocation(Integer.MAX_VALUE);
               }
            }
            if (property.hasProperty("ll"))
            {
               int value = property.getLVInt();
               if (value > 0)
               {
                  setLastDividerLocation(getWidth() - value);
               }
               else //The divider/last was hidden
               {
                  setLastDividerLocation(Integer.MAX_VALUE);
               }
            }
         }
         else
         {
            setDividerLocation(property.getPropertyInt("dl",
                  getResizeWeight() > 0 ? Integer.MAX_VALUE : 0));
            setLastDividerLocation(property.getPropertyInt("ll", -1));
         }
      }

      public void printState()
      {
         System.out.println("DividerSize: " + getDividerSize());
         System.out.println("DividerLocation: " + getDividerLocation());
         System.out.println("LastDividerLocation: " + getLastDividerLocation());
      }

      /**
       * A pane whose current resize weight is exactly 1 is saved anchored to the right edge, as
       * width minus location; for example, width 800 and location 600 give 200. Hiding sets the
       * weight to 0 or 1, so a pane collapsed to the right is saved this way. Width minus
       * Integer.MAX_VALUE is negative for any non-negative width, and LoadProperty turns that back
       * into a collapsed side.
       */
      public void SaveProperty(RandomOutputStream os) throws IOException
      {
         os.writePropertyInt("ds", getDividerSize());
         if (Double.compare(getResizeWeight(), 1) == 0)
         {
            os.writePropertyBoolean("right", true);
            os.writePropertyInt("dl", getWidth() - getDividerLocation());
            os.writePropertyInt("ll", getWidth() - getLastDividerLocation());
         }
         else
         {
            os.writePropertyBoolean("right", false);
            os.writePropertyInt("dl", getDividerLocation());
            os.writePropertyInt("ll", getLastDividerLocation());
         }
      }

      /**
       * Outside loading, every divider move follows these rules. Example with minsize 10, left
       * preferred 150, right preferred 200 and max 800: 60 snaps to 150; below 10 collapses the
       * left side; 700 is 100 from the end and snaps to 600; within 10 of the end collapses the
       * right side; anything else is kept. A value of exactly 10 matches neither of the left-side
       * tests.
       */
      public void setDividerLocation(final int newDividerLocation)
      {
         //While loading properties, set the location directly
         if (isload)
         {
            super.setDividerLocation(newDividerLocation);
            return;
         }
         // Check if the location if different
         int oldDividerLocation = getDividerLocation();
         if (oldDividerLocation == newDividerLocation)
         {
            return;
         }
         // Will visibility change
         boolean changedVisibility = oldDividerLocation > -1 ? true : false;

         final int lmin = getLeftMinValue();
         final int rmin = getRightMinValue();
         // max is the extent minus the divider size: the location at which the right or bottom
         // side has no room left.
         final int max = getMaxValue();

         if ((newDividerLocation > minsize) && (newDividerLocation < lmin))
         {
            super.setDividerLocation(lmin);
         }
         else if (newDividerLocation < minsize)
         {
            // An unhideable split still moves to 0, but it keeps its divider and leaves the mask
            // alone.
            if (ishidable)
            {
               setDividerSize(0);
               // Clears the bit of every area inside the left side, recursing through nested split
               // panes without moving their dividers.
               updatePanels(leftComponent, HIDE_SUBPANELS);
               setResizeWeight(0);
            }
            super.setDividerLocation(0);
         }
         else if ((max - newDividerLocation > minsize) &&
                  (max - newDividerLocation < rmin))
         {
            super.setDividerLocation(max - rmin);
         }
         else if (max - newDividerLocation < minsize)
         {
            if (oldDividerLocation == Integer.MAX_VALUE)
            {
               changedVisibility = false;
            }
            if (ishidable)
            {

               setDividerSize(0);
               updatePanels(rightComponent, HIDE_SUBPANELS);
               // With weight 1, the left side takes all extra space on resize, so the right side
               // stays collapsed. This weight also makes SaveProperty store the pane
               // right-anchored.
               setResizeWeight(1);
            }
            super.setDividerLocation(Integer.MAX_VALUE);
         }
         else
         {
            super.setDividerLocation(newDividerLocation);
         }

         // The toolbar is refreshed from the mask even when no bit changed.
         toolbar.updateProjectTypes(projectTypes);


         if (project_GUI != null && changedVisibility)
         {
            // Inform the observers that visibility has changed.
            project_GUI.setProjectChanged();
         }

         // Repaint the right component later
         SwingUtilities.invokeLater(() -> {
            if (getRightComponent() != null)
            {
               getRightComponent().repaint();
            }
         });

      }

      public void setUnhideable()
      {
         ishidable = false;
      }

      /**
       * Updates both sides, recursing into nested split panes first, and returns whether any area
       * below this split is selected; the parent uses that result as the visibility of its own
       * side. Each side's earlier visibility is read before that side is updated, because the
       * update may move dividers. With RESIZE_SUBPANELS, a returning side gets its last location
       * back and a vanished side is collapsed. When neither side is selected, nothing moves here
       * and the parent collapses this whole split.
       */
      public boolean updatePanels(byte action)
      {

         final boolean wasLeftVisible = isComponentVisible(true);
         final boolean isLeftVisible =
               updatePanels(leftComponent, action);

         final boolean wasRightVisible = isComponentVisible(false);
         final boolean isRightVisible =
               updatePanels(rightComponent, action);

         if (action == RESIZE_SUBPANELS && (isLeftVisible || isRightVisible))
         {
            int lastpos = getLastDividerLocation();
            // Both panels visible and one earlier hidden => restore division
            if (isLeftVisible && isRightVisible && (!wasLeftVisible ||
                                                    !wasRightVisible))
            {
               // Without a usable last location, the divider falls back to the preferred size of
               // the side that was hidden. If both sides were hidden, the right-side value, max
               // minus the right preferred size, wins.
               if (lastpos < 0)
               {
                  if (!wasLeftVisible)
                  {
                     lastpos = getLeftMinValue();
                  }
                  if (!wasRightVisible)
                  {
                     lastpos = getMaxValue() - getRightMinValue();
                  }
               }
               // This goes through the snapping override, so a last location that is out of range
               // is still pulled to a preferred size or to an edge.
               setDividerLocation(lastpos);
               setDividerSize(dividersize);
               setResizeWeight(defaultResizeWeight);

            }
            // Left hidden => only right shown
            else if (!isLeftVisible && wasLeftVisible)
            {
               if (getDividerLocation() != 0)
               {
                  setDividerLocation(0);
                  if (ishidable)
                  {
                     setDividerSize(0);
                  }
                  setResizeWeight(0);
               }
               // If the last location now holds the right-collapsed value, the ordinary position
               // read beforehand is put back, so a later restore returns there.
               if (getLastDividerLocation() == Integer.MAX_VALUE &&
                   normalLocal(lastpos))
               {
                  setLastDividerLocation(lastpos);
               }
            }
            // Right hidden => only left shown
            else if (!isRightVisible && wasRightVisible)
            {
               setDividerLocation(Integer.MAX_VALUE);
               if (ishidable)
               {
                  setDividerSize(0);
               }
               setResizeWeight(1);
               // The same as the left case, mirrored: a last location of 0 (left-collapsed) is
               // replaced by the earlier ordinary position.
               if (getLastDividerLocation() == 0 && normalLocal(lastpos))
               {
                  setLastDividerLocation(lastpos);
               }
            }
         }
         return isLeftVisible || isRightVisible;
      }

      private int getLeftMinValue()
      {
         return isHorizontal() ? leftComponent.getPreferredSize().width
                                  : leftComponent.getPreferredSize().height;
      }

      private int getMaxValue()
      {
         // For example, width 810 with a 10-pixel divider gives 800.
         return (isHorizontal() ? getWidth() : getHeight()) - getDividerSize();
      }

      private int getRightMinValue()
      {
         return isHorizontal() ? rightComponent.getPreferredSize().width
                                  : rightComponent.getPreferredSize().height;
      }

      /**
       * With a nonzero divider, both sides count as visible. With divider size 0, the left side is
       * visible only when the location is above 0, and the right side only when it is below the
       * full extent.
       */
      private boolean isComponentVisible(boolean left)
      {
         if (getDividerSize() == 0)
         {
            return left ? getDividerLocation() > 0
                                 : getDividerLocation() < (isHorizontal() ? getWidth() : getHeight());
         }
         return true;
      }

      private boolean isHorizontal()
      {
         return getOrientation() == HORIZONTAL_SPLIT;
      }

      /**
       * True only for locations strictly between 0 and Integer.MAX_VALUE, which excludes both
       * collapsed values.
       */
      private boolean normalLocal(int value)
      {
         return (value > 0) && (value < Integer.MAX_VALUE);
      }

      /**
       * For an area, HIDE_SUBPANELS first clears its bit, and either action then returns the
       * area's current bit. Anything that is neither a split pane nor an area, including null,
       * counts as hidden.
       */
      private boolean updatePanels(Component component,
                                   byte action)
      {
         if (component instanceof ProjectSplitPane)
         {
            return ((ProjectSplitPane) component).updatePanels(action);
         }
         else if (component instanceof ProjectPane)
         {
            byte type = ((ProjectPane) component).getTypePos();
            if (action == HIDE_SUBPANELS)
            {
               projectTypes = setTypeSelected(projectTypes, type, false);
            }
            return isTypeSelected(projectTypes, type);
         }
         return false;
      }
   }
}
