/*
 * Immutable value holding one insurer's offer (rating, names, minimum price, payment options,
 * reparation and alarm texts) that Android components can pass to each other as a Parcelable.
 * writeToParcel and the private Parcel constructor must keep the same field order and matching
 * types, because the parcel carries no field names. CREATOR is what the platform calls to rebuild
 * an instance.
 */
package com.syronia.client.db.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class InsuranceCompany implements Parcelable {
	public final String rating;
	public final String name;
	public final int minPrice;
	public final String id;
	public final String fullName;
	public final Payment[] payments;
	public final String reparation;
	public final String alarms;
	
	

	public InsuranceCompany(String rating, String name, int minPrice,
			String id, String fullName, Payment[] payments, String reparation,
			String alarms) {
		super();
		this.rating = rating;
		this.name = name;
		this.minPrice = minPrice;
		this.id = id;
		this.fullName = fullName;
		this.payments = payments;
		this.reparation = reparation;
		this.alarms = alarms;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(rating);
		out.writeString(name);
		out.writeInt(minPrice);
		out.writeString(id);
		out.writeString(fullName);
		// Payments are written through Payment's own writeToParcel. A null array is written as a
		// marker and comes back as null from createTypedArray.
		out.writeTypedArray(payments, 0);
		out.writeString(reparation);
		out.writeString(alarms);
		
		
		

	}
	
	public static final Parcelable.Creator<InsuranceCompany> CREATOR  = new Parcelable.Creator<InsuranceCompany>() {
		public InsuranceCompany createFromParcel(Parcel in) {
			return new InsuranceCompany(in);
		}

		public InsuranceCompany[] newArray(int size) {
			return new InsuranceCompany[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel wrote them. Swapping two string reads would
	 * not fail; it would silently swap their values.
	 */
	private InsuranceCompany(Parcel in) {
		rating = in.readString();
		name = in.readString();	
		minPrice = in.readInt();
		id = in.readString();
		fullName = in.readString();
		payments = in.createTypedArray(Payment.CREATOR);
		reparation = in.readString();
		alarms = in.readString();
		
	}

}
