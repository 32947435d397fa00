/*
 * Draws a list of DataWrapper series on a plot panel as polylines, dots, or both. setMinMax merges
 * the bounds of eligible wrappers, pads them by 5% and passes them to the panel; setData runs it
 * by default. The first wrapper's X array is the shared lookup used to turn indexes into X values
 * and back. paint runs per content type: the Base pass draws lines and the no-data message through
 * Graphics2D, while dots go straight into the raster's int pixel array. In the Selection pass only
 * selected dots are drawn, in the selection colour, and then outlined. Export builds a matrix
 * whose columns are the sorted union of all X values.
 */
package se.telsatia.map.plot.spectral;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;

import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.dataexport.AbstractExportInfo;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.main.Evince;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband;
import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;

/**
 * Plot spectral data with possibility to draw lines and/or points.
 */
public class SpectralPlot extends AbstractPlotPanel {
    /**
     * Dash pattern for the dotted stroke: 1 unit drawn, then a 10 unit gap.
     */
    public final static float[] dot = {1, 10};
    /**
     * Dash pattern for the dashed strokes: 4 units drawn, then a 10 unit gap.
     */
    public final static float[] dash = {4f, 10};
    public final static BasicStroke dotted = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dot, 0.0f);
    public final static BasicStroke dashed = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash, 0.0f);
    public final static BasicStroke dashed2 = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash, 0.0f);
    /**
     * Solid 2-pixel stroke, because no dash array is given.
     */
    public final static BasicStroke line = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f);

    /** Percentual plot buffer zone */
    private final double xpercent = 5 / 100.; // Percentual plot zone
    /**
     * Holds [min, max] after padding, written only by setMinMax. If no wrapper qualifies on the
     * first call, the zeros get a range of 1 and become -0.05..0.05.
     */
    private final double[] minmaxX = new double[2];
    private final double[] minmaxY = new double[2];
    private List<DataWrapper> wrappers = new ArrayList<>();
    /**
     * Null means the Y range comes from the data. A value takes effect at the next setMinMax and
     * replaces the padded Y range with [0, value].
     */
    private java.lang.Double fixedYmax;
    /**
     * Caches circle masks by dot size; paint uses them for every dot larger than one pixel.
     */
    private final SpectralPlotHelper.CircleMaskCache maskCache = new SpectralPlotHelper.CircleMaskCache();
    /**
     * Fill colour for selected dots in the Selection pass.
     */
    protected final Color selectionColor = PerfectSpread.createTransparentColor(Color.yellow, 100);

    /**
     * Get mininum X.
     *
     * @return double Minimum X
     */
    public double getXmin() {
        return minmaxX[ 0 ];
    }

    /**
     * Get maximum X.
     *
     * @return double Maximum X
     */
    public double getXmax() {
        return minmaxX[ 1 ];
    }

    /**
     * Get minimum Y.
     *
     * @return double Minimum Y
     */
    public double getYmin() {
        return minmaxY[ 0 ];
    }

    /**
     * Get maximum Y.
     *
     * @return double Maximum Y
     */
    public double getYmax() {
        return minmaxY[ 1 ];
    }

    /**
     * Set Y max to be a fixed number.
     *
     * @param Ymax Fixed Y max
     */
    public void setYmax( java.lang.Double Ymax ) {
        // The axis changes only when setMinMax runs next, for example through setData(list).
        fixedYmax = Ymax;
    }

    /**
     * Set spectra data.
     *
     * @param wrappers Spectra data to plot.
     */
    public void setData( List<DataWrapper> wrappers ) {
        setData( wrappers, true );
    }

    /**
     * Set spectra data.
     *
     * @param wrappers   Spectra data to plot.
     * @param calMinMax Recalculate Min and Max values of X and Y
     */
    public void setData( List<DataWrapper> wrappers, boolean calMinMax ) {
        // The caller's list is kept by reference, so later changes to it show up in the plot.
        this.wrappers = wrappers;
        // Passing false keeps the current axis bounds, for example to keep a zoom while the data
        // is replaced.
        if ( calMinMax ) setMinMax();
        contentPaint();
    }

    public List<DataWrapper> getWrappers() {
        return wrappers;
    }

    /**
     * Get wrapper N data.
     *
     * @param wrapNum Wrapper number
     */
    public DataWrapper getWrapper( int wrapNum ) {
        // Indexes at or past the end of the list return null instead of throwing.
        if ( wrapNum < wrappers.size() ) return wrappers.get( wrapNum );
        return null;
    }

    @Override
    public String getValue( int index ) {
        // Values supplied to the superclass take precedence over the wrapper X data.
        if ( hasValues() )
            return super.getValue( index );
        // The label is the first wrapper's X value at that index. With no X array, or an index
        // past its end, the index itself is formatted.
        if ( wrappers.size() > 0 ) {
            float[] row = wrappers.get( 0 ).getDataX();
            if ( row != null ) {
                if ( index < row.length ) {
                    return NiceDataFormat.toString( row[ index ] );
                }
            }
        }
        return NiceDataFormat.toString( index );
    }

    /**
     * Maps a fractional index to an X value by interpolating in the first wrapper's X array. With
     * no wrapper or no X array, the index is returned unchanged.
     */
    public float getValueFloatInterpolate( float index ) {
        if ( wrappers.size() > 0 ) {
            float[] row = wrappers.get( 0 ).getDataX();
            if ( row != null ) {
                return SpectralPlotHelper.interpolate( row, index );
            }
        }
        return index;
    }

    @Override
    public int getNumberOfValues() {
        // When no superclass values exist, the count is the length of the first wrapper's X array,
        // or 0.
        if ( hasValues() )
            return super.getNumberOfValues();
        if ( wrappers.size() > 0 ) {
            float[] row = wrappers.get( 0 ).getDataX();
            if ( row != null ) {
                return row.length;
            }
        }

        return 0;
    }

    /**
     * Converts to real coordinates first. Then both entries go through the first wrapper's X
     * array, so xy[1] is also treated as an X value.
     */
    public void Screen2Index( double[] xy, double x, double y ) {
        Screen2Real( xy, x, y );

        xy[ 0 ] = getIndexInterpolate( (float) xy[ 0 ] );
        xy[ 1 ] = getIndexInterpolate( (float) xy[ 1 ] );
    }

    /**
     * Get index using linear interpolation
     *
     * @param index X value
     * @return Index
     */
    public float getIndexInterpolate( float index ) {
        // Unlike getValueFloatInterpolate, which returns its input, this returns 0 when there is
        // no X data.
        if ( wrappers.size() > 0 ) {
            float[] row = wrappers.get( 0 ).getDataX();
            if ( row != null ) {
                return SpectralPlotHelper.inverseInterpolate( row, index );
            }
        }
        return 0;
    }

    /**
     * Convert index to Screen position.
     *
     * @param xy Out (x, y) position
     * @param x  Index position
     */
    public void Index2Screen( double[] xy, double x ) {
        // Y is fixed at 0, so only xy[0] carries a useful screen position.
        Real2Screen( xy, getValueFloatInterpolate( (float) x ), 0 );
    }

    /**
     * Get index of an X value in the first wrapper.
     *
     * @param x X value
     * @return Int Index value
     */
    public int getIndex( double x ) {
        // Delegates to the first wrapper; an empty list gives index 0.
        if ( wrappers.size() > 0 ) {
            DataWrapper wrapper = wrappers.get( 0 );
            return wrapper.getIndex( x );
        }
        return 0;
    }

    /**
     * Get the wrapper whose Y value at the index of x is closest to y
     *
     * @param x X value
     * @param y Y value
     * @return Closest wrapper, or null if none
     */
    public DataWrapper getWrapperClosestTo( double x, double y ) {
        double min = java.lang.Double.MAX_VALUE;
        DataWrapper foundWarpper = null;
        // The index comes from the first wrapper but is used on every wrapper's Y array, so this
        // relies on the wrappers sharing X sampling. Example: y=5 with values 3 and 6 at that
        // index gives differences 2 and 1, so the second wrapper wins. On ties the earlier wrapper
        // is kept.
        int index = getIndex( x );
        for ( DataWrapper wrapper : wrappers ) {
            if ( wrapper.hasDataY() ) {
                float[] row = wrapper.getDataY();
                if ( index < row.length ) {
                    double diff = Math.abs( row[ index ] - y );
                    if ( diff < min ) {
                        foundWarpper = wrapper;
                        min = diff;
                    }
                }
            }
        }
        return foundWarpper;
    }

    /**
     * Uses squared distance in data units over the points of every wrapper. It returns only the
     * point index, not the wrapper it came from, and -1 when there are no points.
     */
    public int getIndexClosestTo( float x, float y ) {
        int ix = -1;
        float min = java.lang.Float.MAX_VALUE;
        for ( DataWrapper wrapper : wrappers ) {

            for ( int i = 0; i < wrapper.getSize(); i++ ) {

                float px = wrapper.getXvalueAt( i );
                float py = wrapper.getYvalueAt( i );

                float ax = x - px;
                float yx = y - py;

                float d = ax * ax + yx * yx;
                if ( d < min ) {
                    ix = i;
                    min = d;
                }
            }

        }
        return ix;
    }

    /**
     * Make sure all data are in the axis.
     */
    @Override
    public void setMinMax() {
        // The first eligible wrapper seeds the bounds and each later one can only widen them.
        boolean first = true;
        DataWrapper wrapper0 = null;

        double xrange;
        double yrange;

        for ( DataWrapper wrapper : wrappers ) {
            if ( wrapper == null ) continue;
            if ( !wrapper.hasDataY() ) continue;
            if ( !wrapper.includeMinMax() ) continue;

            // Bounds are merged only when calcMinMax returns false. wrapper0 stays null, so no
            // reference wrapper is ever passed.
            if ( !wrapper.calcMinMax( wrapper0, (byte) 0 ) ) {
                if ( first ) {
                    minmaxX[ 0 ] = wrapper.getXmin();
                    minmaxX[ 1 ] = wrapper.getXmax();

                    minmaxY[ 0 ] = wrapper.getYmin();
                    minmaxY[ 1 ] = wrapper.getYmax();

                    first = false;
                    continue;
                }
                if ( minmaxX[ 0 ] > wrapper.getXmin() ) minmaxX[ 0 ] = wrapper.getXmin();
                if ( minmaxX[ 1 ] < wrapper.getXmax() ) minmaxX[ 1 ] = wrapper.getXmax();
                if ( minmaxY[ 0 ] > wrapper.getYmin() ) minmaxY[ 0 ] = wrapper.getYmin();
                if ( minmaxY[ 1 ] < wrapper.getYmax() ) minmaxY[ 1 ] = wrapper.getYmax();
            }
        }

        // X range with 5% buffer zone
        xrange = minmaxX[ 1 ] - minmaxX[ 0 ];
        // Example: X data from 10 to 30 gives a range of 20 and padding of 1, so the axis runs
        // from 9 to 31. A single X of 4 gives a range of 1 and an axis of 3.95 to 4.05.
        if ( xrange == 0 ) xrange = 1.0; // No range in X-direction.
        minmaxX[ 0 ] -= xrange * xpercent;
        minmaxX[ 1 ] += xrange * xpercent;

        // Y range with 5% buffer zone
        yrange = minmaxY[ 1 ] - minmaxY[ 0 ];
        if ( yrange == 0 ) yrange = 1.0; // No range in Y-direction.
        minmaxY[ 0 ] -= yrange * xpercent;
        minmaxY[ 1 ] += yrange * xpercent;

        // Fixed Y max.
        if ( fixedYmax != null ) {
            // A fixed max discards the padded data bounds, and Y starts at 0 even when the data is
            // negative.
            minmaxY[ 0 ] = 0;
            minmaxY[ 1 ] = fixedYmax;
        }

        // Init min max x and y
        setMinMax( minmaxX[ 0 ], minmaxX[ 1 ], minmaxY[ 0 ], minmaxY[ 1 ], 1.0 );
    }

    protected String getNoSpectraDesc() {
        return "No spectrum available";
    }

    @Override
    protected String getXaxisDesc() {
        // Falls back to the label "Channel" when the superclass has none.
        if ( super.getXaxisDesc() == null )
            return "Channel";
        return super.getXaxisDesc();
    }

    @Override
    protected boolean hasData() {
        // True only when the list exists and at least one wrapper holds Y data.
        if ( wrappers != null )
            for ( DataWrapper wrapper : wrappers )
                if ( wrapper.hasDataY() )
                    return true;
        return false;
    }

    @Override
    protected boolean selectArea( Shape rect, boolean keep ) {
        // Becomes true if any point of any wrapper lies inside the shape.
        boolean sgn = false;
        for ( DataWrapper data : wrappers ) {

            boolean[] selected = data.getSelected();
            // The selection array is created on demand with the wrapper's size, all entries false.
            if ( selected == null ) {
                data.setSelected( selected = new boolean[ data.getSize() ] );
            }

            // The shape is tested against data values, so it must be in data coordinates.
            // keep=true adds to the existing selection; keep=false also clears points outside the
            // shape.
            for ( int i = 0; i < data.getSize(); i++ ) {
                if ( rect.contains( data.getXvalueAt( i ), data.getYvalueAt( i ) ) ) {
                    selected[ i ] = sgn = true;
                } else if ( !keep ) {
                    selected[ i ] = false;
                }
            }

        }
        return sgn;
    }


    @Override
    protected void paint( WritableRaster raster, Graphics2D gout, PlotArea area, ContentType content ) {
        // Lines and the no-data message appear only in the Base pass; the dot drawing below runs
        // for every content type.
        if ( content.equals( ContentType.Base ) ) {
            // Case no data.
            if ( !hasData() ) {
                Font f = gout.getFont();
                gout.setFont( noValueFont );
                FontMetrics fm = gout.getFontMetrics();
                String text = getNoSpectraDesc();
                gout.setColor( getForeground() );
                // Centred horizontally, with a vertical offset of a third of the font height.
                gout.drawString( text, area.x + area.width / 2 - fm.stringWidth( text ) / 2, area.y + area.height / 2 - fm.getHeight() / 3 );
                // Restores the caller's font so that later text is not drawn in noValueFont.
                gout.setFont( f );
                return;
            }

            double[] doubles2 = new double[ 2 ];
            // Draw the lines
            for ( DataWrapper wrapper : wrappers ) {
                if ( wrapper == null || !wrapper.isShowLine() ) continue;

                gout.setColor( wrapper.getColor() );
                gout.setStroke( wrapper.getStroke() );

                GeneralPath polygon = null;
                // Counts points in the current segment; a segment with a single point is never
                // drawn.
                int nDrawLine = 0;
                for ( int i = 0; i < wrapper.getSize(); i++ ) {

                    // A gap ends the current line segment.
                    if ( wrapper.isGap( i ) ) {
                        // A gap flushes the current segment and starts a new one at the next
                        // point.
                        if ( polygon != null && nDrawLine > 1 )
                            gout.draw( polygon );
                        polygon = null;
                        nDrawLine = 0;
                        continue;
                    }

                    // Missing points are skipped without ending the segment, so the line bridges
                    // over them, unlike at a gap.
                    if ( !wrapper.isMissing( i ) ) {

                        zoomHandler.Real2Screen( doubles2, wrapper.getXvalueAt( i ), wrapper.getYvalueAt( i ), area );

                        if ( polygon == null ) {
                            polygon = new GeneralPath();
                            polygon.moveTo( (float) doubles2[ 0 ], (float) doubles2[ 1 ] );
                        } else {
                            polygon.lineTo( (float) doubles2[ 0 ], (float) doubles2[ 1 ] );
                        }
                        nDrawLine++;
                    }
                }

                // Flushes the last segment, which no gap ended.
                if ( nDrawLine > 1 )
                    gout.draw( polygon );
            }

        }

        // In the Selection pass only selected points are drawn, in selectionColor, with yellow
        // borders.
        boolean drawSelection = (content.equals( ContentType.Selection ));
        int colorSelect = selectionColor.getRGB();

        // Border color of the dots.
        Color c = drawSelection ? Color.yellow : getForeground();

        // Draw the dots
        double[] xy = new double[ 2 ];

        // area.fullWidth is used as the row stride of the raster's pixel array, so pos = y * width
        // + x.
        int width = area.fullWidth;
        int height = area.fullHeight;

        for ( DataWrapper wrapper : wrappers ) {
            if ( wrapper == null || !wrapper.isShowDots() ) continue;

            //The image buffer with r/g/b colors
            int[] dataColor = ((DataBufferInt) raster.getDataBuffer()).getData();

            // Largest dot size drawn at each pixel
            int[] dataObj = new int[width * height];

            //Coordinates
            float[] X = wrapper.getDataX();
            // Y must be present. When X is null, the point index is used as the x value.
            float[] Y = wrapper.getDataY();

            // Draw dot borders?
            boolean isBorder = wrapper.showDotBorder();
            // Make a single pass through all points.
            for ( int i = 0; i < wrapper.getSize(); i++ ) {
                if ( wrapper.isMissing( i ) ) continue;
                if ( drawSelection && !wrapper.isSelected( i ) ) continue;

                // Convert from real to screen to view on plot.
                zoomHandler.Real2Screen( xy, (X != null ? (double) X[ i ] : i), Y[ i ], area );

                int x = (int) xy[ 0 ];
                int y = (int) xy[ 1 ];

                // Only the centre is tested against the area; the mask drawing gets the full width
                // and height.
                if ( area.contains( x, y ) ) {
                    int pos = y * width + x;
                    int size = wrapper.getDotSize( i );
                    // Draws only if this dot is larger than any earlier dot centred on the same
                    // pixel. Example: sizes 3 then 3 skip the second dot, while sizes 3 then 5
                    // paint the 5 over it.
                    if ( dataObj[ pos ] < size ) {
                        dataObj[ pos ] = size;
                        int w_color = drawSelection ? colorSelect : wrapper.getDotColor( i );
                        // A size-1 dot is a single pixel write, with no mask lookup.
                        if ( size == 1 ) dataColor[ pos ] = w_color;
                        else {
                            // Draw dot.
                            maskCache.drawMask( dataColor, width, height, x, y, w_color, maskCache.getMask( size ) );
                        }

                        // Borders are vector circles centred on the dot, drawn in the pass's
                        // border colour.
                        if ( isBorder ) {
                            final float off = size / 2f;
                            Shape object = new Ellipse2D.Double( x - off, y - off, size, size );
                            gout.setColor( c );
                            gout.draw( object ); // Draw borders.
                        }
                    }
                }
            }
        }
        // If we are in the selection phase outline the selection.
        if ( drawSelection )
            SpectralPlotHelper.drawSelectionBorders( raster, Color.black );
    }

    @Override
    protected void addToPopup( JPopupMenu menu ) {
        super.addToPopup( menu );
        // The popup entry runs exportSpectra.
        menu.add( new AbstractAction( "Save spectral data" ) {
            @Override
            public void actionPerformed( ActionEvent e ) {
                exportSpectra();

            }
        } );
    }

    /**
     * Largest wrapper size, or 0 for an empty list.
     */
    public int getMaxSize() {
        int max = 0;
        for ( DataWrapper wrapper : wrappers ) {
            max = Math.max( max, wrapper.getSize() );
        }
        return max;
    }

    public void exportSpectra() {
        // Exports a table built from every wrapper currently in the plot.
        AbstractExportInfo.ExportDataNow( getSpectralMatrix().createTableModel( true ), false );
    }

    /**
     * Collects the sorted, distinct X values of all current plot wrappers; the TreeSet removes
     * duplicates and sorts.
     */
    private float[] getWavelength() {
        TreeSet<java.lang.Float> set = new TreeSet<>();
        for ( DataWrapper wrapper : getWrappers() ) {
            float[] x = wrapper.getDataX();
            for ( float v : x ) {
                set.add( v );
            }
        }

        float[] wave = new float[set.size()];
        int idx = 0;
        for ( float f : set ) {
            wave[ idx++ ] = f;
        }

        return wave;
    }

    /**
     * @return A spectral instance of the plot data.
     */
    public MVmatrix getSpectralMatrix() {
        return getSpectralMatrix(wrappers);
    }

    /**
     * Get Spectral data containing all sample points from the wrappers
     *
     * @param wrappers Source wrapper
     * @return MVmatrix containing the data spectral data.
     */
    public MVmatrix getSpectralMatrix( List<? extends DataWrapper> wrappers ) {
        // Create wave number description.
        float[] wave = getWavelength();

        int width = wave.length;
        // Rows come from the wrappers passed in. Columns come from getWavelength, which reads the
        // plot's own wrappers and not the argument.
        MVmatrix spectralData = new MVmatrix(wrappers.size(), width);
        spectralData.setName( "Spectral data" );

        Description dWave = new Description( width );
        dWave.addStringColumn( "ColDescr" );
        for ( int i = 0; i < width; i++ ) {
            dWave.setValue( i, 0, NiceDataFormat.toString( wave[ i ] ) );
        }
        spectralData.setColumnDescription( dWave );

        // Create spectra
        Description sampleDescription = new Description( wrappers.size() );
        sampleDescription.addStringColumn( "RowDescr" );
        for ( int row = 0; row < wrappers.size(); row++ ) {
            DataWrapper wrapper = wrappers.get( row );

            sampleDescription.setValue( row, 0, wrapper.getName() );

            for ( int col = 0; col < wave.length; col++ ) {
                // A result of exactly 0 is passed with the flag set, so a genuine zero sample is
                // flagged in the same way.
                float d = SpectralPlotHelper.interpolateOrZero( wrapper.getDataX(), wrapper.getDataY(), wave[ col ] );
                spectralData.setValue( row, col, d, d == 0 );
            }
        }
        spectralData.setRowDescription( sampleDescription );

        return spectralData;
    }

    private Font noValueFont;

    {
        // Instance initializer that takes the component font's name and style at size 12; it can
        // be replaced through setNoValueFont.
        noValueFont = new Font( getFont().getName(), getFont().getStyle(), 12 );
    }

    public void setNoValueFont( Font font ) {
        this.noValueFont = font;
    }

    /**
     * Small test program.
     *
     * @param args
     *            Ignored.
     */

    public static void main( String[] args ) {
        // Demo: builds one large dot-only wrapper and shows it in a window.
        Evince.setLookAndFeel();

        final JFrame frame = new JFrame( "Spectral Plot" );

        final SpectralPlot spectrumPlot = new SpectralPlot();
        spectrumPlot.setGridColor( Color.gray );
        spectrumPlot.setZeroColor( Color.black );

        // Set default action.
        spectrumPlot.setRubberAction( AbstractRubberband.RubberAction.Selection, AbstractRubberband.RubberType.Freehand, Cursor.getDefaultCursor() );
        spectrumPlot.setTitle( "Plot" );

        List<DataWrapper> data = new ArrayList<>();
        Random random = new Random( 42 );

        // 1.5 million points: X is centred at -30 or +30 by index parity, Y at -20 for indexes
        // divisible by 3 and +20 otherwise, and the colours cycle through 10.
        DataWrapper wrapper = new DataWrapper( 1_500_000, "Test" );
        wrapper.setShowDotBorder( false );
        float[] X = new float[ 1_500_000 ];
        wrapper.setDataX( X );
        // Y is filled in place through the array returned by the wrapper.
        float[] Y = wrapper.getDataY();
        wrapper.setDotSize( 3 );
        int[] colors = new int[ 1_500_000 ];
        wrapper.setDotColors( colors );
        for ( int i = 0; i < 1_500_000; i++ ) {
            double x = random.nextGaussian() * 40 + ((i & 1) == 0 ? -30 : 30);
            double y = random.nextGaussian() * 25 + (i % 3 == 0 ? -20 : 20);

            X[ i ] = (float) x;
            Y[ i ] = (float) y;
            colors[i] = PerfectSpread.generateColor( i%10 ).getRGB();
        }

        wrapper.setShowLine( false );
        wrapper.setShowDots( true );
        data.add( wrapper );
        // setData computes the bounds before the window is shown.
        spectrumPlot.setData( data );

        SpectralPlotHelper.computeDensityBuckets( wrapper );

        frame.setSize( 600, 600 );
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        frame.setContentPane( spectrumPlot );
        frame.setLocationRelativeTo( null );
        frame.setVisible( true );

    }
}
