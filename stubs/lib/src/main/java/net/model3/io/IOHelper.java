// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import net.model3.lang.ExceptionPropagator;

public class IOHelper {

	/** Reads the reader to its end, then closes it. */
	public static String readFully(Reader reader) {
		try {
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[8192];
			for (int n; (n = reader.read(buffer)) != -1;)
				sb.append(buffer, 0, n);
			return sb.toString();
		} catch (IOException e) {
			throw ExceptionPropagator.throwUnchecked(e);
		} finally {
			close(reader);
		}
	}

	/** Reads the stream to its end, then closes it. */
	public static byte[] readFully(InputStream in) {
		try {
			return in.readAllBytes();
		} catch (IOException e) {
			throw ExceptionPropagator.throwUnchecked(e);
		} finally {
			close(in);
		}
	}

	/** Closes quietly; null is allowed. */
	public static void close(AutoCloseable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				// closing is best effort
			}
		}
	}
}
