/*
 * Maps one tyre size (width, profile, radius, category) for a version into the version_tyres
 * table, linked to its version through a foreign field.
 */
package com.syronia.client.db.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "version_tyres")
public class VersionTyre {

	/**
	 * Generated by the database on insert.
	 */
	@DatabaseField(generatedId = true)
	int id;

	@DatabaseField(canBeNull = false)
	int mWidth;

	@DatabaseField(canBeNull = false)
	int mRadius;

	@DatabaseField(canBeNull = false)
	int mProfile;

	@DatabaseField(foreign = true, canBeNull = false, foreignAutoRefresh = true)
	Version mVersion;

	@DatabaseField(width = 15, canBeNull = false)
	String mCategory;

	/**
	 * Unique column, so a duplicate value makes the insert fail.
	 */
	@DatabaseField(unique = true)
	int mFrontTyreId;

	VersionTyre() {
	}
}
