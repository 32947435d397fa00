package se.telsatia.map.common.swing.scrollabledesktop;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Watches the frames of a desktop; when one is moved or resized the desktop grows or shrinks so
 * that its scroll pane reaches every frame.
 */
public class DesktopListener extends ComponentAdapter
{
    private final DesktopMediator desktopMediator;

    public DesktopListener( DesktopMediator desktopMediator )
    {
        this.desktopMediator = desktopMediator;
    }

    @Override
    public void componentMoved( ComponentEvent e )
    {
        // Both moving and resizing can push a frame past the desktop's edge or back inside it, so
        // both work out the size again.
        desktopMediator.updateDesktopSize();
    }

    @Override
    public void componentResized( ComponentEvent e )
    {
        desktopMediator.updateDesktopSize();
    }
}
