/*
 * Models a camera lens as an integer id plus a mutable display name, parsed from "id#name"
 * strings, and offers a Swing panel for choosing one. CameraLensList turns a list of such strings
 * into lenses, and CameraLensSettings is the source the panel reads from and writes to. The panel
 * disables its settings callback at construction and re-enables it only once lenses are loaded on
 * a local-host runtime. Picking an entry in the combo box hands the lens back through
 * changeCameraLens.
 */
package se.telsatia.breeze.hardware.camera;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.map.main.script.EvinceScriptCommands;

public class CameraLens {
    private final int id;
    private String name;

    public CameraLens(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Splits at the first '#' only, so "3#Wide#A" gives id 3 and name "Wide#A"; a string with no
     * '#' keeps the whole text as name and gets id 0.
     */
    public CameraLens(String lens) {
        String[] arr = lens.split("#", 2);
        if (arr.length > 1) {
            this.id = RtDataFormat.toNumberInt(arr[0]);
            this.name = arr[1];
        } else {
            this.id = 0;
            this.name = arr[0];
        }
    }

    public String getXmlNodeName() {
        return EvinceScriptCommands.removeSpace(name);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        // Two lenses are equal when their ids match, whatever their names; any other object falls
        // back to identity comparison.
        if (obj instanceof CameraLens) {
            return ((CameraLens) obj).getId() == getId();
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Mixes the name into the hash, so name must be non-null here.
        return id + name.hashCode();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public static class CameraLensList extends ArrayList<CameraLens> {
        public CameraLensList(List<String> lenses) {
            // Keeps the input order, one lens per string, each parsed by the "id#name"
            // constructor.
            for (String s : lenses) {
                add(new CameraLens(s));
            }
        }
    }

    public interface CameraLensSettings {
        CameraLensList listCameraLenses();

        void clearCameraLensList();

        void changeCameraLens(CameraLens lens);

        CameraLens getCameraLens();
    }





    public static class CameraLensInputField extends JPanel {
        private BreezeComboBoxInputField.Loading lensInputField;

        public CameraLensInputField(Hardware.SettingsPanelCallback callback, CameraLensSettings setting) {
            super(new GridBagLayout());
            // Stays disabled until loadItems runs with a local-host runtime; otherwise nothing in
            // this class enables it again.
            callback.setEnabled(false);

            // The selection listener casts the chosen item to CameraLens, so the combo must only
            // hold lenses.
            lensInputField = new BreezeComboBoxInputField.Loading<>("Lens", e -> setting.changeCameraLens((CameraLens) e), "lenses", new BreezeComboBox.LoadingCallback() {
                @Override
                public void loadItems(List items) {
                    // On a non-local runtime no items are added and the callback remains disabled.
                    if(BreezeProperties.getInstance().isBreezeRuntimeLocalHost()) {
                        for(CameraLens lens : setting.listCameraLenses()) {
                            // Lenses with an empty name are left out of the choices.
                            if(!lens.getName().isEmpty()) {
                                items.add(lens);
                            }
                        }
                        callback.setEnabled(true);
                    }
                }

                @Override
                public Object getSelectedItem() {
                    return setting.getCameraLens();
                }
            });
            add(lensInputField, GridBagHelper.createWithWeigthX1(0, new Insets(0, 0,0,0)));

            // A transparent 110x34 spacer in column 1, anchored to the bottom, sits beside the
            // combo, which takes all the extra width in column 0.
            JPanel x = new JPanel();
            x.setOpaque(false);

            x.setPreferredSize(new Dimension(110, 34));
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 1;
            c.anchor = GridBagConstraints.SOUTH;
            add(x, c);



        }
        public void reload() {
            lensInputField.reload();
        }
    }
}
