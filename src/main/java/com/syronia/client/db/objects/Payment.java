/*
 * Carries one payment plan's figures between Android components as a Parcelable value object with
 * final fields.
 */
package com.syronia.client.db.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One payment plan of a KASKO offer: the total amount and its percent of the sum insured, and for
 * instalments (creditMonths != 0) the number of payments over creditMonths with a description.
 * The writer and the private Parcel constructor use the same field order.
 */
public class Payment implements Parcelable {
	public final int id;
	public final int creditMonths;
	public final String creditDescription;
	public final int creditPayments;
	public final int valueAmount;
	public final float valuePercent;

	public Payment(int id, int creditMonths, String creditDescription,
			int creditPayments, int valueAmount, float valuePercent) {
		this.id = id;
		this.creditMonths = creditMonths;
		this.creditDescription = creditDescription;
		this.creditPayments = creditPayments;
		this.valueAmount = valueAmount;
		this.valuePercent = valuePercent;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeInt(creditMonths);
		// Parcel.writeString accepts null, so an absent description survives the round trip.
		out.writeString(creditDescription);
		out.writeInt(creditPayments);
		out.writeInt(valueAmount);
		out.writeFloat(valuePercent);
	}

	/**
	 * The Parcelable framework looks up this static CREATOR by name to rebuild Payment objects and
	 * arrays.
	 */
	public static final Parcelable.Creator<Payment> CREATOR = new Parcelable.Creator<Payment>() {
		public Payment createFromParcel(Parcel in) {
			return new Payment(in);
		}

		public Payment[] newArray(int size) {
			return new Payment[size];
		}
	};

	/**
	 * Reads must follow writeToParcel exactly; a Parcel carries no field names, so swapping two
	 * int reads would silently mix up the values.
	 */
	private Payment(Parcel in) {
		id = in.readInt();
		creditMonths = in.readInt();
		creditDescription = in.readString();
		creditPayments = in.readInt();
		valueAmount = in.readInt();
		valuePercent = in.readFloat();
	}
}
