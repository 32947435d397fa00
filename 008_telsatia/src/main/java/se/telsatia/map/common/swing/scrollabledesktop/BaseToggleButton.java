package se.telsatia.map.common.swing.scrollabledesktop;

import java.awt.Color;

import javax.swing.JToggleButton;

/**
 * A button standing for one internal frame; its text turns red while the frame has changed
 * contents the user has not seen.
 */
public class BaseToggleButton extends JToggleButton implements FrameAccessorInterface
{
    private static final Color CHANGED_COLOR = Color.red;

    private BaseInternalFrame associatedFrame;
    private Color normalColor;

    public BaseToggleButton( BaseInternalFrame associatedFrame )
    {
        // The text is taken from the frame's title once. A later change of the title does not
        // reach the button.
        super( associatedFrame.getTitle() );
        this.associatedFrame = associatedFrame;
        // The foreground is captured at construction and restored when the changed flag is
        // cleared.
        normalColor = getForeground();
    }

    @Override
    public BaseInternalFrame getAssociatedFrame()
    {
        return associatedFrame;
    }

    @Override
    public void setAssociatedFrame( BaseInternalFrame associatedFrame )
    {
        this.associatedFrame = associatedFrame;
    }

    /**
     * @param changed true when the frame's contents changed while it was not selected
     */
    public void flagContentsChanged( boolean changed )
    {
        setForeground( changed ? CHANGED_COLOR : normalColor );
    }
}
