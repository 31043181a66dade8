// Stand-in for UnsignedInteger of Guava 13 (guava-jdk5), which google-http-client 1.13 needs but
// which is left out of the build (it clashes with Robolectric's Guava, whose UnsignedInteger has
// no asUnsigned any more): the members the client calls (Data: asUnsigned, valueOf; Number), over int bits.
package com.google.common.primitives;

/**
 * Neither equals, hashCode nor Comparable is implemented in this stub, so two instances of one
 * value are unequal, unlike Guava, where equality and order go by value.
 */
public final class UnsignedInteger extends Number {
	private final int value;

	private UnsignedInteger(int value) {
		this.value = value;
	}

	// A new instance each call: Data keeps one as its "null" marker and tells it apart by identity.
	public static UnsignedInteger asUnsigned(int value) {
		return new UnsignedInteger(value);
	}

	public static UnsignedInteger valueOf(String string) {
		return new UnsignedInteger(Integer.parseUnsignedInt(string));
	}

	@Override
	public int intValue() {
		return value;
	}

	@Override
	public long longValue() {
		return Integer.toUnsignedLong(value);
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
		return Integer.toUnsignedString(value);
	}
}
