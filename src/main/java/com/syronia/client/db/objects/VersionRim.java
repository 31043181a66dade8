/*
 * Maps one rim size for a version into the version_rims table: width, radius, offset and category,
 * with a foreign version link that ORMLite refreshes on load.
 */
package com.syronia.client.db.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "version_rims")
public class VersionRim {

	/**
	 * The database assigns this id on insert.
	 */
	@DatabaseField(generatedId = true)
	int id;

	@DatabaseField(canBeNull = false)
	float mWidth;

	@DatabaseField(canBeNull = false)
	int mRadius;

	@DatabaseField(canBeNull = false)
	int mEt;

	@DatabaseField(foreign = true, canBeNull = false, foreignAutoRefresh = true)
	Version mVersion;

	@DatabaseField(width = 15, canBeNull = false)
	String mCategory;

	@DatabaseField(width = 10)
	String mType;

	/**
	 * Unique column, so no two rows may hold the same value.
	 */
	@DatabaseField(unique = true)
	int mFrontRimId;

	VersionRim() {
	}
}
