package se.telsatia.map.common.resource;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;

import se.telsatia.map.com.bitmap.BmpDecoder;
import se.telsatia.map.common.cleanup.CleanUpDialog;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.datasetcontainer.DataContainer;

/**
 * This class is a dialog that lets the user manage the resources, i.e. images
 * for icons etc.
 * 
 */
public class ResourceManager extends CleanUpDialog {

    /**
     * This class is a simple panel that shows the selected image.
     */
    class PreviewPanel extends JPanel {
        private ImageResource imageResource = null;

        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);

            if (imageResource != null) {
                Image im = imageResource.getImage();
                int width = im.getWidth(null);
                int height = im.getHeight(null);

                // The image is centred, so its left and top edges are clipped when it is larger
                // than the panel.
                g.drawImage(im, (getWidth() / 2) - (width / 2), (getHeight() / 2) - (height / 2), this);
            }
        }

        public void setResourceImage(ImageResource resource) {
            imageResource = resource;
            repaint();
        }
    }

    /**
     * This method creates an empty resource that will indicate a problem with a
     * resource.
     * 
     * @return An image resource describing that image could not be found.
     */
    public static ImageResource getEmptyResource() {
        // ARGB is used so that pixels left undrawn are transparent.
        BufferedImage bi = new BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB);
        Graphics2D big = (Graphics2D) bi.getGraphics();
        big.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        big.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        // Draw empty object
        big.setColor(Color.white);
        // fillRect covers 49x49 so that the 1-pixel drawRect border at the same coordinates lands
        // on the last row and column of the 50x50 image.
        big.fillRect(0, 0, 49, 49);
        big.setColor(Color.black);
        big.drawRect(0, 0, 49, 49);

        float strokeWidth = 5.0f;
        BasicStroke stroke = new BasicStroke(strokeWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f);
        big.setColor(Color.red);
        big.setStroke(stroke);
        big.drawLine(10, 10, 40, 40);
        big.drawLine(40, 10, 10, 40);
        big.dispose();
        return new ImageResource(bi, "Empty");
    }

    /**
     * This method loads an image from file into the map environment.
     * 
     * @param image
     *            The file which the image should be loaded from.
     * 
     * @return An ImageResource that can be added to the resources.
     * 
     * @throws IOException
     *             If something goes wrong when reading the image file.
     */
    public static ImageResource loadImage(File image) throws IOException {
        return loadImage(image, -1, false);
    }

    /**
     * This method loads an image from file into the map environment.
     * 
     * @param image
     *            The file which the image should be loaded from.
     * @param maxSize
     *            The maximum size of the loaded image.
     * @param setTransparent
     *            Set if the upper left pixel should be transparent in the
     *            loaded image. This could be used to create the illusion of a
     *            transparent background even for images without alpha channels.
     * @return An ImageResource, or null if the file could not be decoded.
     * @throws IOException
     *             If something goes wrong when reading the image file.
     */
    public static ImageResource loadImage(File image, int maxSize, boolean setTransparent) throws IOException {
        FileInputStream b = null;

        try {
            Image im = null;
            b = new FileInputStream(image);
            ImageInputStream ciis = javax.imageio.ImageIO.createImageInputStream(b);

            Iterator<ImageReader> iterReader = javax.imageio.ImageIO.getImageReaders(ciis);
            // ImageIO found no reader for this stream, so files named .bmp fall back to
            // BmpDecoder, which reads from the raw file stream rather than from ciis. Other
            // unreadable files leave im null and the method returns null.
            if (!iterReader.hasNext() && (image.getName().toLowerCase().endsWith(".bmp"))) {
                b.close();
                b = new FileInputStream(image);
                im = BmpDecoder.read(b);
            }
            // Readers are tried in order and the first non-null image wins. Only the first image
            // in the file (getMinIndex) is read, so later frames, e.g. in an animated gif, are
            // dropped.
            while (iterReader.hasNext()) {
                ImageReader imgReader = iterReader.next();
                imgReader.setInput(ciis);
                im = imgReader.read(imgReader.getMinIndex());
                if (im != null) {
                    break;
                }
            }

            if (im != null) {
                // A maxSize of 0 or less keeps the image at its original size and leaves
                // setTransparent unused, since transparency is only applied while rescaling.
                if (maxSize > 0) {
                    im = createPictureTransparent(im, maxSize, setTransparent);
                }

                String imageName = image.getName();
                // The name is the file name up to its last dot, e.g. "logo.v2.png" becomes
                // "logo.v2". A name with no dot makes lastIndexOf return -1, and substring then
                // throws StringIndexOutOfBoundsException.
                imageName = imageName.substring(0, imageName.lastIndexOf("."));
                return new ImageResource(im, imageName);
            }
        } finally {
            if (b != null) {
                b.close();
            }
        }
        return null;
    }

    public static void main(String[] args) {
        ResourceManager dialog = new ResourceManager(null, new DataContainer("Root", (byte) -1));
        dialog.setVisible(true);
    }

    /**
     * This method rescales the image to fit in an square image of the size
     * given by "targetPicSize". In addition to this it makes it possible to set
     * all pixels representing the upper left corner to transparent, which gives
     * an illusion of the image having transparency. This could be very useful
     * for gif or jpg images.
     * 
     * @param im
     *            The imaged that should be rescaled.
     * @param targetPicSize
     *            The side of the target image.
     * @param setTransparent
     *            if the upper left pixel should be set to transparent.
     * @return The target image that fits withing a target square with side
     *         "targetPicSize".
     */
    private static BufferedImage createPictureTransparent(Image im, int targetPicSize, boolean setTransparent) {
        double w = im.getWidth(null);
        double h = im.getHeight(null);
        double scale;
        // The longer side decides the scale so the whole image fits inside the square. For
        // example, 200x100 with targetPicSize 64 gives scale 0.32, which draws 64x32 at offset (0,
        // 16).
        if (w > h) {
            scale = (targetPicSize / w);
        } else {
            scale = (targetPicSize / h);
        }
        // Casting truncates, so a side can come out one pixel short. A very thin image can also
        // give a side of 0.
        int finalW = (int) (w * scale);
        int finalH = (int) (h * scale);
        int pixelPosX = (targetPicSize / 2) - (finalW / 2);
        int pixelPosY = (targetPicSize / 2) - (finalH / 2);
        BufferedImage bi = new BufferedImage(targetPicSize, targetPicSize, BufferedImage.TYPE_INT_ARGB);
        Graphics big = bi.createGraphics();
        big.drawImage(im, pixelPosX, pixelPosY, finalW, finalH, null);
        // The colour is sampled at the top left of the drawn image, not at the corner of the
        // square, because the square's margins are still fully transparent (0).
        final int backgroundColor = bi.getRGB(pixelPosX, pixelPosY);

        // A sample of 0 means the corner is already fully transparent, so there is nothing to
        // clear. Only exact ARGB matches are cleared, which means antialiased edges in a
        // near-identical colour stay visible.
        if (setTransparent && backgroundColor != 0) {
            // Set all pixels of this color in the image to zero
            for (int i = 0; i < targetPicSize; i++) {
                for (int j = 0; j < targetPicSize; j++) {
                    if (bi.getRGB(i, j) == backgroundColor) {
                        bi.setRGB(i, j, 0x00000000);
                    }
                }
            }
        }
        return bi;
    }

    // The list of all resources.
    private final JList resourceList = new JList();

    // The preview panel containing a preview of the selected resource.
    private final PreviewPanel previewPanel = new PreviewPanel();

    /**
     * The node in the resource tree (if any) that contains all resources.
     */
    private ResourceNode resourceContainer;

    // The root node that the resource node belongs to.
    private DataContainer rootNode;

    /**
     * @param parent
     *            The owner of this dialog.
     * @param rootNode
     *            The root node holding the resources.
     */
    public ResourceManager(JDialog parent, DataContainer rootNode) {
        super(parent, "Add Custom Image", true);
        this.rootNode = rootNode;
        // The cast to ResourceNode will throw if the root holds a node named "Resources" of
        // another type. A null result means no resources exist yet, and the node is created on the
        // first add.
        resourceContainer = (ResourceNode) rootNode.getNodeByName("Resources");

        // Create all components.
        try {
            // Static initialisation of panel and components.
            jbInit();
            pack();
            setLocationRelativeTo(null);

            if (resourceContainer != null) {
                // The list shows a snapshot array, so it has to be set again after every change to
                // resourceContainer.
                resourceList.setListData(resourceContainer.toArray());
            }
            resourceList.addListSelectionListener((ListSelectionEvent e) -> {
                // Every list entry is an ImageResource, so this cast relies on addResource only
                // ever adding those.
                ImageResource resource = (ImageResource) resourceList.getSelectedValue();
                previewPanel.setResourceImage(resource);
            });
            resourceList.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                        deleteSelectedResource();
                    }
                }
            });

            // Select first resource.
            if (resourceContainer != null && !resourceContainer.isEmpty()) {
                resourceList.setSelectedIndex(0);
            }

        } catch (Exception e) {
            ErrorHandler.logAndReportException(e);
        }
    }

    /**
     * This method prompts the user to pick some image files and adds them to
     * the resource manager.
     */
    public void addResource() {
        jopensaveDialog dialog = createOpenDialog();
        if (dialog.openshow()) {
            try {
                File[] imageFiles = dialog.getSelectedFiles();
                if (imageFiles != null) {
                    for (File f : imageFiles) {
                        // Added images are scaled to fit a 64x64 square, with the background
                        // colour taken from their top-left pixel made transparent.
                        ImageResource resource = loadImage(f, 64, true);

                        if (resource != null) {
                            if (resourceContainer == null) {
                                resourceContainer = new ResourceNode();
                                rootNode.addTreeNode(resourceContainer);
                            }
                            resourceContainer.addTreeNode(resource);
                        }

                        // This runs even when loadImage returned null. If the first file fails
                        // while no container exists yet, resourceContainer is still null at this
                        // point, so the list is left as it is.
                        if (resourceContainer != null) {
                            resourceList.setListData(resourceContainer.toArray());
                            // The newest node is assumed to be last, so that is the one selected.
                            resourceList.setSelectedIndex(resourceContainer.getTreeNodeCount() - 1);
                        }
                    }
                }
            } catch (IOException e) {
                ErrorHandler.logAndReportException(e);
            }
        }
    }

    @Override
    protected void cleanUpChild() {
        // These references to the data tree are dropped so that the disposed dialog does not keep
        // the tree alive.
        rootNode = null;
        resourceContainer = null;
    }

    private jopensaveDialog createOpenDialog() {
        jopensaveDialog openDialog = new jopensaveDialog("Select Image", this);
        openDialog.addExtension("gif", "Gif files (*.gif)");
        openDialog.addExtension("bmp", "Bitmap files (*.bmp)");
        openDialog.addExtension("jpg", "JPG files (*.jpg)");
        openDialog.addExtension("png", "PNG files (*.png)");
        openDialog.addAllSupported();
        openDialog.setMultiSelectionEnabled(true);
        return openDialog;
    }

    /**
     * This method deletes the selected resources in the list of resources.
     */
    private void deleteSelectedResource() {
        int[] selectedIndices = resourceList.getSelectedIndices();
        if (selectedIndices != null && resourceContainer != null) {
            // Nodes are removed from the highest index down so that the indices still to be
            // removed keep pointing at the same nodes.
            for (int i = selectedIndices.length - 1; i >= 0; i--) {
                // This assumes resourceContainer is not null. With an empty list nothing is
                // selected and this loop does not run.
                resourceContainer.removeTreeNodeAt(selectedIndices[i]);
            }

            resourceList.setListData(resourceContainer.toArray());
            if (!resourceContainer.isEmpty()) {
                resourceList.setSelectedIndex(0);
            }
        }
    }

    /**
     * Builds the components and layout of the dialog.
     */
    private void jbInit() throws Exception {
        getContentPane().setLayout(new GridBagLayout());
        JButton browse = new JButton("Browse");
        browse.addActionListener(e -> {
            addResource();
        });

        final JButton delete = new JButton("Delete");
        delete.addActionListener(e -> {
            deleteSelectedResource();
        });

        JButton rename = new JButton("Rename");
        rename.addActionListener(e -> {
            renameSelectedResource();
        });

        JButton close = new JButton("Close");
        close.addActionListener(e -> {
            dispose();
        });
        previewPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Preview"));
        previewPanel.setMinimumSize(new Dimension(80, 80));
        previewPanel.setMaximumSize(new Dimension(80, 80));
        previewPanel.setPreferredSize(new Dimension(80, 80));

        JScrollPane scroll = new JScrollPane();
        scroll.getViewport().add(resourceList);

        getContentPane().add(close, new GridBagConstraints(0, 4, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(12, 0, 12, 0), 0, 0));
        getContentPane().add(new JSeparator(SwingConstants.HORIZONTAL), new GridBagConstraints(0, 3, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 12, 0, 12), 0, 0));
        getContentPane().add(delete, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
        getContentPane().add(rename, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
        getContentPane().add(browse, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 12, 0, 0), 0, 0));
        getContentPane().add(scroll, new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 12, 0, 0), 0, 0));
        getContentPane().add(previewPanel, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 12), 0, 0));
        getContentPane().add(new JLabel("Added Images:"), new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 12, 0, 0), 0, 0));
    }

    /**
     * This method renames the selected resource.
     */
    private void renameSelectedResource() {
        ImageResource resource = (ImageResource) resourceList.getSelectedValue();
        if (resource != null) {
            // A null result means the user cancelled. An empty string is still accepted as the new
            // name.
            String newName = JOptionPane.showInputDialog(this, "Enter new name for " + resource + ":", resource.toString());
            if (newName != null) {
                resource.setName(newName);
                resourceList.repaint();
            }
        }
    }
}
