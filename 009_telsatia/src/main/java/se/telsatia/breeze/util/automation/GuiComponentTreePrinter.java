/*
 * Prints a container's component tree to standard output for debugging, framed by two "----"
 * lines. debugPrintAwtTree prints one line for the given container, then recurses into its
 * children one depth deeper, and indentString turns that depth into leading spaces.
 */
package se.telsatia.breeze.util.automation;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

public class GuiComponentTreePrinter {
  public static void debugPrintAwtTree(Container container) {
    System.out.println("----");
    debugPrintAwtTree(container, 0);
    System.out.println("----");
  }

  public static void debugPrintAwtTree(Container container, int depth) {
    String prefix = indentString(' ', depth);

    System.out.print(prefix);
    debugPrintComponent(container);

    for (Component component : container.getComponents()) {
      // Only JComponent children are recursed into, so other AWT children and their whole subtrees
      // are left out of the dump.
      if (component instanceof JComponent) {
        debugPrintAwtTree(((JComponent) component), depth + 1);
      }
    }
  }

  private static void debugPrintComponent(Container container) {
    String className = container.getClass().getSimpleName();
    // Anonymous classes have an empty simple name, so the full binary name is used instead.
    if (className.trim().equals("")) {
      className = container.getClass().getName();
    }
    System.out.print(className);
    if (container.getName() != null) {
      System.out.print(":" + container.getName());
    }
    if (container instanceof JLabel) {
      var label = (JLabel) container;
      // A null text is printed as 'null' by string concatenation.
      System.out.print(" - text: '" + label.getText() + "'");
    }
    if (container instanceof JTextComponent) {
      var textComponent = (JTextComponent) container;
      System.out.print(" - text: '" + textComponent.getText() + "'");
    }
    System.out.println("");
  }

  private static String indentString(char c, int level) {
    var sb = new StringBuilder(level);
    var indentAmount = 4;
    // Four copies of c per level, so depth 2 gives 8 spaces; Math.max turns a negative depth into
    // no indent.
    String indent = String.valueOf(c).repeat(Math.max(0, level * indentAmount));
    sb.append(indent);
    return sb.toString();
  }
}
