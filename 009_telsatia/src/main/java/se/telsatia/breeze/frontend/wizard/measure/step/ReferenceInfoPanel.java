/*
 * Shows the quality of a captured reference as a column of info rows: the overall reference state,
 * the saturated pixel count, white signal too low, white signal too high, and pixel variation. The
 * constructor stacks five BreezeInfoPanel rows in one grid column and hides every one of them.
 * update(referenceStatus, camera) fills each row and shows or hides it, using the ReferenceStatus
 * values and thresholds from BreezeProperties. The overall state row is shown only when none of
 * the other four rows is visible. A null status hides the whole panel, so nothing appears until
 * update has been called.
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
import se.telsatia.breeze.hardware.Camera;

public class ReferenceInfoPanel extends BreezePanel {
    /**
     * Row for the overall state; its text is refreshed on every update, but it is shown only as
     * the fallback when no specific warning row is visible.
     */
    private final BreezeInfoPanel referenceStatePanel;
    private final BreezeInfoPanel referenceTotalNumberOfSaturatedPanel;
    private final BreezeInfoPanel referenceMaxWhitePanel;
    private final BreezeInfoPanel referenceMinWhitePanel;
    private final BreezeInfoPanel referencePixelVariationPanel;


    public ReferenceInfoPanel() {
        super();
        setLayout(new GridBagLayout());
        setBackground(BreezeTheme.getInstance().getPanelBackground());

        // One constraints object is reused for all rows and only gridy is bumped, so the rows
        // stack in creation order; REMAINDER, HORIZONTAL fill and weightx 1 make each row span the
        // full panel width.
        final GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);

        // Each row starts hidden so the panel stays empty until update decides what to show.
        referenceStatePanel = new BreezeInfoPanel(false);
        add(referenceStatePanel, gridBagConstraints);
        referenceStatePanel.setVisible(false);

        gridBagConstraints.gridy++;
        referenceTotalNumberOfSaturatedPanel = new BreezeInfoPanel(false);
        add(referenceTotalNumberOfSaturatedPanel, gridBagConstraints);
        referenceTotalNumberOfSaturatedPanel.setVisible(false);

        gridBagConstraints.gridy++;
        referenceMaxWhitePanel = new BreezeInfoPanel(false);
        add(referenceMaxWhitePanel, gridBagConstraints);
        referenceMaxWhitePanel.setVisible(false);

        gridBagConstraints.gridy++;
        referenceMinWhitePanel = new BreezeInfoPanel(false);
        add(referenceMinWhitePanel, gridBagConstraints);
        referenceMinWhitePanel.setVisible(false);

        gridBagConstraints.gridy++;
        referencePixelVariationPanel = new BreezeInfoPanel(false);
        add(referencePixelVariationPanel, gridBagConstraints);
        referencePixelVariationPanel.setVisible(false);
    }

    /**
     * The camera is dereferenced only for white references, where it supplies the maximum signal,
     * so it must be non-null in that case.
     */
    public void update(ReferenceStatus referenceStatus, Camera camera) {
        if (referenceStatus != null) {
            final BreezeProperties properties = BreezeProperties.getInstance();
            referenceStatePanel.updatePanel(getInfoType(referenceStatus), getMessage(referenceStatus));

            // A count of zero or less hides the row, and any positive count shows it as an error
            // with the count in the text.
            if (referenceStatus.getSaturatedPixels() > 0) {
                referenceTotalNumberOfSaturatedPanel.setVisible(true);
                referenceTotalNumberOfSaturatedPanel.updatePanel(BreezeInfoPanel.InfoType.Error,
                        "Reference has " + referenceStatus.getSaturatedPixels() + " saturated pixels");
            } else {
                referenceTotalNumberOfSaturatedPanel.setVisible(false);
            }

            // The min and max white rows are only set for white references; for any other
            // reference they keep the visibility left by the previous call.
            if (referenceStatus.isWhiteReference()) {
                final float maxPixelValue = camera.getMaxSignal().value;
                final double mean = referenceStatus.getMean();

                final double whiteMinSignal = properties.getReferenceQualityWhiteMinSignal();
                // Example: with a max signal of 4095 and whiteMinSignal 0.2 the limit is 819, so a
                // mean of 700 shows "White reference less than 20% of max signal".
                if (mean < maxPixelValue * whiteMinSignal) {
                    referenceMinWhitePanel.updatePanel(BreezeInfoPanel.InfoType.Warning,
                            "White reference less than " + Math.round(whiteMinSignal * 100) +
                            "% of max signal");
                    referenceMinWhitePanel.setVisible(true);
                } else {
                    referenceMinWhitePanel.setVisible(false);
                }
                final double maxSignalSaturation = properties.getReferenceQualityWhiteMaxSignal();
                // Example: with 4095 and a factor of 0.9 the limit is 3685.5, so a mean of 3700
                // warns "over 90% of max signal".
                if (mean > maxPixelValue * maxSignalSaturation) {
                    referenceMaxWhitePanel.updatePanel(BreezeInfoPanel.InfoType.Warning,
                            "White reference over " + Math.round(maxSignalSaturation * 100) + "% of max signal, possible saturation");
                    referenceMaxWhitePanel.setVisible(true);
                } else {
                    referenceMaxWhitePanel.setVisible(false);
                }
            }

            final double maxAllowedVariation = properties.getReferenceQualityWhitePixelVariation();
            // The standard error is compared directly with the configured fraction, and the text
            // shows that fraction as a rounded percent, so 0.05 reads "5%"; this check runs for
            // every reference type, not only white ones.
            if (referenceStatus.getStderrPixels() > maxAllowedVariation) {
                referencePixelVariationPanel.updatePanel(BreezeInfoPanel.InfoType.Warning,
                        "Variation over pixels is higher than " + Math.round(maxAllowedVariation * 100) + "%");
                referencePixelVariationPanel.setVisible(true);
            } else {
                referencePixelVariationPanel.setVisible(false);
            }

            // This reads the visibility just set by the checks above, so it must stay after all of
            // them or the fallback row would use stale state.
            final boolean showDefaultMessage = !referenceMaxWhitePanel.isVisible() && !referencePixelVariationPanel.isVisible()
                                               && !referenceMinWhitePanel.isVisible() && !referenceTotalNumberOfSaturatedPanel.isVisible();
            referenceStatePanel.setVisible(showDefaultMessage);

            setVisible(true);
        } else {
            setVisible(false);
        }
    }

    /**
     * A Good state gets fixed text; Warning and Error show the message carried by the status.
     */
    private String getMessage(ReferenceStatus referenceStatus) {
        if (referenceStatus.getState().equals(SpectralReferenceQuality.ReferenceState.Good)) {
            return "Reference state is Good";
        } else {
            return referenceStatus.getMessage();
        }
    }

    /**
     * Maps the three reference states onto row styles, so Good shows as a Note rather than as a
     * warning.
     */
    private BreezeInfoPanel.InfoType getInfoType(ReferenceStatus referenceStatus) {
        return switch (referenceStatus.getState()) {
            case Good -> BreezeInfoPanel.InfoType.Note;
            case Warning -> BreezeInfoPanel.InfoType.Warning;
            case Error -> BreezeInfoPanel.InfoType.Error;
        };
    }
}
