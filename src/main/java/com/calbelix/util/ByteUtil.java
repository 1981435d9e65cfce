/*
 * Converts between Java primitives (short, int, long) and big-endian byte arrays, with the most
 * significant byte first. Write methods fill a caller-supplied array at an offset, the toBytes
 * methods allocate a fresh array, and read methods decode from index 0 or from an offset. Nothing
 * checks bounds, so a range shorter than 2, 4 or 8 bytes throws ArrayIndexOutOfBoundsException.
 */
package com.calbelix.util;

public class ByteUtil {

	public static void writeShort(short val, byte[] bytes, int offset) {
		// The (byte) cast keeps only the low eight bits, so for 0x1234 this stores 0x12 and then
		// 0x34.
		bytes[offset] = (byte) (val >> 8);
		bytes[offset + 1] = (byte) (val);
	}

	public static short readShort(byte[] bytes) {
		// Masking with 0xff stops sign extension: the byte 0xFF would otherwise widen to -1 and
		// set every high bit. The bytes {0x12, 0x34} give 0x1234.
		return (short) (((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff));
	}

	public static short readShortAt(byte[] bytes, int offset) {
		return (short) (((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff));
	}

	public static void writeLong(long val, byte[] bytes, int offset) {
		bytes[offset + 0] = (byte) (val >> 56);
		bytes[offset + 1] = (byte) (val >> 48);
		bytes[offset + 2] = (byte) (val >> 40);
		bytes[offset + 3] = (byte) (val >> 32);
		bytes[offset + 4] = (byte) (val >> 24);
		bytes[offset + 5] = (byte) (val >> 16);
		bytes[offset + 6] = (byte) (val >> 8);
		bytes[offset + 7] = (byte) (val);
	}

	public static long readLongAt(byte[] bytes, int offset) {
		long l = 0;
		// The cast to long must come before the shift. An int shifted by 56 moves only 24 places,
		// because int shifts use just the low five bits of the count.
		l |= ((long) (bytes[offset + 0] & 0xff)) << 56;
		l |= ((long) (bytes[offset + 1] & 0xff)) << 48;
		l |= ((long) (bytes[offset + 2] & 0xff)) << 40;
		l |= ((long) (bytes[offset + 3] & 0xff)) << 32;
		l |= ((long) (bytes[offset + 4] & 0xff)) << 24;
		l |= ((long) (bytes[offset + 5] & 0xff)) << 16;
		l |= ((long) (bytes[offset + 6] & 0xff)) << 8;
		l |= ((long) (bytes[offset + 7] & 0xff)) << 0;
		return l;
	}

	public static long readLong(byte[] bytes) {
		long l = 0;
		l |= ((long) (bytes[0] & 0xff)) << 56;
		l |= ((long) (bytes[1] & 0xff)) << 48;
		l |= ((long) (bytes[2] & 0xff)) << 40;
		l |= ((long) (bytes[3] & 0xff)) << 32;
		l |= ((long) (bytes[4] & 0xff)) << 24;
		l |= ((long) (bytes[5] & 0xff)) << 16;
		l |= ((long) (bytes[6] & 0xff)) << 8;
		l |= ((long) (bytes[7] & 0xff)) << 0;
		return l;
	}

	public static int readInt(byte[] bytes) {
		int l = 0;
		l |= (bytes[0] & 0xff) << 24;
		l |= (bytes[1] & 0xff) << 16;
		l |= (bytes[2] & 0xff) << 8;
		l |= (bytes[3] & 0xff) << 0;
		return l;
	}

	public static int readIntAt(byte[] bytes, int offset) {
		int l = 0;
		// offset is a local copy, so the post-increments advance only within this call and leave
		// the caller's offset unchanged.
		l |= (bytes[offset++] & 0xff) << 24;
		l |= (bytes[offset++] & 0xff) << 16;
		l |= (bytes[offset++] & 0xff) << 8;
		l |= (bytes[offset++] & 0xff) << 0;
		return l;
	}

	public static void writeInt(int val, byte[] bytes, int offset) {
		bytes[offset++] = (byte) (val >> 24);
		bytes[offset++] = (byte) (val >> 16);
		bytes[offset++] = (byte) (val >> 8);
		bytes[offset++] = (byte) (val >> 0);
	}

	public static byte[] intToBytes(int val) {
		byte[] data = new byte[4];
		data[0] = (byte) (val >> 24);
		data[1] = (byte) (val >> 16);
		data[2] = (byte) (val >> 8);
		data[3] = (byte) (val >> 0);
		return data;
	}

	public static byte[] longToBytes(long val) {
		byte[] data = new byte[8];
		data[0] = (byte) (val >> 56);
		data[1] = (byte) (val >> 48);
		data[2] = (byte) (val >> 40);
		data[3] = (byte) (val >> 32);
		data[4] = (byte) (val >> 24);
		data[5] = (byte) (val >> 16);
		data[6] = (byte) (val >> 8);
		data[7] = (byte) (val >> 0);
		return data;
	}

	public static byte[] shortToBytes(short val) {
		byte[] data = new byte[2];
		data[0] = (byte) (val >> 8);
		data[1] = (byte) (val);
		return data;
	}
}
