/*
 * Immutable booking of a service-center time slot, built from a server JSON object or rebuilt from
 * a Parcel when passed between Android components. Both paths fill the same final fields: service
 * id pairs go into a list, and proposed alternative slots go into three arrays indexed alike.
 * writeToParcel and the private Parcel constructor must keep the same order and types.
 */
package com.syronia.client.db.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeBooking implements Parcelable {
	public final int id;
	public final int carIndex;
	public final String status;
	public final int serviceCenterId;
	public final String serviceCenterName;
	public final String date;
	public final String startTime;
	public final String endTime;
	public final String addedTimeStamp;
	public final String confirmedDateTime;
	/**
	 * Each element is a two-int array holding the service id, then the category id.
	 */
	public final ArrayList<int[]> services;
	public final String extraInfo;
	/**
	 * These three arrays run in parallel, so index i in each describes the same proposal. All
	 * three are null when no proposals arrived.
	 */
	public final String[] proposedDates;
	public final String[] proposedTimes;
	public final int[] proposedIds;

	public TimeBooking(int id, int carIndex, String status,
			int serviceCenterId, String serviceCenterName, String date,
			String startTime, String endTime, String addedTimeStamp,
			String confirmedDateTime, ArrayList<int[]> services,
			String extraInfo, String[] proposedDates, String[] proposedTimes,
			int[] proposedIds) {
		super();
		this.id = id;
		this.carIndex = carIndex;
		this.status = status;
		this.serviceCenterId = serviceCenterId;
		this.serviceCenterName = serviceCenterName;
		this.date = date;
		this.startTime = startTime;
		this.endTime = endTime;
		this.addedTimeStamp = addedTimeStamp;
		this.confirmedDateTime = confirmedDateTime;
		this.services = services;
		this.extraInfo = extraInfo;
		this.proposedDates = proposedDates;
		this.proposedTimes = proposedTimes;
		this.proposedIds = proposedIds;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeInt(carIndex);
		out.writeString(status);
		out.writeInt(serviceCenterId);
		out.writeString(serviceCenterName);
		out.writeString(date);
		out.writeString(startTime);
		out.writeString(endTime);
		out.writeString(addedTimeStamp);
		out.writeString(confirmedDateTime);
		// The list and its int arrays go through Java serialization, which both ArrayList and
		// int[] support.
		out.writeSerializable(services);
		out.writeString(extraInfo);
		out.writeStringArray(proposedDates);
		out.writeStringArray(proposedTimes);
		out.writeIntArray(proposedIds);
	}

	public static final Parcelable.Creator<TimeBooking> CREATOR = new Parcelable.Creator<TimeBooking>() {
		public TimeBooking createFromParcel(Parcel in) {
			return new TimeBooking(in);
		}

		public TimeBooking[] newArray(int size) {
			return new TimeBooking[size];
		}
	};

	private TimeBooking(Parcel in) {
		id = in.readInt();
		carIndex = in.readInt();
		status = in.readString();
		serviceCenterId = in.readInt();
		serviceCenterName = in.readString();
		date = in.readString();
		startTime = in.readString();
		endTime = in.readString();
		addedTimeStamp = in.readString();
		confirmedDateTime = in.readString();
		// This unchecked cast holds only because writeToParcel wrote an ArrayList<int[]> at this
		// position.
		services = (ArrayList<int[]>) in.readSerializable();
		extraInfo = in.readString();
		proposedDates = in.createStringArray();
		proposedTimes = in.createStringArray();
		proposedIds = in.createIntArray();
	}

	/**
	 * json must not be null. Missing keys give 0 for numbers and empty strings for text, except
	 * for the fields described below, which can stay null.
	 */
	public TimeBooking(JSONObject json) {
		JSONObject serviceCenter = json.optJSONObject("service_center");
		int serviceCenterId = 0;
		String serviceCenterName = null;
		// Without a "service_center" object, the id is 0 and the name is null. If the object is
		// present but has no "title", the name is an empty string.
		if (serviceCenter != null) {
			serviceCenterId = serviceCenter.optInt("id");
			serviceCenterName = serviceCenter.optString("title");
		}

		JSONArray servicesJsonArray = json.optJSONArray("services");
		
		// Each entry holds {service id, category id}
		ArrayList<int[]> sList = null;
		// The list is null when "services" is absent and empty when it is an empty array. A
		// non-object entry still adds a pair, left as {0, 0}, so positions in the list match the
		// JSON array.
		if (servicesJsonArray != null) {
			sList = new ArrayList<int[]>();
			for (int j = 0; j < servicesJsonArray.length(); j++) {
				int[] data = new int[2];
				JSONObject s = servicesJsonArray.optJSONObject(j);
				if (s != null) {
					data[0] = s.optInt("id");
					data[1] = s.optInt("category_id");
				}
				sList.add(data);
			}
		}
		JSONArray proposals = json.optJSONArray("proposed_times");
		String[] dates = null;
		String[] times = null;
		int[] ids = null;
		// A missing or empty "proposed_times" array leaves all three arrays null. A non-object
		// entry keeps its slot: for [{"id":5,...}, 42], ids becomes {5, 0} and dates[1] and
		// times[1] stay null.
		if (proposals != null && proposals.length() > 0) {
			int length = proposals.length();
			dates = new String[length];
			times = new String[length];
			ids = new int[length];
			for (int i = 0; i < length; i++) {
				JSONObject proposal = proposals.optJSONObject(i);
				if (proposal != null) {
					dates[i] = proposal.optString("date");
					times[i] = proposal.optString("time");
					ids[i] = proposal.optInt("id");
				}
			}
		}
		this.id = json.optInt("id");
		this.carIndex = json.optInt("car_index");
		this.status = json.optString("status");
		this.serviceCenterId = serviceCenterId;
		this.serviceCenterName = serviceCenterName;
		this.date = json.optString("date");
		this.startTime = json.optString("start_time");
		this.endTime = json.optString("end_time");
		this.addedTimeStamp = json.optString("added_timestamp");
		this.confirmedDateTime = json.optString("confirmed_datetime");
		this.services = sList;
		this.extraInfo = json.optString("extra_info");
		this.proposedDates = dates;
		this.proposedTimes = times;
		this.proposedIds = ids;
	}
}
