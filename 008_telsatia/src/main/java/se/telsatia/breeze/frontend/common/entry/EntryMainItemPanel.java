/*
 * Base panel for entry lists whose items can be opened, duplicated and deleted. It adds a buttons
 * column under the list and Delete and Shift+Delete shortcuts. Both shortcuts and outside callers
 * go through entryDeleteClicked, which confirms with the user and then runs deleteEntries inside a
 * cancellable progress dialog. Subclasses change behaviour through hook methods. canAddEntry also
 * decides duplicating and opening unless those are overridden, createOpenPanel and duplicateEntry
 * supply per-type work, and getDependantMessageBeforeDelete can replace the standard confirmation
 * with a custom panel.
 */
package se.telsatia.breeze.frontend.common.entry;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import se.telsatia.breeze.common.entry.BasicEntry;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.ObjectWithChildrenAndParent;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.ArrayTreeModel;
import se.telsatia.breeze.frontend.common.swing.BreezeActionListener;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.util.UserFriendlyString;

public abstract class EntryMainItemPanel extends EntryMainPanel
{
   /**
    * Created before the constructor body runs, because field initialisers execute right after the
    * super call; the body then places it in the left panel at grid row index 4, below the list.
    */
   public final EntryButtonsPanel buttonsPanel = new EntryButtonsPanel(this);

   public EntryMainItemPanel(final BreezeFrame parent, BreezeType pageType, final String labelName, final boolean labelRemovable, boolean addButtons)
   {
      super(parent, pageType, labelName, labelRemovable, addButtons);

      // The top-right panel is pinned to a height of 45 and then hidden.
      topRightPanel.setMinimumSize(new Dimension(0, 45));
      topRightPanel.setPreferredSize(new Dimension(0, 45));
      topRightPanel.setMaximumSize(new Dimension(0, 45));
      topRightPanel.setVisible(false);
      // Buttons show only when the caller asked for them; the same flag is also passed to the
      // superclass.
      buttonsPanel.setVisible(addButtons);
      buttonsPanel.setMinimumSize(new Dimension(178, 65));
      buttonsPanel.setPreferredSize(new Dimension(178, 65));
      GridBagConstraints gbc_buttonsPanel = new GridBagConstraints();
      gbc_buttonsPanel.gridy = 4;
      gbc_buttonsPanel.fill = GridBagConstraints.BOTH;
      leftPanel.add(buttonsPanel, gbc_buttonsPanel);

      // Plain Delete asks for a recoverable delete (safeDelete true) and Shift+Delete for a
      // permanent one. Both act on the whole current selection, because entryDeleteClicked reads
      // getSelectedEntries itself and uses the passed entry only to reject the root and to pick
      // the wording.
      EntryMainHelper.registerKeyAction(getEntryList(), KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), new AbstractAction()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            entryDeleteClicked(getSelectedEntry());
         }
      });

      EntryMainHelper.registerKeyAction(getEntryList(), KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_DOWN_MASK), new AbstractAction()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            entryDeleteClicked(getSelectedEntry(), false);
         }
      });
   }

   @Override
   protected Component CreateTitlePanel(String title)
   {
      return new EntryTitlePanel(this, title);
   }

   /**
    * Default allows adding. canDuplicateEntry and canOpenEntry mirror this value, so a subclass
    * returning false here also disables those two unless it overrides them separately.
    */
   protected boolean canAddEntry()
   {
      return true;
   }

   protected boolean canDuplicateEntry()
   {
      return canAddEntry();
   }

   protected boolean canOpenEntry()
   {
      return canAddEntry();
   }

   @Override
   public void addLeft2Button(JComponent buttonLeft2)
   {
      buttonsPanel.addLeft2Button(buttonLeft2);
   }

   public void addLeftButton(JComponent buttonLeft)
   {
      buttonsPanel.addLeftButton(buttonLeft);
   }

   protected void setRemovedEnabled(boolean enabled)
   {
      buttonsPanel.setRemovedEnabled(enabled);
   }

   /**
    * Public wrapper around the protected createOpenPanel hook; with the default hook it returns
    * null.
    */
   public BreezeMainPanel createOpenPanelPublic(BreezeProgress progress, Object entry)
   {
      return createOpenPanel(progress, entry);
   }

   protected BreezeMainPanel createOpenPanel(BreezeProgress progress, Object entry)
   {
      return null;
   }

   protected void openButtonClicked(Object entry)
   {
   }

   @Override
   protected void entryDoubleClicked(Object entry)
   {
      openButtonClicked(entry);
   }

   /**
    * Subclasses that allow duplication must override this; the default throws.
    */
   protected Entry duplicateEntry(BreezeProgressManager parent, Object original, String copyName, boolean copyBackup, boolean showNewEntry)
   {
      throw new RuntimeException("Duplicate not supported");
   }

   protected void createLocal()
   {
   }

   /**
    * Convenience form that always requests a safe, non-permanent delete.
    */
   public final void entryDeleteClicked(Object entry)
   {
      entryDeleteClicked(entry, true);
   }

   /**
    * Throws NoEntrySelectedException when nothing is selected or the clicked item is the list's
    * RootList. Otherwise it joins all selected names with ", " and sums their child counts. It
    * then shows either the first custom delete panel a subclass supplies, whose delete method does
    * the work, or a generated Yes/No confirmation whose Yes starts deleteEntries.
    */
   public void entryDeleteClicked(Object entry, final boolean safeDelete)
   {
      final List entries = getSelectedEntries();

      if (entries.isEmpty() || entry instanceof ArrayTreeModel.RootList)
      {
         throw new NoEntrySelectedException(getEntryName());
      }

      String names = "";
      int childCount = 0;
      for (Object object : entries)
      {
         if (!names.isEmpty())
         {
            names += ", ";
         }
         names += object.toString();

         if (object instanceof ObjectWithChildrenAndParent)
         {
            childCount += ((ObjectWithChildrenAndParent) object).getChildCount();
         }
      }

      final String title = safeDelete ? "Confirm delete" : "Confirm permanent delete";
      String progressTitle = safeDelete ? "Deleting..." : "Permanently deleting...";

      // Only the first non-null panel in selection order is used; when present it replaces both
      // the generated text and the generated delete path.
      final DeleteEntryCustomPanel customPanel = getFirstDependantMessageBeforeDelete(entries);
      if (customPanel != null)
      {
         BreezeActionListener onOptionsSelected = e -> customPanel.delete(EntryMainItemPanel.this, safeDelete);
         BreezeOptionDialog.showDialog(getFrame(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig().setColor(getPageType().getColor())
            .setTitle(title).setOkButtonText("Yes").setCancelButtonText("No").setIcon("material/delete").setCustomPanel(customPanel)
            .setActionListener(onOptionsSelected));
      }
      else
      {
         String customTitle = title;
         String entryName = new UserFriendlyString(names).getFirst(200);
         String subType = "";
         String subChildName = "";
         // Wording depends on the type of the clicked entry only. Example: clicking a Group while
         // groups "A" and "B" with 3 and 2 children are selected gives the title "Confirm delete -
         // Group" and the text: You are about to delete group "A, B" and 5 measurements. Any other
         // type gets no type word and "sample(s)" as the child label.
         switch (entry)
         {
            case Workflow workflow ->
            {
               customTitle += " - Project";
               subType = "project ";
               subChildName = childCount == 1 ? "group" : "groups";
            }
            case Group group ->
            {
               customTitle += " - Group";
               subType = "group ";
               subChildName = childCount == 1 ? "measurement" : "measurements";
            }
            case Analyse analyse ->
            {
               customTitle += " - Analyse";
               subType = "analyse ";
               subChildName = childCount == 1 ? "model" : "models";
            }
            default -> subChildName = "sample(s)";
         }
         // The child clause is dropped when the count is zero.
         String childStr = (childCount > 0 ? (" and " + childCount + " " + subChildName) : "");
         String additonalTxt = safeDelete ? ".\n\nAre you sure you want to continue?" : ".\n\nThis action cannot be undone. Are you sure you want to permanently delete this item?";
         final StringBuilder txt = new StringBuilder("You are about to ").append(safeDelete ? "delete " : "permanently delete ").append(subType)
            .append("\"").append(entryName).append("\"").append(childStr).append(additonalTxt);

         BreezeActionListener onOptionsSelected = e ->
         {
            BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction()
            {
               @Override
               public void runAction() throws Exception
               {
                  // Runs inside the progress action so the user can cancel; entries already
                  // processed stay deleted, and the returned list holds only those whose delete
                  // failed.
                  ArrayList<BasicEntry> removeReports = deleteEntries(getProgressManager(), entries, safeDelete);

                  // Selection is cleared so the list no longer points at removed items, then the
                  // empty-page check runs on the shrunken list.
                  getEntryList().setSelectedValue(null);
                  showEmptyPageIfNoItems();

                  // All failed entries are reported together in one error dialog, with their names
                  // joined by commas.
                  if (!removeReports.isEmpty())
                  {
                     String itemNames = "";
                     for (Object object : removeReports)
                     {
                        if (!itemNames.isEmpty())
                        {
                           itemNames += ", ";
                        }
                        itemNames += object.toString();
                     }

                     BreezeOptionDialog.showDialog(EntryMainItemPanel.this, AbstractBreezeDialog.MessageType.ERROR_OPTION.createConfig()
                        .setColor(getPageType().getColor())
                        .setTitle("Cannot delete").setText("Could not delete item \"" + itemNames + "\""));
                  }
               }
            }, progressTitle);
         };

         BreezeOptionDialog.showDialog(this, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig().setTitle(customTitle).setColor(getPageType().getColor())
            .setText(txt.toString()).setOkButtonText("Yes").setCancelButtonText("No").setIcon("material/delete")
            .setActionListener(onOptionsSelected));
      }
   }

   /**
    * The progress maximum equals the entry count, and it advances once per entry, including
    * non-BasicEntry items, which are left untouched. The loop stops early when progress is
    * aborted. A Sample is only removed from the list, without calling delete, and counts as
    * removed. Any other BasicEntry leaves the list only when delete(safeDelete) returns true;
    * otherwise it goes into the returned failure list.
    */
   protected ArrayList<BasicEntry> deleteEntries(BreezeProgress pm, List entries, boolean safeDelete)
   {
      final ArrayList<BasicEntry> removeReports = new ArrayList<>();
      pm.setMaximumAndReset(entries.size());
      for (Object object : entries)
      {
         if (pm.isAborted())
         {
            break;
         }

         boolean removed = true;
         if (object instanceof BasicEntry basicEntry)
         {
            if (object instanceof Sample)
            {
               getEntryList().removeItem(object);
            }
            else
            {
               removed = basicEntry.delete(safeDelete);
               if (removed)
               {
                  getEntryList().removeItem(object);
               }
            }
            if (!removed)
            {
               removeReports.add(basicEntry);
            }
         }
         pm.incStep();
      }
      return removeReports;
   }

   private DeleteEntryCustomPanel getFirstDependantMessageBeforeDelete(List entries)
   {
      DeleteEntryCustomPanel first = null;
      for (Object object : entries)
      {
         DeleteEntryCustomPanel customPanel = getDependantMessageBeforeDelete(object);
         if (customPanel != null)
         {
            first = customPanel;
            break;
         }
      }
      return first;
   }

   /**
    * Hook returning null by default; a non-null panel for any selected entry switches
    * entryDeleteClicked to the custom-panel confirmation.
    */
   protected DeleteEntryCustomPanel getDependantMessageBeforeDelete(Object object)
   {
      return null;
   }

   public String getDuplicateIcon()
   {
      return "material/folder_copy";
   }
}
