/*
 * Copies everything from an input stream to an output stream in 1024-byte chunks, quietly stopping
 * on any exception and closing neither stream.
 */
package com.jalnerix.tvapp;

import java.io.InputStream;
import java.io.OutputStream;

/*
 * Utility class for IO operations
 */
public class Utils {

	public static void CopyStream(InputStream is, OutputStream os) {
		try {  
			final int buffer_size = 1024;
			byte[] bytes = new byte[buffer_size];

			while (true) {
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}

		} catch (Exception ex) {
		}
	}
}
