/*
 * Round-trip test. It fills a float frame cube with values that encode their position, exports the
 * cube's frame list with MatExport, reads the file back through the script loader, and checks the
 * band count, the dimensions and every value. A second test checks how ExportMAT turns
 * file-name-like strings into variable names.
 */
package se.telsatia.breeze.util.mat;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static se.telsatia.map.main.script.EvinceScriptCommands.load;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.telsatia.breeze.AbstractStartTest;
import se.telsatia.breeze.common.util.raw.FrameCube;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.map.common.update.UpdateHelper.Product;
import se.telsatia.map.dataexport.matlab.ExportMAT;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.LayerMatrix;

public class MatExportTest {

  @Rule
  public TemporaryFolder tempFolder = new TemporaryFolder();

  @Test
  public void testMatExport() {
    // The TemporaryFolder rule gives each test a fresh folder and removes it afterwards.
    File file = new File(tempFolder.getRoot(), "file.mat");
    MatExport matExport = new MatExport(file);

    FrameCube frameCube =
        new FrameCube(new BandCount(5), new PixelWidth(10), new FrameCount(8), DataSize.FLOAT_4);

    for (int line = 0; line < frameCube.getLines().value; line++) {
      for (int col = 0; col < frameCube.getWidth().value; col++) {
        for (int band = 0; band < frameCube.getBandCount().value; band++) {
          frameCube.setValue(line, band, col, line + col * 0.1f + band * 0.01f);
        }

      }
    }

    matExport.export(
        BreezeProgressManager.createEmpty(), frameCube.getFrameList(), "test");

    assertThat(file.exists(), is(true));

    // This runs before the loader reads the exported file back.
    AbstractStartTest.initForBreezeBehindLicenceCheck(Product.Breeze);
    LayerMatrix exportedMatrix =
        (LayerMatrix)
            ((DataSet) load(BreezeProgressManager.createEmpty(), file.getAbsolutePath()))
                .getOriginalMatrix();

    // The checks expect one loaded matrix per band, with the frame cube's width as K and its lines
    // as N.
    assertThat(frameCube.getBandCount().value, is(exportedMatrix.getMatrixCount()));

    AbstractDataMatrix exportedDm = exportedMatrix.getMatrixAt(0);
    assertThat(frameCube.getWidth().value, is(exportedDm.getK()));
    assertThat(frameCube.getLines().value, is(exportedDm.getN()));

    for (int band = 0; band < exportedMatrix.getMatrixCount(); band++) {
      AbstractDataMatrix dm = exportedMatrix.getMatrixAt(band);
      for (int row = 0; row < dm.getN(); row++) {
        for (int col = 0; col < dm.getK(); col++) {
          // Values are cast back to float, the type they were exported as, so exact equality is
          // expected.
          assertThat((float) dm.getValue(row, col), is(frameCube.getValue(row, band, col)));
        }
      }
    }
  }

  @Test
  public void testCorrectVariableName() {
    // The expected names show an "X_" prefix, with spaces, dots and dashes turned into
    // underscores.
    assertThat(ExportMAT.getCorrectVariableName("37-39 secondary_1_1.mat"),
        is("X_37_39_secondary_1_1_mat"));
    assertThat(ExportMAT.getCorrectVariableName("0.25.mat"),
        is("X_0_25_mat"));
    assertThat(ExportMAT.getCorrectVariableName("0.5-1.mat"),
        is("X_0_5_1_mat"));
  }
}
