/*
 * Wraps BreezeMultiSelect with a description label and lays both out through
 * BreezeInputFieldHelper in its TwoRows format. All three constructors funnel into one: the first
 * passes no initial value list, and the second turns defaultValue off so the given values decide
 * the selection. The callback passed in is attached to the inner control and receives the selected
 * values after each change. setOptions and getSelectedValues forward to the inner control.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JPanel;

import lombok.Getter;

import se.telsatia.breeze.Breeze;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.map.common.update.UpdateHelper;

/**
 * Lombok generates getters for descLabel and input, giving callers direct access to the inner
 * control.
 */
@Getter
public class BreezeMultiSelectInputField extends JPanel {
    private final BreezeLabel descLabel = new BreezeLabel("");
    private final BreezeMultiSelect input;

    public BreezeMultiSelectInputField(BreezeFrame breezeFrame, String dropdownLabel, List<String> options, boolean defaultValue, int fontSize, MultiSelectCallback callback) {
        this(breezeFrame, dropdownLabel, options, defaultValue, null, fontSize, callback);
    }

    public BreezeMultiSelectInputField(BreezeFrame breezeFrame, String dropdownLabel, List<String> options, List<String> value, int fontSize, MultiSelectCallback callback) {
        this(breezeFrame, dropdownLabel, options, false, value,  fontSize, callback);
    }

    public BreezeMultiSelectInputField(BreezeFrame breezeFrame, String dropdownLabel, List<String> options, boolean defaultValue, List<String> value, int fontSize, MultiSelectCallback callback) {
        super(new GridBagLayout());
        setOpaque(false);

        input = new BreezeMultiSelect(breezeFrame, dropdownLabel, options, defaultValue, fontSize, value);
        // The inner control goes in row 1 with a 4-pixel gap on top, and fill BOTH makes it take
        // its whole cell.
        add(input, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(4, 0, 0, 0), 0, 0));
        input.setCallBack(callback);

        BreezeInputFieldHelper.format(this, descLabel, input, null, null, BreezeInputFieldHelper.Format.TwoRows);
    }

    public void setOptions(List<String> options) {
        input.setOptions(options);
    }

    public List<String> getSelectedValues() {
        return input.getSelectedValues();
    }

    /**
     * Standalone demo that opens a frame with seven options, all preselected, and prints each
     * selection change to standard output.
     */
    public static void main(String[] args) {
        final BreezeFrame frame = new BreezeFrame(UpdateHelper.Product.Breeze);
        frame.setTitle("test");
        frame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
        frame.setMainPanel(new EntryMainPanel(frame, BreezeType.Project, "", false, false) {

        });
        frame.addMainPage();
        Breeze.initForTest();
        Breeze.setFrameIcons(frame);
        MultiSelectCallback callback = new MultiSelectCallback() {

            @Override
            public void onMultiSelect(List<String> selectedValues) {
                System.out.println("CB:" + String.join(",", selectedValues));
            }
        };
        frame.add(new BreezeMultiSelectInputField(frame, "Choose options ▼", List.of("Option A", "Option B", "Option C", "Option D", "Option E", "Option F", "Option G"), true, 14, callback));

        frame.setPreferredSize(new Dimension(200, 200));
        frame.setLocationRelativeTo(null);
        frame.showFullScreen(false);
    }

    /**
     * Receives the full list of currently selected values, not just the option that changed.
     */
    public interface MultiSelectCallback {
        void onMultiSelect(List<String> selectedValues);
    }
}
