package se.telsatia.breeze.frontend;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;

/**
 * Card layout of the page stack: the page added last is the page shown, and after a removal the
 * page that is now last is shown again.
 */
public class BreezeCardLayout extends CardLayout {

    /**
     * Shows each page as soon as it is added. This relies on Container.add setting the parent
     * before it calls the layout.
     */
    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        super.addLayoutComponent(comp, constraints);
        showLastComponent(comp.getParent());
    }

    /**
     * Removal is not overridden here, so the owner calls this after removing a page.
     */
    public void showLastComponent(Container parent) {
        last(parent);
    }
}
