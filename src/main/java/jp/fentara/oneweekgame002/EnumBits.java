/*
 * Converts an EnumSet to an int whose bit n is set for each constant with ordinal n, and converts
 * such an int back. For example, ordinals 0 and 2 give 1 + 4 = 5.
 */
package jp.fentara.oneweekgame002;

import java.util.EnumSet;

/**
 * 列挙体をビット列にしたり、その逆やったり
 */
@SuppressWarnings({"UnusedDeclaration"})
final class EnumBits {
	public static <T extends Enum<T>> int toBits(EnumSet<T> enumSet) {
		int flags = 0;
		for (T value : enumSet ) {
			double flag = Math.pow(2, value.ordinal());
			flags += flag;
		}
		return flags;
	}

	public static <T extends Enum<T>> EnumSet<T> fromBits(Class<T> type, T[] values, int flags) {
		EnumSet<T> enumSet = EnumSet.noneOf(type);
		// Only bits 0 to 30 are read.
		for (int ordinal=0; ordinal < 31; ++ordinal) {
			int flag = (int)Math.pow(2, ordinal);
			if ((flags & flag) != 0) {
				enumSet.add(values[ordinal]);
			}
		}
		return enumSet;
	}
}
