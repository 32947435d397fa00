package se.telsatia.map.plot.layout;

/**
 * Thrown when a window cannot be placed in a plot layout, e.g. when its layer index is out of
 * range.
 */
public class LayoutException extends RuntimeException {
    /**
     * Unchecked, so layout code need not declare it; the text becomes the message.
     */
    public LayoutException(String text) {
        super(text);
    }
}
