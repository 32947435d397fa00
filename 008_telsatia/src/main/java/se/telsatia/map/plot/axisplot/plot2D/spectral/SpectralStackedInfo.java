/*
 * Marks the stacked variant of the spectral info, labelled "Line Stacked" wherever its toString is
 * shown.
 */
package se.telsatia.map.plot.axisplot.plot2D.spectral;

public class SpectralStackedInfo extends SpectralInfo {
    
    @Override
    public String toString () {
        return "Line Stacked";
    }
    
    @Override
    protected boolean isStacked () {
        return true;
    }
    
}
