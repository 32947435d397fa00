/*
 * Checked exception carrying only a message; extending IOException lets callers handle it as an
 * ordinary IO failure.
 */
package se.telsatia.map.common;

import java.io.IOException;

public class MapException extends IOException {
	public MapException(String msg) {
		super(msg);
	}
}
