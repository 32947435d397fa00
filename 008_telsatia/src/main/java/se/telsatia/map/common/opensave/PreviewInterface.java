package se.telsatia.map.common.opensave;

import java.io.File;

/**
 * A panel shown beside the files of a file dialog, told about the file the user points at.
 */
public interface PreviewInterface {
    /**
     * @param file the selected file, or null when none is selected
     */
    void configure(File file);
}
