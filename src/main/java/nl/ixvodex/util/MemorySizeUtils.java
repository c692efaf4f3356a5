package nl.ixvodex.util;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.lang.reflect.Array;

/**
 * Estimates the memory use of objects in bytes (64-bit JVM with compressed references).
 */
public final class MemorySizeUtils {

	private static final long BUFFERED_IMAGE_OVERHEAD = 1000; // raster, color model, sample model

	private MemorySizeUtils() {
	}

	/**
	 * Estimated size in bytes: what a {@link MemorySizeProvider} reports; for an array its own size
	 * plus that of its elements; for a String or a BufferedImage including its characters or
	 * pixels; otherwise the shallow size. 0 for null.
	 */
	public static long sizeOf(Object object) {
		if (object == null) return 0;
		if (object instanceof MemorySizeProvider) return ((MemorySizeProvider) object).getMemorySize();
		Class<?> type = object.getClass();
		if (type.isArray()) {
			Class<?> componentType = type.getComponentType();
			int length = Array.getLength(object);
			long size = Clasz.getArraySize(Clasz.getSize(componentType), length);
			// A primitive array has no element objects to add.
			if (componentType.isPrimitive()) return size;
			for (Object element : (Object[]) object) {
				// Each element is counted every time it is referenced, also when it is shared.
				size += sizeOf(element);
			}
			return size;
		}
		long size = Clasz.get(type).getShallowMemorySize();
		if (object instanceof String) return size + Clasz.getArraySize(2, ((String) object).length());
		if (object instanceof BufferedImage) {
			DataBuffer buffer = ((BufferedImage) object).getRaster().getDataBuffer();
			// Cast to long before multiplying so large images do not overflow int. Example: 100 by
			// 100 INT_ARGB has 10000 elements of 32 bits, 40000 bytes, plus 1000 overhead.
			long bytes = (long) buffer.getSize() * buffer.getNumBanks() * DataBuffer.getDataTypeSize(buffer.getDataType()) / 8;
			return size + BUFFERED_IMAGE_OVERHEAD + bytes;
		}
		return size;
	}
}
