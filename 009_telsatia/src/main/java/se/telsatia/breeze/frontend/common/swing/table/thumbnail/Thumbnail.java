package se.telsatia.breeze.frontend.common.swing.table.thumbnail;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.frontend.common.view.preview.ThumbnailComboBox;
import se.telsatia.map.common.cleanup.CleanUpClass;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;

/**
 * Used to paint a thumbnail in the table. Extend this class to create a thumbnail, eg the ThumbnailRgb
 */
public abstract class Thumbnail extends CleanUpClass{

    /**
     * Cached result of parseImage; null means not rendered yet or the last parse failed, so render
     * parses again on the next call.
     */
    private BufferedImage origImage = null;
    /**
     * True if the error is because the model/preprocessing does not fit.
     */
    private boolean applyChangesNeeded;
    /**
     * Static, so the error time and the five second log throttle are shared by every thumbnail,
     * not kept per instance.
     */
    private static long lastError = 0;
    /**
     * True if the last parse of this thumbnail failed and there is no image to draw.
     */
    private boolean failed;

    private final int measurementIndex;

    protected Thumbnail(int measurementIndex) {
        this.measurementIndex = measurementIndex;
    }

    /**
     * Calling this method will do the actual parsing of the prediction image. The limitConfiguration is an object
     * containing configuration of the limit lines etc.
     */
    public final BufferedImage render(LimitConfiguration limitConfiguration){
        // Only parses when nothing is cached; a failed parse leaves origImage null, so each later
        // render call retries.
        if(origImage == null){
            try{
                // Reset before parsing so a flag from an earlier failed attempt does not outlive a
                // successful or differently failing parse.
                applyChangesNeeded = false;
                failed = false;
                origImage = parseImage(limitConfiguration);
                // A successful parse clears the shared error time, which resets the log throttle.
                lastError = 0;
            }
            catch (ThumbnailSample.NoMeasurementDataException | ErrorHandler.InformationMessageException e){
                // The measurement is all or partly empty.
                failed = true;
                lastError = System.currentTimeMillis();
            }
            catch (ThumbnailHelper.ApplyChangesNeededException e){
                // The model does not fit the new image.
                applyChangesNeeded = true;
            }
            catch (Exception e){
                failed = true;
                // Logs at most once per five seconds across all thumbnails, so a table of failing
                // rows does not flood the log.
                if (System.currentTimeMillis() - lastError > 5000) {
                    Logg.error("Image parse exception: ", e);
                    lastError = System.currentTimeMillis();
                }
            }
        }
        return origImage;
    }

    /**
     * Returns the factor of this thumbnail.
     */
    public Factor getFactor(){
        return null;
    }

    /**
     * Returns the function of this thumbnail.
     */
    public AbstractBreezeFunction getFunction(){
        return null;
    }

    /**
     * Implemented to do the actual parsing of the prediction image. This is where an image will be parsed with the analyse node and factor.
     */
    protected abstract BufferedImage parseImage(LimitConfiguration limitConfiguration);

    /**
     * Used to identify dublettes in the thumbnail combo box. All thumbnails have to be individually matched.
     */
    public abstract boolean equalTo(ThumbnailComboBox.ThumbnailWithDescriptor thumbnailWithDescriptor);

    /**
     * Returns which measurement this thumbnail is for.
     */
    public int getMeasurementIndex() {
        return measurementIndex;
    }

    @Override
    protected final void cleanUpChild() {
        origImage = null;
    }

    /**
     * Clears the image. Will make the next render call parse the image again.
     */
    public final void clearCache(){
        origImage = null;
    }

    /**
     * Returns true if the thumbnail has been rendered
     */
    public boolean hasRendered() {
        return origImage != null;
    }

    /**
     * Returns true if the thumbnail could not be applied to the current image, because someone changed the factor or model.
     */
    public boolean isApplyChangesNeeded() {
        return applyChangesNeeded;
    }

    /**
     * Returns true if the rendering was unsuccessful - and there is no image to draw
     */
    public boolean hasError(){
        // Reflects the last parse of this thumbnail only.
        return failed;
    }

    /**
     * Always returns an empty string.
     */
    @Override
    public final String toString() {
        return "";
    }

    /**
     * Draws the image scaled to fit and centered in the given area.
     */
    public final void draw(Graphics2D g, int width, int height){
        // Must only be called after a successful render; origImage is null otherwise. The ratios
        // compare target size to image size per axis.
        float imageRatio = width/(float)origImage.getWidth(null);
        float screenRatio =height/(float)origImage.getHeight(null);
        int w2 = width;
        int h2 = height;
        // Shrinks the axis with the larger ratio to keep the aspect ratio. Example: a 100x50 image
        // in a 200x200 area gives ratios 2 and 4, so h2 = 200/4*2 = 100 and the image is drawn
        // 200x100.
        if (imageRatio > screenRatio) {
            w2 = (int)(width/imageRatio*screenRatio);
        }
        else {
            h2 = (int)(height/screenRatio*imageRatio);
        }
        // Offsets by half the leftover space on each axis so the scaled image is centred.
        g.drawImage(origImage, width/2-w2/2, height/2-h2/2, w2, h2, null);
    }
}
