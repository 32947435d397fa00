/*
 * Builds a SpecimCamera whose settings point at bundled classpath test resources under
 * realtime/fileReaderData/Specim: a "FileReader" camera type, a settings file, a raw playback file
 * and a bad-pixel map. Only the data-callback flag is chosen by the caller. Temperature is
 * switched off and no wavelength file is given.
 */
package se.telsatia.breeze.util.raw;

import java.io.File;

import se.telsatia.breeze.common.util.ClasspathResourceFile;
import se.telsatia.breeze.hardware.camera.CameraType;
import se.telsatia.breeze.hardware.camera.SpecimCamera;

public class SpecimTestManager {
    /**
     * useCallback is captured and returned by isDataCallback, so each caller sets that flag per
     * camera.
     */
    public static SpecimCamera createSpecimCamera(final boolean useCallback) {
        return new SpecimCamera() {
            @Override
            protected SpecSensorSettings createSettings() {
                // The settings receive the anonymous camera itself as this.
                return new SpecSensorSettings(this) {

                    @Override
                    public CameraType getCameraType() {
                        return CameraType.fromXml("FileReader");
                    }

                    @Override
                    public String getFilePath() {
                        // Returns the absolute path as a string, whereas the playback and
                        // bad-pixel overrides return the resource file object.
                        return new ClasspathResourceFile("realtime/fileReaderData/Specim", "testData.scp")
                                .getAbsolutePath();
                    }

                    @Override
                    public File getPlaybackFile() {
                        return new ClasspathResourceFile("realtime/fileReaderData/Specim", "testData.raw");
                    }

                    @Override
                    public File getBadPixelsFile() {
                        return new ClasspathResourceFile("realtime/fileReaderData/Specim", "bprmap.bpr");
                    }

                    @Override
                    public boolean isDataCallback() {
                        return useCallback;
                    }

                    @Override
                    public boolean isTemperature() {
                        return false;
                    }

                    @Override
                    protected File getWavelengthFile() {
                        // No wavelength file is supplied.
                        return null;
                    }
                };
            }
        };
    }
}
