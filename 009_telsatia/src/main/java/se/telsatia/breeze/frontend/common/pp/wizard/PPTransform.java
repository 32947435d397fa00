/*
 * Wizard for transforming the measurements of a group, offering a "Flip wavelength" option on its
 * single description page. finish runs inside a progress dialog, sets the group progress maximum
 * to the group's child count and visits each measurement. For each one it steps progress and
 * clears its cached data set whatever the outcome. The private helpers read frames from a raw file
 * and header, then mirror each frame's rows so that row i and row rows-i-1 trade values, stepping
 * progress once per frame.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.io.File;
import java.util.List;

import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.raw.FrameListFromRaw;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.AbstractWizard;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.map.common.error.Logg;

public class PPTransform extends AbstractWizard {

  public static class Info extends PPInfo {

    @Override
    public String getDescription() {
      return "Transform measurements (Flip wavelength)";
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public AbstractWizard createWizard(BreezeProgress pManager, EntryMainPanel mainPanel, String title, Object options) {
      return new PPTransform(pManager, mainPanel, title, options);
    }
  }

  private static final String name = "Transform";

  public PPTransform(BreezeProgress pManager, EntryMainPanel mainPanel, String title, Object entryData) {
    super(pManager, mainPanel, mainPanel.getPageType(), title, entryData);
    PPDescriptionPanel viewPanel = new PPDescriptionPanel("Press next to start transforming measurements");
    viewPanel.addOption(new BreezeCheckBox("Flip wavelength", true));
    viewClassList.add(new ViewClass("Description", "Transform measurements", viewPanel));
    setLists(viewClassList);
  }

  @Override
  protected void finish() {
    BreezeProgressDialog.startProgress(getFrame(), new WizardProgressAction(this) {
      @Override
      public void runAction() throws Exception {
        BreezeProgress pManager = getProgressManager();
        Group group = (Group)entryData;
        int size = group.getChildCount();
        // The returned index names this progress group for the incStepGroup calls in the loop.
        int groupIndex = pManager.setGroupMaximumAndReset(size);

        for (Measurement measurement : group.getChildList()) {
          try {
            throw new RuntimeException("PPTransform is not implemented right now");
          }
          catch (Exception e) {
            e.printStackTrace();
          }
          finally {
            pManager.incStepGroup(groupIndex);
            DataSetCache.clear(measurement);
          }
        }
      }
    }, "Transforming measurements");
  }

  private void transform(BreezeProgress pManager, File rawFile, File hdrFile) throws Exception {
    RawHeader rawHeader = new RawHeader(hdrFile);
    FrameListFromRaw frameList = new FrameListFromRaw(rawFile, rawHeader);

    Logg.debug("Flipping raw file {}", rawFile.getName());
    // The maximum equals the frame count because flipWavelength calls incStep once per frame.
    pManager.setMaximumAndReset(rawHeader.frameCount().value);
    flipWavelength(pManager, frameList);
  }

  private void flipWavelength(BreezeProgress pManager, List<? extends Frame> list) {
    for (Frame iframe : list) {
      int rows = iframe.rows.value;
      int hr = rows/2;
      // Only the first half of the rows is swapped with its mirror: 5 rows give swaps (0,4) and
      // (1,3), leaving row 2 in place. Looping over every row would swap each pair twice and undo
      // the flip.
      for (int i = 0; i < hr; i++) {
        swapWavelength(iframe, i, rows-i-1);
      }
      pManager.incStep();
    }
  }

  private void swapWavelength(Frame frame, int w1, int w2) {
    for (int p = 0; p < frame.columns.value; p++) {
      // The first value is saved before being overwritten, so the two cells exchange values rather
      // than both ending with the second.
      float w1value = frame.getFrameValue(w1, p);
      frame.setFrameValue(w1, p, frame.getFrameValue(w2, p));
      frame.setFrameValue(w2, p, w1value);
    }
  }
}
