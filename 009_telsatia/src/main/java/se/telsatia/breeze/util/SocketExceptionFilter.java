/*
 * Wraps an IOException so callers can check whether it came from a socket.
 */
package se.telsatia.breeze.util;

import java.io.IOException;
import java.net.SocketException;

public class SocketExceptionFilter {
	private final IOException e;

	public SocketExceptionFilter(IOException e) {
		this.e = e;
	}

	public boolean isSocketException() {
		// Subclasses of SocketException also match, and a null exception gives false.
		return (e instanceof SocketException);
	}
}
