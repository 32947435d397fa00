/*
 * A Swing panel that lists spectral references in a table. The user picks references, includes or
 * excludes them, recolors them and, when a grouping is in use, places them into named groups. Row
 * selection drives the spectral plot and the information panel: each selection change redraws the
 * chosen curves and their details. Every grouping edit passes through
 * showCopyReadOnlyGroupingAndChangeCurrentGrouping, which may swap the grouping field for an
 * editable copy before the edit runs. getResult hands back whichever grouping is current at the
 * end, and getIncluded reads the include flags set on the references.
 */
package se.telsatia.breeze.common.realtime.unmixing;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.ObjectUtils;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.realtime.descriptor.parameter.OptionParameter;
import se.telsatia.breeze.common.realtime.descriptor.spectralLibraries.GroupCatClass;
import se.telsatia.breeze.common.realtime.descriptor.usgs.groups.MicaGroups;
import se.telsatia.breeze.common.util.BreezeColor;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.average.BreezeSpectralPlot;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeActionListener;
import se.telsatia.breeze.frontend.common.swing.BreezeColorChooser;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeLabelField;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeSplitPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.swing.table.DefaultBreezeTableImpl;
import se.telsatia.breeze.frontend.common.swing.table.DynamicTableModel;
import se.telsatia.breeze.frontend.common.swing.table.editor.DefaultComponentCellEditor;
import se.telsatia.breeze.frontend.common.swing.table.renderer.BreezeTableCellRenderer;
import se.telsatia.breeze.frontend.main.record.edit.DuplicateStringContentValidator;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.plot.spectral.DataWrapper;
import se.telsatia.map.plot.spectral.SpectralPlot;

public class SelectMembersPanel extends AbstractBreezeCustomPanel
{

  /**
   * Owner of the dialogs opened by the grouping actions.
   */
  private final BreezeFrame            FRAME;
  /**
   * May be null; the grouping field and every group-related control depend on it being present.
   */
  private final SpectralLibraryGroupParameter spectralLibraryGroupParameter;
  /**
   * The full, unfiltered reference list; filtering only changes what the table shows, never this
   * list.
   */
  private final List<? extends Reference> REFERENCES;
  /**
   * Null when no group parameter was given. It is reassigned to an editable copy when the user
   * edits a read-only grouping, so the header and getResult always follow this field rather than
   * the parameter.
   */
  private GroupingUtils.Grouping grouping;
  private final BreezeTablePanel       TABLE;
  private final InformationPanel informationPanel;
  /**
   * Recorded on the grouping each time references are added to a group.
   */
  private final File endmemberFile;



  /**
   * Builds the table, plot, information panel and toolbar, and wires them together. It throws an
   * information message when the reference list is empty, so an instance always has at least one
   * row to show.
   */
  public SelectMembersPanel(BreezeFrame frame,
		                    List<? extends Reference> references,
		                    SpectralLibraryGroupParameter spectralLibraryGroupParameter,
		                    File endmemberFile)
  {
    FRAME = frame;
    REFERENCES = references;
    this.spectralLibraryGroupParameter = spectralLibraryGroupParameter;
    this.endmemberFile = endmemberFile;
    // The updated flag is cleared here, so it only turns true through showAddToGroupDialog
    // creating a new group while this panel is open.
    if(spectralLibraryGroupParameter != null){
      grouping = spectralLibraryGroupParameter.getGrouping();
      grouping.setUpdated(false);
    }



    informationPanel = new InformationPanel();
    setLayout(new BorderLayout());
    BreezeSplitPane mainPane = new BreezeSplitPane();
    BreezeSplitPane rightPane = new BreezeSplitPane(BreezeSplitPane.VERTICAL_SPLIT);
    TABLE = new BreezeTablePanel();
    TABLE.getScrollPane()
         .setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    // Only column 0 (the color class) can be edited; the name and group columns are display-only.
    TABLE.setRootModel(new DynamicTableModel(TABLE.getHeaderVec(), TABLE.getHeaderColor(), true)
    {
      @Override
      public boolean isCellEditable(int row, int column)
      {
        return column == 0;
      }
    });
    // The editor's change callback is empty; the plot refresh after a color change comes from the
    // tableCellEditor property listener below.
    TABLE.getTable().setDefaultRenderer(CatClass.class, new CatClassCellRenderer());
    TABLE.getTable().setDefaultEditor(CatClass.class, new CatClassCellEditor(() -> {
    }));

    // Group cells use the name-drawing renderer too, so they show the class color swatch plus the
    // group name.
    TABLE.getTable().setDefaultRenderer(MicaGroups.MicaCatClass.class, new MicaCatClassCellRenderer());
    TABLE.getTable().setDefaultRenderer(GroupCatClass.class, new MicaCatClassCellRenderer());
    TABLE.addRowHeader(50);
    // The check comes after the table is set up but before setTableList, which calls
    // REFERENCES.getFirst() and would fail on an empty list.
    if(REFERENCES.isEmpty()){
      throw new ErrorHandler.InformationMessageException("No spectrum available for selection");
    }
    BreezeSpectralPlot plot = new BreezeSpectralPlot(frame);
    plot.setYdesc("Reflectance");
    plot.setXdesc("Wavelength");
    setBackground(BreezeTheme.getInstance()
                             .getPanelBackground());
    ListSelectionModel smodel = TABLE.getTable()
                                     .getSelectionModel();
    smodel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    // Waiting for getValueIsAdjusting to be false avoids redrawing the plot on every intermediate
    // step of a mouse drag selection.
    smodel.addListSelectionListener(e -> {
      if (!e.getValueIsAdjusting())
      {
        updatePlot(TABLE, plot);
      }
    });
    // JTable fires tableCellEditor with the old editor as old value when editing stops or is
    // canceled, so a non-null old value means a color edit just finished and the curves must be
    // redrawn with the new color.
    TABLE.getTable()
          .addPropertyChangeListener(e -> {
            if ("tableCellEditor".equals(e.getPropertyName()) && e.getOldValue() != null)
            {
              updatePlot(TABLE, plot);
            }
          });
    TABLE.initTable(
                    new DefaultBreezeTableImpl()
                    {
                      // Builds one table row: the CatClass in column 0 and the Reference in column
                      // 1. When groups are shown, a third GroupCatClass cell is added; a reference
                      // in no group gets an empty-named placeholder, so every row has the same
                      // column count as the header.
                      @Override
                      public Vector<Object> createVOVector(Object vo){
                        Vector<Object> vec = new Vector<>();
                        Reference ref = ((Reference) vo);
                        CatClass catClass = ref
                                .getCatClass();
                          // Column 0 holds the CatClass, shown by CatClassCellRenderer and edited
                          // by CatClassCellEditor. Column 1 holds the Reference itself.
                          vec.add(catClass);
                        vec.add(ref);
                        if(showGroupColumn()){
                          GroupCatClass groupCatClass = new GroupCatClass(ref.getName(), catClass.getFactor(), grouping);
                          if(groupCatClass.getGroupClass() != null){
                              vec.add(groupCatClass);
                          } else {
                              vec.add(new GroupCatClass("",null, grouping));
                          }
                        }
                        return vec;
                      }
                      @Override
                      public List<Object> getTableHeader(List vec){
                        if(showGroupColumn()){
                          return Arrays.asList("", "Name", grouping.getGroupingName());
                        }else{
                          return Arrays.asList("", "Name");
                        }
                      }

                      @Override
                      public int[] getColumnWidth(){
                        if(showGroupColumn()){
                          return new int[]{10, 45, 45};
                        }else{
                          return new int[]{15, 85};
                        }
                      }
                    },
                    null,
                    false);
    TABLE.addIntervalListener(new int[]{1}, () -> {});
    // Fills the table with every reference and passes the first one alongside the list.
    TABLE.setTableList(REFERENCES, REFERENCES.getFirst());
    TABLE.setRowHeight(30);
    // With the group column the preferred width is 600 and the minimum 300; without it, 400 and
    // 200.
    int minWidth = 400;
    if(showGroupColumn()){
        minWidth += 200;
    }
    TABLE.setMinimumSize(new Dimension(minWidth/2, 0));
    TABLE.setPreferredSize(new Dimension(minWidth, 0));
    TABLE.getTable().addMouseListener(new MouseAdapter()
    {
      @Override
      public void mousePressed(MouseEvent event)
      {
        // Right-click opens a context menu whose actions all work on the current multi-row
        // selection.
        if (SwingUtilities.isRightMouseButton(event))
        {
          BreezeContextMenu menu = new BreezeContextMenu(frame, Color.red);
          menu.addTitle("Choose color for selected rows");
          BreezeColorChooser chooser = new BreezeColorChooser(false);
          // The chooser starts at the color of the selected reference, but the chosen color is
          // applied to every selected reference.
          if(TABLE.getSelectedVO() instanceof Reference ref){
            chooser.setSelectedItem(ref.getColor());
          }
          chooser.addActionListener(prev -> {
            for (Reference mr : (List<Reference>) TABLE.getSelectedValues())
            {
              mr.setColor(chooser.getSelectedColor(), true);
              TABLE.updateTable();
            }
            menu.close();
          });
          chooser.requestFocus();
          menu.addComponent(chooser);
          menu.addSeparator();
          // Group and Ungroup are offered only when a grouping is active, which keeps addToGroup
          // and unGroup from running with a null or empty grouping.
          if(showGroupColumn()) {
            menu.addButtonCloseClick("Group", SelectMembersPanel.this::addToGroup);
            menu.addButtonCloseClick("Ungroup", SelectMembersPanel.this::unGroup);
            menu.addSeparator();
          }
          menu.addButtonCloseClick("Include Only", () -> setIncluded(TABLE, true, true));
          menu.addButtonCloseClick("Include", () -> setIncluded(TABLE, true, false));
          menu.addButtonCloseClick("Exclude", () -> setIncluded(TABLE, false, false));
          // The menu is added to the frame and positioned only when resize() reports true.
          if (menu.resize())
          {
            frame.addPage(menu);
            menu.setPositionLater(event);
          }
        }
      }
    });
    mainPane.setLeftComponent(TABLE);
    mainPane.setRightComponent(rightPane);
    rightPane.setTopComponent(plot);
    rightPane.setBottomComponent(new BreezeScrollPane(informationPanel));
    rightPane.setResizeWeight(0.8d);
    rightPane.setOneTouchExpandable(true);
    add(mainPane, BorderLayout.CENTER);
    JPanel tool = new JPanel(new FlowLayout(FlowLayout.LEFT, 20, 5));
    tool.setOpaque(false);

    tool.add(EntryMainHelper.createButton("Include Only",
                                          "explore/add_box",
                                          () -> setIncluded(TABLE, true, true)));

    tool.add(new BreezeSeparator(1, 4, 60));
    tool.add(EntryMainHelper.createButton("Include",
                                          "explore/library_add",
                                          () -> setIncluded(TABLE, true, false)));
    tool.add(EntryMainHelper.createButton("Exclude",
                                          "explore/disabled_by_default",
                                          () -> setIncluded(TABLE, false, false)));
    tool.add(new BreezeSeparator(1, 4, 60));
    tool.add(EntryMainHelper.createButton("Select all",
                                          "explore/done_all",
                                          () -> TABLE.getTable()
                                                     .selectAll()));
    tool.add(EntryMainHelper.createButton("Deselect all",
                                          "explore/remove_done",
                                          () -> TABLE.getTable()
                                                     .clearSelection()));
    tool.add(new BreezeSeparator(1, 4, 60));
    if(showGroupColumn()) {
      tool.add(EntryMainHelper.createButton("Group",
              "tab_group",
              this::addToGroup));
      tool.add(EntryMainHelper.createButton("Ungroup",
              "ungroup",
              this::unGroup));
      tool.add(new BreezeSeparator(1, 4, 60));
    }
    // The filter runs both from the input field's action and on every key release, so the table
    // narrows while the user types.
    final BreezeInputField filterInput = new BreezeInputField("Filter",
                                                              "",
                                                              "",
                                                              event -> filter(REFERENCES,
                                                                              event.getText()),
                                                              BreezeInputFieldHelper.Format.TwoRows);
    final BreezeTextField textInput = filterInput.getTextField();
    textInput.setCheckTextChanged(false);
    textInput.addKeyListener(new KeyAdapter()
    {
      @Override
      public void keyReleased(KeyEvent e)
      {
          filter(REFERENCES, filterInput.getValue());
      }
    });
    Dimension textFieldSize = new Dimension(200, 25);
    textInput.setMinimumSize(textFieldSize);
    textInput.setPreferredSize(textFieldSize);
    tool.add(filterInput);
    add(tool, BorderLayout.NORTH);
    BreezeFrame.setRelativeSize(this, 0.8);

  }


    /**
     * Shows the filtered references. An empty result passes null as the second argument, because
     * getFirst on an empty list would throw NoSuchElementException.
     */
    private void filter(List<? extends Reference> references, String filterString)
    {
        List<? extends Reference> list = doFilter(references, filterString);
        TABLE.setTableList(list, !list.isEmpty() ? list.getFirst() : null);
    }

    /**
     * Matches the filter against each name after lower-casing and passing both through
     * StringHelper.removeSpace, so the match ignores case. For example, filter "KAO" becomes "kao"
     * and matches a name that lower-cases to "kaolinite". An empty filter returns the given list
     * itself.
     */
    private List<? extends Reference> doFilter(List<? extends Reference> list, String filterString)
    {
        if (filterString.isEmpty())
        {
            return list;
        }
        ArrayList<Reference> out = new ArrayList<>();
        filterString = StringHelper.removeSpace(filterString.toLowerCase());
        for (Reference ref : list)
        {
            String name = StringHelper.removeSpace(ref.getName()).toLowerCase();
            if (name.contains(filterString))
            {
                out.add(ref);
            } else {
                // When groups are shown, a reference whose name does not match is still kept if
                // the grouping places it in any group; the lambda's parameter is that group, not
                // the grouping field.
                if(showGroupColumn()){
                    grouping.getGroupFromEndMember(ref.getName())
                            .ifPresent(grouping -> out.add(ref));
                }
            }
        }
        return out;
    }
  
  /**
   * Rebuilds the plot from the current selection, one curve per selected reference, in selection
   * order, and refreshes the information panel with the same list. An empty selection clears the
   * plot.
   */
  private void updatePlot(BreezeTablePanel table, SpectralPlot plot)
  {
    ArrayList<DataWrapper> list = new ArrayList<>();
    List<Reference> selected = table.getSelectedValues();
    for (Reference ref : selected)
    {
      float[] data = ref.getMatrix().data;
      DataWrapper w = new DataWrapper(ref.getWavelength(), data, ref.getName())
      {
        // A sample whose reflectance is exactly 0 is reported as missing, so the plot treats it as
        // a gap rather than a point at zero.
        @Override
        public boolean isMissing(int j)
        {
          return data[j] == 0;
        }
      };
      w.setColor(ref.getColor());
      w.setStroke(new BasicStroke(2f,
                                    BasicStroke.CAP_ROUND,
                                    BasicStroke.JOIN_MITER,
                                    10f));
      list.add(w);
    }
    // The information panel gets the same selected list that produced the curves.
    informationPanel.set(selected);
    plot.setData(list);
  }

  /**
   * Adds the selected references to a group chosen in a dialog. A grouping that reports isNone is
   * rejected with an information message before any dialog opens.
   */
  private void addToGroup()
  {
    if(grouping.isNone()){
        throw new ErrorHandler.InformationMessageException("Please select a group");
    }
    showCopyReadOnlyGroupingAndChangeCurrentGrouping(this::showAddToGroupDialog);
  }

  /**
   * Removes each selected reference from whichever group currently holds it; a reference in no
   * group is skipped. The edit runs on the copy when the grouping was read-only.
   */
  private void unGroup()
  {
    showCopyReadOnlyGroupingAndChangeCurrentGrouping(grouping -> {
        for (Reference mr : (List<Reference>) TABLE.getSelectedValues()) {
            String endmember = mr.getName();
            grouping.getGroupFromEndMember(endmember)
                    .ifPresent(group -> group.removeElement(endmember));
        }
        TABLE.updateTable();
        TABLE.repaint();
    });
  }

  /**
   * Runs the given edit on a grouping that may be changed. A writable grouping is passed straight
   * through. A read-only one is first copied under a name the user enters, and the edit runs on
   * that copy.
   */
  private void showCopyReadOnlyGroupingAndChangeCurrentGrouping(Consumer<GroupingUtils.Grouping> consumerWhenGroupingSettled){

    // In the read-only case, both the swap and the edit happen inside the dialog's action
    // listener, not at the time of this call.
    if(grouping.isReadOnly()){
        BreezeActionListener actionListener = new BreezeActionListener() {
            @Override
            public void actionPerformed(BreezeActionEvent evt) {
                // The copy gets a new id and source file, so edits never touch the read-only
                // original.
                GroupingUtils.Grouping copy = grouping.copyWithNewIdAndSourceFile();
                copy.setGroupingName(evt.getInputText());
                // change the current grouping to the copy
                grouping = copy;

                // The header rebuild must follow the field swap, because the group column's header
                // text comes from grouping.getGroupingName().
                TABLE.updateHeaderVec();
                TABLE.updateTableHeaders();

                // The consumer receives the copy, which by now is also the field; AddToGroupDialog
                // relies on these being the same object.
                consumerWhenGroupingSettled.accept(copy);
            }
        };
        var config = AbstractBreezeDialog.MessageType.INPUT_OPTION.createConfig()
                .setColor(BreezeType.Project
                        .getColor())
                .setTitle("Enter new groupings name")
                .setText("The selected grouping is read-only - enter a new name for the copy of this grouping")
                .setInputObject(grouping.getGroupingName() + " (copy)")
                .setActionListener(actionListener);
        BreezeOptionDialog.showDialog(FRAME, config);
    } else {
        consumerWhenGroupingSettled.accept(grouping);
    }
  }

  /**
   * The parameter shadows the field, but showCopyReadOnlyGroupingAndChangeCurrentGrouping always
   * passes the object the field currently holds.
   */
  private void showAddToGroupDialog(GroupingUtils.Grouping grouping) {
    AddToGroupDialog customPanel = new AddToGroupDialog(grouping);
    var config = AbstractBreezeDialog.MessageType.POPUP_OPTION.createConfig()
            .setColor(BreezeType.Project.getColor())
            .setTitle("Add to group (" + grouping.getGroupingName() + ")")
            .setCustomPanel(customPanel)
            .setActionListener(e -> {
              // The result is either a new empty group or an existing group looked up by name.
              GroupingUtils.Group group = customPanel.getResult();
              for (Reference mr : (List<Reference>) TABLE.getSelectedValues())
              {
                String endmember = mr.getName();
                // Each reference is first removed from its old group and then added to the chosen
                // group, so adding moves it between groups. Moving a reference into the group it
                // is already in first removes it and then adds it back.
                grouping.getGroupFromEndMember(endmember)
                        .ifPresent(oldGroup -> oldGroup.removeElement(endmember));
                group.getElements().add(endmember);
              }
              // A new group is attached to the grouping only after the elements are filled, and
              // only a new group marks the grouping as updated.
              if(customPanel.isNewGroup()){
                grouping.addGroup(group);
                grouping.setUpdated(true);
              }
              // The endmember file is recorded for both new and existing groups.
              grouping.addEndMemberFile(endmemberFile);

              TABLE.updateTable();
              TABLE.repaint();

            });

    BreezeOptionDialog.showDialog(FRAME, config);
  }

  /**
   * Dialog body for picking an existing group or creating a new one with a name and color.
   * getResult and isNewGroup read the combo box selection when the dialog is confirmed.
   */
  private class AddToGroupDialog extends DefaultBreezeCustomPanel{
    private final BreezeInputField nameInputField = new BreezeInputField("Enter new group name:", "", " ");
    private final BreezeComboBoxInputField<AddToGroupDialog.boxOptions> existingGroupsBox;
    private final BreezeColorChooser colorChooser = new BreezeColorChooser(true);

    public AddToGroupDialog(GroupingUtils.Grouping grouping)
    {
      setLayout(new GridBagLayout());

      existingGroupsBox = new BreezeComboBoxInputField<>("Select group", " ", BreezeInputFieldHelper.Format.TwoRows);
      // The first entry is the "add new" choice, so that is what the combo box shows when it
      // opens, followed by one entry per existing group name.
      existingGroupsBox.addItem(new AddToGroupDialog.boxOptions("-- Add new group --", true));
      existingGroupsBox.addSeparator();

      if (ObjectUtils.isNotEmpty(grouping.getGroups()))
      {
          for (GroupingUtils.Group group : grouping.getGroups()) {
              existingGroupsBox.addItem(new AddToGroupDialog.boxOptions(group.getGroupName(), false));
          }
      }

        // The name field and color chooser are used only for a new group, so they are hidden while
        // an existing group is selected.
        existingGroupsBox.setChangedListener(e -> {
        nameInputField.setVisible(existingGroupsBox.getSelectedItem().isAddNew);
        colorChooser.setVisible(existingGroupsBox.getSelectedItem().isAddNew);
      });
      add(existingGroupsBox, GridBagHelper.create(getComponentCount(), new Insets(48, 24, 0, 24)));
      add(nameInputField, GridBagHelper.create(getComponentCount(), new Insets(48, 24, 0, 24)));

      nameInputField.getTextField().setName("input");
      // The new group name is validated against the names already present in the grouping.
      nameInputField.addValidator(new DuplicateStringContentValidator(grouping.getGroupNames()));

      // The default color is generated from the current group count, with a null group list
      // counted as 0; with three groups, generateColor(3) is used.
      colorChooser.setSelectedItem(RtPerfectSpread.generateColor(Optional.ofNullable(grouping.getGroups()).orElse(Collections.emptyList()).size()));
      colorChooser.setMinimumSize(new Dimension(120, 30));
      colorChooser.setPreferredSize(new Dimension(120, 30));
      add(colorChooser, GridBagHelper.createLeft(getComponentCount(), new Insets(12, 24, 0, 24)));
      addEndBlock();
    }

    @Override
    public void onShow()
    {
      // Focus is requested on a later event cycle, after the dialog is displayed, so the name
      // field can receive it and select its text.
      SwingUtilities.invokeLater(nameInputField::requestFocusAndSelectAll);
    }

    /**
     * Reads the outer panel's grouping field, not the constructor argument. For an existing group,
     * a name that no longer resolves makes orElseThrow raise NoSuchElementException.
     */
    @Override
    public GroupingUtils.Group getResult()
    {
        if(existingGroupsBox.getSelectedItem().isAddNew)
        {
            return new GroupingUtils.Group(
                    nameInputField.getValue(),
                    BreezeColor.colorToHex(getColor()),
                    new ArrayList<>(),
                    grouping);
        }
        GroupingUtils.Group group = grouping.getGroupFromGroupName(existingGroupsBox.getSelectedItem().DisplayName).orElseThrow();
        return group;
    }
    /**
     * toString returns the display name, so the combo box shows plain group names.
     */
    private record boxOptions(String DisplayName, boolean isAddNew)
    {
      @Override
      public String toString()
      {
        return DisplayName;
      }

    }

    public boolean isNewGroup()
    {
      return existingGroupsBox.getSelectedItem().isAddNew;
    }

    public Color getColor(){
      return colorChooser.getSelectedColor();
    }
  }

  /**
   * Sets the include flag on the selected references. With includeOnly, every reference, including
   * those hidden by the filter, is first set to the opposite flag. For example, Include Only
   * (true, true) excludes all, then includes the selection. Exclude (false, false) only clears the
   * selected rows.
   */
  private void setIncluded(BreezeTablePanel table, boolean included, boolean includeOnly)
  {
    // The flags live on the references themselves, so a repaint is enough to show the change.
    if (includeOnly)
    {
      for (Reference r : REFERENCES)
      {
        r.setIncluded(!included);
      }
    }
    for (Reference ref : (List<Reference>) table.getSelectedValues())
    {
      ref.setIncluded(included);
    }
    table.repaint();
  }
  
  /**
   * Reads every reference, so included references hidden by the filter are kept as well.
   */
  public List<Reference> getIncluded()
  {
    ArrayList<Reference> list = new ArrayList<>();
    for (Reference ref : REFERENCES)
    {
      if (ref.isIncluded())
      {
        list.add(ref);
      }
    }
    return list;
  }
  
  @Override
  public boolean usePreferredSize()
  {
    return true;
  }
  
  /**
   * Returns the grouping field, which is null without a group parameter and may be the renamed
   * copy created during editing.
   */
  @Override
  public Object getResult()
  {
    return grouping;
  }

  /**
   * Shows details for the current selection in an inner grid, which is rebuilt on every set call.
   */
  private class InformationPanel extends JPanel
  {
    private final JPanel panel = new JPanel(new GridBagLayout());
    
    public InformationPanel()
    {
      super(new GridBagLayout());
      Color bg = BreezeTheme.getInstance().getPanelBackground();
      setBackground(bg);
      panel.setBackground(bg);
      add(new BreezeLabel("Information"), GridBagHelper.create(0, new Insets(6, 6, 0, 6)));
      add(panel, GridBagHelper.createLast(1, new Insets(0, 0, 0, 0)));
    }
    
    /**
     * A single selection shows its name, its group when groups are shown, and each information
     * entry. Several selections show numbered names only, starting at "Name 1". An empty list
     * shows nothing but the closing filler.
     */
    public void set(List list)
    {
      panel.removeAll();
      if (list.size() == 1)
      {
        Reference mr = (Reference) list.getFirst();
        panel.add(new BreezeLabelField("Name", 100, mr.getName(), 0),
                  GridBagHelper.create(panel.getComponentCount(), new Insets(12, 12, 0, 12)));
          // Here the lambda's grouping parameter is the reference's group; its group name is
          // shown.
          if(showGroupColumn()){
            grouping.getGroupFromEndMember(mr.getName())
                    .ifPresent(grouping -> panel.add(new BreezeLabelField("Group", 100, grouping.getGroupName(), 0),
                            GridBagHelper.create(panel.getComponentCount(), new Insets(12, 12, 0, 12))));
          }
        for (Map.Entry<String, String> entry : mr.getInformation()
                                                 .getList())
        {
          panel.add(new BreezeLabelField(entry.getKey(), 100, entry.getValue(), 0),
                    GridBagHelper.create(panel.getComponentCount(), new Insets(12, 12, 0, 12)));
        }
      }
      else if (list.size() > 1)
      {
        for (int i = 0; i < list.size(); i++)
        {
          Reference mr = (Reference) list.get(i);
          panel.add(new BreezeLabelField("Name " + (i + 1), 100, mr.getName(), 0),
                    GridBagHelper.create(panel.getComponentCount(), new Insets(12, 12, 0, 12)));
        }
      }
      // A blank label is added last through createLast after the rows; revalidate is needed
      // because components were added and removed.
      panel.add(new BreezeLabel(""), GridBagHelper.createLast(panel.getComponentCount(), new Insets(0, 0, 0, 0)));
      revalidate();
      repaint();
    }
    
  }

  /**
   * True only for a non-null option whose index is not 2.
   */
  public boolean showGroupColumn(OptionParameter.Option selectedOption){
    return selectedOption != null && selectedOption.getIndex() != 2;
  }
    /**
     * True only when a group parameter was given and the current grouping is not isNone; most
     * group-related UI is decided by this check.
     */
    private boolean showGroupColumn(){
        return spectralLibraryGroupParameter != null && !grouping.isNone();
    }

  /**
   * Draws the row's class color swatch with a small downward triangle that marks the cell as a
   * drop-down editor.
   */
  public static class CatClassCellRenderer extends BreezeTableCellRenderer
  {
    private CatClass catClass = null;

    @Override
    public Component getTableCellRendererComponent(JTable jtable, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      // The renderer instance is shared by all cells, so a value that is not a CatClass leaves the
      // swatch of the last rendered cell.
      if(value instanceof CatClass)
        catClass = (CatClass) value;
      // An empty string is passed as text so the label draws no text over the swatch.
      return super.getTableCellRendererComponent(jtable, "", isSelected, hasFocus, row, column);
    }

    @Override
    protected void paintComponent(Graphics g) {
      Graphics2D g2d = (Graphics2D) g;
      g2d.setColor(this.getBackground());
      int w = this.getWidth();
      int h = this.getHeight();
      g2d.fillRect(0, 0, w, h);
      CatClass.render(g, catClass, 100, h, 7);
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
              RenderingHints.VALUE_ANTIALIAS_ON);
      // The triangle is a third of the row height and sits near the bottom-right corner. With the
      // 30-pixel rows set above, s is 10, the origin moves to (w-20, 10), and the points (0,0),
      // (10,0) and (5,10) form a 10-pixel arrow.
      int s = h/3;
      AffineTransform at = g2d.getTransform();
      g2d.translate(w-s*2, h-s*2);
      g2d.setColor(BreezeTheme.getInstance().getLabelForegroundMoreDifuse());
      GeneralPath tri = new GeneralPath();
      tri.moveTo(0,0);
      tri.lineTo(s,0);
      tri.lineTo(s/2f,s);
      tri.closePath();
      g2d.fill(tri);
      g2d.setTransform(at);
      // The original transform is restored before the UI paints the label, so the label is drawn
      // at its normal position.
      getUI().paint(g2d, this);
    }
  }

  /**
   * Like CatClassCellRenderer, but it draws the class name as label text over the swatch and shows
   * no drop-down arrow.
   */
  public static class MicaCatClassCellRenderer extends BreezeTableCellRenderer
  {
    private CatClass catClass = null;

    @Override
    public Component getTableCellRendererComponent(JTable jtable, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      if(value instanceof CatClass)
        catClass = (CatClass) value;
      // The text comes from the stored catClass, so a cell value that is not a CatClass shows the
      // previous cell's name.
      return super.getTableCellRendererComponent(jtable, catClass.getName(), isSelected, hasFocus, row, column);
    }

    @Override
    protected void paintComponent(Graphics g) {
      Graphics2D g2d = (Graphics2D) g;
      g2d.setColor(this.getBackground());
      int w = this.getWidth();
      int h = this.getHeight();
      g2d.fillRect(0, 0, w, h);
      CatClass.render(g, catClass, 100, h, 7);
      getUI().paint(g2d, this);
    }
  }

  /**
   * List renderer that paints a CatClass swatch over the standard combo-box cell.
   */
  public static class CatClassListCellRenderer extends BreezeComboBox.ComboBoxListCellRenderer
  {
    private CatClass catClass;

    public CatClassListCellRenderer()
    {
      super(5, 40);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
      // The cast assumes every list value is a CatClass.
      catClass = (CatClass) value;
      return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }

    @Override
    protected String getToolTip(Object value)
    {
      return null;
    }

    /**
     * The swatch is painted after super.paint, so it lies on top of the default rendering; its
     * last argument is a quarter of the cell height, 10 for a 40-pixel cell.
     */
    @Override
    public void paint(Graphics g)
    {
      super.paint(g);
      int s = (int) (getHeight() / 4d);
      CatClass.render(g, catClass, getWidth(), getHeight(), s);
    }
  }

  /**
   * Edits a CatClass color with a color chooser that opens as soon as the cell is clicked.
   */
  public static class CatClassCellEditor extends DefaultComponentCellEditor
  {
    private final BreezeColorChooser comboBox = new BreezeColorChooser(false);
    private CatClass catClass;

    public CatClassCellEditor(CatClassCellListener listener)
    {
      // Picking a color writes it into the CatClass being edited, notifies the listener, and then
      // stops editing. Stopping editing fires the table's tableCellEditor change that the panel
      // uses to refresh the plot.
      comboBox.addActionListener(al -> {
        catClass.setColor(comboBox.getSelectedColor());
        listener.onChanged();
        stopCellEditing();
      });
      // A single click starts editing instead of the default double click.
      setClickCountToStart(1);
    }

    /**
     * Selects the edited row alone, so the edit also updates the plot selection, then loads the
     * current color into the chooser.
     */
    @Override
    public final Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
      table.getSelectionModel()
           .setSelectionInterval(row, row);
      catClass = (CatClass) value;
      comboBox.setSelectedItem(catClass.getColor());
      // The popup is opened on a later event cycle, after the editor component has been placed in
      // the table.
      SwingUtilities.invokeLater(comboBox::togglePopup);
      return super.getTableCellEditorComponent(table, comboBox, isSelected, row, column);
    }

    public interface CatClassCellListener
    {
      void onChanged();

    }
  }
}
