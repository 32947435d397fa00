package se.telsatia.breeze.common.util.raw;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.StringHelper;

/**
 * Centralized ENVI georeference parser + coordinate helper.
 *
 * <h2>Coordinate conventions</h2> <ul>
 * <li><strong>Pixel indices</strong> are 1-based as in ENVI; the tie-point
 * (refPixelX, refPixelY) maps to (refEasting, refNorthing).</li>
 * <li><strong>The y-axis is inverted</strong> in map space: increasing pixel
 * row decreases northing.</li>
 * </ul>
 */
public final class EnviGeoHelper extends RtDataFormat {

    // ---- core transform ----
    private final String projectionName;          // e.g., "UTM" or "Geographic Lat/Lon"
    /**
     * With the tie-point at (1,1), pixel (1,1) maps exactly to (refEasting, refNorthing).
     */
    private final int refPixelX;                  // 1-based ENVI
    private final int refPixelY;                  // 1-based ENVI
    private final double refEasting;              // proj easting at (refPixelX,refPixelY) (upper-left)
    private final double refNorthing;             // proj northing at (refPixelX,refPixelY)
    private final double pixelSizeX;              // meters or degrees, depending on projection
    /**
     * ENVI headers may carry a negative Y size; the value is kept with its sign, and pixelToMap
     * subtracts the Y offset, so a negative size makes northing grow with row.
     */
    private final double pixelSizeY;              // same units as pixelSizeX (typically positive)

    // ---- extras parsed from "map info" ----
    private final Integer utmZone;
    private final String hemisphere;
    private final String datum;
    private final String units;
    private final String crsName;                 // short-hand name parsed from coordinateSystemString

    // ---- raw ENVI lines (for write paths if you want to pass straight through) ----
    private final String coordinateSystemString;  // trimmed content between { } from "coordinate system string"

    // -------------------------------------------------------------------------
    // Construction
    // -------------------------------------------------------------------------
    private EnviGeoHelper(
            String projectionName,
            int refPixelX, int refPixelY,
            double refEasting, double refNorthing,
            double pixelSizeX, double pixelSizeY,
            Integer utmZone, String hemisphere, String datum, String units,
            String coordinateSystemString, String crsName) {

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
        this.crsName = crsName;
    }

    /**
     * Factory: parse ENVI header fragments into an EnviGeoHelper.
     *
     * @param mapInfo the "map info" value (without "map info =" prefix),
     * e.g.: "{UTM, 1, 1, 493605.604, 6550686.578, 0.250000000, -0.250000000,
     * 33, North, WGS-84, units=Meters}". At least 7 fields are needed to read
     * the projection name, tie-point and pixel sizes.
     * @param coordinateSystem the "coordinate system string" value (content
     * between braces), e.g., starts with GEOGCS[...] / PROJCS[...].
     * @param pixelSize the "pixel size" value as a raw ENVI line, e.g., "{
     * 0.25, 0.25 }" (may be null if within map info). If provided, it
     * overrides sizes in map info.
     *
     * @return a fully-initialized EnviGeoHelper
     */
    public static EnviGeoHelper parse(String mapInfo, String coordinateSystem, String pixelSize) {
        String projectionName = null;

        int refPixelX = 1;
        int refPixelY = 1;

        double refEasting = Double.NaN;
        double refNorthing = Double.NaN;

        double pixelSizeX = Double.NaN;
        double pixelSizeY = Double.NaN;
        Integer utmZone = null;
        String hemisphere = null;
        String datum = null;
        String units = null;

        // ---- parse mapInfo ----
        if (mapInfo != null) {
            // When no braces are found the whole string is used as is, so a value without braces
            // also parses.
            String mi = betweenBraces(mapInfo);      // remove optional { }
            if (mi != null) {
                // A plain comma split; a field that itself contains a comma, such as a quoted
                // datum, would be split in two.
                List<String> fields = splitCsv(mi);  // plain comma split, fields trimmed
                // Typical fields: [ "UTM", "1", "1", "495383.82", "6552176.27", "0.25", "-0.25", "33", "North", "WGS-84", "units=..." ]
                if (fields.size() >= 7) {
                    projectionName = stripQuotes(fields.get(0));
                    refPixelX = toNumberInt(fields.get(1), 1);
                    refPixelY = toNumberInt(fields.get(2), 1);
                    refEasting = toNumber(fields.get(3));
                    refNorthing = toNumber(fields.get(4));
                    pixelSizeX = toNumber(fields.get(5));
                    pixelSizeY = toNumber(fields.get(6));
                }
                // Optional UTM fields & datum & units=
                for (int i = 7; i < fields.size(); i++) {
                    String f = fields.get(i).trim();
                    // The first integer field after the pixel size is taken as the zone; each slot
                    // is filled only once, so a later match of the same kind is ignored.
                    if (utmZone == null && isInteger(f)) {
                        utmZone = Integer.parseInt(f);
                    } else if (hemisphere == null && (StringHelper.equalsIgnoreCase(f, "North") || StringHelper.equalsIgnoreCase(f, "South"))) {
                        hemisphere = stripQuotes(f);
                    } else if (datum == null && f.matches("(?i)WGS.*|NAD.*|.*\\b1984\\b.*")) {
                        datum = stripQuotes(f);
                    } else if (f.toLowerCase().startsWith("units=")) {
                        String[] kv = f.split("=", 2);
                        units = (kv.length == 2) ? stripQuotes(kv[1]) : null;
                    }
                }
            }
        }

        // ---- parse coordinate system string ----
        String coordStr = null;
        String crsName = null;
        if (coordinateSystem != null) {
            String cs = betweenBraces(coordinateSystem);
            if (cs != null) {
                coordStr = cs.trim();
                // Yields "Unknown CRS" when no PROJCS or GEOGCS name is present, so crsName is
                // non-null whenever a coordinate system string is given.
                crsName = parseCrsName(coordStr);
            }
        }

        // ---- parse pixel size line (takes precedence) ----
        if (pixelSize != null) {
            String ps = betweenBraces(pixelSize);
            if (ps != null) {
                List<String> fields = splitCsv(ps);
                if (fields.size() >= 2) {
                    pixelSizeX = toNumber(fields.get(0));
                    pixelSizeY = toNumber(fields.get(1)); // keep sign
                }
            }
        }

        if (projectionName == null) {
            projectionName = "Unknown";
        }
        // Every instance has finite-or-infinite but never NaN pixel sizes and tie-point;
        // transforms below rely on that.
        if (Double.isNaN(pixelSizeX) || Double.isNaN(pixelSizeY)) {
            throw new IllegalArgumentException("Pixel size not found in 'map info' or 'pixel size' header lines.");
        }
        if (Double.isNaN(refEasting) || Double.isNaN(refNorthing)) {
            throw new IllegalArgumentException("Reference tie-point not found in 'map info' header line.");
        }

        return new EnviGeoHelper(
                projectionName,
                refPixelX, refPixelY,
                refEasting, refNorthing,
                pixelSizeX, pixelSizeY,
                utmZone, hemisphere, datum, units,
                coordStr, crsName
        );
    }

    private static final Pattern CRS_PATTERN = Pattern.compile("(?:PROJCS|GEOGCS)\\[\"([^\"]+)\"");

    /**
     * Extracts the projection/geographic CRS name from a WKT string.
     *
     * @param wkt the Well-Known Text string for the coordinate system.
     * @return the extracted name, or "Unknown CRS" if not found.
     */
    public static String parseCrsName(String wkt) {
        if (wkt == null || wkt.trim().isEmpty()) {
            return "Unknown CRS";
        }
        Matcher matcher = CRS_PATTERN.matcher(wkt);
        if (matcher.find()) {
            // Underscores become spaces, so a WKT name like "WGS_84" gives "WGS 84".
            return matcher.group(1).replace("_", " ");
        }
        return "Unknown CRS";
    }

    // -------------------------------------------------------------------------
    // Core transforms
    // -------------------------------------------------------------------------
    /**
     * Map pixel (1-based ENVI indices) → projected coordinate (easting,
     * northing). Assumes the tie-point corresponds to the <b>upper-left
     * corner</b> (ENVI "line starts at upper left"). No orientation inference.
     */
    public Point2D.Double pixelToMap(double pixelX, double pixelY) {
        // Example: ref (1,1) at easting 1000, size 0.25; pixel 5 gives 1000 + 4*0.25 = 1001.
        double dx = (pixelX - refPixelX) * pixelSizeX;
        double dy = (pixelY - refPixelY) * pixelSizeY;
        double mapX = refEasting + dx;
        // With pixelSizeY 0.25 and row 5 from ref row 1, northing drops by 1.0.
        double mapY = refNorthing - dy;   // subtract: as Y increases, map Y decreases
        return new Point2D.Double(mapX, mapY);
    }

    /**
     * Map projected coordinate (easting, northing) → pixel (1-based indices).
     */
    public Point2D.Double mapToPixel(double mapX, double mapY) {
        double dx = mapX - refEasting;
        double dy = refNorthing - mapY;
        // Exact inverse of pixelToMap; results are fractional and 1-based, and a zero pixel size
        // gives infinite or NaN indices.
        double px = refPixelX + (dx / pixelSizeX);
        double py = refPixelY + (dy / pixelSizeY);
        return new Point2D.Double(px, py);
    }

    /**
     * Create a derived helper for a <b>cropped</b> raster. Keeps the affine the
     * same but rebases (refPixelX, refPixelY) to (1,1) at the new upper-left
     * pixel.
     *
     * @param cropOffsetX0 zero-based column offset of the crop's left edge
     * @param cropOffsetY0 zero-based row offset of the crop's top edge
     *
     * @return a new EnviGeoHelper for the cropped ENVI header
     */
    public EnviGeoHelper forCrop0Based(int cropOffsetX0, int cropOffsetY0) {
        // Convert zero-based offsets to ENVI 1-based indices
        return forCrop(cropOffsetX0 + 1, cropOffsetY0 + 1);
    }

    /**
     * Create a derived helper for a cropped raster whose upper-left pixel has
     * the given 1-based ENVI indices in this raster.
     */
    protected EnviGeoHelper forCrop(int cropPixelX, int cropPixelY) {
        // Convert the crop's new origin (top-left pixel) to map coordinates using the old ref
        Point2D.Double en = pixelToMap(cropPixelX, cropPixelY);

        return new EnviGeoHelper(
                projectionName,
                1, 1,                 // new 1-based reference (crop upper-left)
                en.x, en.y,           // map coords of new reference pixel
                pixelSizeX, pixelSizeY,
                utmZone, hemisphere, datum, units,
                coordinateSystemString, crsName
        );
    }

    /**
     * Create a derived helper for a <b>resampled</b> raster by applying scale
     * factors to the pixel sizes. This is for resolution changes (zoom in/out),
     * keeping the tie-point fixed. This is different from a crop, where the
     * tie-point moves.
     *
     * @param scaleX The factor to multiply the X pixel size by (e.g., 2.0 for
     * an image half the size).
     * @param scaleY The factor to multiply the Y pixel size by.
     * @return A new EnviGeoHelper instance with updated pixel sizes.
     */
    public EnviGeoHelper withResampledPixelSize(double scaleX, double scaleY) {
        // Zero or negative factors are rejected; a negative factor would flip the axis and zero
        // would make mapToPixel divide by zero.
        if (scaleX <= 0 || scaleY <= 0) {
            throw new IllegalArgumentException("scaleX and scaleY must be > 0");
        }

        double newPixelSizeX = this.pixelSizeX * scaleX;
        double newPixelSizeY = this.pixelSizeY * scaleY;

        return new EnviGeoHelper(
                this.projectionName,
                this.refPixelX,
                this.refPixelY,
                this.refEasting,
                this.refNorthing,
                newPixelSizeX,
                newPixelSizeY,
                this.utmZone,
                this.hemisphere,
                this.datum,
                this.units,
                this.coordinateSystemString,
                this.crsName
        );
    }

    // -------------------------------------------------------------------------
    // Emission helpers (optional)
    // -------------------------------------------------------------------------
    /**
     * Rebuilds the text for "map info" from internal fields. Keep the reference
     * as (1..) to preserve ENVI semantics.
     */
    public String toMapInfoLine() {
        // map info = {PROJ, refPixelX, refPixelY, refEasting, refNorthing, pixSizeX, pixSizeY, [zone], [N/S], [datum], [units=...]}
        StringBuilder sb = new StringBuilder();
        // Pixel sizes are written as stored, sign included, so a value read back through parse
        // yields the same transform.
        sb.append(projectionName)
                .append(", ").append(refPixelX)
                .append(", ").append(refPixelY)
                .append(", ").append(fmt(refEasting))
                .append(", ").append(fmt(refNorthing))
                .append(", ").append(fmt(pixelSizeX))
                .append(", ").append(fmt(pixelSizeY));
        if (utmZone != null) {
            // Optional fields follow ", " with no space, unlike the leading fields; parse trims
            // fields, so both forms read back the same.
            sb.append(",").append(utmZone);
        }
        if (hemisphere != null) {
            sb.append(",").append(hemisphere);
        }
        if (datum != null) {
            sb.append(",").append(datum);
        }
        if (units != null) {
            // Written as units=..., which parse recognises by its prefix regardless of case.
            sb.append(",units=").append(units);
        }
        return sb.toString();
    }

    /**
     * Rebuilds the "pixel size" line content.
     */
    public String toPixelSizeLine() {
        return fmt(pixelSizeX) + ", " + fmt(pixelSizeY);
    }

    /**
     * Returns the raw coordinate system string.
     */
    public String toCoordinateSystemStringLine() {
        return coordinateSystemString; // already extracted from braces if present
    }

    // -------------------------------------------------------------------------
    // Small utilities
    // -------------------------------------------------------------------------
    private static String betweenBraces(String s) {
        int i = s.indexOf('{');
        int j = s.lastIndexOf('}');
        // Uses the first '{' and last '}', so nested braces such as WKT brackets inside remain in
        // the content.
        if (i >= 0 && j > i) {
            return s.substring(i + 1, j);
        }
        return s;
    }

    private static List<String> splitCsv(String s) {
        // Splits on every comma and trims each field.
        String[] raw = s.split(",");
        List<String> out = new ArrayList<>(raw.length);
        for (String r : raw) {
            out.add(r.trim());
        }
        return out;
    }

    private static String stripQuotes(String s) {
        s = s.trim();
        if ((s.startsWith("\"") && s.endsWith("\"")) || (s.startsWith("'") && s.endsWith("'"))) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    private static String fmt(double v) {
        // round-friendly: strip trailing zeros
        String s = String.format(java.util.Locale.ROOT, "%.9f", v);
        // Example: 0.250000000 becomes 0.25, and 33.000000000 becomes "33." then "33.0". Values
        // are rounded to 9 decimals.
        s = s.replaceAll("0+$", "").replaceAll("\\.$", ".0");
        return s;
    }

    // -------------------------------------------------------------------------
    // Getters
    // -------------------------------------------------------------------------
    /**
     * X (column) pixel size as parsed from the header.
     * Δmap_easting = pixelSizeX × (pixelX − refPixelX).
     */
    public double getPixelSizeX() {
        return pixelSizeX;
    }

    /**
     * Y (row) pixel size as parsed from the header. Note: the y-axis is
     * inverted in map space — increasing pixel row decreases northing
     * (Δmap_northing = −pixelSizeY × (pixelY − refPixelY)).
     */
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

    public double getEasting() {
        return refEasting;
    }

    public double getNorthing() {
        return refNorthing;
    }

    public String getCrsName() {
        return crsName;
    }
}
