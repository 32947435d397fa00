/*
 * Exercises EnviGeoHelper, which parse builds from three ENVI header values (map info, coordinate
 * system string and pixel size) and which converts between 1-based pixel positions and map
 * coordinates. The shared constants describe a UTM zone 12 North grid with 0.14 m pixels whose tie
 * point sits at pixel (1, 1). The tests expect x to grow eastward with the column and y to shrink
 * as the row grows. Other tests cover the helpers derived by forCrop and withResampledPixelSize
 * and the header lines they write back.
 */
package se.telsatia.breeze.common.util.raw;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.closeTo;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.Assert.assertThrows;

import java.awt.geom.Point2D;

import org.junit.Test;

public class EnviGeoHelperTest {
	/**
	 * Given with the "map info = {...}" prefix and braces, unlike the bare values in
	 * parseAndUseUtm54S, so parse is expected to accept both forms; the fields are tie pixel (1,
	 * 1), easting 588084.940, northing 3552005.020, two pixel sizes, zone, hemisphere, datum and
	 * units.
	 */
	private static final String MAP_INFO = "map info = {UTM, 1, 1, 588084.940, 3552005.020, 0.140000, 0.140000,12,North,WGS-84,units=Meter}";
	private static final String COORD_SYS = "coordinate system string = {PROJCS[\"WGS_1984_UTM_Zone_12N\",GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137.0,298.257223563]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"False_Easting\",500000.0],PARAMETER[\"False_Northing\",0.0],PARAMETER[\"Central_Meridian\",-111.0],PARAMETER[\"Scale_Factor\",0.9996],PARAMETER[\"Latitude_Of_Origin\",0.0],UNIT[\"Meter\",1.0]]}";
	private static final String PIXEL_SIZE = "pixel size = {0.140000, 0.140000}";
	/**
	 * Absolute tolerance for closeTo; a few checks below use 1e-8 instead.
	 */
	private static final double EPS = 1e-9;

	@Test
	public void parseHeader() {
		EnviGeoHelper h = EnviGeoHelper.parse(MAP_INFO, COORD_SYS, PIXEL_SIZE);

		assertThat(h.getProjectionName(), equalTo("UTM"));
		assertThat(h.getUtmZone(), equalTo(12));
		assertThat(h.getHemisphere(), equalTo("North"));
		assertThat(h.getDatum(), equalTo("WGS-84"));
		assertThat(h.getUnits(), equalTo("Meter"));
		assertThat(h.getPixelSizeX(), closeTo(0.14, EPS));
		assertThat(h.getPixelSizeY(), closeTo(0.14, EPS));
		assertThat(h.getCoordinateSystemString(), startsWith("PROJCS[\"WGS_1984_UTM_Zone_12N\""));
	}

	@Test
	public void pixelToMapAtTiePoint() {
		EnviGeoHelper h = EnviGeoHelper.parse(MAP_INFO, COORD_SYS, PIXEL_SIZE);
		// The tie pixel must map exactly to the tie point's easting and northing.
		Point2D.Double p = h.pixelToMap(1, 1);

		assertThat(p.x, closeTo(588084.940, EPS));
		assertThat(p.y, closeTo(3552005.020, EPS));
	}

	@Test
	public void pixelToMapNeighborPixels() {
		EnviGeoHelper h = EnviGeoHelper.parse(MAP_INFO, COORD_SYS, PIXEL_SIZE);
		// One step in column adds 0.14 to x (588084.940 + 0.14 = 588085.080), and one step in row
		// subtracts 0.14 from y (3552005.020 - 0.14 = 3552004.880).
		Point2D.Double east = h.pixelToMap(2, 1);
		Point2D.Double south = h.pixelToMap(1, 2);

		assertThat(east.x, closeTo(588085.080, EPS));
		assertThat(east.y, closeTo(3552005.020, EPS));
		assertThat(south.x, closeTo(588084.940, EPS));
		assertThat(south.y, closeTo(3552004.880, EPS));
	}

	@Test
	public void roundTripMapAndPixel() {
		EnviGeoHelper h = EnviGeoHelper.parse(MAP_INFO, COORD_SYS, PIXEL_SIZE);
		// Fractional pixel positions must survive pixelToMap followed by mapToPixel.
		Point2D.Double p = h.pixelToMap(1234.5, 678.25);
		p = h.mapToPixel(p.x, p.y);

		assertThat(p.x, closeTo(1234.5, EPS));
		assertThat(p.y, closeTo(678.25, EPS));
	}

	@Test
	public void cropAndHeaders() {
		EnviGeoHelper h = EnviGeoHelper.parse(MAP_INFO, COORD_SYS, PIXEL_SIZE);
		Point2D.Double original = h.pixelToMap(401, 301);

		// forCrop takes the pixel that becomes the new (1, 1), so cropped (1, 1) must land on the
		// map point that was pixel (401, 301), with pixel size and coordinate system unchanged.
		EnviGeoHelper cropped = h.forCrop(401, 301);
		Point2D.Double origin = cropped.pixelToMap(1, 1);

		assertThat(origin.x, closeTo(original.x, EPS));
		assertThat(origin.y, closeTo(original.y, EPS));
		assertThat(cropped.getPixelSizeX(), closeTo(h.getPixelSizeX(), EPS));
		assertThat(cropped.getPixelSizeY(), closeTo(h.getPixelSizeY(), EPS));
		assertThat(cropped.getCoordinateSystemString(), equalTo(h.getCoordinateSystemString()));
		// The written lines carry neither key nor braces, the tie pixel is reset to 1, 1, and
		// pixel sizes are printed without trailing zeros, so 0.140000 becomes 0.14.
		assertThat(cropped.toMapInfoLine(), startsWith("UTM, 1, 1,"));
		assertThat(cropped.toMapInfoLine(), containsString("units=Meter"));
		assertThat(cropped.toPixelSizeLine(), equalTo("0.14, 0.14"));
		assertThat(cropped.toCoordinateSystemStringLine(), startsWith("PROJCS[\"WGS_1984_UTM_Zone_12N\""));
	}

	@Test
	public void mapToPixelKnown() {
		EnviGeoHelper h = EnviGeoHelper.parse(MAP_INFO, COORD_SYS, PIXEL_SIZE);
		// Worked numbers: (588086.340 - 588084.940) / 0.14 = 10 columns, plus 1 gives 11;
		// (3552005.020 - 3552004.320) / 0.14 = 5 rows, plus 1 gives 6.
		Point2D.Double p = h.mapToPixel(588086.340, 3552004.320);

		assertThat(p.x, closeTo(11.000000, EPS));
		assertThat(p.y, closeTo(6.000000, 1e-8));
	}
	
	@SuppressWarnings("unused")
	@Test
	public void parseDummyHeaders() {
		// Values lacking the expected comma-separated fields must be rejected with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> {
			EnviGeoHelper h = EnviGeoHelper.parse("1", "2", "3");
		});
	}
	
	@Test
	public void parseAndUseUtm54S() {
		// A southern-hemisphere header given without key or braces, with 0.06 m pixels in zone 54.
		String mapInfo = "UTM, 1, 1, 396378.160, 7709508.020, 0.0600000, 0.0600000,54,South,WGS-84,units=Meter";
		String coordSys = "PROJCS[\"WGS_1984_UTM_Zone_54S\",GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137.0,298.257223563]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"False_Easting\",500000.0],PARAMETER[\"False_Northing\",10000000.0],PARAMETER[\"Central_Meridian\",141.0],PARAMETER[\"Scale_Factor\",0.9996],PARAMETER[\"Latitude_Of_Origin\",0.0],UNIT[\"Meter\",1.0]]";
		String pixelSize = "0.0600000, 0.0600000";
		EnviGeoHelper h = EnviGeoHelper.parse(mapInfo, coordSys, pixelSize);

		assertThat(h.getProjectionName(), equalTo("UTM"));
		assertThat(h.getUtmZone(), equalTo(54));
		assertThat(h.getHemisphere(), equalTo("South"));
		assertThat(h.getDatum(), equalTo("WGS-84"));
		assertThat(h.getUnits(), equalTo("Meter"));
		assertThat(h.getPixelSizeX(), closeTo(0.06, 1e-8));
		assertThat(h.getPixelSizeY(), closeTo(0.06, 1e-8));
		assertThat(h.getCoordinateSystemString(), startsWith("PROJCS[\"WGS_1984_UTM_Zone_54S\""));

		Point2D.Double zeroBased00 = h.pixelToMap(1.0, 1.0);
		assertThat(zeroBased00.x, closeTo(396378.160, 1e-8));
		assertThat(zeroBased00.y, closeTo(7709508.020, 1e-8));

		Point2D.Double zeroBased10 = h.pixelToMap(2.0, 1.0);
		assertThat(zeroBased10.x, closeTo(396378.220, 1e-8));
		assertThat(zeroBased10.y, closeTo(7709508.020, 1e-8));

		Point2D.Double zeroBased01 = h.pixelToMap(1.0, 2.0);
		assertThat(zeroBased01.x, closeTo(396378.160, 1e-8));
		assertThat(zeroBased01.y, closeTo(7709508.020 - 0.06, 1e-8));

		Point2D.Double oneBased = h.pixelToMap(123.75, 456.5);
		Point2D.Double backToPixel = h.mapToPixel(oneBased.x, oneBased.y);
		assertThat(backToPixel.x, closeTo(123.75, 1e-8));
		assertThat(backToPixel.y, closeTo(456.5, 1e-8));

		// Cropping at (101, 51) skips 100 columns and 50 rows, so x becomes 396378.160 + 0.06 *
		// 100 = 396384.160 and y drops by 0.06 * 50.
		EnviGeoHelper cropped = h.forCrop(101, 51);
		Point2D.Double croppedOrigin = cropped.pixelToMap(1.0, 1.0);
		assertThat(croppedOrigin.x, closeTo(396384.160, 1e-8));
		assertThat(croppedOrigin.y, closeTo(7709508.020 - 0.06 * 50, 1e-8));
		assertThat(cropped.getPixelSizeX(), closeTo(h.getPixelSizeX(), 1e-8));
		assertThat(cropped.getPixelSizeY(), closeTo(h.getPixelSizeY(), 1e-8));
		assertThat(cropped.getCoordinateSystemString(), equalTo(h.getCoordinateSystemString()));
	}
	
	@Test
	public void resamplePixelSize() {
		String mapInfo = "UTM, 1, 1, 588084.940, 3552005.020, 0.140000, 0.140000,12,North,WGS-84,units=Meter";
		// A shortened PROJCS string is enough for parse here.
		String coordSys = "PROJCS[\"WGS_1984_UTM_Zone_12N\",GEOGCS[\"GCS_WGS_1984\"],UNIT[\"Meter\",1.0]]";
		String pixelSize = "0.140000, 0.140000";
		EnviGeoHelper original = EnviGeoHelper.parse(mapInfo, coordSys, pixelSize);
		// Scaling by 2 doubles each pixel size from 0.14 to 0.28, while pixel (1, 1) keeps the
		// same map point.
		EnviGeoHelper resampled = original.withResampledPixelSize(2.0, 2.0);

		assertThat(resampled.getPixelSizeX(), closeTo(0.28, 1e-9));
		assertThat(resampled.getPixelSizeY(), closeTo(0.28, 1e-9));

		Point2D.Double m1 = original.pixelToMap(1, 1);
		Point2D.Double m2 = resampled.pixelToMap(1, 1);
		assertThat(m2.x, closeTo(m1.x, 1e-9));
		assertThat(m2.y, closeTo(m1.y, 1e-9));
		assertThat(resampled.toPixelSizeLine(), is("0.28, 0.28"));
	}
}
