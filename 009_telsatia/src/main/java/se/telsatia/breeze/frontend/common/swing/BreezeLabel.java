/*
 * Extends JLabel with a Tahoma font and theme colours, and can draw its text turned a quarter turn
 * when a vertical Direction is set. Rotation works by swapping width and height. getPreferredSize
 * always reports the swapped box for vertical labels, while getSize, and through it getWidth and
 * getHeight, swaps only while paintComponent has set needsRotate, so the JLabel painting code lays
 * text out in the rotated box. It can also shorten text to a pixel width with the full text as
 * tooltip, and it dims the foreground when disabled.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.frontend.common.util.ImageHelper;

public class BreezeLabel extends JLabel {

  @Setter
  @Getter
  private Direction direction = Direction.HORIZONTAL;
  @Getter
  private FontSize fontSize = FontSize.Text;

  /**
   * True only during paintComponent's call to super, which makes getSize report the swapped size.
   */
  private boolean needsRotate;
  /**
   * Full text given to setAbbreviatedText and returned as tooltip. It is null until then, and the
   * normal tooltip is used instead.
   */
  private String fullText;
  /**
   * Foreground chosen by the caller, kept so setEnabled(true) can restore it after the disabled
   * colour.
   */
  private Color foreground = BreezeTheme.getInstance().getLabelForeground();

  public BreezeLabel() {
    this("");
  }

  public BreezeLabel(String text) {
    this(text, false);
  }

  public BreezeLabel(String text, ImageIcon icon) {
    this(text, icon, 16);
  }

  public BreezeLabel(String text, ImageIcon icon, int size) {
    this(text, false, size);
    setIcon(icon);
  }

  public BreezeLabel(String text, boolean isBold) {
    this(text, isBold, 16);
  }

  /**
   * All constructors end here: Tahoma at the given size (default 16), plain or bold. setForeground
   * goes through the override below, so the colour is also remembered.
   */
  public BreezeLabel(String text, boolean isBold, int size) {
    super(text);
    setFont(new Font("Tahoma", isBold ? Font.BOLD : Font.PLAIN, size));
    setForeground(BreezeTheme.getInstance().getLabelForeground());
  }

  /**
   * Records the named size, then applies its points; the int overload does not update fontSize.
   */
  public void setFontSize(FontSize size) {
    this.fontSize = size;
    setFontSize(size.getSize());
  }

  public void setFontSize(int fontSize) {
    Font oldFont = getFont();
    Font newfont = new Font(oldFont.getFontName(), oldFont.getStyle(), fontSize);
    setFont(newfont);
  }


  public void setFontStyle(int fontStyle) {
    Font oldFont = getFont();
    Font newfont = new Font(oldFont.getFontName(), fontStyle, oldFont.getSize());
    setFont(newfont);
  }

  /**
   * Turning underline off rebuilds the font from name, style and size through setFontSize, which
   * drops the underline and any other derived attribute.
   */
  public void setUnderline(boolean underline) {
    Font font = this.getFont();
    if (underline) {
      Map<TextAttribute, Object> attributes = new HashMap<>(font.getAttributes());
      attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL);
      setFont(font.deriveFont(attributes));
    } else {
      setFontSize(font.getSize());
    }
  }

  public void setResourceIcon(String resource) {
    setIcon(ImageHelper.getResourceIcon(resource));
  }

  /**
   * Routed through getSize so painting sees the swapped height of a rotated label.
   */
  @Override
  public int getHeight() {
    return getSize().height;
  }

  /**
   * Shows the longest prefix that fits size pixels, ending in an ellipsis; for example, with room
   * for six letters of Stockholm it shows Sto.... StringUtils.abbreviate throws when fewer than
   * four letters fit, and a null text throws too; the catch then shows nothing.
   */
  public void setAbbreviatedText(String fullText, int size) {
    this.fullText = fullText;
    ToolTipManager.sharedInstance().registerComponent(this);
    try {
      FontMetrics fontMetrics = getFontMetrics(getFont());
      int lettersToShow = lettersWithinSize(fullText, fontMetrics, size);
      this.setText(StringUtils.abbreviate(fullText, lettersToShow));
    } catch (Exception e) {
      this.setText("");
    }
  }

  /**
   * Tries prefixes from longest to shortest and returns the length of the first whose pixel width
   * is at most size, or 0 when not even one character fits.
   */
  private static int lettersWithinSize(String string, FontMetrics metrics, int size) {
    for (int i = string.length(); i >= 1; i--) { // from the longest part of the
      // string towards the shortest
      String partOfString = string.substring(0, i);
      int stringWidth = metrics.stringWidth(partOfString);
      if (stringWidth <= size) return i;
    }
    return 0;
  }

  @Override
  public String getToolTipText() {
    return this.fullText != null ? this.fullText : super.getToolTipText();
  }

  @Override
  public Dimension getPreferredSize() {
    // Layout reserves the rotated box: a vertical label whose text needs 80 by 20 asks for 20 by
    // 80.
    var size = super.getPreferredSize();
    return switch (getDirection()) {
      case VERTICAL_UP, VERTICAL_DOWN -> new Dimension(size.height, size.width);
      default -> size;
    };
  }

  @Override
  public Dimension getSize() {
    // Outside painting the real size is reported, so layout code and parents see the component as
    // it is.
    if (!needsRotate) return super.getSize();
    Dimension size = super.getSize();
    return switch (getDirection()) {
      case VERTICAL_UP, VERTICAL_DOWN -> new Dimension(size.height, size.width);
      default -> super.getSize();
    };
  }

  @Override
  public int getWidth() {
    return getSize().width;
  }

  @Override
  protected void paintComponent(Graphics g) {
    // Rotation is applied to a copy of the Graphics, so the caller's transform stays unchanged.
    // VERTICAL_UP shifts down by the height and turns -90 degrees so text reads bottom to top.
    // VERTICAL_DOWN turns +90 degrees and shifts by the width so text reads top to bottom. These
    // getSize calls run before needsRotate is set, so they see the real size.
    Graphics2D g2 = (Graphics2D) g.create();
    if (direction != Direction.HORIZONTAL) {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      switch (direction) {
        case VERTICAL_UP:
          g2.translate(0, getSize().getHeight());
          g2.transform(AffineTransform.getQuadrantRotateInstance(-1));
          break;
        case VERTICAL_DOWN:
          g2.transform(AffineTransform.getQuadrantRotateInstance(1));
          g2.translate(0, -getSize().getWidth());
          break;
      }
    }
    needsRotate = true; // During paintComponent, rotate
    super.paintComponent(g2);
    needsRotate = false; // Otherwise no rotate
  }


  @Override
  public void setForeground(Color fg) {
    this.foreground = fg;
    super.setForeground(fg);
  }

  /**
   * Only the colour changes: enabling restores the remembered foreground, and disabling uses the
   * theme's more diffuse label colour.
   */
  @Override
  public void setEnabled(boolean enabled) {
    BreezeTheme breezeTheme = BreezeTheme.getInstance();
    if (enabled) {
      super.setForeground(this.foreground);
    } else super.setForeground(breezeTheme.getLabelForegroundMoreDifuse());
  }

  /**
   * Measures the text at 18 points and scales that size by the ratio of component width to text
   * width, capped at 24. For text 100 pixels wide at 18 points, a 50-pixel component gives ratio
   * 0.5 and 9 points, and a 150-pixel one gives 27, capped to 24. Empty text measures 0, so the
   * ratio is infinite and the size ends at 24.
   */
  public void adjustFontSizeForComponent(int componentWidth) {
    int DEFAULT_FONTSIZE = 18;
    int DEFAULT_MAX_FONTSIZE = 24;

    Font font = new Font(getFont().getFontName(), getFont().getStyle(), DEFAULT_FONTSIZE);
    FontMetrics f = getFontMetrics(font);
    int finalStringWidth = f.stringWidth(this.getText());

    double ratio = (double) componentWidth / (double) finalStringWidth;

    int newFontSize = (int) (DEFAULT_FONTSIZE * ratio);
    this.setFont(new Font(font.getName(), getFont().getStyle(), Math.min(DEFAULT_MAX_FONTSIZE, newFontSize)));
  }

  public enum Direction {HORIZONTAL, VERTICAL_UP, VERTICAL_DOWN}

  /**
   * Point sizes applied by setFontSize(FontSize).
   */
  @Getter
  public enum FontSize {
    H1(18),
    H2(16),
    H3(14),
    Text(12);

    private final int size;

    FontSize(final int size) {
      this.size = size;
    }
  }

  /**
   * Header label at H1 size, plain, in the theme's diffuse label colour.
   */
  public static class BreezeLabelHeader extends BreezeLabel {

    public BreezeLabelHeader(String text) {
      super(text, false, FontSize.H1.getSize());
      setForeground(BreezeTheme.getInstance().getLabelForegroundDifuse());
    }

  }

  /**
   * Panel that draws a translucent black rounded rectangle behind a white label, padded 10 pixels
   * top and bottom and 20 at the sides. It is not opaque, so the corners outside the rounding show
   * the parent.
   */
  public static class BreezeLabelPanel extends JPanel {

    private final BreezeLabel label;

    public BreezeLabelPanel(String text, boolean isBold, int fontSize) {
      setOpaque(false);
      setLayout(new BorderLayout());
      this.label = new BreezeLabel(text, isBold, fontSize);
      this.label.setForeground(Color.WHITE);
      this.label.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
      add(label, BorderLayout.CENTER);
    }

    public void setText(String text) {
      this.label.setText(text);
    }

    public void setIcon(ImageIcon icon) {
      this.label.setIcon(icon);
    }

    private final static int ARC_WIDTH = 30;
    private final static int ARC_HEIGHT = 30;

    private final static Color BACKGROUND_COLOR = new Color(0, 0, 0, 120);

    /**
     * The rectangle is painted here and Swing paints children afterwards, so the label lies on top
     * of it; the alpha of 120 lets the background show through.
     */
    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      Graphics2D g2 = (Graphics2D) g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setColor(BACKGROUND_COLOR);
      g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, ARC_WIDTH, ARC_HEIGHT);
      g2.dispose();
    }

  }

}
