/*
 * Interface that exposes a reference file, a one-reference flag and extract text.
 */
package se.telsatia.breeze.frontend.common.pp.wizard.importdata;

import java.io.File;

public interface CustomReferenceInterface {
    File getWhiteRefOrSelectedFile();
    boolean useOneReference();
    String getExtractText();
}
