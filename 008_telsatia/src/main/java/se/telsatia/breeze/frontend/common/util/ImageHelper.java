/*
 * Static helpers for the Swing front end that convert, scale, rotate, recolor, encode and load
 * images and icons. Nearly every method draws onto a new BufferedImage through a Graphics2D and
 * returns that image or an ImageIcon wrapping it. The folder back and front images are read once
 * in the static initializer and shared by getImageInFolderImageIcon. The getResourceIcon overloads
 * all end in one method, which finds a PNG under /images and, in dark mode, brightens grayscale
 * icons through isGrayscaleIcon and changeGrayBrightness. readSafely reads very large files with
 * subsampling and progress reporting.
 */
package se.telsatia.breeze.frontend.common.util;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.awt.image.RenderedImage;
import java.awt.image.RescaleOp;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Base64;
import java.util.Iterator;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.apache.commons.io.FilenameUtils;
import org.imgscalr.Scalr;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.image.dataimport.ImageImportPanel;
import se.telsatia.map.common.progress.ProgressManager;

public class ImageHelper {

	/**
	 * Size of the finished folder icon canvas in pixels; it also serves to center the folder and
	 * the image vertically.
	 */
	private final static int entryPanelFolderWidth = 80;
	private final static int entryPanelFolderHeight = 80;
	/**
	 * Width that each image is scaled to before it is placed inside the folder.
	 */
	private final static int entryPanelFolderDesiredWidth = 62;
	/**
	 * Both folder parts are assigned only here and are read-only after class initialization.
	 */
	private final static BufferedImage folderBack;
	private final static BufferedImage folderFront;
	
	static {
		// The folder is split into a back and a front part so an image can be drawn between them
		try {
			// requireNonNull turns a missing resource into a NullPointerException; that, or the
			// wrapped IOException, makes class initialization fail, so ImageHelper cannot be used
			// at all.
			folderBack = ImageIO.read((Objects.requireNonNull(ImageHelper.class.getResourceAsStream("/images/folder_back.png"))));
			folderFront = ImageIO.read((Objects.requireNonNull(ImageHelper.class.getResourceAsStream("/images/folder_front.png"))));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Copies any Image into a TYPE_INT_ARGB BufferedImage of the same size. Sizes are read with a
	 * null observer, so the image must already be loaded: an unloaded image reports -1, and the
	 * BufferedImage constructor rejects that.
	 */
	public static BufferedImage imageToBufferedImage(Image image) {
		 
	    // Create a buffered image with transparency
	    BufferedImage bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
	 
	    // Draw the image on to the buffered image
	    Graphics2D g = bufferedImage.createGraphics();
	    g.drawImage(image, 0, 0, null);
	    g.dispose();
	 
	    // Return the buffered image
	    return bufferedImage;
	}
	
	public static ImageIcon rescaleIcon(ImageIcon icon, float scale) {
		BufferedImage b = ImageHelper.imageToBufferedImage(icon.getImage());
		// With a single factor, RescaleOp changes only the color channels, not alpha: each becomes
		// value * scale + 15, clamped to 0..255, so scale 1.2 turns 100 into 135. Filtering b into
		// itself leaves the icon's own image untouched, because b is a fresh copy.
		new RescaleOp (scale, 15.0f, null).filter(b, b);
		return new ImageIcon(b); 
	}
	
	/**
	 * Draws the image, scaled to the folder width, between the back and front parts of the folder icon.
	 * @param image the image to put in the folder
	 * @return the folder icon containing the image
	 */
	public static BufferedImage getImageInFolderImageIcon(BufferedImage image) {
		BufferedImage resizedImage = new BufferedImage(ImageHelper.entryPanelFolderWidth, ImageHelper.entryPanelFolderHeight, BufferedImage.TYPE_INT_ARGB);
	    Graphics2D g = resizedImage.createGraphics();
	    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

	    // Factor that fits the folder back to the 80 px canvas width. For example, a 160x128 back
	    // gives 0.5, a drawn size of 78x64 (2 px are taken off the width for the x offset of 2)
	    // and a vertical offset of (80 - 64) / 2 = 8.
	    float resizeWidth = (float)ImageHelper.entryPanelFolderWidth / (float)ImageHelper.folderBack.getWidth();
	    int resizedImageWidth = (int)(ImageHelper.folderBack.getWidth() * resizeWidth) - 2;
	    int resizedImageHeight = (int)(folderBack.getHeight() * resizeWidth);

	    // Despite its name, this is used as the y coordinate of both folder parts.
	    int xCoord = (ImageHelper.entryPanelFolderHeight - resizedImageHeight) / 2;

	    g.drawImage(ImageHelper.folderBack, 2, xCoord, resizedImageWidth, resizedImageHeight, null);

	    // Scales the image to 62 px wide and keeps its ratio. A 1240x930 photo gives scale 0.05
	    // and height 46, so it is drawn at y = (80 - 46) / 2 = 17.
	    double scale = (double)ImageHelper.entryPanelFolderDesiredWidth / (double)image.getWidth();
	    int scaledHeight = (int)(image.getHeight() * scale);
	    // With a null background the result is a transparent 62 x scaledHeight canvas; SPEED
	    // selects nearest-neighbour drawing in getScaledImage.
	    BufferedImage scaledImage = ImageHelper.getScaledImage(image, ImageHelper.entryPanelFolderDesiredWidth, scaledHeight, null, Scalr.Method.SPEED);
				
	    // Images taller than 55 px after scaling are cropped to their top min(scaledHeight, 60)
	    // rows and centered. A 62x100 image gives min 60 and imageCoord 10, so source rows 0..59
	    // land on y 10..70.
	    if(scaledHeight > 55) {
	    	int min = Math.min(scaledHeight, 60);
	    	int imageCoord = (ImageHelper.entryPanelFolderHeight - min) / 2;
	    	int width = ImageHelper.entryPanelFolderDesiredWidth;
	    	g.drawImage(scaledImage, 15, imageCoord, 15 + width, imageCoord + min, 0, 0, ImageHelper.entryPanelFolderDesiredWidth, min, null);
	    }
	    else {
		    int imageCoord = (ImageHelper.entryPanelFolderHeight - scaledHeight) / 2;
			g.drawImage(scaledImage, 15, imageCoord, ImageHelper.entryPanelFolderDesiredWidth, scaledHeight, null);
	    }

	    // The front part is drawn last so that it overlaps the lower part of the image, which then
	    // appears to sit inside the folder.
	    g.drawImage(ImageHelper.folderFront, 2, xCoord, resizedImageWidth, resizedImageHeight, null);
	    g.dispose();
		return resizedImage;
	}
	
	/**
	 * Returns an image in which every pixel whose RGB equals the color's RGB, alpha ignored, is
	 * fully transparent; all other pixels pass through unchanged. The result is a Toolkit image
	 * fed by the filter chain, not a BufferedImage.
	 */
	public static Image makeColorTransparent(BufferedImage im, final Color color) {
	    RGBImageFilter filter = new RGBImageFilter() {
	 
	      // the color we are looking for... Alpha bits are set to opaque
	      public final int markerRGB = color.getRGB() | 0xFF000000;
	 
	      @Override
	      public final int filterRGB( int x, int y, int rgb ) {
	        // OR-ing in 0xFF000000 forces both sides to full alpha, so only the RGB bits are
	        // compared. A match keeps its RGB and gets alpha 0.
	        if ( ( rgb | 0xFF000000 ) == markerRGB ) {
	          // Mark the alpha bits as zero - transparent
	          return 0x00FFFFFF & rgb;
	        }else {
	          // nothing to do
	          return rgb;
	        }
	      }
	    };
	 
	    ImageProducer ip = new FilteredImageSource(im.getSource(), filter);
	    return Toolkit.getDefaultToolkit().createImage(ip);
	  }
	
	/**
	 * Rotates by any angle in degrees about the image center and enlarges the canvas to the
	 * rotated bounding box. A 100x50 image at 90 degrees gives sin 1 and cos near 0, so the canvas
	 * is 50x100.
	 */
	public static BufferedImage rotate(Image image, double angle) {
		double sin = Math.abs(Math.sin(Math.toRadians(angle))), cos = Math.abs(Math.cos(Math.toRadians(angle)));
		int imgWidth = image.getWidth(null), imgHeight = image.getHeight(null);
		int newWidth = (int)Math.floor(imgWidth * cos + imgHeight * sin), newHeight = (int)Math.floor(imgHeight * cos + imgWidth * sin);
		 
		BufferedImage rotated = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = rotated.createGraphics();
		    
		// First shifts the original box to the center of the new canvas (by -25 and 25 in the 90
		// degree example), then rotates about the original center so that the result stays
		// centered.
		g.translate((newWidth - imgWidth) / 2, (newHeight - imgHeight) / 2);
		g.rotate(Math.toRadians(angle), imgWidth / 2, imgHeight / 2);
		g.drawRenderedImage(imageToBufferedImage(image), null);
		g.dispose();
		    
		return rotated;
	}

	/**
	 * Takes the smaller of the two scale factors and recomputes only the other target dimension.
	 * Fitting 200x100 into 100x100 gives scaleWidth 0.5 and scaleHeight 1, so scale is 0.5, height
	 * becomes 100 / 1 * 0.5 = 50, and the result is 100x50.
	 */
	public static Image scaleImageKeepRatio(Image image, int width, int height) {
		double scaleWidth = (double)width / image.getWidth(null);
		double scaleHeight = (double)height / image.getHeight(null);
		double scale;
		if(scaleWidth > scaleHeight) {
			scale = scaleHeight;
			width = (int)((double)width / scaleWidth * scale);
		}
		else {
			scale = scaleWidth;
			height = (int)((double)height / scaleHeight * scale);
		}
		return image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
	}
	
	/**
	 * getScaledInstance stretches to exactly width x height and ignores the ratio. With fitToSize
	 * the canvas keeps the original size and the scaled image is centered: 200x100 scaled to
	 * 100x50 is drawn at (50, 25). A target larger than the original gives negative offsets, so
	 * its edges are cut.
	 */
	public static BufferedImage scaleImage(Image image, int width, int height, boolean fitToSize) {
		Image scaledImage =  image.getScaledInstance(width, height, Image.SCALE_SMOOTH);

		int xOffset = 0, yOffset = 0;
		if(fitToSize) {
			int originalWidth = image.getWidth(null);
			int originalHeight = image.getHeight(null);
			xOffset = (originalWidth - width) / 2;
			yOffset = (originalHeight - height) / 2;
			
			width = originalWidth;
			height = originalHeight;
		}
		
		BufferedImage scaledBufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics graphics = scaledBufferedImage.createGraphics();
		graphics.drawImage(scaledImage, xOffset, yOffset, null);
		graphics.dispose();
		
		return scaledBufferedImage;
	}
	
	/**
	 * Percentages are fractions, so 0.5 halves a side: 301 px becomes 150 after truncation.
	 */
	public static BufferedImage scaleImagePercent(Image image, double percentWidth, double percentHeight, boolean fitToSize) {
		int width = (int)((double)image.getWidth(null) * percentWidth);
		int height = (int)((double)image.getHeight(null) * percentHeight);

		return scaleImage(image, width, height, fitToSize);
	}
	
	public static BufferedImage getScaledImage(BufferedImage srcImg, int width, int height, Color background) {
		return getScaledImage(srcImg, width, height, background, Scalr.Method.ULTRA_QUALITY);
	}
	
	/**
	 * Fits the source inside width x height with its ratio kept and centers it. A null source or a
	 * non-positive size returns null. With a null background the canvas is ARGB and the borders
	 * stay transparent; otherwise it is RGB and filled with the background color. scaleMethod must
	 * not be null.
	 */
	public static BufferedImage getScaledImage(BufferedImage srcImg, int width, int height, Color background, Scalr.Method scaleMethod) {
		if(srcImg==null || width<=0 || height<=0)
			return null;
		double ratio = (double)srcImg.getWidth() / srcImg.getHeight();
		int newWidth;
		int newHeight;
		// Decides which side limits the fit. A 400x200 source (ratio 2) in 100x100 gives 100 / 2 =
		// 50, which is not above 100, so it becomes 100x50 at y 25. A 200x400 source (ratio 0.5)
		// gives 200 > 100, so it becomes 50x100 at x 25.
		if(width / ratio > height) {
			newWidth = (int)(height * ratio);
			newHeight = height;
		}
		else {
			newWidth = width;
			newHeight = (int)(width / ratio);
		}
		BufferedImage resizedImg = new BufferedImage(width, height, background == null ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = resizedImg.createGraphics();
		if (background != null) {
			g2.setColor(background);
			g2.fillRect(0, 0, width, height);
		}

		// Center the scaled image
		int x = (width - newWidth) / 2;
		int y = (height - newHeight) / 2;
		// Only ULTRA_QUALITY goes through imgscalr. Every other method draws the source straight
		// into the target box with nearest-neighbour interpolation.
		if(scaleMethod.equals(Scalr.Method.ULTRA_QUALITY)) {
			BufferedImageOp[] ops = new BufferedImageOp[0];
			BufferedImage resized = Scalr.resize(srcImg, scaleMethod, newWidth, newHeight, ops);
			g2.drawImage(resized, x, y, null);
		}else {
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.drawImage(srcImg, x, y, newWidth, newHeight, null);
		}
		g2.dispose();
		return resizedImg;
	}
	
	public static boolean isGrayscaleIcon(ImageIcon icon) {
		return isGrayscaleIcon(icon, true);
	}
	
	/**
	 * An icon counts as grayscale when every pixel with alpha of 100 or more has red-green and
	 * green-blue differences of at most 10 and red below 255. So (120, 125, 118) passes, and pure
	 * white fails. With mustBeSquare, a non-square icon returns false without being scanned.
	 */
	public static boolean isGrayscaleIcon(ImageIcon icon, boolean mustBeSquare) {

		int iconWidth = icon.getIconWidth();
		int iconHeight = icon.getIconHeight();
		
		if(mustBeSquare && iconWidth != iconHeight)
			return false;
		
		WritableRaster iconData = ImageHelper.imageToBufferedImage(icon.getImage()).getRaster();

		int[] pixel = new int[4];
		
		for(int x = 0; x < iconWidth; x++) {
			for(int y = 0; y < iconHeight; y++) {
				
				// The converted raster is TYPE_INT_ARGB, so getPixel fills the four bands R, G, B,
				// A and index 3 is alpha. The array is reused for every pixel.
				pixel = iconData.getPixel(x, y, pixel);
				
				// Nearly transparent pixels are skipped, so a fully transparent icon counts as
				// grayscale.
				if(pixel[3] < 100)
					continue;
				
				if(Math.abs(pixel[0] - pixel[1]) > 10 || Math.abs(pixel[1] - pixel[2]) > 10 || pixel[0] == 255) {
					return false;
				}
				
			}
		}
		
		return true;
	}
	
	public static ImageIcon changeGrayBrightnessDarkTheme(ImageIcon icon) {
		return changeGrayBrightness(icon, 75);
	}
	
	/**
	 * GrayFilter(true, brightness) turns every pixel gray and brightens it, with brightness as
	 * GrayFilter's 0..100 percentage. A null icon gives null.
	 */
	public static ImageIcon changeGrayBrightness(ImageIcon icon, int brightness) {
		if(icon!=null)
			return new ImageIcon(Toolkit.getDefaultToolkit().createImage(
					new FilteredImageSource(icon.getImage().getSource(), new GrayFilter(true, brightness))));
		else
			return null;
	}
	
	public static BufferedImage read(URL url) {
		try {
			// ImageIO.read returns null when no reader accepts the data; only an IOException is
			// wrapped here.
			return ImageIO.read(url);
		}
		catch(IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static BufferedImage read(File file) {
		try {
			return ImageIO.read(file);
		}
		catch(IOException e) {
			throw new RuntimeException("Cannot read file: " + file.getAbsolutePath(), e);
		}
	}
	
	public static BufferedImage rotateImage(BufferedImage src, int angle) {
	    double rads = Math.PI / 180 * angle;

	    int srcWidth = src.getWidth();
	    int srcHeight = src.getHeight();
	    int dstWidth = 0;
	    int dstHeight = 0;
	    BufferedImage dst;
	    // The BufferedImage constructor rejects TYPE_CUSTOM, so such sources get an ARGB target.
	    int dstType = src.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : src.getType();
	    // Only 90 and 270 swap the sides. Every other angle, 180 included, keeps the source size.
	    if (angle == 90 || angle == 270) {
	        dstWidth = srcHeight;
	        dstHeight = srcWidth;
	        dst = new BufferedImage(src.getHeight(), src.getWidth(), dstType);
	    } else {
	        dstWidth = srcWidth;
	        dstHeight = srcHeight;
	        dst = new BufferedImage(src.getWidth(), src.getHeight(), dstType);
	    }
	    Graphics2D g = dst.createGraphics();
	    if (angle == 90) {
	        // For a 200x100 source at 90 degrees the target is 100x200, the shift is -50 on both
	        // axes and the pivot is (50, 100). The source corner (0, 0) therefore ends up at (100,
	        // 0), the top-right corner.
	        g.translate((dstWidth - dstHeight) / 2, (dstWidth - dstHeight) / 2);
	        g.rotate(rads, dstWidth / 2, dstHeight / 2);
	    } else if (angle == 270) {
	        g.translate((dstHeight - dstWidth) / 2, (dstHeight - dstWidth) / 2);
	        g.rotate(rads, dstWidth / 2, dstHeight / 2);

	    } else {
	        g.translate(0, 0);
	        g.rotate(rads, dstWidth / 2, dstHeight / 2);  
	    }
	    g.drawRenderedImage(src, null);
		return dst;
	}

	public static String imgToBase64String(RenderedImage img){
		try (final ByteArrayOutputStream os = new ByteArrayOutputStream()){
			// JPEG output carries no alpha channel, so an image with alpha is first drawn onto an
			// opaque one.
			if (img.getColorModel().hasAlpha()) {
				// A new TYPE_INT_RGB image starts black, so transparent areas end up black in the
				// JPEG.
				BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = rgb.createGraphics();
				g.drawRenderedImage(img, null);
				g.dispose();
				img = rgb;
			}
			ImageIO.write(img, "jpg", os);
			// Uses the URL-safe Base64 alphabet, which base64StringToImg decodes.
			return Base64.getUrlEncoder().encodeToString(os.toByteArray());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static BufferedImage base64StringToImg(final String base64String){
		// The URL decoder throws IllegalArgumentException for text that is not valid Base64.
		// ImageIO.read returns null for bytes it cannot decode.
		try (final ByteArrayInputStream is = new ByteArrayInputStream(Base64.getUrlDecoder().decode(base64String))){
			return ImageIO.read(is);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The shape is in the icon's pixel coordinates; any part of it outside width x height is
	 * clipped.
	 */
	public static ImageIcon shapeToImageIcon(Shape shape, int width, int height, Color backgroundColor, Color shapeColor) {
		BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = bufferedImage.createGraphics();

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Fill the background
		g2d.setColor(backgroundColor);
		g2d.fillRect(0, 0, width, height);

		// Draw the shape
		g2d.setColor(shapeColor);
		g2d.fill(shape);

		g2d.dispose();

		return new ImageIcon(bufferedImage);
	}

	/**
	 * Both images are scaled to the larger width with their ratios kept, so the narrower one is
	 * enlarged. 100x50 and 200x300 become 200x100 over 200x300, which makes a 200x400 result.
	 */
	public static BufferedImage combineImagesVerticallyWithScaling(BufferedImage img1, BufferedImage img2) {
		// Determine combined width based on the larger width of the two images
		int combinedWidth = Math.max(img1.getWidth(), img2.getWidth());

		// Resize images to have the same width
		img1 = scaleImage(img1, combinedWidth);
		img2 = scaleImage(img2, combinedWidth);

		// Adjust combined height accordingly
		int combinedHeight = img1.getHeight() + img2.getHeight();

		// Create combined image
		BufferedImage combinedImage = new BufferedImage(combinedWidth, combinedHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = combinedImage.createGraphics();

		// Draw each image at the appropriate location
		g2d.drawImage(img1, 0, 0, null);
		g2d.drawImage(img2, 0, img1.getHeight(), null);

		g2d.dispose();
		return combinedImage;
	}

	public static ImageIcon tintIconWithColor(ImageIcon originalIcon, Color tintColor) {
		int width = originalIcon.getIconWidth();
		int height = originalIcon.getIconHeight();

		BufferedImage tintedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		Graphics2D g2d = tintedImage.createGraphics();

		// Draw the original icon onto the BufferedImage
		g2d.drawImage(originalIcon.getImage(), 0, 0, null);

		// With an opaque tint, every visible pixel takes exactly the tint color and keeps its
		// alpha, so the icon becomes a solid silhouette; a translucent tint only mixes in.
		g2d.setComposite(AlphaComposite.SrcAtop);  // Only blend non-transparent parts of the image

		// Set the tint color
		g2d.setColor(tintColor);

		// Fill with the tint color
		g2d.fillRect(0, 0, width, height);

		g2d.dispose();
		return new ImageIcon(tintedImage);
	}

	/**
	 * Scales to the given width and keeps the ratio: 100x50 at width 200 becomes 200x100.
	 */
	private static BufferedImage scaleImage(BufferedImage img, int width) {
		int newHeight = (int) (img.getHeight() * ((double) width / img.getWidth()));

		BufferedImage res = new BufferedImage(width, newHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = res.createGraphics();
		g2d.drawImage(img, 0, 0, width, newHeight, null);
		g2d.dispose();

		return res;
	}

	public static ImageIcon replaceTransparentBackgroundWithColor(ImageIcon originalIcon, Color replaceColor) {
		int width = originalIcon.getIconWidth();
		int height = originalIcon.getIconHeight();

		BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		Graphics2D g2d = bufferedImage.createGraphics();

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Fill the background with the desired color
		g2d.setColor(replaceColor);
		// The corner arcs of 10 leave the rounded corners transparent; the icon is then drawn over
		// the filled shape.
		g2d.fillRoundRect(0, 0, width, height, 10, 10);

		// Draw the original icon over the filled background
		g2d.drawImage(originalIcon.getImage(), 0, 0, null);

		g2d.dispose();

		return new ImageIcon(bufferedImage);
	}

	public static ImageIcon createHoverIcon(ImageIcon originalIcon) {
		// A translucent gray (alpha 150) whose shade depends on the theme.
		int colorValue = BreezeTheme.getInstance().isDarkMode() ? 110 : 150;
		return replaceTransparentBackgroundWithColor(originalIcon, new Color(colorValue, colorValue, colorValue, 150));
	}
	
	public static ImageIcon getResourceIconRecord() {
		return getResourceIcon(BreezeType.Recorder);
	}

	public static ImageIcon getResourceIconPlay() {
		return getResourceIcon(BreezeType.Workflow);
	}

	public static ImageIcon getResourceIcon(BreezeType breezeType) {
		return getResourceIcon(breezeType.getIcon());
	}

	public static ImageIcon getResourceIcon(String imageName) {
		return getResourceIcon(imageName, true);
	}

	public static ImageIcon getResourceIcon(String imageName, boolean supportDarkMode) {
		return getResourceIcon(imageName, supportDarkMode, false);
	}

	/**
	 * The extension is stripped and .png is appended, so "chart.jpg" loads /images/chart.png. A
	 * null name or a missing resource gives null. forceDarkMode brightens the icon regardless of
	 * theme or colors. Otherwise, only square grayscale icons are brightened, and only in dark
	 * mode.
	 */
	public static ImageIcon getResourceIcon(String imageName, boolean supportDarkMode, boolean forceDarkMode) {
		if(imageName==null) return null;
		final URL resource = ImageHelper.class.getResource("/images/" + FilenameUtils.removeExtension(imageName) + ".png");
		if (resource == null) return null;
		ImageIcon icon = new ImageIcon(resource);

		if(forceDarkMode || (supportDarkMode && BreezeTheme.getInstance().isDarkMode() && isGrayscaleIcon(icon)))
			icon = changeGrayBrightnessDarkTheme(icon);

		return icon;
	}

	/**
	 * Reads image 0 of the file with the first matching ImageIO reader. An empty file, or one that
	 * cannot be opened as a stream, throws IOException, and so does a file for which no reader
	 * exists.
	 */
	public static BufferedImage readSafely(File measurement, ProgressManager manager) throws IOException {
		BufferedImage img;
		try (final ImageInputStream iis = ImageIO.createImageInputStream(measurement)) {

			if (iis == null || iis.length() == 0) {
				throw new IOException("Cannot create stream or file empty: " + measurement.getAbsolutePath());
			}

			Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);

			if(!readers.hasNext()) {
				throw new IOException("No supported ImageIO reader found for: " + measurement.getAbsolutePath());
			}

			ImageReader reader = readers.next();

			try {
				reader.setInput(iis);

				int width = reader.getWidth(0);
				int height =  reader.getHeight(0);

				ImageReadParam param = reader.getDefaultReadParam();

				// Subsample large images so that at most about 1e9 pixels are read
				long size = (long) width*height;
				long maxSize = 1000000000;
				int factor = 1;
				while (size/(factor*factor)>maxSize)
					factor++;

				if(factor>1)
					param.setSourceSubsampling(factor, factor, 0, 0);

				ImageImportPanel.attachProgressListener(reader, manager, "Loading image...");
				
				img = reader.read(0, param); // memory heavy call

			} finally {
				// The reader is disposed even when reading fails; the stream is closed afterwards
				// by try-with-resources.
				reader.dispose();
			}
		}
		return img;
	}

	/**
	 * Manual preview: loads one image file, wraps it with getImageInFolderImageIcon and shows the
	 * result in a window that ends the JVM when closed.
	 */
	public static void main(String[] args) throws IOException {
		BufferedImage iconImage = ImageIO.read(new File("C:\\Users\\user\\BreezeWorkspaces\\Release2411\\Record\\Nuts_Classification\\Test\\Mix\\measurement_raw.png"));
		BufferedImage imageInFolderImageIcon = getImageInFolderImageIcon(iconImage);

		JFrame frame = new JFrame("Image Test");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// Create the image label
		JLabel imageLabel = new JLabel(new ImageIcon(imageInFolderImageIcon));

		// Add image label to content pane
		frame.getContentPane().add(imageLabel, BorderLayout.CENTER);

		// Pack and show
		frame.pack();
		frame.setLocationRelativeTo(null);  // Center on screen
		frame.setVisible(true);
	}
}
