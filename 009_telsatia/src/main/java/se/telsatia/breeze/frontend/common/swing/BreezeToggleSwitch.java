/*
 * A BreezeButton that keeps an on/off flag and shows one of two bundled icons for it, with a hover
 * scale of 0.85.
 */
package se.telsatia.breeze.frontend.common.swing;

import javax.swing.ImageIcon;

public class BreezeToggleSwitch extends BreezeButton
{

    private boolean toggled;

    private final ImageIcon toggleOnIcon = new ImageIcon( getClass().getResource( "/images/toggleOn.png" ) );
    private final ImageIcon toggleOffIcon = new ImageIcon( getClass().getResource( "/images/toggleOff.png" ) );

    @Override
    protected float getHoverScale() {
        return 0.85f;
    }

    public boolean isToggled()
    {
        return toggled;
    }

    /**
     * The icon changes only here, so no toggle icon shows until the first call.
     */
    public void setToggled( boolean toggled )
    {
        this.toggled = toggled;
        if( toggled )
            setIcon( toggleOnIcon );
        else
            setIcon( toggleOffIcon );
    }
}
