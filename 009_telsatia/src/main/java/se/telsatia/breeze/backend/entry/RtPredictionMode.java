/*
 * Holds which of three prediction modes is chosen and the settings object that goes with it, and
 * reads and writes both from XML or JSON. Each RtPredictionMode constructor picks the mode first
 * and then builds the matching PredictionModeSetup: NormalModeSetup for Normal, RgbModeSetup for
 * Rgb and PixelToObjectModeSetup for ObjectToPixelsPipeline. The two subclasses reuse the chunk
 * handling of NormalModeSetup and add their own fields to save, the JSON reader and toString. The
 * enum constant name is the stored form of the mode: save writes it and parseMode reads it back.
 */
package se.telsatia.breeze.backend.entry;

import java.awt.Component;

import javax.swing.JList;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;

public class RtPredictionMode {

    private final PredictionMode predictionMode;
    /**
     * Stays null when the Node or JSON constructor is given null, so callers of getPredictionSetup
     * must handle null; save and toString in this class already skip it.
     */
    private PredictionModeSetup predictionSetup;

    public static enum PredictionMode {
        Rgb,
        Normal,
        ObjectToPixelsPipeline;

        /**
         * Gives the text shown to users; toString is left as the constant name because save and
         * parseMode use that name as the stored value.
         */
        public String getDisplayName() {
            return switch (this) {
                case Rgb -> "RGB";
                case Normal -> "Pixel Prediction Lines";
                case ObjectToPixelsPipeline -> "Object to Pixels Pipeline";
            };
        }

        public static class PredictionModeCellRenderer extends BreezeComboBox.ComboBoxListCellRenderer {

            @Override
            public Component getListCellRendererComponent(final JList list, final Object value, final int index,
                final boolean isSelected, final boolean cellHasFocus) {

                // Swaps the enum for its display name before delegating, so the list shows "RGB"
                // rather than "Rgb"; every value in the list must be a PredictionMode or the cast
                // fails.
                return super.getListCellRendererComponent(list, ((PredictionMode)value).getDisplayName(), index, isSelected, cellHasFocus);
            }
        }
    }

    /**
     * Per-mode settings that write themselves as attributes onto the mode's XML element; chunks is
     * the one setting every implementation shares.
     */
    public interface PredictionModeSetup {
        void save(Element element);
        int getChunks();
        void setChunks(int chunk);
    }

    public static class NormalModeSetup implements PredictionModeSetup {
        private int chunks;

        public NormalModeSetup() {
            // getDefaultChunks is overridable and is called from constructors, so an override runs
            // before subclass fields are initialised and must return a constant, as the override
            // giving 5 does.
            this.chunks = getDefaultChunks();
        }

        public NormalModeSetup(final Node node) {
            // A missing chunks attribute gets the default of the actual class, 1 here and 5 for
            // PixelToObjectModeSetup.
            this.chunks = XmlParserHelper.getIntAttribute(node, "chunks", getDefaultChunks());
        }

        public NormalModeSetup(final JSONObject setup) {
            // Starts from the default chunks so a JSON object without "Chunks" keeps it; a present
            // but non-integer value makes getInt throw.
            this();

            if (setup.has("Chunks")) {
                this.chunks = setup.getInt("Chunks");
            }
        }

        protected int getDefaultChunks() {
            return 1;
        }

        @Override public void save(final Element element) {
            element.setAttribute("chunks", String.valueOf(this.chunks));
        }

        @Override
        public int getChunks() {
            return this.chunks;
        }

        @Override
        public void setChunks(final int chunks) {
            this.chunks = chunks;
        }

        @Override
        public String toString() {
            // A chunk count of 1 or less gives an empty string, which RtPredictionMode.toString
            // turns into no parenthesised suffix at all.
            if (chunks > 1) {
                return "Chunks = " + chunks;
            }

            return "";
        }
    }

    public static class RgbModeSetup extends NormalModeSetup {
        /**
         * Blending is true by default in every source: this initialiser, the missing XML attribute
         * and the missing JSON key.
         */
        private boolean blending = true;

        /**
         * Runs the parent's no-argument constructor, so chunks starts at 1.
         */
        public RgbModeSetup() { }
        public RgbModeSetup(final Node node) {
            super(node);
            this.blending = XmlParserHelper.getBooleanAttribute(node, "blendBackground", true);
        }

        public RgbModeSetup(final boolean blending) {
            this.blending = blending;
        }

        public RgbModeSetup(final JSONObject setup) {
            super(setup);
            this.blending = setup.optBoolean("BlendBackground", true);
        }

        @Override
        public void save(final Element element) {
            super.save(element);
            element.setAttribute("blendBackground", String.valueOf(this.blending));
        }

        public void setBlending(final boolean blending) {
            this.blending = blending;
        }

        public boolean isBlending() {
            return blending;
        }

        @Override
        public String toString() {
            // Chunks 3 with blending gives "Chunks = 3, Blend background"; chunks 1 with blending
            // gives just "Blend background", because the comma is added only after chunk text.
            final StringBuilder displayName = new StringBuilder();
            if (getChunks() > 1) {
                displayName.append("Chunks = " + getChunks());
            }
            if (blending) {
                if (displayName.length() > 0) {
                    displayName.append(", ");
                }
                displayName.append("Blend background");
            }

            return displayName.toString();
        }
    }

    public static class PixelToObjectModeSetup extends NormalModeSetup {
        /**
         * These defaults match the XML and JSON fallbacks, and chunks defaults to 5 through
         * getDefaultChunks.
         */
        private int bufferSize = 20;
        private int lineBinning = 1;

        public PixelToObjectModeSetup() {
        }

        public PixelToObjectModeSetup(Node node) {
            super(node);
            bufferSize = XmlParserHelper.getIntAttribute(node, "bufferSize", 20);
            // A missing attribute gives 1 here, as the field default and the JSON path do.
            lineBinning = XmlParserHelper.getIntAttribute(node, "lineBinning", 1);
        }

        /**
         * The implicit parent constructor still runs first, so chunks is 5 here too.
         */
        public PixelToObjectModeSetup(int bufferSize, int lineBinning) {
            this.bufferSize = bufferSize;
            this.lineBinning = lineBinning;
        }

        public PixelToObjectModeSetup(final JSONObject setup) {
            super(setup);

            if (setup.has("BufferSize")) {
                this.bufferSize = setup.getInt("BufferSize");
            }
            if (setup.has("LineBinning")) {
                this.lineBinning = setup.getInt("LineBinning");
            }
        }

        @Override
        protected int getDefaultChunks() {
            return 5;
        }

        @Override public void save(final Element element) {
            super.save(element);

            element.setAttribute("bufferSize", String.valueOf(this.bufferSize));
            element.setAttribute("lineBinning", String.valueOf(this.lineBinning));
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public int getLineBinning() {
            return lineBinning;
        }

        @Override
        public String toString() {
            // Always lists all three values, so with defaults the full mode text reads "Object to
            // Pixels Pipeline (Buffer size = 20, Chunks = 5, Line binning = 1)".
            return "Buffer size = " + bufferSize + ", Chunks = " + getChunks() + ", Line binning = " + lineBinning;
        }
    }

    public RtPredictionMode(final PredictionMode predictionMode) {
        this.predictionMode = predictionMode;

        // Each of the three constants has a branch, so a non-null mode always gets a setup; a null
        // mode throws at equals.
        if (predictionMode.equals(PredictionMode.Normal)) {
            this.predictionSetup = new NormalModeSetup();
        } else if (predictionMode.equals(PredictionMode.ObjectToPixelsPipeline)) {
            this.predictionSetup = new PixelToObjectModeSetup();
        } else if (predictionMode.equals(PredictionMode.Rgb)) {
            this.predictionSetup = new RgbModeSetup();
        }
    }

    public RtPredictionMode(final Node node) {
        if (node != null) {
            // The element text holds the constant name written by save, and the setup reads its
            // attributes from this same node; unrecognised text becomes Normal.
            this.predictionMode = parseMode(node.getTextContent());
            if (this.predictionMode.equals(PredictionMode.Normal)) {
                this.predictionSetup = new NormalModeSetup(node);
            } else if (this.predictionMode.equals(PredictionMode.ObjectToPixelsPipeline)) {
                this.predictionSetup = new PixelToObjectModeSetup(node);
            } else if (this.predictionMode.equals(PredictionMode.Rgb)) {
                this.predictionSetup = new RgbModeSetup(node);
            }
        } else {
            // A null node falls back to Rgb but builds no setup.
            this.predictionMode = PredictionMode.Rgb;
        }
    }

    public RtPredictionMode(final JSONObject setup) {
        if (setup != null) {
            // getString throws if "PredictionMode" is missing, while an unrecognised value becomes
            // Normal; the setup reads its own keys from the same object.
            this.predictionMode = parseMode(setup.getString("PredictionMode"));
            if (this.predictionMode.equals(PredictionMode.Normal)) {
                this.predictionSetup = new NormalModeSetup(setup);
            } else if (this.predictionMode.equals(PredictionMode.ObjectToPixelsPipeline)) {
                this.predictionSetup = new PixelToObjectModeSetup(setup);
            } else if (this.predictionMode.equals(PredictionMode.Rgb)) {
                this.predictionSetup = new RgbModeSetup(setup);
            }
        } else {
            this.predictionMode = PredictionMode.Rgb;
        }
    }

    public boolean isMode(final PredictionMode predictionMode) {
        return this.predictionMode.equals(predictionMode);
    }

    public PredictionMode getMode() {
        return predictionMode;
    }

    public PredictionModeSetup getPredictionSetup() {
        return predictionSetup;
    }

    public void save(final Element element) {
        // The mode name is passed as the new element's content and the setup writes its attributes
        // onto the returned element, the layout the Node constructor reads back.
        final Element modeEl = XmlParserHelper.addElement(element, "predictionMode", predictionMode.toString());
        if (predictionSetup != null) {
            predictionSetup.save(modeEl);
        }
    }

    /**
     * Compares against constant names, not display names, ignoring case, so "rgb" and "RGB" both
     * give Rgb; null or any unmatched text yields Normal.
     */
    public static PredictionMode parseMode(final String mode) {
        for (final PredictionMode predictionMode : PredictionMode.values()) {
            if (predictionMode.toString().equalsIgnoreCase(mode)) {
                return predictionMode;
            }
        }

        return PredictionMode.Normal;
    }

    @Override
    public String toString() {
        // Rgb with its default setup gives "RGB (Blend background)", while Normal with one chunk
        // gives just "Pixel Prediction Lines" because its setup text is empty.
        final StringBuilder displayName = new StringBuilder();
        displayName.append(predictionMode.getDisplayName());
        if (predictionSetup != null) {
            final String extra = predictionSetup.toString();
            if (extra.length() > 0) {
                displayName.append(" (");
                displayName.append(extra);
                displayName.append(")");
            }
        }

        return displayName.toString();
    }
}
