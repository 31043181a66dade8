/*
 * Carries one immutable expense entry between Android components as a Parcelable: amount, fuel
 * litres, mileage, currency, note, title, date and type. The type is a Types constant that pairs a
 * string resource with a drawable resource for display. It crosses the parcel as the constant's
 * name and is turned back into the constant with valueOf.
 */
package com.syronia.client.db.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.syronia.client.R;

public class Expense implements Parcelable
{
    public final String note, currency, title, date;
    public final float liters, value;
    public final int mileage;
    public final Types type;
    public final long id;

    /**
     * The callers and the parcel use each constant's name as the type string.
     */
    public enum Types
    {
        fuelling(R.string.fuelling, R.drawable.img_fuelling),
        maintenance(R.string.maintenance, R.drawable.img_maintenance),
        wash(R.string.wash, R.drawable.img_wash),
        tyres(R.string.tyresAndRims, R.drawable.img_tyres),
        parking(R.string.parking, R.drawable.img_parking),
        other(R.string.other, R.drawable.img_other);

        public final int stringRes, drawRes;

        Types(int stringRes, int drawRes)
        {
            this.stringRes = stringRes;
            this.drawRes = drawRes;
        }
    }

    public Expense(String note, String currency, String title, String date, float liters,
                   String type, float value, int mileage_value, long id)
    {
        this.note = note;
        this.currency = currency;
        this.title = title;
        this.date = date;
        this.liters = liters;
        // valueOf matches the exact, case-sensitive constant name. "fuelling" works, but
        // "Fuelling" throws IllegalArgumentException and null throws NullPointerException.
        this.type = Types.valueOf(type);
        this.value = value;
        this.mileage = mileage_value;
        this.id = id;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Fields are written in constructor order, and the Parcel constructor reads them back in
        // the same order. A change to one must be repeated in the other.
        out.writeString(note);
        out.writeString(currency);
        out.writeString(title);
        out.writeString(date);
        out.writeFloat(liters);
        out.writeString(type.name());
        out.writeFloat(value);
        out.writeInt(mileage);
        out.writeLong(id);
    }

    private Expense(Parcel in)
    {
        this.note = in.readString();
        this.currency = in.readString();
        this.title = in.readString();
        this.date = in.readString();
        this.liters = in.readFloat();
        // Reads the name written by type.name(), so a parcel written here maps back to the same
        // constant.
        this.type = Types.valueOf(in.readString());
        this.value = in.readFloat();
        this.mileage = in.readInt();
        this.id = in.readLong();
    }

    public static final Parcelable.Creator<Expense> CREATOR =
            new Parcelable.Creator<Expense>()
            {
                public Expense createFromParcel(Parcel in)
                {
                    return new Expense(in);
                }

                public Expense[] newArray(int size)
                {
                    return new Expense[size];
                }
            };
}
