/*
 * Builds the settings view for managing users: a table listing the users held by
 * BreezeUserManager, input fields for first name, last name, username, password and role,
 * add/edit/delete/help buttons, and a checkbox that toggles whether login is required. The inner
 * TableHelper links the fields and the table. It turns the fields into a new BreezeUser, renders
 * each user as a four-column row and remembers the user last handed to it by the table. Edit mode
 * is a two-click sequence: the edit click loads the remembered user into the fields, and the next
 * add click writes the fields back into that same object instead of adding a new one. Every add,
 * update, delete and checkbox change ends by calling saveChanges on the manager.
 */
package se.telsatia.breeze.frontend.main.settings.user;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;

import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezePasswordInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.swing.table.DefaultBreezeTableImpl;
import se.telsatia.breeze.frontend.common.util.BreezeUser;
import se.telsatia.breeze.frontend.common.util.BreezeUserManager;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.main.settings.MaintenancePanel;
import se.telsatia.map.common.BrowserLauncher;

public class UserPanel extends AbstractViewPanel {

    private BreezeInputField firstNameTextField;
    private BreezeInputField lastNameTextField;
    private BreezePasswordInputField passwordField;
    private BreezeComboBoxInputField<BreezeUser.Role> roleBreezeComboBox;
    private BreezeInputField usernameTextField;
    private BreezeTablePanel userTable;
    private BreezeButton addButton;
    /**
     * Created in the constructor only after initComponents, which is fine because the button
     * listeners that use it fire only on later clicks.
     */
    private final TableHelper tableHelper;
    /**
     * True from a successful edit click until the next add click, and decides whether the add
     * button creates a user or updates the remembered one. showEntry does not reset it.
     */
    private boolean isediting;

    private BreezeCheckBox enableUserCheckBox;

    public UserPanel(MaintenancePanel mainPanel) {
        super(mainPanel);
        initComponents();
        // Runs after initComponents because the combo box is created there. The enum order sets
        // the list order, and index 0 is the role clearFields falls back to.
        for (BreezeUser.Role role : BreezeUser.Role.values()) {
            roleBreezeComboBox.addItem(role);
        }
        tableHelper = new TableHelper();
        // Registers the helper with the table panel so the panel can build rows, headers and value
        // objects through the helper's overrides.
        userTable.initTable(tableHelper, null, false);

        BreezeTheme theme = BreezeTheme.getInstance();
        enableUserCheckBox.setForeground(theme.getLabelForeground());
    }

    @Override
    public String getType() {
        return "s";
    }

    @Override
    public void showEntry(Object parentId, Object entryId) {
        // The parentId and entryId arguments are ignored. Each call clears the inputs and reloads
        // the whole list from the manager.
        tableHelper.clearFields();
        BreezeUserManager manager = BreezeUserManager.getInstance();
        userTable.setTableList(manager.getUserList(), null);
        // enableUserCheckBoxItemStateChanged never looks at its event, so any item event raised by
        // this call writes the same value back to the manager and saves it.
        enableUserCheckBox.setSelected(manager.isEnabled());
    }

    private void initComponents() {
        BreezeLabel usersLabel = new BreezeLabel();
        addButton = new BreezeButton();
        JPanel starIslandPanel = new JPanel();
        BreezeButton removeButton = new BreezeButton();
        BreezeButton editButton = new BreezeButton();
        JPanel inPutPanel = new JPanel();
        firstNameTextField = new BreezeInputField("First name", "", " ");
        lastNameTextField = new BreezeInputField("Last name", "", " ");
        usernameTextField = new BreezeInputField("Username", "", " ");
        roleBreezeComboBox = new BreezeComboBoxInputField<>("Role", " ", BreezeInputFieldHelper.Format.TwoRows);
        passwordField = new BreezePasswordInputField("Password", "", BreezeInputFieldHelper.Format.TwoRows);
        userTable = new BreezeTablePanel(true, false);
        enableUserCheckBox = new BreezeCheckBox();

        //======== this ========
        setBackground(new Color(255, 255, 255));
        setLayout(new GridBagLayout());

        //---- usersLabel ----
        usersLabel.setText("Users");
        // Outer grid: column 0 holds the inputs in row 0, the "Users" label in row 1, the table in
        // row 2 and the checkbox in row 3. Column 1 holds the add button in row 0 and the
        // edit/delete/help column in row 2.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        add(usersLabel, gridBagConstraints);

        //---- addButton ----
        addButton.setBackground(new Color(240, 240, 240));
        addButton.setDesc("Add");
        addButton.setDescForeground(new Color(30, 30, 30));
        addButton.setIcon(ImageHelper.getResourceIcon("material/person_add"));
        // Fixed preferred size of 40 by 53 pixels, set only on the add button.
        addButton.setPreferredSize(new Dimension(40, 53));
        addButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                addButtonMouseClicked(e);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 10, 0, 0);
        add(addButton, gridBagConstraints);

        //======== starIslandPanel ========
        starIslandPanel.setOpaque(false);
        starIslandPanel.setLayout(new GridBagLayout());

        //---- editButton ----
        editButton.setBackground(new Color(240, 240, 240));
        editButton.setDesc("Edit");
        editButton.setDescForeground(new Color(30, 30, 30));
        editButton.setIcon(ImageHelper.getResourceIcon("material/person_edit"));
        editButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                editButtonMouseClicked(e);
            }
        });

        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints2.weighty = 1;
        gridBagConstraints2.insets = new Insets(10, 14, 0, 0);
        starIslandPanel.add(editButton, gridBagConstraints2);


        //---- removeButton ----
        removeButton.setBackground(new Color(240, 240, 240));
        removeButton.setDesc("Delete");
        removeButton.setDescForeground(new Color(30, 30, 30));
        removeButton.setIcon(ImageHelper.getResourceIcon("material/person_remove"));
        removeButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                removeButtonMouseClicked(e);
            }
        });
        gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.fill = GridBagConstraints.BOTH;
        gridBagConstraints2.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints2.insets = new Insets(10, 10, 0, 0);
        starIslandPanel.add(removeButton, gridBagConstraints2);


        // The help button opens the users help page in the system browser through BrowserLauncher.
        BreezeButton helpButton = EntryMainHelper.createButton("", "help",
                () -> BrowserLauncher.open("https://help.vendor.example/product/users"));

        GridBagConstraints helpConstraints = new GridBagConstraints();
        helpConstraints.gridx = 0;
        helpConstraints.gridy = 2;
        helpConstraints.fill = GridBagConstraints.BOTH;
        helpConstraints.anchor = GridBagConstraints.NORTHWEST;
        helpConstraints.insets = new Insets(10, 10, 0, 0);

        starIslandPanel.add(helpButton, helpConstraints);


        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // No fill or weight, so the button column keeps its preferred size and stays in the
        // top-left corner of its cell.
        add(starIslandPanel, gridBagConstraints);

        //======== inPutPanel ========
        inPutPanel.setOpaque(false);
        inPutPanel.setLayout(new GridBagLayout());

        //---- firstNameTextField ----
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        inPutPanel.add(firstNameTextField, gridBagConstraints);

        //---- lastNameTextField ----
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(10, 40, 0, 0);
        inPutPanel.add(lastNameTextField, gridBagConstraints);

        //---- usernameTextField ----
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        inPutPanel.add(usernameTextField, gridBagConstraints);

        //---- roleBreezeComboBox ----
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(10, 40, 0, 0);
        inPutPanel.add(roleBreezeComboBox, gridBagConstraints);

        //---- passwordField----
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(10, 40, 0, 0);
        inPutPanel.add(passwordField, gridBagConstraints);


        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        add(inPutPanel, gridBagConstraints);


        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1;
        // The table is the only cell with both weights set to 1, so it takes all extra width and
        // height when the panel grows.
        gridBagConstraints.weighty = 1;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        add(userTable, gridBagConstraints);

        //---- enableUserCheckBox ----
        enableUserCheckBox.setText("Require login when Breeze starts");
        enableUserCheckBox.addItemListener(e -> enableUserCheckBoxItemStateChanged(e));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(12, 0, 0, 0);
        add(enableUserCheckBox, gridBagConstraints);
    }

    /**
     * Stores the checkbox state in the manager and saves at once, so the login requirement changes
     * without any separate confirm step.
     */
    private void enableUserCheckBoxItemStateChanged(ItemEvent e) {
        BreezeUserManager manager = BreezeUserManager.getInstance();
        manager.setEnabled(enableUserCheckBox.isSelected());
        manager.saveChanges();
    }

    /**
     * In edit mode the fields are written into the remembered user object itself. The button and
     * password label are restored, and updateTable redraws that user's row. Outside edit mode the
     * table panel's add is called. In this file, createVOFromFields is the only code that builds a
     * new BreezeUser from the fields.
     */
    private void addButtonMouseClicked(MouseEvent e) {
        if (isediting) {
            tableHelper.updateUser();
            isediting = false;
            addButton.setIcon(ImageHelper.getResourceIcon("material/person_add"));
            addButton.setDesc("Add");
            passwordField.setDesc("Password");
            userTable.updateTable(tableHelper.breezeUser, false);
        } else {
            userTable.add(false);
        }
        // Both branches clear the inputs and persist, so a finished update or add always leaves
        // empty fields and saved data.
        tableHelper.clearFields();
        BreezeUserManager.getInstance().saveChanges();
    }

    private void removeButtonMouseClicked(MouseEvent e) {
        // Deleting and saving run only inside the dialog's action listener. If the dialog never
        // calls that listener, the list and the stored data stay unchanged.
        BreezeOptionDialog.showDialog(mainpanel, AbstractBreezeDialog.MessageType.WARNING_OPTION.createConfig()
                .setTitle("Confirm delete")
                .setText("Are you sure you want to delete the selected user?").setActionListener(e1 -> {
                    userTable.delete();
                    BreezeUserManager.getInstance().saveChanges();
                }));
    }

    private void editButtonMouseClicked(MouseEvent e) {
        // Nothing changes when no user has been remembered yet; the add button keeps its add
        // meaning. The password field is not filled, because only a hash is kept, so its label
        // explains that a blank entry leaves the password unchanged.
        if (tableHelper.editSelectedUser()) {
            isediting = true;
            addButton.setIcon(ImageHelper.getResourceIcon("material/done"));
            addButton.setDesc("Update");
            passwordField.setDesc("Password (leave blank to keep old)");
        }

    }

    /**
     * Adapter between the table panel and this panel's input fields. Through the inner class it
     * reads and writes the outer panel's components directly.
     */
    private class TableHelper extends DefaultBreezeTableImpl {
        /**
         * The user object last passed to putVOIntoFields. editSelectedUser reads it, and
         * updateUser changes it in place.
         */
        private BreezeUser breezeUser;

        @Override
        public Object createVOFromFields(Object parentId, boolean nullableFields) {
            // The password is stored hashed through getHashedValue. The role is whatever the combo
            // box currently shows, which after clearFields is the first Role constant.
            return new BreezeUser(usernameTextField.getValue(), passwordField.getHashedValue(),
                    firstNameTextField.getValue(), lastNameTextField.getValue(), roleBreezeComboBox.getSelectedItem());
        }

        /**
         * Copies everything except the password into the fields and reports whether there was a
         * user to edit.
         */
        public boolean editSelectedUser() {
            if (breezeUser != null) {
                firstNameTextField.setValue(breezeUser.getFirstName());
                lastNameTextField.setValue(breezeUser.getLastName());
                usernameTextField.setValue(breezeUser.getUsername());
                roleBreezeComboBox.setSelectedItem(breezeUser.getRole());
                return true;
            } else {
                return false;
            }
        }

        /**
         * Relies on breezeUser being set, which holds when it is reached through
         * addButtonMouseClicked, because isediting becomes true only after editSelectedUser
         * returned true. Because the object is changed in place, the manager's list sees the edit
         * with no re-insert.
         */
        public void updateUser() {
            breezeUser.setUsername(usernameTextField.getValue());
            // A blank password keeps the existing hash
            if (passwordField.getPassword().length > 0) {
                breezeUser.setPasswordHash(passwordField.getHashedValue());
            }
            breezeUser.setFirstName(firstNameTextField.getValue());
            breezeUser.setLastName(lastNameTextField.getValue());
            breezeUser.setRole(roleBreezeComboBox.getSelectedItem());
        }

        @Override
        public Vector createVOVector(Object vo) {
            BreezeUser breezeUser = (BreezeUser) vo;

            Vector strings = new Vector();
            strings.add(breezeUser.getFirstName());
            strings.add(breezeUser.getLastName());
            strings.add(breezeUser.getUsername());
            strings.add(breezeUser.getRole());
            return strings;
        }

        @Override
        public List<Object> getTableHeader(List columnObjects) {
            List<Object> objects = new ArrayList<>();
            objects.add("First name");
            objects.add("Last name");
            objects.add("User name");
            objects.add("Role");
            return objects;
        }

        /**
         * Resets the inputs only. breezeUser keeps pointing at the last remembered user, so a
         * later edit click can reload it.
         */
        public void clearFields() {
            firstNameTextField.setText("");
            lastNameTextField.setText("");
            usernameTextField.setText("");
            passwordField.setText("");
            // Index 0 is the first Role constant added in the constructor.
            roleBreezeComboBox.setSelectedIndex(0);
        }

        @Override
        public void putVOIntoFields(Object vo) {
            // Only records the object without filling any field. The fields are filled later, when
            // the edit button calls editSelectedUser.
            breezeUser = (BreezeUser) vo;
        }
    }

    @Override
    public String toString() {
        // Always returns an empty string, so any code that shows this panel through toString
        // displays no text.
        return "";
    }
}
