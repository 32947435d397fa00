/*
 * Caches camera properties read over the TcpManager link and writes changed settings back to the
 * camera and to the BreezeProperties store. Each caching getter fills its field on first call and
 * keeps it until clear() or a setter nulls it, so repeated calls cost one network read. Setters
 * for region of interest and binning clear every cached value, while setting frame rate or
 * integration time nulls the other's cache because the camera recomputes one from the other. Some
 * getters check isConnected() and either fall back to stored properties or return null when no
 * camera is connected.
 */
package se.telsatia.breeze.hardware.camera;

import se.telsatia.breeze.common.frame.DrReMatrix;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.type.BadPixels;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FrameRate;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.common.util.type.RtByteOrder;
import se.telsatia.breeze.common.util.type.RtInterleave;
import se.telsatia.breeze.common.util.type.Temperature;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.tcp.CommandReply;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public class RemoteCameraSettings {

    /**
     * Camera passed to every TcpManager and BreezeProperties call, so all reads and writes are
     * scoped to this one device.
     */
    private final RemoteCamera camera;

    /**
     * Cached values: null means not read yet, and the matching getter refills the field from the
     * camera on its next call.
     */
    private IntegrationTime integrationTime;
    private FrameRate frameRate, maxFrameRate;
    private PixelWidth pixelWidth;
    private BandCount bandCount;
    private RtInterleave interleave;
    private RtByteOrder byteOrder;
    private DataSize dataSize;
    private MaxSignal maxSignal;
    private BandNames bandNames;
    private Temperature temperature;
    private RgbBands rgbBands;
    /**
     * Stays null when the camera reports an empty string or is not connected, which is why it is
     * an Integer rather than an int.
     */
    private Integer readoutTime;
    private DrReMatrix drReMatrix;
    private String warnings;
    private RawFile.ImageOption imageOption;
    private BadPixels badPixels;

    public RemoteCameraSettings(RemoteCamera camera) {
        this.camera = camera;
    }

    /**
     * Drops every cached value so the next getter reads it fresh from the camera. Temperature is
     * dropped as well, so the next reading reflects the camera's current value.
     */
    public void clear() {
        integrationTime = null;
        frameRate = maxFrameRate = null;
        pixelWidth = null;
        bandCount = null;
        interleave = null;
        byteOrder = null;
        dataSize = null;
        maxSignal = null;
        bandNames = null;
        temperature = null;
        rgbBands = null;
        readoutTime = null;
        drReMatrix = null;
        warnings = null;
        imageOption = null;
        badPixels = null;
    }

    protected boolean isConnected() {
        return camera.isConnected();
    }

    public IntegrationTime getIntegrationTime() {
        if (integrationTime == null) {
            integrationTime = new IntegrationTime(getCameraPropertyFloat("IntegrationTime"));
        }
        return integrationTime;
    }

    /**
     * Sends the requested value to the camera, then re-reads it so the persisted integrationTime
     * is what the camera actually applied rather than what was asked for.
     */
    public void setIntegrationTime(IntegrationTime integrationTime) {
        TcpManager.getInstance().setCameraProperty(camera, "IntegrationTime", integrationTime.value);
        // Must be nulled before getIntegrationTime() below, otherwise the stale cached value would
        // be persisted instead of a fresh camera reading.
        this.integrationTime = null;
        frameRate = null; // Changing IT affects frameRate.
        BreezeProperties.getInstance().setCameraProperty(camera, "integrationTime", Double.toString(getIntegrationTime().value));

        //If frame rate and integration time are connected, when integration time is changed, also frame rate will be updated
        if (camera.isFrameRateAndIntegrationTimeConnected()) {
            BreezeProperties.getInstance().setCameraProperty(camera, "frameRate", Float.toString(getFrameRate().value));
        }
    }

    /**
     * The frame rate is applied first, using the stored value or 100 by default. If linked, the
     * integration time the camera derived from it is stored; otherwise the stored integration time
     * (default 1000) is pushed, which overrides what the frame rate produced.
     */
    public void updateCameraWithConfiguredFrameRateAndIntegrationTime(boolean isFrameRateAndIntegrationTimeConnected) {
        setFrameRate(new FrameRate(BreezeProperties.getInstance().getCameraPropertyFloat(camera, "frameRate", 100)));
        //If connected, store the integration time resulting from the frame rate
        if (isFrameRateAndIntegrationTimeConnected) {
            BreezeProperties.getInstance().setCameraProperty(camera, "integrationTime", Double.toString(getIntegrationTime().value));
            //Else apply the configured integration time
        } else {
            setIntegrationTime(new IntegrationTime(BreezeProperties.getInstance().getCameraPropertyFloat(camera, "integrationTime", 1000)));
        }
    }

    /**
     * Connected: the camera value, cached. Disconnected: the stored value (default 100), read
     * fresh each call and never written to the frameRate field.
     */
    public FrameRate getFrameRate() {
        if (isConnected()) {
            if (frameRate == null) {
                frameRate = new FrameRate(getCameraPropertyFloat("FrameRate"));
            }
            return frameRate;
        } else {
            return new FrameRate(BreezeProperties.getInstance().getCameraPropertyFloat(camera, "frameRate", 100));
        }
    }

    /**
     * Offline there is no camera limit, so Integer.MAX_VALUE cast to float is returned and left
     * uncached, leaving maxFrameRate null until a connected read.
     */
    public FrameRate getMaxFrameRate() {
        if (isConnected()) {
            if (maxFrameRate == null) {
                maxFrameRate = new FrameRate(getCameraPropertyFloat("MaxFrameRate"));
            }
            return maxFrameRate;
        } else {
            return new FrameRate((float) Integer.MAX_VALUE);
        }
    }

    /**
     * Integration time is dropped first because the camera recalculates it from the new frame
     * rate. Connected, the frame rate is read back so the stored value is what the camera
     * accepted. Offline, the requested value is stored unchanged.
     */
    public void setFrameRate(FrameRate frameRate) {
        integrationTime = null; // Changing FR affects IT.
        this.frameRate = null;
        if (isConnected()) {
            setCameraProperty("FrameRate", frameRate.value);
            // Sets a new value for this.frameRate:
            this.frameRate = getFrameRate();
        } else {
            // Only change properties, will set this.frameRate below.
            this.frameRate = frameRate;
        }
        // this.frameRate is non-null here in both branches, so persisting its value cannot hit a
        // null.
        BreezeProperties.getInstance().setCameraProperty(camera, "frameRate", Float.toString(this.frameRate.value));

        //If frame rate and integration time are connected, when frame rate is changed, also Integration time will be updated
        if (camera.isFrameRateAndIntegrationTimeConnected()) {
            // integrationTime was nulled at the start, so this fetches the camera's recalculated
            // value.
            BreezeProperties.getInstance().setCameraProperty(camera, "integrationTime", Double.toString(getIntegrationTime().value));
        }
    }

    public String getSpectralROI() {
        return getCameraProperty("SpectralROI");
    }

    /**
     * Clears the whole cache because every cached value was read under the old region.
     */
    public void setSpectralROI(String roi) {
        TcpManager.getInstance().setCameraProperty(camera, "SpectralROI", roi);
        clear();
    }

    public String getSpatialRoi() {
        return getCameraProperty("SpatialROI");
    }

    /**
     * Returns the camera's raw reply text to the caller.
     */
    public String setSpatialRoi(String roi) {
        CommandReply reply = TcpManager.getInstance().setCameraProperty(camera, "SpatialROI", roi);
        clear();
        return reply.getMessage();
    }

    public final int getBinningSpatial() {
        return getCameraPropertyInt("BinningSpatial");
    }

    /**
     * Returns the reply message parsed as an int.
     */
    public final int setBinningSpatial(int value) {
        CommandReply reply = TcpManager.getInstance().setCameraProperty(camera, "BinningSpatial", value);
        clear();
        return RtDataFormat.toNumberInt(reply.getMessage());
    }

    public final int getBinningSpectral() {
        return getCameraPropertyInt("BinningSpectral");
    }

    public final int setBinningSpectral(int value) {
        CommandReply reply = TcpManager.getInstance().setCameraProperty(camera, "BinningSpectral", value);
        clear();
        return RtDataFormat.toNumberInt(reply.getMessage());
    }

    public final int getPacketSize() {
        return getCameraPropertyInt("GevScpsPacketSize");
    }

    /**
     * These overloads go straight to the camera without touching any cached field, so a caller
     * changing a cached property must call clear() itself.
     */
    public void setCameraProperty(String name, int value) {
        TcpManager.getInstance().setCameraProperty(camera, name, value);
    }

    public void setCameraProperty(String name, double value) {
        TcpManager.getInstance().setCameraProperty(camera, name, value);
    }

    public void setCameraProperty(String name, String value) {
        TcpManager.getInstance().setCameraProperty(camera, name, value);
    }

    /**
     * Returns null if never read and not connected. The width arrives as a number string, is
     * parsed as double and truncated to int.
     */
    public PixelWidth getWidth() {
        if (pixelWidth == null && isConnected()) {
            pixelWidth = new PixelWidth((int) getCameraPropertyDouble("ImageWidth"));
        }
        return pixelWidth;
    }

    /**
     * The band count is the camera's ImageHeight. Each sensor row is treated as one band, and the
     * value is read whether or not the camera is connected.
     */
    public BandCount getBandCount() {
        if (bandCount == null) {
            bandCount = new BandCount((int) getCameraPropertyDouble("ImageHeight"));
        }
        return bandCount;
    }

    /**
     * Uses the camera's explicit RgbBands string when non-empty, otherwise derives the bands from
     * the band count and band names. Returns null if never read while connected.
     */
    public RgbBands getRgbBands() {
        if (rgbBands == null && isConnected()) {
            String rgbBandsStr = getCameraProperty("RgbBands");
            if (rgbBandsStr.length() > 0) {
                rgbBands = RgbBands.fromCommaSeparatedString(rgbBandsStr);
            } else {
                rgbBands = getBandCount().getRgbBands(getBandNames());
            }
        }
        return rgbBands;
    }

    public Integer getReadoutTime() {
        if (readoutTime == null && isConnected()) {
            String readoutTimeStr = getCameraProperty("ReadoutTime");
            if (readoutTimeStr.length() > 0) {
                readoutTime = RtDataFormat.toNumberInt(readoutTimeStr);
            }
        }
        return readoutTime;
    }

    public RtInterleave getInterleave() {
        if (interleave == null) {
            interleave = RtInterleave.fromBreezeRuntime(getCameraProperty("Interleave"));
        }
        return interleave;
    }

    public RtByteOrder getByteOrder() {
        if (byteOrder == null) {
            byteOrder = RtByteOrder.fromBreezeRuntime(getCameraProperty("ByteOrder"));
        }
        return byteOrder;
    }

    public DataSize getDataSize() {
        if (dataSize == null) {
            dataSize = DataSize.fromBreezeRuntime(getCameraProperty("DataSize"));
        }
        return dataSize;
    }

    public MaxSignal getMaxSignal() {
        if (maxSignal == null) {
            maxSignal = new MaxSignal(getCameraPropertyFloat("MaxSignal"));
        }
        return maxSignal;
    }

    public Temperature getTemperature() {
        if (temperature == null) {
            temperature = new Temperature(getCameraPropertyFloat("Temperature"));
        }
        return temperature;
    }

    public BandNames getBandNames() {
        if (bandNames == null) {
            // Wavelengths is the active wavelengths, not all.
            String wlResult = TcpManager.getInstance().getCameraProperty(camera, "Wavelengths");
            bandNames = BandNames.fromSemiColonSeparatedWavelengthList(wlResult);
        }
        return bandNames;
    }

    public TcpManager.DataSettings getDataSettingsForProperty(String property) {
        return TcpManager.getInstance().getDataSettingsForProperty(property, camera.getId());
    }

    /**
     * Builds the matrix from the camera once and returns that same instance until clear() drops
     * it.
     */
    public DrReMatrix getReMatrix(final boolean getNew) {
        if (drReMatrix == null) {
            drReMatrix = new DrReMatrix(camera);
        }
        return drReMatrix;
    }

    public String getWarnings() {
        if (warnings == null) {
            warnings = TcpManager.getInstance().getCameraProperty(camera, "Warnings");
        }
        return warnings;
    }

    public final RawFile.ImageOption getImageOption() {
        if (imageOption == null) {
            imageOption = RawFile.ImageOption.parse(TcpManager.getInstance().getCameraProperty(camera, "ImageOption"));
        }
        return imageOption;
    }

    /**
     * The bad-pixel list is parsed against the cached width and band count, which bound the pixel
     * grid. Its apply flag comes from the camera's ImageOption, with false passed to isApplyBp.
     * Returns null until read while connected.
     */
    public final BadPixels getBadPixels() {
        if (badPixels == null && isConnected()) {
            badPixels = BadPixels.fromString(TcpManager.getInstance().getCameraProperty(camera, "BadPixels"), getWidth().value, getBandCount().value);
            badPixels.setApply(getImageOption().isApplyBp(false));
        }
        return badPixels;
    }

    /**
     * These helpers read the camera afresh on every call, with no caching. Only the typed getters
     * above cache.
     */
    public double getCameraPropertyDouble(String name) {
        return RtDataFormat.toNumber(getCameraProperty(name));
    }

    public float getCameraPropertyFloat(String name) {
        return RtDataFormat.toNumberFloat(getCameraProperty(name));
    }

    public int getCameraPropertyInt(String name) {
        return RtDataFormat.toNumberInt(getCameraProperty(name));
    }

    public String getCameraProperty(String name) {
        return TcpManager.getInstance().getCameraProperty(camera, name);
    }
}
