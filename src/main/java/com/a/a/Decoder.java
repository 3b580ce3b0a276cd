package com.a.a;

import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * Decodes one binary MMS PDU (the MMS encapsulation over WSP header encoding) into a Profile:
 * the message headers, then the parts of its multipart body, one Blob each.
 */
public class Decoder
{
	/**
	 * Bounds are enforced by peek and readValueLength; direct reads of bytes stay below an end
	 * that readValueLength has already checked.
	 */
	private byte[] bytes;
	private int pos;
	private Profile profile;

	/**
	 * The array is kept as given, not copied, so changing it before decode changes what is
	 * decoded.
	 */
	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public Profile getProfile() {
		return this.profile;
	}

	/**
	 * Throws DataException on a malformed or truncated PDU.
	 */
	public void decode() throws DataException {
		if (bytes == null) {
			throw new DataException("no data");
		}
		// pos and profile are reset so one Decoder can decode again; after a DataException,
		// getProfile returns the partly filled profile.
		pos = 0;
		profile = new Profile();
		// headers until Content-Type, which ends them
		while (true) {
			// Without a Content-Type, the loop only ends through the DataException raised at the
			// end of the data.
			int field = next();
			switch (field) {
				case 0x8C: profile.setMessageType((byte) next()); break;
				case 0x8D: profile.setVersion((byte) next()); break;
				// The value counts seconds; times 1000 gives the milliseconds Date takes, e.g. 2
				// becomes 2000.
				case 0x85: profile.setStartDate(new Date(readLong() * 1000L)); break;
				case 0x89: readFrom(); break;
				case 0x97: profile.addAddress(readEncodedString()); break;
				case 0x82: profile.addSecondaryAddress(readEncodedString()); break;
				case 0x81: profile.addTertiaryAddress(readEncodedString()); break;
				case 0x96: profile.setLabel(readEncodedString()); break;
				case 0x98: profile.setCode(readText()); break;
				case 0x84: readContentType(); readParts(); return;
				// Unknown headers are skipped by the form of their value so the following headers
				// stay aligned.
				default: skipHeader(field);
			}
		}
	}

	private void readFrom() throws DataException {
		// end is taken before the token is read, so pos = end skips the rest whether or not an
		// address follows.
		int end = readValueLength() + pos;
		// 0x80 means an address follows; any other token leaves the primary address unset.
		if (next() == 0x80) {
			profile.setPrimaryAddress(readEncodedString());
		}
		pos = end;
	}

	private void readParts() throws DataException {
		int count = readUintvar();
		for (int i = 0; i < count; i++) {
			// The headers length also covers the content type, so headersEnd is fixed before
			// readContentType runs.
			int headersLength = readUintvar();
			int dataLength = readUintvar();
			int headersEnd = pos + headersLength;
			Blob blob = new Blob();
			blob.setContentType(readContentType());
			String id = null;
			String location = null;
			while (pos < headersEnd) {
				int field = next();
				if (field == 0xC0) {
					id = readText();
				} else if (field == 0x8E) {
					location = readText();
				} else {
					skipHeader(field);
				}
			}
			// Sets pos to the declared end even when a header value read past it.
			pos = headersEnd;
			if (dataLength < 0 || pos + dataLength > bytes.length) {
				throw new DataException("part " + i + " is truncated");
			}
			// The content id falls back to the location, then to the part index, e.g. "0" for the
			// first part.
			blob.setContentId(id != null ? id : location != null ? location : String.valueOf(i));
			blob.loadData(bytes, pos, dataLength);
			pos += dataLength;
			profile.addEntry(blob);
		}
	}

	/**
	 * A well-known media number, a text, or either inside a value-length with its parameters.
	 */
	private String readContentType() throws DataException {
		int b = peek();
		if (b >= 0x80) {
			pos++;
			// The top bit marks a short-integer: 0x83 & 0x7F is 3, which gives text/plain.
			return mediaType(b & 0x7F);
		}
		if (b >= 32) {
			return readText();
		}
		int end = readValueLength() + pos;
		String type;
		b = peek();
		// A first byte of 0x80 or more, or below 31, starts an integer; any other byte starts a
		// media text.
		if (b >= 0x80 || b < 31) {
			type = mediaType((int) readInteger());
		} else {
			type = readText();
		}
		// Skips any parameters after the type.
		pos = end;
		return type;
	}

	private static String mediaType(int number) {
		switch (number) {
			case 0x02: return "text/html";
			case 0x03: return "text/plain";
			case 0x06: return "text/x-vCalendar";
			case 0x07: return "text/x-vCard";
			case 0x0C: return "multipart/mixed";
			case 0x1D: return "image/gif";
			case 0x1E: return "image/jpeg";
			case 0x20: return "image/png";
			case 0x21: return "image/vnd.wap.wbmp";
			case 0x23: return "application/vnd.wap.multipart.mixed";
			case 0x33: return "application/vnd.wap.multipart.related";
			// Numbers not listed keep their value, e.g. 5 gives application/x-wsp-5.
			default: return "application/x-wsp-" + number;
		}
	}

	/**
	 * A text, or a value-length holding a charset number and the text in that charset.
	 */
	private String readEncodedString() throws DataException {
		if (peek() >= 32) {
			return readText();
		}
		int end = readValueLength() + pos;
		// Only 1000 and 4 are mapped to a charset; any other number is decoded as UTF-8.
		long charset = readInteger();
		// A leading 127 is dropped; the text stops at the first zero byte or at end, whichever
		// comes first.
		int start = pos < end && bytes[pos] == 127 ? pos + 1 : pos;
		int stop = start;
		while (stop < end && bytes[stop] != 0) {
			stop++;
		}
		// pos moves to end even when the zero byte came earlier.
		pos = end;
		try {
			return new String(bytes, start, stop - start,
					charset == 1000 ? "UTF-16" : charset == 4 ? "ISO-8859-1" : "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new DataException(e.getMessage());
		}
	}

	/**
	 * A null-terminated text; a leading quote (127, or 34 of a quoted string) is dropped.
	 */
	private String readText() throws DataException {
		int b = peek();
		if (b == 127 || b == 34) {
			pos++;
		}
		int start = pos;
		// With no terminator, peek throws at the end of the data.
		while (next() != 0) {
			// up to the terminator
		}
		try {
			// The length excludes the terminator: with start at 10 and the zero at 13, three bytes
			// are decoded.
			return new String(bytes, start, pos - 1 - start, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new DataException(e.getMessage());
		}
	}

	/**
	 * Skips a header whose first byte was field: a text-named one takes its name first.
	 */
	private void skipHeader(int field) throws DataException {
		// A first byte below 0x80 is the first character of a text header name, so it is read
		// again as part of that name.
		if (field < 0x80) {
			pos--;
			readText();
		}
		skipValue();
	}

	/**
	 * Skips one header value by its form: short-integer, text, or a length and its bytes.
	 */
	private void skipValue() throws DataException {
		int b = peek();
		if (b >= 0x80) {
			pos++;
		} else if (b >= 32) {
			readText();
		} else {
			int length = readValueLength();
			// readValueLength has checked that these bytes exist, so pos stays within the data.
			pos += length;
		}
	}

	/**
	 * Throws when the value would run past the end of the data.
	 */
	private int readValueLength() throws DataException {
		int b = next();
		// Below 31 the byte is the length itself; 31 means a uintvar length follows, e.g. 1F 81 00
		// gives 128. Any other byte gives -1 and throws.
		int length = b < 31 ? b : b == 31 ? readUintvar() : -1;
		if (length < 0 || pos + length > bytes.length) {
			throw new DataException("bad value length at " + pos);
		}
		return length;
	}

	/**
	 * A short-integer, or a long-integer: a length of up to 30 and that many big-endian bytes.
	 */
	private long readInteger() throws DataException {
		if (peek() >= 0x80) {
			return next() & 0x7F;
		}
		return readLong();
	}

	private long readLong() throws DataException {
		// Up to 30 bytes are allowed, read big-endian: length 2 with bytes 01 00 gives 256.
		int length = next();
		if (length > 30) {
			throw new DataException("bad long-integer length " + length);
		}
		long value = 0;
		for (int i = 0; i < length; i++) {
			value = (value << 8) | next();
		}
		return value;
	}

	/**
	 * Seven bits per byte, with the top bit set while more bytes follow: 81 00 gives 128.
	 */
	private int readUintvar() throws DataException {
		int value = 0;
		int b;
		do {
			b = next();
			value = (value << 7) | (b & 0x7F);
		} while ((b & 0x80) != 0);
		return value;
	}

	private int peek() throws DataException {
		if (pos >= bytes.length) {
			throw new DataException("unexpected end of data");
		}
		// Masked to 0..255 so that tests such as >= 0x80 work on Java's signed bytes.
		return bytes[pos] & 0xFF;
	}

	private int next() throws DataException {
		int b = peek();
		pos++;
		return b;
	}
}
