package de.jalmerex.java.io.base64;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps the given input stream, interpreting its data as base 64 encoded.
 * The data read from the stream is decoded and the decoded data are
 * returned by the stream.
 * This class is not thread safe.
 */
public class Base64InputStream extends FilterInputStream {
	
	/** bits not yet decoded */
	private int surplus;

	/**
	 * Creates a stream that wraps the given input stream.
	 * @param in the stream to wrap
	 */
	public Base64InputStream(InputStream in) {
		super(in);
	}

	/**
	 * Indicates how many bits are held in surplus. 
	 * Groups of 6 bits are decoded into bytes. If decoded is 0, that means
	 * no bits are left from the last decoding. 1 means four bits are saved,
	 * 2 means there are two bits left. 
	 */
	private int decoded = 0;
	
	/** 
	 * The last character read from the wrapped stream, or -1 if the
	 * end of the base64 data has been reached.
	 */
	private int lastRead;
	
	/**
	 * Always returns 0.
	 * @see java.io.FilterInputStream#available()
	 */
	@Override
	public int available() throws IOException {
		return 0;
	}

	/**
	 * Bit processing does not allow for an efficient implementation of mark()
	 * and reset().
	 * @see java.io.FilterInputStream#markSupported()
	 */
	@Override
	public boolean markSupported() {
		return false;
	}

	/**
	 * Reads a single decoded byte.
	 * @see java.io.FilterInputStream#read()
	 */
	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		int res = read(b);
		if (res < 0)
			return res;
		// The mask keeps bytes of 128 and above from looking like the -1 end marker.
		return b[0] & 255;
	}

	/**
	 * Reads a number of bytes worth of base64 data and processes them.
	 * The base64 data is processed such that four (or three or two)
	 * base64 characters are read from the wrapped stream, each representing
	 * a 6 bit group. These 6 bit groups are combined into a sequence of
	 * up to three decoded bytes that are returned by the requested read.
	 * 
	 * @see java.io.FilterInputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] data, int off, int len) throws IOException {
		int pos = off;
		// lastRead starts at 0. Once it is set to -1 by '=' or end of input, every later read
		// reports end of stream.
		if (lastRead < 0)
			return -1;
		// Leftover bits from an earlier decodeByte must be used up first. The group loop below
		// only works when input is aligned to a 4-character boundary, which means decoded is 0.
		while (len > 0 && decoded > 0 && lastRead >= 0) {
			int b = decodeByte();
			if (b < 0)
				break;
			data[pos++] = (byte) b;
			len--;
		}
		while (len >= 3 && lastRead >= 0) {
			int grp0=0, grp1=0, grp2=0, grp3=0;
			int gotCnt = 0;
			while (gotCnt < 4) {
				lastRead = in.read();
				if (lastRead < 0)
					break;
				if (lastRead == '=') {
					// Two characters followed by '=' means "xx==", so the second '=' is consumed
					// too.
					if (gotCnt == 2)
						in.read();
					lastRead = -1;
					break;
				}
				// Characters outside the alphabet, such as line breaks, give -1 and are skipped
				// without being counted.
				int grp = codedBits(lastRead);
				if (grp >= 0) {
					switch (gotCnt++) {
					case 0: grp0 = grp; break;
					case 1: grp1 = grp; break;
					case 2: grp2 = grp; break;
					case 3: grp3 = grp; break;
					}
				}
			}
			// Deliberate fall-through: 4 characters give 3 bytes, 3 give 2, 2 give 1, and 0 or 1
			// give none. For "TWFu" the groups are 19, 22, 5, 46, giving 77, 353 and 366; the byte
			// casts keep the low 8 bits, 77, 97 and 110, which is "Man".
			switch (gotCnt) {
			case 4: data[pos+2] = (byte) ((grp2 << 6) | grp3);
			case 3: data[pos+1] = (byte) ((grp1 << 4) | (grp2 >>> 2));
			case 2: data[pos  ] = (byte) ((grp0 << 2) | (grp1 >>> 4));
				pos += gotCnt-1;
				len -= gotCnt-1;
			}
		}
		while (len > 0 && lastRead >= 0) {
			int b = decodeByte();
			if (b < 0)
				break;
			data[pos++] = (byte) b;
			len--;
		}
		// Returns -1 only when nothing was stored. A call with len 0 returns 0.
		if (len > 0 && pos == off)
			return -1;
		return pos - off;
	}

	/** Reads base64 characters until one decoded byte is complete and returns it */
	private int decodeByte() throws IOException {
		int b;
		switch (decoded) {
		case 2: 
			b = surplus << 6;
			do {
				lastRead = in.read();
				if (lastRead < 0 || lastRead == '=') {
					lastRead = -1;
					return -1;
				}
			} while ((surplus = codedBits(lastRead)) < 0);
			b |= surplus;
			decoded = 0;
			break;
		case 1: 
			b = surplus << 4;
			do {
				lastRead = in.read();
				if (lastRead < 0 || lastRead == '=') {
					// A pad in this state is the first of "==", so its partner is consumed.
					if (lastRead == '=')
						in.read();
					lastRead = -1;
					return -1;
				}
			} while ((surplus = codedBits(lastRead)) < 0);
			b |= surplus >>> 2;
			surplus &= 3;
			decoded = 2;
			break;
		case 0: 
			do {
				lastRead = in.read();
				if (lastRead < 0 || lastRead == '=') {
					lastRead = -1;
					return -1;
				}
			} while ((b=codedBits(lastRead)) < 0);
			b = b << 2;
			do {
				lastRead = in.read();
				if (lastRead < 0 || lastRead == '=') {
					lastRead = -1;
					return -1;
				}
			} while ((surplus = codedBits(lastRead)) < 0);
			b |= surplus >>> 4;
			surplus &= 15;
			decoded = 1;
			break;
		default: return -1;
		}
		return b;
	}

	/** converts a base64 digit to the 6 bits it represents */
	private int codedBits(int c) {
		if (c >= 'A' && c <= 'Z')
			return c - 'A';
		if (c >= 'a' && c <= 'z')
			return c - 'a' + 26;
		if (c >= '0' && c <= '9')
			return c - '0' + 52;
		if (c == '+')
			return 62;
		if (c == '/')
			return 63;
		return -1;
	}

	
}
