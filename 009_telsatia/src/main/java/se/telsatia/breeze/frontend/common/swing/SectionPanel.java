/*
 * Gives CollapsePanel a fixed false second argument, so each section is built from its title
 * alone.
 */
package se.telsatia.breeze.frontend.common.swing;

public class SectionPanel extends CollapsePanel {
   public SectionPanel(String title) {
      super(title, false);
   }
}
