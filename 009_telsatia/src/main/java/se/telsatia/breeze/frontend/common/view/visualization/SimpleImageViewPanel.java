/*
 * Shows one image file, read once when the panel is created. The image is scaled to the panel
 * width with its aspect ratio kept and centred vertically. showEntry ignores its arguments, so the
 * image never changes.
 */
package se.telsatia.breeze.frontend.common.view.visualization;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;

/**
 * Simple image view panel
 */
public class SimpleImageViewPanel extends AbstractViewPanel {

  private final BufferedImage bufferedImage;

  /**
   * Creates panel. Errors while reading the image are rethrown unchecked.
   *
   * @param file file
   */
  public SimpleImageViewPanel(File file) {
    try {
      setOpaque(false);
      // ImageIO.read returns null when no registered reader handles the file, and paint then draws
      // nothing.
      bufferedImage = ImageIO.read(file);
    } catch (IOException e) {
      // rethrow always throws, so this throw only satisfies the compiler that the final field is
      // never left unassigned.
      throw rethrow(e);
    }
  }

  @Override
  public String getType() {
    return "Image";
  }

  @Override
  public void showEntry(Object showEntry, Object project) { }

  @Override
  public void paint(Graphics g) {
    super.paint(g);

    if (bufferedImage != null) {
      int width = getWidth();
      // Height follows width at the image's own proportions; a 400x200 image in a 300x500 panel
      // gives ratio 0.5, height 150 and offset (500-150)/2 = 175.
      double ratio = (double) bufferedImage.getHeight() / bufferedImage.getWidth();
      int height = (int) (width * ratio);
      int offset = (getHeight() - height) / 2;
      g.drawImage(bufferedImage, 0, offset, width, height, null);
    }

  }

  /**
   * Throws the given throwable without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is erased at runtime, so the unchecked cast never fails and the checked exception
    // propagates unchanged without a throws clause.
    throw (T) thrown;
  }

}
