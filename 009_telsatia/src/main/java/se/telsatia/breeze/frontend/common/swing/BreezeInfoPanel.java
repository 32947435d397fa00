/*
 * Shows a coloured notice box with an icon and title on the left, a wrapping read-only message in
 * the centre and a close button on the right. Every constructor funnels into the five-argument
 * one, which builds these three children and then calls updatePanel to apply the kind's icon,
 * colour, title, message and left stripe. updatePanel can be called again later to turn the same
 * panel into another kind. Clicking the close button runs the optional callback and then hides the
 * whole panel.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;
import javax.swing.text.DefaultCaret;

import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.util.ImageHelper;

public class BreezeInfoPanel extends BreezePanel {

  private final JLabel typeLabel;
  private final JTextArea messageArea;

  /**
   * Each kind pairs an icon resource path with a theme colour. The colours are read from the theme
   * singleton once, when the enum is first used, so later theme changes do not reach them.
   */
  public enum InfoType {
    Note("material/info", BreezeTheme.getInstance().getNoteColor()),
    Tip("material/lightbulb", BreezeTheme.getInstance().getTipColor()),
    Important("material/report", BreezeTheme.getInstance().getImportantColor()),
    Warning("material/warning", BreezeTheme.getInstance().getWarningColor()),
    Success("material/done", BreezeTheme.getInstance().getSuccessColor()),
    Error("material/dangerous", BreezeTheme.getInstance().getCautionColor());

    private final String icon;
    private final Color color;

    InfoType(String icon, Color color) {
      this.icon = icon;
      this.color = color;
    }
  }

  /**
   * Builds a Note with an empty message, the title "Note" and a visible close button.
   */
  public BreezeInfoPanel() {
    this(InfoType.Note, ""); // Default constructor
  }

  public BreezeInfoPanel(boolean closeVisible) {
    this(InfoType.Note, "", InfoType.Note.name(), closeVisible);
  }

  public BreezeInfoPanel(InfoType type, String message) {
    this(type, message, type.name(), true);
  }

  public BreezeInfoPanel(InfoType type, String message, boolean closeVisible) {
    this(type, message, type.name(), closeVisible);
  }

  public BreezeInfoPanel(InfoType type, String message, String title) {
    this(type, message, title, true);
  }

  public BreezeInfoPanel(
      InfoType type, String message, String title, EntryMainHelper.ClickCallBack callBack) {
    this(type, message, title, true, callBack);
  }

  public BreezeInfoPanel(InfoType type, String message, String title, boolean closeVisible) {
    this(type, message, title, closeVisible, null);
  }

  /**
   * The title is independent of the kind, so a Warning can carry any heading. A null callBack
   * means closing only hides the panel.
   */
  public BreezeInfoPanel(InfoType type, String message, String title, boolean closeVisible, EntryMainHelper.ClickCallBack callBack) {
    setLayout(new BorderLayout());
    final var theme = BreezeTheme.getInstance();
    setBackground(theme.getPanelBackground());

    typeLabel = new BreezeLabel("", true, 14);
    messageArea = createMessageArea(theme);
    final var closeButton = createCloseButton(theme, callBack);
    closeButton.setVisible(closeVisible);

    // The side panels are not opaque, so the panel background shows through. Their content sits at
    // NORTH, so the label and the button stay at the top while a long message wraps onto more
    // lines.
    final JPanel toggle = new JPanel(new BorderLayout());
    toggle.setOpaque(false);
    toggle.setBorder(BorderFactory.createEmptyBorder(2, 2, 0, 2));
    toggle.add(typeLabel, BorderLayout.NORTH);

    final JPanel toggle2 = new JPanel(new BorderLayout());
    toggle2.setOpaque(false);
    toggle2.setBorder(BorderFactory.createEmptyBorder(2, 2, 0, 8));
    toggle2.add(closeButton, BorderLayout.NORTH);

    add(toggle, BorderLayout.WEST);
    add(messageArea, BorderLayout.CENTER);
    add(toggle2, BorderLayout.EAST);

    // Runs last because it writes into typeLabel and messageArea, which must exist by then.
    updatePanel(type, message, title);
  }

  /**
   * The message is a JTextArea rather than a label so that long text wraps at word boundaries
   * within the centre width.
   */
  private JTextArea createMessageArea(final BreezeTheme theme) {
    final JTextArea textArea = new JTextArea();
    textArea.setFont(new Font("Tahoma", Font.PLAIN, 14));
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    textArea.setOpaque(false);
    textArea.setEditable(false);
    // Keeps the read-only text out of keyboard focus traversal.
    textArea.setFocusable(false);
    textArea.setForeground(theme.getLabelForeground());
    textArea.setBorder(BorderFactory.createEmptyBorder(4, 10, 0, 2));
    ((DefaultCaret) textArea.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
    // A fully transparent caret colour hides the caret.
    textArea.setCaretColor(new Color(0, 0, 0, 0));
    return textArea;
  }

  private JButton createCloseButton(final BreezeTheme theme, final EntryMainHelper.ClickCallBack clickCallBack) {
    final var closeButton = new JButton("✕");
    closeButton.setFont(new Font("DejaVu Sans", Font.BOLD, 14));
    closeButton.setForeground(theme.getLabelForegroundMoreDifuse());
    closeButton.setBorder(BorderFactory.createEmptyBorder());
    closeButton.setContentAreaFilled(false);
    closeButton.setFocusPainted(false);
    closeButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    closeButton.setToolTipText("Close panel");

    // The two colours are captured once here and swapped on enter and exit to give a hover
    // highlight.
    final var normalColor = theme.getLabelForegroundMoreDifuse();
    final var hoverColor = theme.getLabelForeground();
    closeButton.addMouseListener(
        new MouseAdapter() {
          @Override
          public void mouseEntered(MouseEvent e) {
            closeButton.setForeground(hoverColor);
          }

          @Override
          public void mouseExited(MouseEvent e) {
            closeButton.setForeground(normalColor);
          }

          // The callback runs before the panel hides itself. setVisible here acts on the enclosing
          // BreezeInfoPanel, not on the button.
          @Override
          public void mouseClicked(MouseEvent e) {
            if (clickCallBack != null) clickCallBack.doClick();
            setVisible(false);
          }
        });
    return closeButton;
  }

  /**
   * Draws only a 4-pixel stripe on the left edge in the kind's colour.
   */
  private MatteBorder createBorder(InfoType type) {
    return new MatteBorder(0, 4, 0, 0, type.color);
  }

  public void updatePanel(InfoType type, String message) {
    updatePanel(type, message, type.name());
  }

  /**
   * The icon is tinted with the same colour as the title text and the stripe, so all three always
   * match the kind.
   */
  public void updatePanel(InfoType type, String message, String title) {
    typeLabel.setIcon(ImageHelper.tintIconWithColor(ImageHelper.getResourceIcon(type.icon), type.color));
    typeLabel.setForeground(type.color);
    typeLabel.setText(title);
    typeLabel.setToolTipText(title);
    messageArea.setText(message);
    // Outer stripe plus inner padding of 4, 8, 4, 4 pixels between the stripe and the content.
    setBorder(BorderFactory.createCompoundBorder(createBorder(type), BorderFactory.createEmptyBorder(4, 8, 4, 4)));
    // A new message can change how many lines wrap, so the layout is recomputed and not only
    // repainted.
    revalidate();
    repaint();
  }

  /**
   * Changes only the message text. The icon, title and colour stay as they are.
   */
  public void setText(String text) {
    messageArea.setText(text);
  }

  /**
   * Builds a demo window with one panel of each kind on the event thread. The Warning and Success
   * panels hide their close button.
   */
  public static void main() {
    SwingUtilities.invokeLater(
        () -> {
          final var frame = new JFrame("Info Panels Demo");
          frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
          frame.setLayout(new BoxLayout(frame.getContentPane(), BoxLayout.Y_AXIS));

          frame.setSize(400, 600);

          frame.add(
              new BreezeInfoPanel(
                  InfoType.Note,
                  "Useful information that users should know, even when skimming content."));
          frame.add(
              new BreezeInfoPanel(
                  InfoType.Tip, "Helpful advice for doing things better or more easily."));
          frame.add(
              new BreezeInfoPanel(
                  InfoType.Important,
                  "Key information users need to know to achieve their goal."));
          frame.add(
              new BreezeInfoPanel(
                  InfoType.Warning,
                  "Urgent info that needs immediate user attention to avoid problems.",
                  "Warning",
                  false));
          frame.add(
              new BreezeInfoPanel(
                  InfoType.Success,
                  "Positive confirmation of a successful action or outcome.",
                  "Success",
                  false));
          frame.add(
              new BreezeInfoPanel(
                  InfoType.Error,
                  "Advises about risks or negative outcomes of certain actions."
                      + " Advises about risks or negative outcomes of certain actions."
                      + " Advises about risks or negative outcomes of certain actions."
                      + " Advises about risks or negative outcomes of certain actions."));

          frame.setVisible(true);
        });
  }
}
