/*
 * Holds one vehicle version as an ORMLite-mapped object, built from a server JSON object or from
 * explicit values. Both public constructors go through init for id, name, image URL and model id.
 * Engine and transmission come later through their setters, and their columns are declared not
 * nullable.
 */
package com.syronia.client.db.objects;

import com.j256.ormlite.field.DatabaseField;

import org.json.JSONObject;

public class Version {

	@DatabaseField(id = true)
	int id;

	@DatabaseField(width = 60, canBeNull = false)
	String mName;

	@DatabaseField
	String mImgUrl;

	@DatabaseField
	int mModelId;

	@DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = false)
	Engine mEngine;

	@DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = false)
	Transmission mTransmission;

	@DatabaseField
	float mRimDiameter;

	@DatabaseField
	float mRimPcd;

	@DatabaseField
	int mRimHoles;

	Version() {
	}

	/**
	 * A null object gives placeholder values: id 0, name "name", url "url", model id 99. For a
	 * present object, a missing key reads as 0 for ints and as an empty string for strings,
	 * through optInt and optString.
	 */
	public Version(JSONObject jv) {
		if (jv == null) {
			init(0, "name", "url", 99);
		} else {
			init(jv.optInt("id"), jv.optString("name"),
					jv.optString("image_url"), jv.optInt("model_id"));
		}
	}
	
	/**
	 * Sets only the four scalar columns, so engine, transmission and the rim values stay unset.
	 */
	private void init(int id, String name, String url, int modelId) {
		this.id = id;
		mName = name;
		mImgUrl = url;
		mModelId = modelId;				
	}

	public Version(int id, String name, String url, int modelId) {
		init(id, name, url, modelId); 
	}

	/**
	 * Must be called before the row is saved, because the engine column has canBeNull = false.
	 */
	public void setEngine(Engine e) {
		this.mEngine = e;
	}

	public void setTransmission(Transmission t) {
		this.mTransmission = t;
	}

	public String getName() {
		return mName;
	}

    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("id = ").append(id).append(" ");
    	sb.append("name: ").append(mName).append(" ");
    	sb.append("engine: ").append(mEngine).append(" ");
    	sb.append("transmission: ").append(mTransmission).append(" ");
    	sb.append("image URL: ").append(mImgUrl);
    	return sb.toString();    	
    }

	public int getId() {
		return id;
	}

	public String getImageUrl() {
		return mImgUrl;
	}

	public int getModelId() {
		return mModelId;
	}

	public Transmission getTransmission() {
		return mTransmission;
	}
	
	public Engine getEngine() {
		return mEngine;
	}
}
