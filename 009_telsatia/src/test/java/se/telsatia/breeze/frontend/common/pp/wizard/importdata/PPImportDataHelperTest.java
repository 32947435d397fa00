package se.telsatia.breeze.frontend.common.pp.wizard.importdata;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import se.telsatia.image.dataimport.ImageImportInfo;

/**
 * Import › Images: an ENVI cube (.raw with its .hdr) takes the raw path, not the image reader
 * path, while TIFF files stay readable images.
 */
public class PPImportDataHelperTest {

    @Test
    public void enviRawIsNoImageFileButTiffIs() {
        // tif is among the image reader's extensions, so photo.tif is an image by its extension
        // alone.
        assertTrue(Arrays.asList(new ImageImportInfo().getExt()).contains("tif"));

        assertFalse(PPImportDataHelper.isImageFile(new File("measurement.raw")));
        assertTrue(PPImportDataHelper.isImageFile(new File("photo.tif")));
    }
}
