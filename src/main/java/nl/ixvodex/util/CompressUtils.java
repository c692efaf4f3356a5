package nl.ixvodex.util;

import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Packs float and int arrays into byte arrays: floats quantised to a value resolution, ints lossless, deflated.
 * <p>
 * A payload starts with an uncompressed header: the kind (1 byte), the bytes per value (1 byte), the value
 * resolution (double) and the base (long); a zlib stream of the values, big-endian, follows. Quantised floats
 * store code 0 for NaN and round(value / resolution) - base + 1 otherwise. Floats without a usable resolution
 * (NaN, zero, or a range too large for 32-bit codes) are stored as their raw bits; ints as value - base.
 */
public class CompressUtils {

	private static final int FLOAT_BITS = 0;
	private static final int QUANTISED_FLOATS = 1;
	private static final int INTS = 2;
	private static final int HEADER_SIZE = 2 + Double.BYTES + Long.BYTES;
	private static final int CHUNK_VALUES = 4096;

	/**
	 * Worst-case payload size for count float values.
	 */
	public static int getMaxCompressedSize(int count) {
		// Assumes 4 bytes per value, the most any kind writes.
		return HEADER_SIZE + getMaxDeflatedSize(count * Float.BYTES);
	}

	/**
	 * Worst-case payload size for count int values between min and max; with the full int range it is also large
	 * enough as scratch buffer for expand.
	 */
	public static int getMaxCompressedSize(int count, int min, int max) {
		// Widened to long so max - min over the full int range does not overflow.
		return HEADER_SIZE + getMaxDeflatedSize(count * getBytesPerValue((long) max - min));
	}

	/**
	 * Compresses values[offset, offset + length), all between min and max or NaN, into target from targetOffset
	 * using at most targetMaxLength bytes; scratch must hold 4 bytes per value. Returns the number of bytes written.
	 */
	public static int compress(float[] values, int offset, int length, byte[] target, int targetOffset, int targetMaxLength,
			float min, float max, float valueResolution, byte[] scratch) {
		int kind = FLOAT_BITS;
		int bytesPerValue = Float.BYTES;
		long base = 0;
		// The float's shortest decimal form, so that e.g. codes for 0.01f expand to the nearest floats of 0.01 steps
		double resolution = Double.parseDouble(Float.toString(valueResolution));
		// Codes are only used while round(value / resolution) stays well inside the long range
		if (resolution > 0 && Double.isFinite(resolution) && Math.abs(min / resolution) < 1e15 && Math.abs(max / resolution) < 1e15) {
			base = Math.round(min / resolution);
			// The +1 keeps code 0 free for NaN; min 10, max 264, resolution 1 give base 10 and
			// maxCode 255, so 1 byte per value.
			long maxCode = Math.round(max / resolution) - base + 1;
			if (maxCode <= 0xFFFFFFFFL) {
				kind = QUANTISED_FLOATS;
				bytesPerValue = getBytesPerValue(maxCode);
			}
		}
		// NaN in the header marks raw bits; getValueResolution reports it as such.
		if (kind == FLOAT_BITS)
			resolution = Double.NaN;
		// The largest code the chosen width holds, so the clamping below may use the whole width.
		long maxCode = kind == QUANTISED_FLOATS ? (1L << (8 * bytesPerValue)) - 1 : 0;
		for (int i = 0; i < length; i++) {
			float value = values[offset + i];
			long code;
			if (kind == FLOAT_BITS) {
				// The int is sign-extended into code, but putValue writes only its low 4 bytes.
				code = Float.floatToRawIntBits(value);
			} else if (Float.isNaN(value)) {
				code = 0;
			} else {
				// Clamped so values slightly outside min..max never become 0, which means NaN, nor
				// exceed the width.
				code = Math.max(1, Math.min(maxCode, Math.round(value / resolution) - base + 1));
			}
			putValue(scratch, i * bytesPerValue, bytesPerValue, code);
		}

		int end = targetOffset + targetMaxLength;
		int pos = putHeader(target, targetOffset, end, kind, bytesPerValue, resolution, base);
		Deflater deflater = new Deflater();
		try {
			pos = deflate(deflater, scratch, length * bytesPerValue, target, pos, end);
			return finish(deflater, target, pos, end) - targetOffset;
		} finally {
			// Releases the native zlib memory at once rather than at garbage collection.
			deflater.end();
		}
	}

	/**
	 * Compresses values[offset, offset + length), all between min and max, without loss into target from
	 * targetOffset using at most targetMaxLength bytes. Returns the number of bytes written.
	 */
	public static int compress(int[] values, int offset, int length, byte[] target, int targetOffset, int targetMaxLength,
			int min, int max) {
		int bytesPerValue = getBytesPerValue((long) max - min);
		int end = targetOffset + targetMaxLength;
		int pos = putHeader(target, targetOffset, end, INTS, bytesPerValue, Double.NaN, min);
		// Holds at most one chunk; an empty input allocates zero bytes.
		byte[] chunk = new byte[Math.min(length, CHUNK_VALUES) * bytesPerValue];
		Deflater deflater = new Deflater();
		try {
			for (int i = 0; i < length; i += CHUNK_VALUES) {
				int count = Math.min(CHUNK_VALUES, length - i);
				for (int j = 0; j < count; j++)
					putValue(chunk, j * bytesPerValue, bytesPerValue, values[offset + i + j] - min);
				// deflate returns only once the deflater has taken all of the chunk, so the chunk
				// may be refilled.
				pos = deflate(deflater, chunk, count * bytesPerValue, target, pos, end);
			}
			return finish(deflater, target, pos, end) - targetOffset;
		} finally {
			deflater.end();
		}
	}

	/**
	 * Expands a payload written by compress(float[], ...) into values[offset, offset + length); scratch must hold
	 * 4 bytes per value.
	 */
	public static void expand(byte[] bytes, int bytesOffset, int bytesLength, float[] values, int offset, int length,
			byte[] scratch) throws DataFormatException {
		ByteBuffer header = getHeader(bytes, bytesOffset, bytesLength);
		int kind = header.get();
		int bytesPerValue = header.get();
		double resolution = header.getDouble();
		long base = header.getLong();
		if (kind != FLOAT_BITS && kind != QUANTISED_FLOATS)
			throw new DataFormatException("Not a float payload");
		// Inflates exactly length * bytesPerValue bytes; any further compressed data is not read.
		inflate(bytes, bytesOffset, bytesLength, scratch, length * bytesPerValue);
		for (int i = 0; i < length; i++) {
			long code = getValue(scratch, i * bytesPerValue, bytesPerValue);
			if (kind == FLOAT_BITS)
				values[offset + i] = Float.intBitsToFloat((int) code);
			else
				values[offset + i] = code == 0 ? Float.NaN : (float) ((base + code - 1) * resolution);
		}
	}

	/**
	 * Expands a payload written by compress(int[], ...) into values[offset, offset + length); scratch must hold
	 * getMaxCompressedSize(length, Integer.MIN_VALUE, Integer.MAX_VALUE) bytes.
	 */
	public static void expand(byte[] bytes, int bytesOffset, int bytesLength, int[] values, int offset, int length,
			byte[] scratch) throws DataFormatException {
		ByteBuffer header = getHeader(bytes, bytesOffset, bytesLength);
		int kind = header.get();
		int bytesPerValue = header.get();
		// The resolution slot is NaN for ints and is skipped.
		header.getDouble();
		// The base was written from an int min, so the cast loses nothing.
		int min = (int) header.getLong();
		if (kind != INTS)
			throw new DataFormatException("Not an int payload");
		inflate(bytes, bytesOffset, bytesLength, scratch, length * bytesPerValue);
		for (int i = 0; i < length; i++)
			values[offset + i] = min + (int) getValue(scratch, i * bytesPerValue, bytesPerValue);
	}

	/**
	 * The resolution the float values were quantised to; NaN when they were stored without loss.
	 */
	public static double getValueResolution(byte[] bytes, int offset, int length) {
		if (length < HEADER_SIZE)
			throw new IllegalArgumentException("Payload shorter than its header");
		// Reads the double after the kind and width bytes without checking the kind.
		return ByteBuffer.wrap(bytes, offset + 2, Double.BYTES).getDouble();
	}

	private static int getMaxDeflatedSize(int length) {
		// zlib's conservative deflateBound plus its 2-byte header and 4-byte Adler-32 trailer
		return length + ((length + 7) >> 3) + ((length + 63) >> 6) + 5 + 6;
	}

	private static int getBytesPerValue(long maxCode) {
		if (maxCode <= 0xFFL)
			return 1;
		if (maxCode <= 0xFFFFL)
			return 2;
		if (maxCode <= 0xFFFFFFL)
			return 3;
		return 4;
	}

	private static void putValue(byte[] bytes, int pos, int bytesPerValue, long value) {
		// Big-endian: the last byte gets the lowest 8 bits; bits beyond the width are dropped.
		for (int i = bytesPerValue - 1; i >= 0; i--) {
			bytes[pos + i] = (byte) value;
			value >>>= 8;
		}
	}

	private static long getValue(byte[] bytes, int pos, int bytesPerValue) {
		long value = 0;
		for (int i = 0; i < bytesPerValue; i++)
			value = (value << 8) | (bytes[pos + i] & 0xFF);
		return value;
	}

	private static int putHeader(byte[] target, int pos, int end, int kind, int bytesPerValue, double resolution, long base) {
		if (end - pos < HEADER_SIZE)
			throw new IllegalArgumentException("Target buffer too small");
		ByteBuffer.wrap(target, pos, HEADER_SIZE).put((byte) kind).put((byte) bytesPerValue).putDouble(resolution).putLong(base);
		return pos + HEADER_SIZE;
	}

	private static ByteBuffer getHeader(byte[] bytes, int offset, int length) throws DataFormatException {
		if (length < HEADER_SIZE)
			throw new DataFormatException("Payload shorter than its header");
		return ByteBuffer.wrap(bytes, offset, HEADER_SIZE);
	}

	private static int deflate(Deflater deflater, byte[] input, int inputLength, byte[] target, int pos, int end) {
		deflater.setInput(input, 0, inputLength);
		// needsInput becomes true only once the deflater has taken all input, so each drain moves
		// output into target until then.
		while (!deflater.needsInput())
			pos = drain(deflater, target, pos, end);
		return pos;
	}

	private static int finish(Deflater deflater, byte[] target, int pos, int end) {
		deflater.finish();
		// finish flushes buffered data and the trailer, which may take more than one drain.
		while (!deflater.finished())
			pos = drain(deflater, target, pos, end);
		return pos;
	}

	private static int drain(Deflater deflater, byte[] target, int pos, int end) {
		// deflate with no room returns 0, so a full target would loop forever; it throws instead.
		if (pos == end)
			throw new IllegalArgumentException("Target buffer too small");
		return pos + deflater.deflate(target, pos, end - pos);
	}

	private static void inflate(byte[] bytes, int offset, int length, byte[] target, int expectedLength) throws DataFormatException {
		Inflater inflater = new Inflater();
		try {
			// Skips the uncompressed header.
			inflater.setInput(bytes, offset + HEADER_SIZE, length - HEADER_SIZE);
			int pos = 0;
			while (pos < expectedLength) {
				int n = inflater.inflate(target, pos, expectedLength - pos);
				// A zero read with no input left means the stream is shorter than the values asked
				// for; without this check the loop would spin.
				if (n == 0 && (inflater.finished() || inflater.needsInput() || inflater.needsDictionary()))
					throw new DataFormatException("Compressed data ends after " + pos + " of " + expectedLength + " bytes");
				pos += n;
			}
		} finally {
			inflater.end();
		}
	}
}
