/*
 * Builds a column of toggle buttons, one per render mode, all in one ButtonGroup so at most one is
 * selected, with a spectral band slider panel placed directly under the Gray button. Selecting a
 * button sends its render-mode variable through TestScanCallback and shows the slider only for
 * Gray. Moving the slider writes the chosen band into the Gray button's variable and sends that
 * variable as well. updateFromCamera resets the slider range from the camera's band count without
 * firing the callback.
 */
package se.telsatia.breeze.frontend.main.settings.testscan;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;

import se.telsatia.breeze.common.realtime.variable.RtBasicVariable;
import se.telsatia.breeze.common.realtime.variable.RtRenderModeVariable;
import se.telsatia.breeze.frontend.common.swing.BreezeSlider;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.BreezeToggleButton;
import se.telsatia.breeze.hardware.CameraHolder;
import se.telsatia.breeze.recorder.RenderMode;

public class TestScanButtons extends JPanel
{
    private final TestScanCallback callback;
    private final PositionPanel positionPanel;
    private final ButtonGroup buttonGroup;
    public TestScanButtons(TestScanCallback callback, boolean compactMode){
        this(callback, compactMode, new ButtonGroup());
    }
    /**
     * The group may be passed in so these buttons share selection with toggles elsewhere, and
     * clearSelection then clears that whole shared group.
     */
    public TestScanButtons(TestScanCallback callback, boolean compactMode, ButtonGroup buttonGroup){
        super(new GridBagLayout());
        this.callback = callback;
        setBackground(BreezeTheme.getInstance().getPanelBackground());
        this.buttonGroup = buttonGroup;
        // Rgb starts selected only in full mode, and compact mode leaves it unselected.
        addButton(buttonGroup, RenderMode.Rgb).setSelected(!compactMode);
        addButton(buttonGroup, RenderMode.RgbSquareRoot);
        final BreezeToggleButtonRenderMode grayButton = addButton(buttonGroup, RenderMode.Gray);
        {
            final GridBagConstraints gridBag = new GridBagConstraints();
            // gridy equals the current child count, so each added child lands in the next row,
            // which puts the slider panel between Gray and Intensity.
            gridBag.gridy = getComponentCount();
            gridBag.fill = GridBagConstraints.BOTH;
            gridBag.insets = new Insets(6, 0, 0, 0);
            add(this.positionPanel = new PositionPanel(grayButton, callback, compactMode), gridBag);
        }
        addButton(buttonGroup, RenderMode.Intensity);
        addButton(buttonGroup, RenderMode.Saturation);
    }

    private BreezeToggleButtonRenderMode addButton(final ButtonGroup group, RenderMode renderMode){
        final BreezeToggleButtonRenderMode button = new BreezeToggleButtonRenderMode(renderMode);
        button.setName("render" + renderMode.name());
        button.setBorder(BorderFactory.createLineBorder(BreezeTheme.getInstance().getLabelForegroundMoreDifuse()));
        group.add(button);
        button.setPreferredSize(new Dimension(0, 25));
        button.addActionListener(e -> {
            // Only a selected button reacts. The Gray check both shows and hides the slider, and
            // then the button's variable is sent out.
            if (button.isSelected()) {
                showGrayPositionSlider(button.getMode().equals(RenderMode.Gray));
                callback.onClick(button.getVariable());
            }
        });
        final GridBagConstraints gridBag = new GridBagConstraints();
        gridBag.gridy = getComponentCount();
        gridBag.fill = GridBagConstraints.HORIZONTAL;
        gridBag.anchor = GridBagConstraints.SOUTH;
        gridBag.insets = new Insets(10, 10, 0, 0);
        add(button, gridBag);
        return button;
    }

    public void updateFromCamera(CameraHolder camera){
        positionPanel.updateFromCamera(camera);
    }

    public void clearSelection(){
        buttonGroup.clearSelection();
    }

    /**
     * Selects the first render-mode button in the list whose variable equals the given one and
     * matches the slider's visibility to it. Other button types and an unmatched variable leave
     * everything unchanged.
     */
    public void select(List<BreezeToggleButton> buttons, RtBasicVariable variable) {
        for (BreezeToggleButton button : buttons){
            if (button instanceof BreezeToggleButtonRenderMode){
                final BreezeToggleButtonRenderMode modeButton = (BreezeToggleButtonRenderMode)button;
                if (modeButton.getVariable().equals(variable)) {
                    modeButton.setSelected(true);
                    showGrayPositionSlider(modeButton.getMode().equals(RenderMode.Gray));
                    break;
                }
            }
        }
    }
    
    public void showGrayPositionSlider(boolean grayIsSelected) {
        positionPanel.showPositionSlider(grayIsSelected);
    }

    public interface TestScanCallback{
        void onClick(RtRenderModeVariable renderParameter);
    }
    public static class BreezeToggleButtonRenderMode extends BreezeToggleButton
    {
        private final RtRenderModeVariable variable;
        public BreezeToggleButtonRenderMode(RenderMode renderMode){
            super(renderMode.getText());
            variable = new RtRenderModeVariable(renderMode);
            setToolTipText(renderMode.getDescription());
        }
        public RtRenderModeVariable getVariable(){
            return variable;
        }
        public RenderMode getMode() {
            return variable.getMode();
        }
    }
    public static class PositionPanel extends JPanel
    {
        private final JLabel positionValueLabel = new JLabel();
        private final BreezeSlider positionSlider;
        private final TestScanCallback callback;
        private final BreezeToggleButtonRenderMode grayButton;
        /**
         * True while updateFromCamera adjusts the slider, so those programmatic changes do not
         * reach the callback.
         */
        private boolean updating = false;

        public PositionPanel(BreezeToggleButtonRenderMode grayButton, TestScanCallback callback, boolean compactMode){
            super(new GridBagLayout());
            this.grayButton = grayButton;
            this.callback = callback;
            setOpaque(false);
            setPreferredSize(new Dimension(120, 25));

            final BreezeTheme theme = BreezeTheme.getInstance();

            final int fontSize = compactMode ? 10 : 12;

            final JLabel positionTextLabel = new JLabel("Spectral band:");
            positionTextLabel.setForeground(theme.getLabelForeground());
            positionTextLabel.setFont(new Font("Tahoma", Font.PLAIN, fontSize));
            final GridBagConstraints gridBagDc = new GridBagConstraints();
            gridBagDc.anchor = GridBagConstraints.NORTHWEST;
            gridBagDc.insets = new Insets(0, 5, 0, 0);
            add(positionTextLabel, gridBagDc);

            positionValueLabel.setForeground(theme.getLabelForeground());
            positionValueLabel.setFont(new Font("Tahoma", Font.PLAIN, fontSize));
            // Placeholder text until updateFromCamera or a slider change writes the real value.
            positionValueLabel.setText("128 (256)");
            final GridBagConstraints gridBagPdc = new GridBagConstraints();
            gridBagPdc.anchor = GridBagConstraints.EAST;
            gridBagPdc.insets = new Insets(0, 5, 0, 0);
            add(positionValueLabel, gridBagPdc);

            // The 0 to 100 range holds only until updateFromCamera sets it from the band count.
            positionSlider = new BreezeSlider(0, 100, compactMode ? 8 : 25);
            positionSlider.setPreferredSize(new Dimension(100, 25));
            positionSlider.setName("focusSlider");
            positionSlider.addChangeListener(this::positionSliderStateChanged);
            final GridBagConstraints gridBag = new GridBagConstraints();
            gridBag.gridy = getComponentCount();
            gridBag.gridwidth = 2;
            gridBag.fill = GridBagConstraints.BOTH;
            gridBag.weightx = 1.0;
            gridBag.weighty = 1.0;
            gridBag.insets = new Insets(2, 0 , 0, 0);
            add(positionSlider, gridBag);
            // Starts visible only if the Gray button is already selected.
            setVisible(grayButton.isSelected());
        }

        public void showPositionSlider(boolean shouldShow) {
            // Disabling the slider as well as hiding it stops slider moves from changing the band
            // while another render mode is active.
            positionSlider.setEnabled(shouldShow);
            setVisible(shouldShow);
        }

        private void positionSliderStateChanged(ChangeEvent evt){
            int pos = positionSlider.getValue();
            // A maximum of 0 means a disconnected camera or a single band, and it is shown as N/A.
            // Otherwise the label shows the 1-based band and the band count, so value 127 with
            // maximum 255 reads 128 (256).
            if(positionSlider.getMaximum() == 0){
                positionValueLabel.setText("N/A");
            }else{
                positionValueLabel.setText((pos + 1) + " (" + (positionSlider.getMaximum()+1)+")");
            }
            if (positionSlider.isEnabled()) {
                grayButton.getVariable().setBand(pos);
            }
            // The callback fires even when the slider is disabled, as long as no camera update is
            // running.
            if (!updating) {
                callback.onClick(grayButton.getVariable());
            }
        }

        public void updateFromCamera(CameraHolder camera){
            updating = true;
            boolean isConnected = camera.isConnected();
            // Slider values are 0-based band indices, and the start value is the middle band
            // rounded up. 256 bands give maximum 255 and value 127, and 5 bands give ceil(2.5) - 1
            // = 2. A disconnected camera gives 0 and 0.
            positionSlider.setMaximum(isConnected ? (camera.getBandCount().value -1) : 0);
            positionSlider.setValue(isConnected ? (int) Math.ceil((double) camera.getBandCount().value / 2) - 1 : 0);
            // Called directly so the label and band refresh even when neither setter changed the
            // value. The event argument is unused, so null is accepted.
            positionSliderStateChanged(null);
            updating = false;
        }
    }
}
