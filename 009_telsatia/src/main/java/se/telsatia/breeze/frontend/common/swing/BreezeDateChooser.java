package se.telsatia.breeze.frontend.common.swing;

import java.awt.BorderLayout;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.ComboPopup;

/**
 * Choosers that open a panel of their own below a component in place of a list.
 */
public class BreezeDateChooser {

    /**
     * A popup menu opened below the component; subclasses put their content in popup. As the
     * popup of a combo box UI, a left press on the combo box opens or closes it.
     */
    public static class BasicPopup implements ComboPopup {
        /**
         * Subclasses fill this with their content; with its BorderLayout, content added to the
         * centre fills it.
         */
        protected final JPopupMenu popup = new JPopupMenu();
        protected final JComponent component;
        // The combo box UI asks for a list; this popup shows none.
        private final JList<Object> list = new JList<>();
        private final MouseListener mouseListener = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                // Only left presses on an enabled component open or close the popup.
                if (SwingUtilities.isLeftMouseButton(event) && component.isEnabled()) {
                    togglePopup();
                }
            }
        };

        public BasicPopup(JComponent component) {
            this.component = component;
            popup.setLayout(new BorderLayout());
            // The border colour is read from the theme once, at construction.
            popup.setBorder(BorderFactory.createLineBorder(BreezeTheme.getInstance().getLabelForegroundMoreDifuse()));
        }

        public void togglePopup() {
            if (isVisible()) {
                hide();
            } else {
                show();
            }
        }

        @Override
        public void show() {
            // Opens with its top-left corner at the component's bottom-left corner.
            popup.show(component, 0, component.getHeight());
        }

        @Override
        public void hide() {
            popup.setVisible(false);
        }

        @Override
        public boolean isVisible() {
            return popup.isVisible();
        }

        @Override
        public JList<Object> getList() {
            return list;
        }

        @Override
        public MouseListener getMouseListener() {
            return mouseListener;
        }

        @Override
        public MouseMotionListener getMouseMotionListener() {
            // No mouse-motion or key handling is offered; both methods return null.
            return null;
        }

        @Override
        public KeyListener getKeyListener() {
            return null;
        }

        /**
         * Nothing is installed, so there is nothing to remove.
         */
        @Override
        public void uninstallingUI() {
        }
    }
}
