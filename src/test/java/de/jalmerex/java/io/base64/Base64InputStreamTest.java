/*
 * Checks Base64InputStream against the JDK's own encoder. A fixed random payload is MIME-encoded
 * and must decode back to itself whether it is read in large blocks, in tiny reads that split
 * groups, or a byte at a time. Other cases pin down unsigned single-byte results, padding that
 * stops decoding, missing padding, and input that holds no data.
 */
package de.jalmerex.java.io.base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Random;

import org.junit.Test;

public class Base64InputStreamTest {

	private static final byte[] DATA = new byte[1000];
	static {
		// The fixed seed makes the payload, and so any failure, the same on every run.
		new Random(42).nextBytes(DATA);
	}

	/** line-wrapped base64 of {@link #DATA}, as a MIME encoder writes it */
	private static final String WRAPPED = Base64.getMimeEncoder().encodeToString(DATA);

	private static InputStream decoder(String base64) {
		return new Base64InputStream(new ByteArrayInputStream(base64.getBytes(StandardCharsets.US_ASCII)));
	}

	/** Decodes the given text with reads of at most size bytes each. */
	private static byte[] decode(String base64, int size) throws IOException {
		InputStream in = decoder(base64);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reading at offset 1 of a buffer wider than size makes the offset argument matter.
		byte[] buf = new byte[size + 2];
		int n;
		while ((n = in.read(buf, 1, size)) >= 0)
			out.write(buf, 1, n);
		return out.toByteArray();
	}

	@Test
	public void blockReadsDecodeLineWrappedText() throws IOException {
		assertArrayEquals(DATA, decode(WRAPPED, 4096));
	}

	@Test
	public void singleReadsGiveUnsignedBytesThenEnd() throws IOException {
		// The expected bytes straddle the sign boundary, so read() must return 0 to 255 and never
		// a negative value.
		InputStream in = decoder("AH+A/w==");
		assertEquals(0x00, in.read());
		assertEquals(0x7f, in.read());
		assertEquals(0x80, in.read());
		assertEquals(0xff, in.read());
		assertEquals(-1, in.read());
	}

	@Test
	public void shortReadsSplittingGroupsGiveTheSameBytes() throws IOException {
		// None of these sizes is a multiple of three, so reads end inside a decoded group.
		for (int size : new int[] { 1, 2, 5 })
			assertArrayEquals("reads of " + size, DATA, decode(WRAPPED, size));
	}

	@Test
	public void paddingEndsTheDataAndMissingPaddingDoesNot() throws IOException {
		for (int size : new int[] { 1, 2, 4096 }) {
			// Text after padding is expected to be ignored.
			assertEquals("A", new String(decode("QQ==QUJD", size), StandardCharsets.US_ASCII));
			assertEquals("AB", new String(decode("QUI=QUJD", size), StandardCharsets.US_ASCII));
			// A final group without padding still yields its bytes.
			assertEquals("A", new String(decode("QQ", size), StandardCharsets.US_ASCII));
			assertEquals("AB", new String(decode("QUI", size), StandardCharsets.US_ASCII));
		}
	}

	@Test
	public void noDataGivesEnd() throws IOException {
		// A string holding only line breaks, spaces, a tab and a dash must end at once, just like
		// empty text.
		for (String text : new String[] { "", "\r\n \t-" }) {
			assertEquals(-1, decoder(text).read());
			assertEquals(-1, decoder(text).read(new byte[8]));
		}
	}
}
