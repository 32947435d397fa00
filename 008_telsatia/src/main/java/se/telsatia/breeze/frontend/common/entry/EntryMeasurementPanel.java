/*
 * Lists the measurements of one group and lets the user move, duplicate, delete and apply changes
 * to them, while adding and opening are blocked. Moving is a static flow:
 * showMoveMeasurementsDialog asks for a target group, checks for name clashes on disk, and calls
 * moveMeasurements, which moves folders and rebuilds Measurement objects under the target.
 * Creation and deletion also save the group, and deletion reruns its group descriptors. When the
 * list is empty, the panel fills it with one EmptyMeasurement placeholder and hides the buttons
 * while that placeholder is selected.
 */
package se.telsatia.breeze.frontend.common.entry;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.common.entry.BasicEntry;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.ClasspathResourceFile;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.MeasurementViewPanel;
import se.telsatia.breeze.frontend.common.view.preview.MeasurementPopup;
import se.telsatia.breeze.frontend.main.play.WorkflowMainPanel;
import se.telsatia.breeze.frontend.main.record.panel.GroupMainPanel;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;

public abstract class EntryMeasurementPanel extends EntryMainSwitchPanel
{
   /**
    * Parent for new and duplicated measurements; it is saved after each creation and deletion.
    */
   protected final Group group;
   protected MeasurementViewPanel measurementViewPanel;
   private final GroupMainPanel groupPanel;

   public EntryMeasurementPanel(BreezeProgress pm, GroupMainPanel groupMainPanel, BreezeType pageType, String labelName, String measureRecordActionButton,
                                final Group group)
   {
      super(groupMainPanel.getFrame(), pageType);
      this.groupPanel = groupMainPanel;
      this.group = group;

      emptyPage.setDescription("Press " + measureRecordActionButton + " to create and measure into a new measurement");

      setStatusPanel(createStatusPanel());

      // The Move button hands the current selection, converted through
      // Measurement.getMeasurements, to the move dialog.
      addLeftButton(EntryMainHelper.createButton("Move", "material/move_item", () -> showMoveMeasurementsDialog(this, Measurement.getMeasurements(getSelectedEntries()))));
   }

   /**
    * Expects a non-empty list, since the source group comes from the first measurement, and that
    * group's workflow feeds the group picker. Picking the source group again does nothing. If any
    * target folder already exists, a second confirmation is shown, and the move happens only if it
    * is accepted.
    */
   public static void showMoveMeasurementsDialog(BreezeMainPanel mainPanel, List<Measurement> measurements)
   {
      Group fromGroup = measurements.getFirst().getParent();
      Workflow workflow = fromGroup.getParent();
      Color pageColor = mainPanel.getPageColor();

      BreezeOptionDialog.showDialog(mainPanel.getFrame(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig().setColor(pageColor)
         .setTitle("Select Group").setCustomPanel(new WorkflowMainPanel.SelectOrCreateGroupPanel(workflow)).setActionListener(e ->
         {
            Group toGroup = ((WorkflowMainPanel.SelectOrCreateGroupPanel) e.getBreezeCustomPanel()).getOrCreateGroup(workflow, mainPanel);
            if (fromGroup == toGroup)
            {
               return;
            }
            if (checkIfMeasurementExists(toGroup, measurements))
            {
               BreezeOptionDialog.showDialog(mainPanel.getFrame(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                  .setColor(pageColor).setTitle("Measurement exist").setText("Measurement name already exists, do you want to replace existing?")
                  .setActionListener(e1 -> moveMeasurements(mainPanel, toGroup, measurements)));
               return;
            }
            moveMeasurements(mainPanel, toGroup, measurements);
         }));
   }

   /**
    * For each measurement, files move into a folder named after it under the target group. The old
    * object is then detached from the list and from its parent, any same-named measurement already
    * in the target is dropped, and a new Measurement is built from the moved folder. Cached
    * thumbnails and data sets of the old object are cleared, and the panel is marked dirty once at
    * the end.
    */
   private static void moveMeasurements(BreezeMainPanel breezeMainPanel, Group toGroup, List<Measurement> measurements)
   {
      for (Measurement measurement : measurements)
      {
         File folder = new File(toGroup.getFolder(), measurement.getName());
         folder.mkdirs();
         FileHelper.moveFiles(measurement.getFolder(), folder);
         if (breezeMainPanel instanceof EntryMeasurementPanel entryMeasurementPanel)
         {
            entryMeasurementPanel.getEntryList().removeItem(measurement);
         }
         measurement.getParent().removeChild(measurement);
         Measurement oldMeasurement = toGroup.getMeasurement(measurement.getName());
         if (oldMeasurement != null)
         {
            toGroup.removeChild(oldMeasurement);
         }
         Measurement newMeasurement = new Measurement(folder, toGroup);
         toGroup.addChild(newMeasurement);
         ThumbnailManager.removeMeasurementImageFromCache(measurement);
         DataSetCache.clearParents(measurement);
      }

      breezeMainPanel.setDirty(true);
   }

   /**
    * Checks the file system, not the group's children: returns true as soon as any measurement's
    * name already exists as a folder under the target group.
    */
   private static boolean checkIfMeasurementExists(Group toGroup, List<Measurement> measurements)
   {
      for (Measurement measurement : measurements)
      {
         File folder = new File(toGroup.getFolder(), measurement.getName());
         if (folder.exists())
         {
            return true;
         }
      }
      return false;
   }

   public GroupMainPanel getGroupPanel()
   {
      return groupPanel;
   }

   @Override
   protected String getSortName()
   {
      return "sortMeasurement";
   }

   public MeasurementViewPanel getMeasurementViewPanel()
   {
      return measurementViewPanel;
   }

   /**
    * Always creates the measurement in this panel's group, saving the measurement before the
    * group.
    */
   @Override
   protected Entry createEntryLocal(Entry parent, String name)
   {
      Measurement measurement = new Measurement(name, group);
      measurement.save();
      group.save();
      return measurement;
   }

   /**
    * Group descriptors are recomputed and the group is saved after the base deletion, even when
    * progress was aborted partway.
    */
   @Override
   protected ArrayList<BasicEntry> deleteEntries(BreezeProgress pm, List entries, boolean safeDelete)
   {
      ArrayList<BasicEntry> arrayList = super.deleteEntries(pm, entries, safeDelete);
      group.performGroupDescriptors();
      group.save();
      return arrayList;
   }

   @Override
   protected void entryDoubleClicked(Object entry)
   {
      // Double-click does nothing for measurements
   }

   @Override
   public void rightClickOnSelected(MouseEvent e)
   {
      MeasurementPopup.showMeasurementsPopup(this, getSelectedEntries(), e);
   }

   /**
    * Copies the original folder into this group under copyName, then copies the backup folder too
    * when the original has one.
    */
   @Override
   protected Entry duplicateEntry(BreezeProgressManager parent, Object original, String copyName, boolean copyBackup, boolean showNewEntry)
   {
      Measurement orgMeasurement = (Measurement) original;
      File targetFolder = new File(group.getFolder(), copyName);
      FileHelper.copyFolder(parent, orgMeasurement.getFolder(), targetFolder);
      Measurement newMeasurement = new Measurement(targetFolder, group);
      File backupFolder = orgMeasurement.getBackupFolder();
      if (backupFolder.exists())
      {
         FileHelper.copyFolder(parent, backupFolder, newMeasurement.getBackupFolder());
      }
      return newMeasurement;
   }

   @Override
   public String getEntryName()
   {
      return "Measurement";
   }

   @Override
   public String getNextEntryName()
   {
      return group.nextMeasurementName();
   }

   /**
    * Applies changes to every selected entry, then refreshes the display of the selection.
    */
   public void applyChangesRealtime(BreezeProgress pm)
   {
      ApplyChanges.applyChanges(pm, getSelectedEntries());
      showSelectedEntry(false);
   }

   /**
    * Add and open are disabled. Duplicate is switched back on explicitly, because the base class
    * would otherwise derive it from canAddEntry and return false.
    */
   @Override
   protected boolean canAddEntry()
   {
      return false;
   }

   @Override
   protected boolean canOpenEntry()
   {
      return false;
   }

   @Override
   protected boolean canDuplicateEntry()
   {
      return true;
   }

   @Override
   public Group getGroup()
   {
      return group;
   }

   @Override
   public void backButtonClicked()
   {
      // Drops this group's cached data sets before leaving the page.
      DataSetCache.clear(group);
      super.backButtonClicked();
   }

   @Override
   public String getDuplicateIcon()
   {
      return "material/content_copy";
   }

   /**
    * When the base class reports an empty list, the list model is replaced by a one-item
    * placeholder list and that placeholder is selected. Returns false in every case, so the result
    * never signals emptiness.
    */
   @Override
   public boolean showEmptyPageIfNoItems()
   {
      if (super.showEmptyPageIfNoItems())
      {
         ArrayList emptyMeasurementList = EmptyMeasurement.getEmptyMeasurementList(group);
         setEntryListModel(emptyMeasurementList);
         selectEntry(emptyMeasurementList.getFirst());
      }

      return false;
   }

   @Override
   protected void entrySelected(Object entry)
   {
      super.entrySelected(entry);
      // Buttons are hidden while the placeholder is selected, since it is not a real measurement
      // to act on.
      buttonsPanel.setVisible(!(entry instanceof EmptyMeasurement));
   }

   /**
    * Placeholder for an otherwise empty list. It extends MeasurementWithoutIO, gets a fresh
    * RootSample, reports no data, is not grayed, and shows "No measurement" as both its text and
    * its name, with a classpath information image.
    */
   public static class EmptyMeasurement extends MeasurementWithoutIO
   {
      public EmptyMeasurement(Group parent)
      {
         super(parent);
         replaceRootSample(new RootSample());
      }

      @Override
      public boolean hasData()
      {
         return false;
      }

      @Override
      public boolean isGrayed()
      {
         return false;
      }

      @Override
      public String toString()
      {
         return "No measurement";
      }

      @Override
      public String getName()
      {
         return toString();
      }

      @Override
      public File getCustomImageFile()
      {
         return new ClasspathResourceFile("images/informationLarge.png");
      }

      /**
       * Returns a raw list holding one new placeholder for the group, ready to be set as the list
       * model.
       */
      public static ArrayList getEmptyMeasurementList(Group group)
      {
         ArrayList measurementArrayList = new ArrayList();
         measurementArrayList.add(new EmptyMeasurement(group));
         return measurementArrayList;
      }
   }
}
