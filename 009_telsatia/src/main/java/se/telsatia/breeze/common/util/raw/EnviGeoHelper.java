/*
 * Models a north-up grid where one reference pixel is tied to a map easting and northing and each
 * pixel step moves by a fixed size along each axis. parse builds an immutable instance from the
 * header lines, lets an optional pixel-size line override the map-info sizes, and rejects input
 * that lacks a tie point or sizes. Conversions between pixel and map positions are plain linear
 * offsets from the tie point. Cropping and resampling return new instances instead of changing
 * this one, and the to...Line methods write the values back out in header form.
 */
package se.telsatia.breeze.common.util.raw;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.StringHelper;

/**
 * Helper for translating between pixel positions and map coordinates described by an ENVI map info line,
 * and manipulating ENVI header strings (map info, pixel size, CS string).
 * <p>
 * --- Usage ---
 * // current map info line
 * String mapInfo = "UTM, 1, 1, 350000, 6500000, 1.0000, 1.0000, 33, North, WGS-84, units=meters";
 * // [optional] coordinate system string line
 * String csLine = "PROJCS[\"WGS_1984_UTM_Zone_33N\", ..... AUTHORITY[\"EPSG\",\"32633\"]]";
 * // [optional] pixel size line
 * String psLine = "1.0000, 1.0000";
 * <p>
 * EnviGeoHelper src = EnviGeoHelper.parse(mapInfo, csLine, psLine);
 * // pixel -> map
 * Point2D.Double map = src.pixelToMap(2.0, 3.0);
 * // map -> pixel
 * Point2D.Double px = src.mapToPixel(350001.0, 6499998.0);
 * <p>
 * // Update header strings for current or new crop-window origin (1-based)
 * String mapInfoOut = src.toMapInfoLine();
 * String pixelSizeLine = src.toPixelSizeLine();
 * String crsLineOut = src.toCoordinateSystemStringLine();
 * <p>
 * // Optionally for crop windows (0-based px):
 * EnviGeoHelper crop = src.forCrop0Based(10,5);
 * <p>
 * // If resampled by factors:
 * EnviGeoHelper scaled = src.withResampledPixelSize(2.0, 2.0);
 */
public final class EnviGeoHelper extends RtDataFormat {

    private final String projectionName;
    /**
     * The tie-point pixel is 1-based and defaults to (1, 1) when the map info line gives none.
     */
    private final int refPixelX, refPixelY;
    private final double refEasting, refNorthing;
    private final double pixelSizeX, pixelSizeY;

    /**
     * Each optional field stays null when absent, and toMapInfoLine then leaves it out.
     */
    private final Integer utmZone;
    private final String hemisphere;
    private final String datum;
    private final String units;

    /**
     * Holds the CRS text between braces, trimmed, or null when no CRS line was given.
     */
    private final String coordinateSystemString;

    private EnviGeoHelper(String projectionName,
                          int refPixelX, int refPixelY,
                          double refEasting, double refNorthing,
                          double pixelSizeX, double pixelSizeY,
                          Integer utmZone, String hemisphere, String datum, String units,
                          String coordinateSystemString) {
        this.projectionName = projectionName;
        this.refPixelX = refPixelX;
        this.refPixelY = refPixelY;
        this.refEasting = refEasting;
        this.refNorthing = refNorthing;
        this.pixelSizeX = pixelSizeX;
        this.pixelSizeY = pixelSizeY;
        this.utmZone = utmZone;
        this.hemisphere = hemisphere;
        this.datum = datum;
        this.units = units;
        this.coordinateSystemString = coordinateSystemString;
    }

    /**
     * Missing tie-point or pixel-size values stay NaN until the checks at the end, which turn them
     * into IllegalArgumentException.
     */
    public static EnviGeoHelper parse(String mapInfoLine, String coordinateSystemStringLine, String pixelSizeLine) {
        String projectionName = null;
        int refPixelX = 1, refPixelY = 1;
        double refEasting = Double.NaN, refNorthing = Double.NaN;
        double pixelSizeX = Double.NaN, pixelSizeY = Double.NaN;
        Integer utmZone = null;
        String hemisphere = null, datum = null, units = null;

        // --- parse map info ---
        if (mapInfoLine != null) {
            // Without a brace pair the whole line is used, so bare comma lists parse the same way
            // as braced ones.
            String inner = betweenBraces(mapInfoLine);
            if (inner != null) {
                List<String> parts = splitCsv(inner);
                // With fewer than seven fields the tie point stays NaN, and parsing fails later.
                if (parts.size() >= 7) {
                    projectionName = stripQuotes(parts.get(0));
                    refPixelX = toNumberInt(parts.get(1), 1);
                    refPixelY = toNumberInt(parts.get(2), 1);
                    refEasting = toNumber(parts.get(3));
                    refNorthing = toNumber(parts.get(4));
                    pixelSizeX = toNumber(parts.get(5));
                    pixelSizeY = toNumber(parts.get(6));
                }
                // Each extra field fills the first empty slot it matches, in order zone,
                // hemisphere, datum, units; with "33, North, WGS-84, units=meters" these become
                // zone 33, North, WGS-84 and meters, and unmatched fields are ignored.
                for (int i = 7; i < parts.size(); i++) {
                    String p = parts.get(i).trim();
                    if (utmZone == null && isInteger(p)) utmZone = Integer.parseInt(p);
                    else if (hemisphere == null && (StringHelper.equalsIgnoreCase(p, "North") || StringHelper.equalsIgnoreCase(p, "South")))
                        hemisphere = stripQuotes(p);
                    else if (datum == null && (p.matches("(?i)WGS.*|NAD.*|.*\\b1984\\b.*")))
                        datum = stripQuotes(p);
                    else if (p.toLowerCase().startsWith("units=")) {
                        // A limit of 2 keeps any further '=' inside the value.
                        String[] kv = p.split("=", 2);
                        units = kv.length == 2 ? stripQuotes(kv[1]) : null;
                    }
                }
            }
        }

        // --- parse CRS string (optional) ---
        String coordString = null;
        if (coordinateSystemStringLine != null) {
            coordString = betweenBraces(coordinateSystemStringLine);
            if (coordString != null) coordString = coordString.trim();
        }

        // --- parse pixel size (optional override) ---
        if (pixelSizeLine != null) {
            String inner = betweenBraces(pixelSizeLine);
            if (inner != null) {
                List<String> parts = splitCsv(inner);
                if (parts.size() >= 2) {
                    pixelSizeX = toNumber(parts.get(0));
                    pixelSizeY = toNumber(parts.get(1));
                }
            }
        }

        if (projectionName == null) projectionName = "Unknown";
        // Checked after the override, so a pixel-size line alone can supply sizes missing from map
        // info.
        if (Double.isNaN(pixelSizeX) || Double.isNaN(pixelSizeY))
            throw new IllegalArgumentException("Pixel size not found in 'map info' or 'pixel size' header lines.");
        if (Double.isNaN(refEasting) || Double.isNaN(refNorthing))
            throw new IllegalArgumentException("Reference tie-point not found in 'map info' header line.");

        return new EnviGeoHelper(projectionName, refPixelX, refPixelY,
                refEasting, refNorthing, pixelSizeX, pixelSizeY,
                utmZone, hemisphere, datum, units, coordString);
    }

    /**
     * Rows grow southward, so the y offset is subtracted; with tie (1,1) at (350000, 6500000) and
     * 1.0 sizes, pixel (2,3) maps to (350001, 6499998).
     */
    public Point2D.Double pixelToMap(double px, double py) {
        double deltaX = (px - refPixelX) * pixelSizeX;
        double deltaY = (py - refPixelY) * pixelSizeY;
        double eastingX = refEasting + deltaX;
        double northingY = refNorthing - deltaY; // north-up
        return new Point2D.Double(eastingX, northingY);
    }

    /**
     * Inverts pixelToMap: (350001, 6499998) returns to pixel (2, 3).
     */
    public Point2D.Double mapToPixel(double easting, double northing) {
        double deltaX = easting - refEasting;
        double deltaY = refNorthing - northing; // north-up
        double px = (deltaX / pixelSizeX) + refPixelX;
        double py = (deltaY / pixelSizeY) + refPixelY;
        return new Point2D.Double(px, py);
    }

    /**
     * Shifts to the 1-based pixel numbering; crop (10,5) asks forCrop for pixel (11,6), which in
     * the usage example is map point (350010, 6499995).
     */
    public EnviGeoHelper forCrop0Based(int cropXPix, int cropYPix) {
        return forCrop(cropXPix + 1, cropYPix + 1);
    }

    /**
     * The crop origin's map position becomes the new tie point at pixel (1,1), so pixel 1 of the
     * cropped image lands on the crop corner.
     */
    protected EnviGeoHelper forCrop(int cropXPix, int cropYPix) {
        Point2D.Double origE = pixelToMap(cropXPix, cropYPix);
        return new EnviGeoHelper(projectionName, 1, 1, origE.x, origE.y,
                pixelSizeX, pixelSizeY, utmZone, hemisphere, datum, units, coordinateSystemString);
    }

    /**
     * Factor 2.0 turns a 1.0 pixel size into 2.0; the tie point and its pixel stay unchanged.
     */
    public EnviGeoHelper withResampledPixelSize(double factorX, double factorY) {
        if (factorX <= 0 || factorY <= 0) throw new IllegalArgumentException("scaleX and scaleY must be > 0");
        double ns = pixelSizeX * factorX, ps = pixelSizeY * factorY;
        return new EnviGeoHelper(projectionName, refPixelX, refPixelY,
                refEasting, refNorthing, ns, ps, utmZone, hemisphere, datum, units, coordinateSystemString);
    }

    /**
     * Written without braces, and the optional fields are joined with "," and no space, for
     * example "UTM, 1, 1, 350000.0, 6500000.0, 1.0, 1.0,33,North,WGS-84,units=meters".
     */
    public String toMapInfoLine() {
        StringBuilder sb = new StringBuilder();
        sb.append(projectionName).append(", ")
                .append(refPixelX).append(", ").append(refPixelY).append(", ")
                .append(fmt(refEasting)).append(", ").append(fmt(refNorthing)).append(", ")
                .append(fmt(pixelSizeX)).append(", ").append(fmt(pixelSizeY));
        if (utmZone != null) sb.append(",").append(utmZone);
        if (hemisphere != null) sb.append(",").append(hemisphere);
        if (datum != null) sb.append(",").append(datum);
        if (units != null) sb.append(",units=").append(units);
        return sb.toString();
    }

    public String toPixelSizeLine() {
        return fmt(pixelSizeX) + ", " + fmt(pixelSizeY);
    }

    public String toCoordinateSystemStringLine() {
        return coordinateSystemString;
    }

    private static String betweenBraces(String line) {
        // Taking the last closing brace keeps any inner braces in the returned text.
        int o = line.indexOf('{'), c = line.lastIndexOf('}');
        return (o >= 0 && c > o) ? line.substring(o + 1, c) : line;
    }

    private static List<String> splitCsv(String inner) {
        // A plain split, so a comma inside quotes still separates fields.
        String[] arr = inner.split(",");
        List<String> parts = new ArrayList<>(arr.length);
        for (String p : arr) parts.add(p.trim());
        return parts;
    }

    private static String stripQuotes(String s) {
        String t = s.trim();
        // Quotes are removed only when the same quote character wraps both ends.
        if ((t.startsWith("\"") && t.endsWith("\"")) || (t.startsWith("'") && t.endsWith("'")))
            return t.substring(1, t.length() - 1);
        return t;
    }

    private static String fmt(double v) {
        // Locale.ROOT keeps a '.' decimal point; 1.0 prints as "1.000000000", trailing zeros trim
        // it to "1.", and the bare point is restored to "1.0".
        return String.format(Locale.ROOT, "%.9f", v).replaceAll("0+$", "").replaceAll("\\.$", ".0");
    }

    // Raw parsed fields:
    public double getPixelSizeX() {
        return pixelSizeX;
    }

    public double getPixelSizeY() {
        return pixelSizeY;
    }

    public String getCoordinateSystemString() {
        return coordinateSystemString;
    }

    public String getProjectionName() {
        return projectionName;
    }

    public Integer getUtmZone() {
        return utmZone;
    }

    public String getHemisphere() {
        return hemisphere;
    }

    public String getDatum() {
        return datum;
    }

    public String getUnits() {
        return units;
    }
}
