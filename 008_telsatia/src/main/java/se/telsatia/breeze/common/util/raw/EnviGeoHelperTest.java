/*
 * Tests for EnviGeoHelper that feed raster header values (map info, coordinate system string,
 * pixel size) to the static parse method and check the parsed fields, the pixel-to-map mapping,
 * crops, resampling and the header line writers. Each test parses its own helper, and only the
 * constant strings are shared. Pixels are 1-based, with (1,1) on the tie point. Columns grow east,
 * and rows grow downward, so northing drops as y rises. mapToPixel is expected to invert
 * pixelToMap exactly, fractional pixels included.
 */
package se.telsatia.breeze.common.util.raw;

import java.awt.geom.Point2D;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;

public class EnviGeoHelperTest {

    /**
     * Tie point is pixel (1,1) at easting 588084.940 and northing 3552005.020, with 0.14 m pixels
     * in zone 12 North. The value keeps its full key = {...} header form, while later tests pass
     * bare values, so parse is expected to accept both.
     */
    private static final String MAP_INFO =
            "map info = {UTM, 1, 1, 588084.940, 3552005.020, 0.140000, 0.140000,12,North,WGS-84,units=Meter}";
    /**
     * Wrapped the same way; parseHeader expects getCoordinateSystemString to begin at PROJCS, so
     * parse has to strip the key and braces.
     */
    private static final String COORD_SYS =
            "coordinate system string = {PROJCS[\"WGS_1984_UTM_Zone_12N\",GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137.0,298.257223563]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"False_Easting\",500000.0],PARAMETER[\"False_Northing\",0.0],PARAMETER[\"Central_Meridian\",-111.0],PARAMETER[\"Scale_Factor\",0.9996],PARAMETER[\"Latitude_Of_Origin\",0.0],UNIT[\"Meter\",1.0]]}";
    /**
     * Pixel size header matching the two 0.14 values inside MAP_INFO.
     */
    private static final String PIXEL_SIZE = "pixel size = {0.140000, 0.140000}";

    /**
     * Absolute tolerance, used only where the magnitudes compared keep double rounding below it;
     * tests with larger northings or degree-sized pixels pass their own looser bounds.
     */
    private static final double EPS = 1e-9;

    /**
     * Checks that projection, zone, hemisphere, datum and units come from the comma-separated map
     * info fields, with the zone read as an int (12) and both pixel sizes as doubles.
     */
    @Test
    public void parseHeader() {
        EnviGeoHelper h = EnviGeoHelper.parse(MAP_INFO, COORD_SYS, PIXEL_SIZE);

        MatcherAssert.assertThat(h.getProjectionName(), Matchers.equalTo("UTM"));
        MatcherAssert.assertThat(h.getUtmZone(), Matchers.equalTo(12));
        MatcherAssert.assertThat(h.getHemisphere(), Matchers.equalTo("North"));
        MatcherAssert.assertThat(h.getDatum(), Matchers.equalTo("WGS-84"));
        MatcherAssert.assertThat(h.getUnits(), Matchers.equalTo("Meter"));

        MatcherAssert.assertThat(h.getPixelSizeX(), Matchers.closeTo(0.14, EPS));
        MatcherAssert.assertThat(h.getPixelSizeY(), Matchers.closeTo(0.14, EPS));
        MatcherAssert.assertThat(h.getCoordinateSystemString(),
                Matchers.startsWith("PROJCS[\"WGS_1984_UTM_Zone_12N\""));
    }

    /**
     * Pins the 1-based convention: pixel (1,1) must return exactly the tie-point easting and
     * northing, not the corner one pixel away.
     */
    @Test
    public void pixelToMapAtTiePoint() {
        EnviGeoHelper h = EnviGeoHelper.parse(MAP_INFO, COORD_SYS, PIXEL_SIZE);

        Point2D.Double p = h.pixelToMap(1.0, 1.0);
        MatcherAssert.assertThat(p.x, Matchers.closeTo(588084.94, EPS));
        MatcherAssert.assertThat(p.y, Matchers.closeTo(3552005.02, EPS));
    }

    /**
     * One column right adds one pixel width to easting (588084.94 + 0.14 = 588085.08). One row
     * down subtracts one from northing (3552005.02 - 0.14 = 3552004.88), since rows run south.
     */
    @Test
    public void pixelToMapNeighborPixels() {
        EnviGeoHelper h = EnviGeoHelper.parse(MAP_INFO, COORD_SYS, PIXEL_SIZE);

        Point2D.Double p1 = h.pixelToMap(2.0, 1.0);
        MatcherAssert.assertThat(p1.x, Matchers.closeTo(588085.08, EPS));
        MatcherAssert.assertThat(p1.y, Matchers.closeTo(3552005.02, EPS));

        Point2D.Double p2 = h.pixelToMap(1.0, 2.0); // down
        MatcherAssert.assertThat(p2.x, Matchers.closeTo(588084.94, EPS));
        MatcherAssert.assertThat(p2.y, Matchers.closeTo(3552004.88, EPS));
    }

    /**
     * Fractional pixels must survive the round trip: (1234.5, 678.25) maps to easting 588084.94 +
     * 1233.5 × 0.14 = 588257.63 and northing 3552005.02 - 677.25 × 0.14 = 3551910.205, and
     * mapToPixel must bring that back.
     */
    @Test
    public void roundTripMapAndPixel() {
        EnviGeoHelper h = EnviGeoHelper.parse(MAP_INFO, COORD_SYS, PIXEL_SIZE);

        Point2D.Double map = h.pixelToMap(1234.5, 678.25);
        Point2D.Double px = h.mapToPixel(map.x, map.y);

        MatcherAssert.assertThat(px.x, Matchers.closeTo(1234.5, EPS));
        MatcherAssert.assertThat(px.y, Matchers.closeTo(678.25, EPS));
    }

    /**
     * forCrop takes the 1-based pixel of the full image that becomes the crop's (1,1). Pixel (401,
     * 301) lies 400 columns and 300 rows from the tie point, at easting 588140.94 and northing
     * 3551963.02, and the crop's first pixel must map there.
     */
    @Test
    public void cropAndHeaders() {
        EnviGeoHelper h = EnviGeoHelper.parse(MAP_INFO, COORD_SYS, PIXEL_SIZE);

        int x = 401, y = 301;
        Point2D.Double m = h.pixelToMap(x, y);

        EnviGeoHelper crop = h.forCrop(x, y);
        Point2D.Double m2 = crop.pixelToMap(1, 1);

        // map stays the same at (1,1) of crop
        MatcherAssert.assertThat(m2.x, Matchers.closeTo(m.x, EPS));
        MatcherAssert.assertThat(m2.y, Matchers.closeTo(m.y, EPS));

        // non-georef fields pass through
        MatcherAssert.assertThat(crop.getPixelSizeX(), Matchers.closeTo(h.getPixelSizeX(), EPS));
        MatcherAssert.assertThat(crop.getPixelSizeY(), Matchers.closeTo(h.getPixelSizeY(), EPS));
        MatcherAssert.assertThat(crop.getCoordinateSystemString(),
                Matchers.equalTo(h.getCoordinateSystemString()));

        // header line helpers exist and are sane
        MatcherAssert.assertThat(crop.toMapInfoLine(), Matchers.startsWith("UTM, 1, 1,"));
        MatcherAssert.assertThat(crop.toMapInfoLine(), Matchers.containsString("units=Meter"));
        MatcherAssert.assertThat(crop.toPixelSizeLine(), Matchers.equalTo("0.14, 0.14"));
        MatcherAssert.assertThat(crop.toCoordinateSystemStringLine(),
                Matchers.startsWith("PROJCS[\"WGS_1984_UTM_Zone_12N\""));
    }

    /**
     * Inverse case with whole-pixel offsets: 10 pixels east and 5 south of the tie point give
     * pixel (11, 6), because the tie point itself is pixel (1, 1), not (0, 0).
     */
    @Test
    public void mapToPixelKnown() {
        EnviGeoHelper h = EnviGeoHelper.parse(MAP_INFO, COORD_SYS, PIXEL_SIZE);

        // Target easting/northing 10 px east, 5 px south of tie point
        double targetE = 588084.94 + 10 * 0.14; // 588086.34
        double targetN = 3552005.02 - 5 * 0.14; // 3552004.32

        Point2D.Double px = h.mapToPixel(targetE, targetN);

        MatcherAssert.assertThat(px.x, Matchers.closeTo(11.0, EPS));
        // Looser bound for y. Near northing 3.55e6 one double step is 2^-31, about 4.7e-10 m, and
        // dividing by the 0.14 m pixel size turns that into about 3.3e-9 pixels, above EPS. Near
        // easting 5.9e6 the step is only 2^-33, so x still fits EPS.
        MatcherAssert.assertThat(px.y, Matchers.closeTo(6.0, 1e-8));
    }

    /**
     * Strings holding no recognisable header fields must be rejected with
     * IllegalArgumentException.
     */
    @Test
    public void parseDummyHeaders() {
        Assert.assertThrows(IllegalArgumentException.class, () -> {
            EnviGeoHelper.parse("1", "2", "3");
        });
    }

    /**
     * Southern-hemisphere case with 0.06 m pixels, all three values passed bare, without header
     * keys or braces.
     */
    @Test
    public void parseAndUseUtm54S() {
        final String mapInfo =
                "UTM, 1, 1, 396378.160, 7709508.020, 0.0600000, 0.0600000,54,South,WGS-84,units=Meter";
        final String coordString =
                "PROJCS[\"WGS_1984_UTM_Zone_54S\",GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137.0,298.257223563]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"False_Easting\",500000.0],PARAMETER[\"False_Northing\",10000000.0],PARAMETER[\"Central_Meridian\",141.0],PARAMETER[\"Scale_Factor\",0.9996],PARAMETER[\"Latitude_Of_Origin\",0.0],UNIT[\"Meter\",1.0]]";
        final String pixelSize = "0.0600000, 0.0600000";

        EnviGeoHelper h = EnviGeoHelper.parse(mapInfo, coordString, pixelSize);

        // Parsed metadata
        MatcherAssert.assertThat(h.getProjectionName(), Matchers.equalTo("UTM"));
        MatcherAssert.assertThat(h.getUtmZone(), Matchers.equalTo(54));
        MatcherAssert.assertThat(h.getHemisphere(), Matchers.equalTo("South"));
        MatcherAssert.assertThat(h.getDatum(), Matchers.equalTo("WGS-84"));
        MatcherAssert.assertThat(h.getUnits(), Matchers.equalTo("Meter"));
        MatcherAssert.assertThat(h.getPixelSizeX(), Matchers.closeTo(0.06, 1e-8));
        MatcherAssert.assertThat(h.getPixelSizeY(), Matchers.closeTo(0.06, 1e-8));
        MatcherAssert.assertThat(h.getCoordinateSystemString(),
                Matchers.startsWith("PROJCS[\"WGS_1984_UTM_Zone_54S\""));

        // Pixel (1,1) maps to tie point
        Point2D.Double p11 = h.pixelToMap(1.0, 1.0);
        // Bounds here are 1e-8 because near northing 7.7e6 one double step is 2^-30, about
        // 9.3e-10, too close to EPS to compare safely against it.
        MatcherAssert.assertThat(p11.x, Matchers.closeTo(396378.16, 1e-8));
        MatcherAssert.assertThat(p11.y, Matchers.closeTo(7709508.02, 1e-8));

        // Pixel step +X (east) and +Y (south)
        Point2D.Double p21 = h.pixelToMap(2.0, 1.0); // east by 0.06 m
        MatcherAssert.assertThat(p21.x, Matchers.closeTo(396378.22, 1e-8));
        MatcherAssert.assertThat(p21.y, Matchers.closeTo(7709508.02, 1e-8));

        Point2D.Double p12 = h.pixelToMap(1.0, 2.0); // south by 0.06 m (y increases down)
        MatcherAssert.assertThat(p12.x, Matchers.closeTo(396378.16, 1e-8));
        MatcherAssert.assertThat(p12.y, Matchers.closeTo(7709507.96, 1e-8));

        // Round-trip pixel -> map -> pixel
        Point2D.Double mFrac = h.pixelToMap(123.75, 456.50);
        // Pixel (123.75, 456.50) sits at easting 396378.16 + 122.75 × 0.06 = 396385.525 and
        // northing 7709508.02 - 455.5 × 0.06 = 7709480.69, and mapToPixel must return the
        // fractional pixel.
        Point2D.Double backPix = h.mapToPixel(mFrac.x, mFrac.y);
        MatcherAssert.assertThat(backPix.x, Matchers.closeTo(123.75, 1e-8));
        MatcherAssert.assertThat(backPix.y, Matchers.closeTo(456.50, 1e-8));

        // Crop should re-anchor tie point but preserve pixel size & CRS string
        int x = 101, y = 51; // raw coords for crop origin
        EnviGeoHelper crop = h.forCrop(x, y);

        Point2D.Double cropToMap = crop.pixelToMap(1, 1);
        // Expected values come from 100 columns and 50 rows past the tie point: 396378.16 + 100 ×
        // 0.06 = 396384.16 and 7709508.02 - 50 × 0.06 = 7709505.02.
        MatcherAssert.assertThat(cropToMap.x, Matchers.closeTo(396384.16, 1e-8));
        MatcherAssert.assertThat(cropToMap.y, Matchers.closeTo(7709505.02, 1e-8));

        // Non-georef fields should pass through unchanged
        MatcherAssert.assertThat(crop.getPixelSizeX(), Matchers.closeTo(h.getPixelSizeX(), 1e-8));
        MatcherAssert.assertThat(crop.getPixelSizeY(), Matchers.closeTo(h.getPixelSizeY(), 1e-8));
        MatcherAssert.assertThat(crop.getCoordinateSystemString(),
                Matchers.equalTo(h.getCoordinateSystemString()));
    }

    /**
     * Geographic layout has no zone or hemisphere fields, so datum and units sit at different
     * comma positions than in the UTM cases. The easting and northing getters hold longitude and
     * latitude here, and the reference pixel is written as 1.000.
     */
    @Test
    public void parseAndUseGeographicEnvi() {
        final String mapInfo =
                "Geographic Lat/Lon, 1.000, 1.000, -75.123456, 40.987654, 2.7770000e-004, 2.7770000e-004, WGS-84, units=Degrees";
        final String coordString =
                "GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137.0,298.257223563]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]]";
        final String pixelSize = "2.77700000e-004, 2.77700000e-004, units=Degrees";

        EnviGeoHelper h = EnviGeoHelper.parse(mapInfo, coordString, pixelSize);

        // Parsed metadata
        MatcherAssert.assertThat(h.getCrsName(), Matchers.equalTo("GCS WGS 1984"));
        MatcherAssert.assertThat(h.getDatum(), Matchers.equalTo("WGS-84"));
        // 2.777e-4 is checked against 0.000278 within 1e-6, so only the magnitude is pinned here,
        // not the exact digits.
        MatcherAssert.assertThat(h.getPixelSizeX(), Matchers.closeTo(0.000278, 1e-6));
        MatcherAssert.assertThat(h.getPixelSizeY(), Matchers.closeTo(0.000278, 1e-6));
        // Units come from the map info's units=Degrees entry. The pixel size string carries its
        // own units entry, which parse has to tolerate while reading the two sizes.
        MatcherAssert.assertThat(h.getUnits(), Matchers.equalTo("Degrees"));
        MatcherAssert.assertThat(h.getEasting(), Matchers.closeTo(-75.123456, 1e-6));
        MatcherAssert.assertThat(h.getNorthing(), Matchers.closeTo(40.987654, 1e-6));
    }

    /**
     * Map info says 0.040000 but the pixel size argument says 0.4, and the written map info shows
     * 0.4. So the pixel size argument wins, while every other map info field keeps its original
     * text and comma spacing.
     */
    @Test
    public void parseAndUseGeographicEnvi2() {
        final String mapInfo =
                "UTM, 1, 1, 503526.997, 3877704.977, 0.040000, 0.040000,36,North,WGS-84,units=Meter";
        final String coordString =
                "PROJCS[\"WGS_1984_UTM_Zone_36N\",GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137.0,298.257223563]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"False_Easting\",500000.0],PARAMETER[\"False_Northing\",0.0],PARAMETER[\"Central_Meridian\",33.0],PARAMETER[\"Scale_Factor\",0.9996],PARAMETER[\"Latitude_Of_Origin\",0.0],UNIT[\"Meter\",1.0]]";
        final String pixelSize = "0.4, 0.4, units=Meters";

        EnviGeoHelper h = EnviGeoHelper.parse(mapInfo, coordString, pixelSize);

        // Confirm serialisation
        MatcherAssert.assertThat(h.toMapInfoLine(), Matchers
                .equalTo("UTM, 1, 1, 503526.997, 3877704.977, 0.4, 0.4,36,North,WGS-84,units=Meter"));
        MatcherAssert.assertThat(h.toCoordinateSystemStringLine(), Matchers.equalTo(
                "PROJCS[\"WGS_1984_UTM_Zone_36N\",GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137.0,298.257223563]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"False_Easting\",500000.0],PARAMETER[\"False_Northing\",0.0],PARAMETER[\"Central_Meridian\",33.0],PARAMETER[\"Scale_Factor\",0.9996],PARAMETER[\"Latitude_Of_Origin\",0.0],UNIT[\"Meter\",1.0]]"));
        // The pixel size line is written without the units entry it was parsed with.
        MatcherAssert.assertThat(h.toPixelSizeLine(), Matchers.equalTo("0.4, 0.4"));

        // Parsed metadata
        MatcherAssert.assertThat(h.getCrsName(), Matchers.equalTo("WGS 1984 UTM Zone 36N"));
        MatcherAssert.assertThat(h.getDatum(), Matchers.equalTo("WGS-84"));
        MatcherAssert.assertThat(h.getPixelSizeX(), Matchers.closeTo(0.4, 1e-6));
        MatcherAssert.assertThat(h.getPixelSizeY(), Matchers.closeTo(0.4, 1e-6));
        // Units stay Meter from the map info rather than Meters from the pixel size string.
        MatcherAssert.assertThat(h.getUnits(), Matchers.equalTo("Meter"));
    }

    /**
     * Arbitrary layout with an empty coordinate string: the CRS name falls back to Unknown CRS,
     * and with no datum field getDatum returns null. A 0.0 tie point must still parse as easting
     * and northing.
     */
    @Test
    public void parseAndUseArbitraryUnprojectedDataEnvi() {
        final String mapInfo =
                "Arbitrary, 1.0, 1.0, 0.0, 0.0, 1.0, 1.0, units=Meters";
        final String coordString =
                "";
        final String pixelSize = "1.0, 1.0, units=Meters";

        EnviGeoHelper h = EnviGeoHelper.parse(mapInfo, coordString, pixelSize);

        // Parsed metadata
        MatcherAssert.assertThat(h.getCrsName(), Matchers.equalTo("Unknown CRS"));
        MatcherAssert.assertThat(h.getDatum(), Matchers.equalTo(null));
        MatcherAssert.assertThat(h.getPixelSizeX(), Matchers.closeTo(1, 1e-6));
        MatcherAssert.assertThat(h.getPixelSizeY(), Matchers.closeTo(1, 1e-6));
        MatcherAssert.assertThat(h.getUnits(), Matchers.equalTo("Meters"));
        MatcherAssert.assertThat(h.getEasting(), Matchers.closeTo(0, 1e-6));
        MatcherAssert.assertThat(h.getNorthing(), Matchers.closeTo(0, 1e-6));

    }

    /**
     * Map info with spaces after every comma and an extra rotation entry; parse must still read
     * the tie point, units and CRS name. Mapping under rotation is not checked here.
     */
    @Test
    public void parseAndUseRotatedRasterDataEnvi() {
        final String mapInfo =
                "UTM, 1.000, 1.000, 418111.600, 486237.198, 0.3, 0.3, 18, North, WGS-84, units=Meters, rotation=15.500";
        final String coordString =
                "PROJCS[\"WGS_1984_UTM_Zone_18N\",GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137.0,298.257223563]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"False_Easting\",500000.0],PARAMETER[\"False_Northing\",0.0],PARAMETER[\"Central_Meridian\",-75.0],PARAMETER[\"Scale_Factor\",0.9996],PARAMETER[\"Latitude_Of_Origin\",0.0],UNIT[\"Meter\",1.0]]";
        final String pixelSize = "0.3, 0.3, units=Meters";

        EnviGeoHelper h = EnviGeoHelper.parse(mapInfo, coordString, pixelSize);

        // Parsed metadata
        MatcherAssert.assertThat(h.getCrsName(), Matchers.equalTo("WGS 1984 UTM Zone 18N"));
        MatcherAssert.assertThat(h.getDatum(), Matchers.equalTo("WGS-84"));
        MatcherAssert.assertThat(h.getPixelSizeX(), Matchers.closeTo(0.3, 1e-8));
        MatcherAssert.assertThat(h.getPixelSizeY(), Matchers.closeTo(0.3, 1e-8));
        MatcherAssert.assertThat(h.getUnits(), Matchers.equalTo("Meters"));
        MatcherAssert.assertThat(h.getEasting(), Matchers.closeTo(418111.600, 1e-8));
        MatcherAssert.assertThat(h.getNorthing(), Matchers.closeTo(486237.198, 1e-8));
    }

    /**
     * Tie point on a half pixel (1.500), with a numeric zone-like field 3104 and no hemisphere or
     * datum field. getDatum is therefore expected to be null even though the projection name
     * mentions NAD 83.
     */
    @Test
    public void parseAndUseSubPixelTiePointDataEnvi() {
        final String mapInfo =
                "State Plane (NAD 83), 1.500, 1.500, 1250000.00, 250000.00, 1.5, 1.5, 3104, units=Feet";
        final String coordString =
                "PROJCS[\"NAD_1983_StatePlane_New_York_Long_Island_FIPS_3104_Feet\",GEOGCS[\"GCS_North_American_1983\",DATUM[\"D_North_American_1983\",SPHEROID[\"GRS_1980\",6378137.0,298.257222101]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Lambert_Conformal_Conic\"],PARAMETER[\"False_Easting\",984250.0],PARAMETER[\"False_Northing\",0.0],PARAMETER[\"Central_Meridian\",-74.0],PARAMETER[\"Standard_Parallel_1\",40.66666666666666],PARAMETER[\"Standard_Parallel_2\",41.03333333333333],PARAMETER[\"Latitude_Of_Origin\",40.16666666666666],UNIT[\"Foot_US\",0.3048006096012192]]";
        final String pixelSize = "1.5, 1.5, units=Feet";

        EnviGeoHelper h = EnviGeoHelper.parse(mapInfo, coordString, pixelSize);

        // Parsed metadata
        MatcherAssert.assertThat(h.getCrsName(), Matchers
                .equalTo("NAD 1983 StatePlane New York Long Island FIPS 3104 Feet"));
        MatcherAssert.assertThat(h.getDatum(), Matchers.equalTo(null));
        MatcherAssert.assertThat(h.getPixelSizeX(), Matchers.closeTo(1.5, 1e-6));
        MatcherAssert.assertThat(h.getPixelSizeY(), Matchers.closeTo(1.5, 1e-6));
        MatcherAssert.assertThat(h.getUnits(), Matchers.equalTo("Feet"));
        MatcherAssert.assertThat(h.getEasting(), Matchers.closeTo(1.25e6, 1e-6));
        MatcherAssert.assertThat(h.getNorthing(), Matchers.closeTo(250000.0, 1e-6));
    }

    /**
     * withResampledPixelSize is expected to scale both pixel sizes by the given factors (0.14 × 2
     * = 0.28) while leaving pixel (1,1) on the same map point. The tie point therefore stays where
     * it was.
     */
    @Test
    public void resamplePixelSize() {
        final String mapInfo =
                "UTM, 1, 1, 588084.940, 3552005.020, 0.140000, 0.140000,12,North,WGS-84,units=Meter";
        // Shortened coordinate string; this test only needs it to parse.
        final String coordString = "PROJCS[\"WGS_1984_UTM_Zone_12N\",GEOGCS[\"GCS_WGS_1984\"],UNIT[\"Meter\",1.0]]";
        final String pixelSize = "0.140000, 0.140000";

        EnviGeoHelper original = EnviGeoHelper.parse(mapInfo, coordString, pixelSize);

        // Resample to 2x larger pixels
        EnviGeoHelper resampled = original.withResampledPixelSize(2.0, 2.0);

        // Pixel size should be doubled
        MatcherAssert.assertThat(resampled.getPixelSizeX(), Matchers.closeTo(0.28, EPS));
        MatcherAssert.assertThat(resampled.getPixelSizeY(), Matchers.closeTo(0.28, EPS));

        // Real-world coordinate of pixel (1,1) should stay the same
        Point2D.Double originalWorld = original.pixelToMap(1.0, 1.0);
        Point2D.Double resampledWorld = resampled.pixelToMap(1.0, 1.0);
        MatcherAssert.assertThat(resampledWorld.x, Matchers.closeTo(originalWorld.x, EPS));
        MatcherAssert.assertThat(resampledWorld.y, Matchers.closeTo(originalWorld.y, EPS));

        // Pixel size line should reflect new pixel size
        MatcherAssert.assertThat(resampled.toPixelSizeLine(), Matchers.is("0.28, 0.28"));
    }
}
