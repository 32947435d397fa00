/*
 * Tabbed view with one CameraPanel per configured camera, plus a disabled "+" tab while the count
 * is below HardwareRegistry.MaxSupportedCameras. Adding a camera or closing a tab changes the
 * camera count in the properties, updates the registry, and then rebuilds every tab and the
 * parent's camera selector from scratch. During a rebuild, initiatingTabs and
 * hardwarePanel.initiating are both set, so callbacks triggered while panels are created and shown
 * do not cascade.
 */
package se.telsatia.breeze.frontend.main.settings.hardware;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTabbedPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.main.settings.MaintenancePanel;
import se.telsatia.breeze.frontend.main.settings.sidepanel.HardwareSidePanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;

public class TabbedCameraPanel extends BreezeTabbedPanel {

    private final MaintenancePanel parent;
    private final CameraMainPanel hardwarePanel;
    private final HardwareSidePanel hardwareSidePanel;

    /**
     * Indexed by camera number, in the same order as the camera tabs.
     */
    private final ArrayList<CameraPanel> cameraPanels;

    /**
     * True while rebuildTabs runs. It stops each panel's change callback from updating the panels
     * after it.
     */
    private boolean initiatingTabs;

    public TabbedCameraPanel(MaintenancePanel parent, CameraMainPanel hardwarePanel, HardwareSidePanel hardwareSidePanel) {
        cameraPanels = new ArrayList<>();

        this.parent = parent;
        this.hardwarePanel = hardwarePanel;
        this.hardwareSidePanel = hardwareSidePanel;

        setName("cameraTabs");

        setTabPlacement(JTabbedPane.TOP);

        rebuildTabs(false);
    }

    /**
     * The close button removes the last camera by lowering the count, whichever tab it sits on.
     * That is why addTabToEnd makes only the last tab closable.
     */
    private Component createTabHeader(String title, Component component, boolean closable) {
        JPanel tabHeader = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
        tabHeader.setOpaque(false);
        BreezeLabel label = new BreezeLabel(title, false, 14);
        BreezeButton btnCLose = EntryMainHelper.createButton("", "close", () -> {
            // ignore clicks on a tab that has already been removed
            if (indexOfComponent(component) != -1)
                onChange(false);
        });
        btnCLose.setVisible(closable);
        tabHeader.add(label);
        tabHeader.add(btnCLose);
        return tabHeader;
    }


    /**
     * removeAll clears the tabs before the camera tabs are added, so tab index equals camera
     * index. Each panel's callback refreshes only later panels: with 3 cameras, a change in camera
     * 0 updates panels 1 and 2.
     */
    private void rebuildTabs(boolean updateCameraSelector) {
        initiatingTabs = true;
        hardwarePanel.initiating = true;

        removeAll();
        cameraPanels.clear();

        hardwareSidePanel.updateAll();

        int count = BreezeProperties.getInstance().getNumberOfCameras();

        for (int ix = 0; ix < count; ix++) {
            final int owner = ix;
            CameraPanel panel = new CameraPanel(parent, hardwarePanel, ix, hardwareSidePanel,
                () -> {
                    // update the panels after this one
                    if (!initiatingTabs) {
                        for (int ix2 = owner+1; ix2 < count; ix2++)
                            cameraPanels.get(ix2).updateCameraPanel();
                    }
                });

            panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
            BreezeScrollPane sp = new BreezeScrollPane.VerticalOnly(panel);

            String title =  StringHelper.formatLabel(StringHelper.numberToOrdinal(ix)) + " camera";
            addTabToEnd(title, sp, count);
            cameraPanels.add(panel);
        }
        if (updateCameraSelector) {
            parent.getSelectedCameraInputField().removeAllItems();
            for (int ix=0; ix<count; ix++) {
                parent.getSelectedCameraInputField().addItem(StringHelper.formatLabel(StringHelper.numberToOrdinal(ix)));
            }
        }
        // add an empty tab where we can add more tabs
        if (count < HardwareRegistry.MaxSupportedCameras)
            initAddMoreTab();

        // hardwarePanel is released before showEntry, but initiatingTabs stays set until
        // afterwards, so panel callbacks fired by showEntry still skip the cascade.
        hardwarePanel.initiating = false;

        showEntry();
        initiatingTabs = false;
    }


    /**
     * The tab itself is disabled so it cannot be selected; clicking its button component is what
     * adds a camera.
     */
    private void initAddMoreTab() {

        // if last is empty, replace it instead
        if (getTabCount() > 0 && getTitleAt(getLastTabIndex()).isEmpty())
            removeTabAt(getLastTabIndex());

        addTab("", null);
        setToolTipTextAt(getLastTabIndex(), "Add additional camera");
        setEnabledAt(getLastTabIndex(), false);
        // + tab
        BreezeButton button = EntryMainHelper.createButton("addTab", "", "add", () -> {
            // onChange rebuilds all tabs. For example, going from 1 to 2 cameras below the maximum
            // gives tabs camera 0, camera 1 and "+", so index 3-2=1 is selected.
            onChange(true);

            // without an add tab, the new camera tab is the last one
            boolean isLastTab = BreezeProperties.getInstance().getNumberOfCameras() == HardwareRegistry.MaxSupportedCameras;

            // open the new tab
            setSelectedIndex(getTabCount() - (isLastTab ? 1 : 2));
        });

        button.setToolTipText("Add additional camera");

        setTabComponentAt(getLastTabIndex(), button);
    }


    /**
     * The count is changed by one with no bounds check here. All tabs are then rebuilt and the
     * parent's camera selector is refilled.
     */
    protected void onChange(boolean isAdd) {
        int count = BreezeProperties.getInstance().getNumberOfCameras();
        BreezeProperties.getInstance().setNumberOfCameras(count + (isAdd ? 1 : -1));
        HardwareRegistry.getInstance().updateCamerasAvailable();
        rebuildTabs(true);
    }



    public void addTabToEnd(String title, Component component, int count) {
        super.addTab(title, component);
        int numTabs = getTabCount();
        int last = getLastTabIndex();
        // A tab is closable only when it is the last camera tab and there are at least two. With 3
        // cameras only the third can be closed; with 1 camera none can.
        setTabComponentAt(last, createTabHeader(title, component, numTabs > 1 && numTabs == count));

        if (HardwareRegistry.getInstance().getCamera(last) != null) {
            Camera camera = HardwareRegistry.getInstance().getCamera(last);
            setToolTipTextAt(last, camera.getDisplayName());
        }
    }

    public void showEntry() {
        for (CameraPanel panel : cameraPanels) {
            panel.showEntry();
        }
    }

    public void reloadInformation() {
        for (CameraPanel panel : cameraPanels) {
            panel.reloadInformation();
        }
    }
}
