package se.telsatia.map.common.resource;

import com.jogamp.opengl.util.texture.TextureData;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.awt.image.WritableRaster;
import java.io.IOException;

import javax.swing.ImageIcon;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.DataTreeMemoryClass;

/**
 * Class with an image and associated functions.
 */
public class ImageResource extends DataTreeMemoryClass {

	/**
	 * Make the pixels of the light color transparent and paint the pixels
	 * bordering them with the now color.
	 *
	 * @param im    image to change
	 * @param light color that shall be transparent
	 * @param now   color for the edge pixels next to transparent ones, or null
	 * @return true if all inner pixels have the same color sum
	 */
	public static boolean makeTransparent(BufferedImage im, Color light, Color now) {

		WritableRaster src = im.getRaster();
		int width = im.getWidth();
		int height = im.getHeight();
		float[] T1 = createFloatColor(light);
		float[] d = new float[4];
		float[] T2 = createFloatColor(now);

		int lastsum = -1; // the last pixel sum value
		boolean white = true;

		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// d is reused for the pixel read in the neighbour check below. After that loop it
				// may hold a neighbour's values rather than this pixel's, and the sum is taken
				// from whatever d holds at that point.
				src.getPixel(x, y, d);
				// Only RGB is compared, so a matching pixel becomes transparent whatever its alpha
				// was.
				if (isTransparentColor(T1, d)) {

					d[3] = 0; // set alpha channel 0;
					src.setPixel(x, y, d);
				} else if (T2 != null) {
					boolean semi = false;
					// Any pixel at the image edge, or touching a light pixel among its 8
					// neighbours, counts as an edge pixel. For example, pixel (0,5) is always an
					// edge pixel.
					for (int[] element : cursor_maximum) {
						int u = x + element[0];
						int v = y + element[1];
						if (u < 0 || u >= width || v < 0 || v >= height
								|| isTransparentColor(T1, src.getPixel(u, v, d))) {
							semi = true;
							break;
						}
					}

					if (semi) {
						src.setPixel(x, y, T2);
					} else {
						// Tracks whether all interior pixels share one channel sum. For example,
						// opaque white gives 255*4=1020; a single different sum makes white false.
						// An image with no interior pixels returns true.
						int sum = 0;
						for (float element : d) {
							sum += element;
						}
						if (lastsum != sum) {
							if (lastsum >= 0) {
								white = false;
							}
							lastsum = sum;
						}
					}
				}

			}
		}
		return white;
	}

	/**
	 * The 8 neighbour offsets around a pixel, shared by makeTransparent and getChangedColor.
	 */
	private static int[][] cursor_maximum = {
			// 1 length cursors of maximum dimension
			{ 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 }, { -1, 0 }, { -1, -1 }, { 0, -1 }, { 1, -1 } };

	/**
	 * Create a float[] color representation.
	 *
	 * @param color Color to convert to float[] 4
	 * @return float[] 4 color representation of the color
	 */
	private static float[] createFloatColor(Color color) {
		if (color != null) {
			return new float[] { color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() };
		}

		return null;
	}

	/**
	 * Compare only R,G and B of float color T to those of DD
	 *
	 * @param T  Transparent Color
	 * @param DD Color to compare T to.
	 * @return true if T equals DD in RGB
	 */
	private static boolean isTransparentColor(float[] T, float[] DD) {
		// Only channels 0 to 2 are read, so T must have at least 3 entries and be non-null.
		// makeTransparent therefore needs a non-null light color.
		for (int v = 0; v < 3; v++) {
			if (T[v] != DD[v]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The image itself
	 */
	private BufferedImage image;
	private final TextureData glImage = null;

	private boolean singlecolor = true;

	/**
	 * Create new imageholder that holds a buffered image.
	 *
	 * @param image The buffered image
	 * @param name  name of this image holder
	 */
	public ImageResource(BufferedImage image, String name) {
		super(name);

		this.image = image;

	}

	/**
	 * Create new imageholder that holds an image and transform it to buffered.
	 *
	 * @param image The image
	 * @param name  name of this image holder
	 */
	public ImageResource(Image image, String name) {
		super(name);
		this.image = toBufferedImage(image);

		// Only the Image constructor keys out white and outlines with black. The BufferedImage and
		// ImageIcon constructors leave pixels untouched and keep singlecolor true.
		singlecolor = makeTransparent(Color.white, Color.black);
	}

	/**
	 * Create new imageholder that holds an image and transform it to buffered.
	 *
	 * @param icon The image as an icon
	 * @param name name of this image holder
	 */
	public ImageResource(ImageIcon icon, String name) {
		super(name);
		image = toBufferedImage(icon.getImage());

	}

	/**
	 * Create a new imageholder read from a stream
	 *
	 * @param f  the inputstream that we shall read from
	 * @param pf the propertyfile
	 * @throws java.io.IOException on unrecoverable problems
	 */
	public ImageResource(RandomInputStream f, MapProperty pf) throws IOException {
		super(f, pf);

		// Restored from the stored property, defaulting to true, so a loaded image need not be
		// rescanned.
		singlecolor = pf.getPropertyBoolean("sc", true);
	}

	/**
	 * Clear the data from the memory cache.
	 *
	 * @throws java.io.IOException we could not clear the file, abort operation!
	 */
	@Override
	public void ClearDataLocal() throws IOException {
		image = null;
	}

	@Override
	public Object clone() {
		return super.clone();
	}

	/**
	 * Draw this image at the origin of a graphics object.
	 *
	 * @param g the graphics object to draw on.
	 */
	public void draw(Graphics g) {
		checkAndLoadIntoMemory();

		g.drawImage(image, 0, 0, null);
	}

	/**
	 * Draw an image scaled to fit a square box of the given size.
	 *
	 * @param g    the graphics object to draw on.
	 * @param im   the image to draw
	 * @param size size of the box
	 */
	public void draw(Graphics g, BufferedImage im, int size) {
		draw(g, im, size, size, false);
	}

	/**
	 * Draw this image on a graphics object. The image will be scaled to fit the
	 * size of boxWidth and boxHeight.
	 *
	 * @param g         the graphics object to draw on.
	 * @param boxWidth  width of the box to draw the object
	 * @param boxHeight height of the box to draw the object
	 */
	public void draw(Graphics g, int boxWidth, int boxHeight) {
		checkAndLoadIntoMemory();
		draw(g, image, boxWidth, boxHeight, false);
	}

	/**
	 * Create a buffered image of this image but changed to color supplied
	 *
	 * @param c     the color to paint the visible pixels with
	 * @param nomal true to keep the pixels next to transparent ones or the image
	 *              border unchanged
	 * @return the buffered image of this image.
	 */
	public BufferedImage getChangedColor(Color c, boolean nomal) {
		// Multicoloured images are returned as they are, not copied, so callers must not change
		// the result unless they mean to change this image.
		checkAndLoadIntoMemory();
		if (image == null || !singlecolor) {
			return image;
		}

		int w = image.getWidth();
		int h = image.getHeight();

		BufferedImage buf = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

		WritableRaster src = image.getRaster(), dst = buf.getRaster();

		float[] nc = createFloatColor(c);
		float[] dd = new float[4];

		float[] map = new float[4];
		if (src.getNumBands() == 3) {
			// Opaque raster without an alpha band: every pixel is visible.
			dd[3] = 255;
			map[3] = 255;
		}

		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				boolean m = false;
				src.getPixel(x, y, dd);
				// A pixel is recoloured only if it is visible. With nomal set, all 8 neighbours
				// must also be inside the image and visible. Other pixels are copied with their
				// original values.
				if (dd[3] > 0) {
					m = true;
					if (nomal) {
						for (int[] element : cursor_maximum) {

							int u = x + element[0];
							int v = y + element[1];
							if (u < 0 || u >= w || v < 0 || v >= h) {
								m = false;
								break;
							}

							src.getPixel(u, v, map);
							if (map[3] == 0) {
								m = false;
								break;
							}

						}
					}
				}

				if (m) {
					dst.setPixel(x, y, nc);
				} else {
					dst.setPixel(x, y, dd);
				}
			}
		}

		return buf;

	}

	/**
	 * get the height of the image
	 *
	 * @return height of the image
	 */
	public int getHeight() {
		checkAndLoadIntoMemory();
		return image.getHeight();
	}

	@Override
	public ImageIcon getIcon(byte size) {
		return null;
	}

	/**
	 * Get the image layer as a BufferedImage.
	 *
	 * @return the buffered image for manipulation. If you do manipulation to this
	 *         image, must check every pixels 4 bands (RGBA) for content.
	 */
	public BufferedImage getImage() {
		checkAndLoadIntoMemory();
		return image;
	}

	@Override
	public byte getNodeType() {
		return 0;
	}

	/**
	 * get the TextureData of this image.
	 *
	 * @return the texture that this image represents, currently always null.
	 */
	public TextureData getTextureGL() {
		checkAndLoadIntoMemory();
		if (glImage == null) {

		}
		return glImage;
	}

	@Override
	public byte getTreeType() {
		return 5;
	}

	/**
	 * get the width of the image
	 *
	 * @return width of the image
	 */
	public int getWidth() {
		checkAndLoadIntoMemory();
		return image.getWidth();
	}

	@Override
	public boolean isSupportClearMemory() {
		return true;
	}

	@Override
	public void LoadDataLocal(RandomInputStream f) throws IOException {

		// Format: width and height as doubles, then records of (short x, short y, int ARGB) until
		// a negative x. Pixels not listed stay fully transparent, the default for TYPE_INT_ARGB.
		int width = (int) f.ReadBlockDouble();
		int height = (int) f.ReadBlockDouble();
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		WritableRaster dst = image.getRaster();

		int[] launch = new int[4];

		while (true) {
			short u = f.ReadBlockShort();
			if (u < 0) {
				break;
			}
			short v = f.ReadBlockShort();
			int l = f.ReadBlockInt();
			// Unpacks ARGB into the raster band order R,G,B,A. For example, 0x80FF0000 gives
			// 255,0,0,128.
			launch[0] = (l >> 16) & 0xff;
			launch[1] = (l >> 8) & 0xff;
			launch[2] = l & 0xff;
			launch[3] = ((l >> 24) & 0xff);
			dst.setPixel(u, v, launch);
		}

	}

	/**
	 * Make the pixels of the light color transparent and paint the pixels
	 * bordering them with the now color.
	 *
	 * @param light color that shall be transparent
	 * @param now   color for the edge pixels next to transparent ones, or null
	 * @return true if all inner pixels have the same color sum
	 */
	public boolean makeTransparent(Color light, Color now) {
		checkAndLoadIntoMemory();
		return makeTransparent(image, light, now);
	}

	/**
	 * Not local children, nothing to do.
	 */
	public void PurgeChildLocal() {
		// nothing to do.
	}

	@Override
	public void SaveDataLocal(RandomOutputStream f) throws IOException {
		int width = image.getWidth();
		int height = image.getHeight();

		f.WriteBlockDouble(width);
		f.WriteBlockDouble(height);

		// Coordinates are written as shorts, so images wider or taller than 32767 would wrap and
		// break the negative-x terminator. Pixels equal to 0 (transparent black) are skipped,
		// which matches how loading fills the image.
		for (short u = 0; u < width; u++) {
			for (short v = 0; v < height; v++) {
				int l = image.getRGB(u, v);
				if (l != 0) {
					f.WriteBlockShort(u);
					f.WriteBlockShort(v);
					f.WriteBlockInt(l);
				}
			}
		}

		f.WriteBlockShort((short) -1);
	}

	@Override
	public void SavePropertyLocal(RandomOutputStream f) throws IOException {
		f.writePropertyBoolean("sc", singlecolor);

	}

	@Override
	public void setName(String name) {
		super.setName(name);

		// The cast assumes any tree parent is a ResourceNode.
		ResourceNode parent = (ResourceNode) getTreeParent();
		if (parent != null) {
			parent.triggerRenameEvent(this);
		}
	}

	/**
	 * Draw the image on a box of boxWidth,BoxHeight
	 *
	 * @param g          the graphics object to draw on.
	 * @param w          buffered image to draw
	 * @param boxWidth   width of the box to draw image on
	 * @param boxHeight  height of the box to draw image on
	 * @param selectable true if we shall draw a surrounding rectangle
	 */
	private void draw(Graphics g, BufferedImage w, int boxWidth, int boxHeight, boolean selectable) {
		checkAndLoadIntoMemory();

		if (w == null) {
			return;
		}

		int imageW = w.getWidth(), imageH = w.getHeight();
		// Uses the smaller ratio so the image fits inside the box with its aspect ratio kept. For
		// example, 200x100 in a 50x50 box gives scale 0.25 and a 50x25 result centred vertically.
		double scale = Math.min((double) boxWidth / imageW, (double) boxHeight / imageH);

		int drawW = (int) (imageW * scale);
		int drawH = (int) (imageH * scale);

		g.drawImage(w, boxWidth / 2 - drawW / 2, boxHeight / 2 - drawH / 2, drawW, drawH, null);

		if (selectable) {
			g.setColor(Color.black);
			g.drawRect(boxWidth / 2 - drawW / 2, boxHeight / 2 - drawH / 2, drawW - 1, drawH - 1);
		}
	}

	/**
	 * Does the image have transparency?
	 *
	 * @param image Image to check if it has transparency
	 * @return true if it has transparency
	 */
	private boolean hasAlpha(Image image) {
		if (image instanceof BufferedImage) {
			BufferedImage bimage = (BufferedImage) image;
			return bimage.getColorModel().hasAlpha();
		}

		// Grabbing a single pixel is enough to get the image's colour model.
		PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
		}

		return pg.getColorModel().hasAlpha();
	}

	/**
	 * Create a BufferedImage out of an Image. If the image already is a
	 * BufferedImage, this will be returned, otherwise a new BufferedImage will be
	 * created and returned.
	 *
	 * @param image Image to convert to BufferedImage
	 * @return BufferedImage representation of Image
	 */
	private BufferedImage toBufferedImage(Image image) {

		if (image instanceof BufferedImage) {
			return (BufferedImage) image;
		}

		// Wrapping in ImageIcon waits until the image is loaded, so the width and height below are
		// known rather than -1.
		image = new ImageIcon(image).getImage();

		boolean hasAlpha = hasAlpha(image);

		BufferedImage bimage = null;
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		try {
			int transparency = Transparency.BITMASK;
			if (hasAlpha) {
				transparency = Transparency.BITMASK;
			}

			GraphicsDevice gs = ge.getDefaultScreenDevice();
			GraphicsConfiguration gc = gs.getDefaultConfiguration();
			bimage = gc.createCompatibleImage(image.getWidth(null), image.getHeight(null), transparency);
		} catch (HeadlessException e) {
		}

		// Reached in headless mode. The image is then a plain ARGB buffer instead of a
		// screen-compatible one.
		if (bimage == null) {

			int type = BufferedImage.TYPE_INT_ARGB;
			if (hasAlpha) {
				type = BufferedImage.TYPE_INT_ARGB;
			}
			bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
		}

		Graphics g = bimage.createGraphics();

		g.drawImage(image, 0, 0, null);
		g.dispose();

		return bimage;
	}
}
