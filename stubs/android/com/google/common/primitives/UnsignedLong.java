// Stand-in for UnsignedLong of Guava 13 (guava-jdk5), which google-http-client 1.13 needs but
// which is left out of the build (it clashes with Robolectric's Guava, whose UnsignedLong has
// no asUnsigned any more): the members the client calls (Data: asUnsigned, valueOf; Number), over long bits.
package com.google.common.primitives;

/**
 * Neither equals, hashCode nor Comparable is implemented in this stub, so two instances of one
 * value are unequal, unlike Guava, where equality and order go by value.
 */
public final class UnsignedLong extends Number {
	private final long value;

	private UnsignedLong(long value) {
		this.value = value;
	}

	// A new instance each call: Data keeps one as its "null" marker and tells it apart by identity.
	public static UnsignedLong asUnsigned(long value) {
		return new UnsignedLong(value);
	}

	public static UnsignedLong valueOf(String string) {
		return new UnsignedLong(Long.parseUnsignedLong(string));
	}

	@Override
	public int intValue() {
		return (int) value;
	}

	@Override
	public long longValue() {
		return value;
	}

	@Override
	public float floatValue() {
		return (float) doubleValue();
	}

	@Override
	public double doubleValue() {
		return Double.parseDouble(toString());
	}

	@Override
	public String toString() {
		return Long.toUnsignedString(value);
	}
}
