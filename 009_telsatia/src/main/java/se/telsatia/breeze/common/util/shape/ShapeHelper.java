/*
 * Reads every shape record from a shapefile as PolygonZ objects, for plain and Z polygon files
 * only.
 */
package se.telsatia.breeze.common.util.shape;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShapeHelper {

	public static List<PolygonZ> getPolygons(File file) {
		// The reader is closed by try-with-resources even when reading fails, and the IOException
		// is rethrown unchecked.
		try (ShapeReader reader = new ShapeReader(file)) {
			return getPolygons(reader);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	private static List<PolygonZ> getPolygons(ShapeReader reader) throws IOException {
		List<PolygonZ> list = new ArrayList<>();
		ShpHeader header = reader.getHeader();
		// Shapefile type 5 is Polygon, 15 is PolygonZ
		if (header.shapeType == 5) {
			// Records are read in file order until the reader reports none remain.
			while (reader.hasMore()) {
				list.add(reader.readPolygon());
			}
		} else if (header.shapeType == 15) {
			while (reader.hasMore()) {
				list.add(reader.readPolygonZ());
			}
		} else {
			// Any other shape type is rejected rather than returning an empty list.
			throw new RuntimeException("Shape type not supported: " + header.shapeType);
		}
		return list;
	}
}
