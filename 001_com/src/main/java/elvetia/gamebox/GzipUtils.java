/*
 * Compresses a byte array into a complete gzip stream held entirely in memory.
 */
package elvetia.gamebox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {

	public static byte[] compress(byte[] data) throws IOException {
		ByteArrayOutputStream out = null;
		GZIPOutputStream gzip = null;
		try {
			out = new ByteArrayOutputStream();
			gzip = new GZIPOutputStream(out);
			gzip.write(data);
			gzip.flush();
			// finish writes the gzip trailer; without it toByteArray would return an incomplete
			// stream.
			gzip.finish();
			return out.toByteArray();
		} finally {
			IoUtils.close(gzip);
		}
	}
}
