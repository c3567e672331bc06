package com.lanverex.tachoapp.util;

/**
 * Helper class for converting integer values to unsigned numbers.
 */
public class Unsigned {

	/**
	 * Converts integer to unsigned value.
	 * @param value value to convert
	 * @return instance of {@link Long} or {@code null}
	 */
	public static Long convert(Integer value) {
		// The mask keeps the low 32 bits after widening, so -1 becomes 4294967295.
		return value == null ? null : value & 0x0000_0000_FFFF_FFFFL;
	}

	/**
	 * Converts byte to unsigned.
	 * @param value value to convert
	 * @return instance of {@link Short} or {@code null}
	 */
	public static Short convert(Byte value) {
		// The 0xFF mask undoes sign extension: byte -1 becomes 255 and -128 becomes 128.
		return value == null ? null : (short) (value & 0xFF);
	}

}
