/*
 * Replacement for Aperture's IOUtil, as Aperture is served by no registry.
 */
package org.semanticdesktop.aperture.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Stream helpers.
 */
public class IOUtil {

	/**
	 * @param stream the stream to read (left open)
	 * @param n how many bytes to read at most
	 * @return the bytes read, fewer than n at the end of the stream
	 * @throws IOException if the stream cannot be read
	 */
	public static byte[] readBytes(InputStream stream, int n) throws IOException {
		byte[] buffer = new byte[n];
		return Arrays.copyOf(buffer, stream.readNBytes(buffer, 0, n));
	}
}
