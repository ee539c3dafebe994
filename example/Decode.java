import java.io.IOException;
import java.io.InputStream;

import de.jalmerex.java.io.base64.Base64InputStream;

/**
 * Decodes the base64 text given on standard input and writes the decoded
 * bytes to standard output.
 */
public class Decode {

	public static void main(String[] args) throws IOException {
		InputStream in = new Base64InputStream(System.in);
		byte[] buf = new byte[4096];
		int n;
		// Loop until read returns -1, the end of the decoded data.
		while ((n = in.read(buf)) >= 0)
			System.out.write(buf, 0, n);
		// Flush so buffered output is written before main returns.
		System.out.flush();
	}
}
