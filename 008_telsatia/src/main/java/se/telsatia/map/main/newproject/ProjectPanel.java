/*
 * A wizard page listing selectable items of one kind, set by type: recent project files,
 * templates, or routine analysis scripts from local storage or a server, with a preview panel
 * beside the list. The constructor fills listVector for that type, hands it to the JList and
 * selects the first entry. Selecting it fires the listener, which shows the entry's description
 * and image in the preview. For templates the constructor adds no entries. getSelectedItem also
 * records a chosen template's name as a work path.
 */
package se.telsatia.map.main.newproject;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.ViewportWithBackground;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.PropertiesPanel;
import se.telsatia.map.main.script.ScriptFile;
import se.telsatia.map.main.script.ScriptManager;

public class ProjectPanel extends WizardPageClass {

    /**
     * Refreshes the preview for the selected value. Items with no file, or with an attached object
     * such as a script, show their stored description; plain files are read by the preview panel.
     */
    class ListListener implements ListSelectionListener {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            if (listVector.size() > 0) {
                ItemClass temp = (ItemClass) fileList.getSelectedValue();

                if (temp != null) {
                    if (temp.getFile() == null || temp.getObject() != null) {
                        myPreviewPanel.updateTextArea(temp.getDescription());
                    } else {
                        myPreviewPanel.configure(temp.getFile());
                    }

                    // Runs after configure, so the item's own image always replaces any image
                    // configure loaded, and null blanks it.
                    myPreviewPanel.updateImage(temp.getImage());
                }
            }
        }
    }

    /**
     * Draws each item by its toString text in the list's selection or normal colours, with a dot
     * icon for every type except templates.
     */
    class myListCellRenderer extends JLabel implements ListCellRenderer {
        public myListCellRenderer() {
            setHorizontalAlignment(SwingConstants.LEFT);
            setVerticalAlignment(SwingConstants.CENTER);
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            // Unselected rows stay transparent because the list itself is made non-opaque, so the
            // gradient viewport shows through them.
            setOpaque(isSelected || list.isOpaque());
            setText(value.toString());

            if (type != 1) {
                setIcon(Project_GUI.dotIcon);
            }

            return this;
        }
    }

    protected JList fileList = new JList() {
        @Override
        public String getToolTipText(MouseEvent e) {
            // locationToIndex gives -1 only when there is no row, and no tooltip is returned then;
            // otherwise the tooltip is the item's file path.
            int index = locationToIndex(e.getPoint());

            if (index < 0) {
                return null;
            }

            Object item = getModel().getElementAt(index);

            if (item instanceof ItemClass) {
                return ((ItemClass) item).getFile().getPath();
            }

            return null;
        }
    };
    protected final JLabel labelInfo = new JLabel("Info");
    protected final Vector<ItemClass> listVector = new Vector<ItemClass>();
    private ProjectPreviewPanel myPreviewPanel = new ProjectPreviewPanel();
    /**
     * Fixed per panel; it decides the list contents, the renderer icon and whether a selection
     * records a work path.
     */
    private final int type;

    /**
     *
     * @param type
     *          0 = recent
     *          1 = template
     *          2 = local routine analyses
     *          3 = routine analyses from server
     */
    public ProjectPanel(int type) {
        this.type = type;

        try {
            // Single selection by default; the server script list switches to multiple intervals
            // below.
            fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            jbInit();

            if (type == 0) { // recent projects
                labelInfo.setText("Select Recent Project");

                for (File file : IniManager.getRecentProject()) {
                    // Recent entries whose file no longer exists are skipped silently.
                    if (file.exists() == false) {
                        continue;
                    }

                    RandomInputStream istream = null;

                    // A file that fails to read is left out of the list, and the stream is closed
                    // whether or not reading worked.
                    try {
                        istream = new RandomInputStream(null, file, null);
                        RandomInputStream.FileFramework fframe = istream.readFileFramework(false);
                        String name = file.getName().toUpperCase();
                        // The last four characters are cut as the extension, so "REPORT.DAT"
                        // becomes "REPORT".
                        name = name.substring(0, name.length() - 4);
                        String description = PropertiesPanel.parsePropertiesString(fframe.description);
                        listVector.addElement(new ItemClass(name, file, description, istream.getProjectImage()));
                    } catch (IOException ioe) {
                    } finally {
                        if (istream != null) {
                            istream.tryClose();
                        }
                    }
                }
            } else if (type == 1) {//template
                labelInfo.setText("Select Template");
            } else if (type == 2 || type == 3) {
                labelInfo.setText("Select Routine Analysis");
                
                ArrayList scripts = null;
                
                if (type == 2) { // local
                    scripts = ScriptManager.getScriptFiles("Custom", null);
                } else { // server
                    scripts = ScriptManager.listScriptFromServer();
                    fileList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                }

                // Scripts are sorted by their natural ordering before being listed.
                Collections.sort(scripts);
                Iterator iterator = scripts.iterator();

                while (iterator.hasNext()) {
                    ScriptFile scriptfile = (ScriptFile) iterator.next();

                    // Scripts whose sub-type is breeze, in any letter case, are excluded.
                    if (scriptfile.getSubType() != null && scriptfile.getSubType().equalsIgnoreCase("breeze")) {
                        continue;
                    }

                    StringBuilder sb = new StringBuilder();
                    sb.append(scriptfile.getScriptInfo());

                    // The description is the script info, then a blank line and the shortcut when
                    // one is set.
                    if (scriptfile.getShortcut().length() > 0) {
                        sb.append("\n\n");
                        sb.append("Shortcut: ");
                        sb.append(scriptfile.getShortcut());
                    }

                    ItemClass ic = new ItemClass(scriptfile.getName(), scriptfile.getFile(), sb.toString(), null);
                    // Attaching the script makes the listener show this description instead of
                    // reading the file.
                    ic.setObject(scriptfile);
                    listVector.addElement(ic);
                }
            }

            fileList.setListData(listVector);
            fileList.addListSelectionListener(new ListListener());

            // The listener is already registered, so this selection fills the preview at once; an
            // empty list leaves the preview blank.
            if (listVector.size() > 0) {
                fileList.setSelectedIndex(0);
            }
        } catch (Exception e) {
            ErrorHandler.logAndShowEvinceErrorDialogForException(e);
        }
    }

    @Override
    public void arrowKeyPressed(boolean up) {
        // Moves the selection one step and stops at either end. With no selection (-1), down
        // selects index 0 and up does nothing.
        int selectedIndex = fileList.getSelectedIndex();

        if (up) {
            if (selectedIndex > 0) {
                fileList.setSelectedIndex(selectedIndex - 1);
            }
        } else {
            if (++selectedIndex < listVector.size()) {
                fileList.setSelectedIndex(selectedIndex);
            }
        }
    }

    public ItemClass getSelectedItem() {
        int selectedIndex = fileList.getSelectedIndex();

        // Returns null when nothing is selected. For templates the item's name is also stored as
        // work path 3: the file name without extension when there is a file, otherwise the
        // template info's text.
        if (selectedIndex >= 0 && selectedIndex < listVector.size()) {
            ItemClass returnObject = listVector.elementAt(selectedIndex);

            if (type == 1) {
                if (returnObject.getFile() != null) {
                    IniManager.setWorkPath((byte) 3, getName(returnObject.getFile()));
                } else if (returnObject.getTemplateInfo() != null){
                    IniManager.setWorkPath((byte) 3, returnObject.getTemplateInfo().toString());
                }
            }

            return returnObject;
        }

        return null;
    }

    public int[] getSelectedItems() {
        // For server scripts this can hold several indices; for the other types at most one.
        return fileList.getSelectedIndices();
    }

    public Object[] getSelectedValues() {
        return fileList.getSelectedValues();
    }

    public boolean hasFiles() {
        return !listVector.isEmpty();
    }

    public boolean isSingleItem() {
        return listVector.size() == 1;
    }

    @Override
    protected void cleanUpChild() {
        if (myPreviewPanel != null) {
            myPreviewPanel.cleanUp();
            myPreviewPanel = null;
        }
    }

    private String getName(File file) {
        String name = file.getName();

        // Any name containing a dot loses its last four characters, so "plan.tpl" becomes "plan".
        if (name.indexOf('.') >= 0) {
            return name.substring(0, name.length() - 4);
        }

        return name;
    }

    /**
     * Puts the bold label across the top, the list in a gradient viewport on the left and the
     * preview panel on the right, which takes all the extra width.
     */
    private void jbInit() throws Exception {
        Dimension dim = new Dimension(200, 300);
        GradientPaint fileListGP = new GradientPaint(0, 0, new Color(255, 255, 255, 200), dim.width, dim.height, new Color(200, 200, 200, 200));
        ViewportWithBackground myViewport = new ViewportWithBackground(fileListGP, dim);
        JScrollPane viewportPane = new JScrollPane();
        viewportPane.setViewport(myViewport);
        // Pinning minimum and maximum to the preferred size keeps the list column from resizing.
        viewportPane.setMaximumSize(viewportPane.getPreferredSize());
        viewportPane.setMinimumSize(viewportPane.getPreferredSize());
        fileList.setOpaque(false);
        fileList.setCellRenderer(new myListCellRenderer());
        this.setLayout(new GridBagLayout());
        labelInfo.setFont(new Font("Dialog", Font.BOLD, 12));

        this.add(labelInfo, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 12, 0, 0), 0, 0));
        this.add(viewportPane, new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(7, 12, 11, 0), 0, 0));
        this.add(myPreviewPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 12, 8, 12), 0, 0));
        viewportPane.getViewport().add(fileList, null);
    }
}
