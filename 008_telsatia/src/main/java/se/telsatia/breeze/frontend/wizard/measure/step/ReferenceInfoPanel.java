/*
 * Shows a column of messages about the quality of a captured spectral reference, each row a
 * BreezeInfoPanel that is visible only when its condition holds. The constructor stacks eight
 * hidden rows in a one-column GridBagLayout. update recomputes the rows from a ReferenceStatus and
 * the camera's maximum signal, picking the expiry and signal-range checks by whether the status is
 * for a white or a dark reference, with thresholds read as fractions from BreezeProperties. The
 * generic state row appears only when no specific warning row is showing, and a null status hides
 * the whole panel.
 */
package se.telsatia.breeze.frontend.wizard.measure.step;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import se.telsatia.breeze.common.util.measure.ReferenceStatus;
import se.telsatia.breeze.common.util.measure.SpectralReferenceQuality;
import se.telsatia.breeze.frontend.common.swing.BreezeInfoPanel;
import se.telsatia.breeze.frontend.common.swing.BreezePanel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceHelper;
import se.telsatia.breeze.hardware.Camera;

public class ReferenceInfoPanel extends BreezePanel {

    /**
     * Rows in display order from top to bottom; each starts hidden and only update changes its
     * visibility.
     */
    private final BreezeInfoPanel referenceDarkExpiredPanel;
    private final BreezeInfoPanel referenceWhiteExpiredPanel;
    private final BreezeInfoPanel referenceStatePanel;
    private final BreezeInfoPanel referenceTotalNumberOfSaturatedPanel;
    private final BreezeInfoPanel referenceMaxDarkPanel;
    private final BreezeInfoPanel referenceMaxWhitePanel;
    private final BreezeInfoPanel referenceMinWhitePanel;
    private final BreezeInfoPanel referencePixelVariationPanel;

    public ReferenceInfoPanel() {
        setLayout(new GridBagLayout());
        setBackground(BreezeTheme.getInstance().getPanelBackground());

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridy = 0;
        // REMAINDER plus the incremented gridy gives each row a line of its own, and HORIZONTAL
        // fill with weightx 1.0 stretches every row to the panel's width.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.insets = new Insets(2, 2, 2, 2);

        referenceDarkExpiredPanel = new BreezeInfoPanel(false);
        add(referenceDarkExpiredPanel, constraints);
        // GridBagLayout gives no space to invisible components, so hidden rows leave no gaps.
        referenceDarkExpiredPanel.setVisible(false);
        constraints.gridy++;

        referenceWhiteExpiredPanel = new BreezeInfoPanel(false);
        add(referenceWhiteExpiredPanel, constraints);
        referenceWhiteExpiredPanel.setVisible(false);
        constraints.gridy++;

        referenceStatePanel = new BreezeInfoPanel(false);
        add(referenceStatePanel, constraints);
        referenceStatePanel.setVisible(false);
        constraints.gridy++;

        referenceTotalNumberOfSaturatedPanel = new BreezeInfoPanel(false);
        add(referenceTotalNumberOfSaturatedPanel, constraints);
        referenceTotalNumberOfSaturatedPanel.setVisible(false);
        constraints.gridy++;

        referenceMaxDarkPanel = new BreezeInfoPanel(false);
        add(referenceMaxDarkPanel, constraints);
        referenceMaxDarkPanel.setVisible(false);
        constraints.gridy++;

        referenceMaxWhitePanel = new BreezeInfoPanel(false);
        add(referenceMaxWhitePanel, constraints);
        referenceMaxWhitePanel.setVisible(false);
        constraints.gridy++;

        referenceMinWhitePanel = new BreezeInfoPanel(false);
        add(referenceMinWhitePanel, constraints);
        referenceMinWhitePanel.setVisible(false);
        constraints.gridy++;

        referencePixelVariationPanel = new BreezeInfoPanel(false);
        add(referencePixelVariationPanel, constraints);
        referencePixelVariationPanel.setVisible(false);
    }

    /**
     * camera must be non-null whenever status is non-null, since it supplies the valid time and
     * max signal. Only the rows of the current reference type are recomputed, so rows of the other
     * type keep whatever visibility an earlier call gave them.
     */
    public void update(ReferenceStatus status, Camera camera) {
        if (status != null) {
            BreezeProperties properties = BreezeProperties.getInstance();
            // The state row gets its text here, but its visibility is decided last, after every
            // other row is settled.
            referenceStatePanel.updatePanel(getInfoType(status), getMessage(status));

            if (status.getSaturatedPixels() > 0) {
                referenceTotalNumberOfSaturatedPanel.setVisible(true);
                referenceTotalNumberOfSaturatedPanel.updatePanel(BreezeInfoPanel.InfoType.Error, "Reference has " + status.getSaturatedPixels() + " saturated pixels");
            } else {
                referenceTotalNumberOfSaturatedPanel.setVisible(false);
            }

            if (status.isWhiteReference()) {
                int secondsLeft = ReferenceHelper.getWhiteReferenceValidTime(camera);
                // The expired warning needs both conditions: the capture mode uses a stored
                // reference and the remaining valid time is exactly zero.
                if (BreezeProperties.getInstance().getWhiteReferenceCaptureMode().useStored() && secondsLeft == 0) {
                    referenceWhiteExpiredPanel.updatePanel(BreezeInfoPanel.InfoType.Warning, "White reference has expired");
                    referenceWhiteExpiredPanel.setVisible(true);
                } else {
                    referenceWhiteExpiredPanel.setVisible(false);
                }

                double mean = status.getMean();
                double warnLevel = properties.getReferenceQualityWhiteMinSignal();

                // The threshold is a fraction of the camera's max signal; for example, a max of
                // 4095 and a fraction of 0.5 warn when the mean is below 2047.5, and the message
                // shows 50%. A disconnected camera always hides this row.
                if (camera.isConnected() && mean < camera.getMaxSignal().value * warnLevel) {
                    referenceMinWhitePanel.updatePanel(BreezeInfoPanel.InfoType.Warning, "White reference less than " + Math.round(warnLevel * 100) + "% of max signal");
                    referenceMinWhitePanel.setVisible(true);
                } else {
                    referenceMinWhitePanel.setVisible(false);
                }

                // warnLevel is reused for the upper bound, and the min and max checks are
                // evaluated independently of each other.
                warnLevel = properties.getReferenceQualityWhiteMaxSignal();

                if (camera.isConnected() && mean > camera.getMaxSignal().value * warnLevel) {
                    referenceMaxWhitePanel.updatePanel(BreezeInfoPanel.InfoType.Warning, "White reference over " + Math.round(warnLevel * 100) + "% of max signal, possible saturation");
                    referenceMaxWhitePanel.setVisible(true);
                } else {
                    referenceMaxWhitePanel.setVisible(false);
                }
            } else {
                int secondsLeft = ReferenceHelper.getDarkReferenceValidTime(camera);
                if (BreezeProperties.getInstance().getDarkReferenceCaptureMode().useStored() && secondsLeft == 0) {
                    referenceDarkExpiredPanel.updatePanel(BreezeInfoPanel.InfoType.Warning, "Dark reference has expired");
                    referenceDarkExpiredPanel.setVisible(true);
                } else {
                    referenceDarkExpiredPanel.setVisible(false);
                }

                double mean = status.getMean();
                double warnLevel = properties.getReferenceQualityDarkMaxSignal();
                // A dark reference gets only an upper-bound check.
                if (camera.isConnected() && mean > camera.getMaxSignal().value * warnLevel) {
                    referenceMaxDarkPanel.updatePanel(BreezeInfoPanel.InfoType.Warning, "Dark reference over " + Math.round(warnLevel * 100) + "% of max signal, possible saturation");
                    referenceMaxDarkPanel.setVisible(true);
                } else {
                    referenceMaxDarkPanel.setVisible(false);
                }
            }

            // This check runs for both reference types. The stderr is compared directly with the
            // fraction, so a level of 0.05 appears as 5% in the message.
            double warnLevel = properties.getReferenceQualityWhitePixelVariation();
            if (status.getStderrPixels() > warnLevel) {
                referencePixelVariationPanel.updatePanel(BreezeInfoPanel.InfoType.Warning, "Variation over pixels is higher than " + Math.round(warnLevel * 100) + "%");
                referencePixelVariationPanel.setVisible(true);
            } else {
                referencePixelVariationPanel.setVisible(false);
            }

            // The generic state message is shown only when none of the seven specific rows is
            // visible. These isVisible results include rows this call did not touch.
            referenceStatePanel.setVisible(!referenceDarkExpiredPanel.isVisible() && !referenceWhiteExpiredPanel.isVisible()
                    && !referenceMaxWhitePanel.isVisible() && !referencePixelVariationPanel.isVisible() && !referenceMinWhitePanel.isVisible()
                    && !referenceTotalNumberOfSaturatedPanel.isVisible() && !referenceMaxDarkPanel.isVisible());

            setVisible(true);
        } else {
            setVisible(false);
        }
    }

    /**
     * A Good state gets fixed text; any other state passes through the status's own message.
     */
    private String getMessage(ReferenceStatus status) {
        if (status.getState().equals(SpectralReferenceQuality.ReferenceState.Good)) {
            return "Reference state is Good";
        }
        return status.getMessage();
    }

    /**
     * The switch expression has no default, so every ReferenceState constant needs a case here or
     * the code will not compile.
     */
    private BreezeInfoPanel.InfoType getInfoType(ReferenceStatus status) {
        return switch (status.getState()) {
            case Good -> BreezeInfoPanel.InfoType.Note;
            case Warning -> BreezeInfoPanel.InfoType.Warning;
            case Error -> BreezeInfoPanel.InfoType.Error;
        };
    }
}
