/*
 * Classifies the default screen's current display mode as High, Wide or Low and keeps the answer
 * in a lazily created singleton, so later display changes are not seen.
 */
package se.telsatia.breeze.util;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

public class ScreenResolution {
    private static ScreenResolution resolution;
    private final ResolutionMode mode;

    public enum ResolutionMode {
        High,
        Wide,
        Low
    }

    private ScreenResolution() {
        // Throws HeadlessException when no display is available.
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        int width = gd.getDisplayMode().getWidth();
        int height = gd.getDisplayMode().getHeight();
        // 1280×1024 gives High, 1280×720 gives Wide, and 1024×768 gives Low because both bounds
        // are strict; any width of 1024 or less is Low whatever the height.
        if (width > 1024) {
            if (height > 768) {
                mode = ResolutionMode.High;
            } else {
                mode = ResolutionMode.Wide;
            }
        } else {
            mode = ResolutionMode.Low;
        }
    }

    public static ScreenResolution getInstance() {
        if (resolution == null) {
            resolution = new ScreenResolution();
        }
        return resolution;
    }

    public ResolutionMode getMode() {
        return mode;
    }
}
