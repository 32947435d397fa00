package se.telsatia.breeze.frontend.common.swing.table.thumbnail;

import java.awt.image.BufferedImage;
import java.io.File;

import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.frontend.common.entry.ThumbnailManager;
import se.telsatia.breeze.frontend.common.view.preview.ThumbnailComboBox;

/**
 * Used to paint an upload image.
 */
public class ThumbnailFile extends Thumbnail {

    /**
     * The function node.
     */
    private final DescriptorTreeNode node;
    /**
     * The file which will be painted.
     */
    private final File file;

    /**
     * Used to create a thumbnail from an image file, without a function node.
     */
    public ThumbnailFile(File file, Measurement measurement) {
        // Without a node, equalTo only matches a descriptor whose node equals null.
        this(null, file, measurement);
    }

    /**
     * Used to create a thumbnail from an image file.
     */
    public ThumbnailFile(DescriptorTreeNode node, File file, Measurement measurement) {
        super(measurement.getIndexWithinGroup());
        this.node = node;
        this.file = file;
    }

    /**
     * Returns true if this thumbnail is equal to a ThumbnailWithDescriptor in the combo box.
     */
    @Override
    public boolean equalTo(ThumbnailComboBox.ThumbnailWithDescriptor thumbnailWithDescriptor) {
        // Matching is by node equality only; the file itself is not compared.
        return thumbnailWithDescriptor.getNode().equals(node);
    }

    /**
     * Returns the parsed image.
     */
    @Override
    protected BufferedImage parseImage(LimitConfiguration limitConfiguration) {
        // The image is loaded through the shared thumbnail manager rather than read here directly.
        return ThumbnailManager.getInstance(0).getImage(file);
    }
}
