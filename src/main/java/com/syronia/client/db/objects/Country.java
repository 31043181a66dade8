/*
 * ORMLite country row with a generated id, a required unique name and two optional names, each
 * name at most 30 characters.
 */
package com.syronia.client.db.objects;

import com.j256.ormlite.field.DatabaseField;

public class Country 
{
	@DatabaseField(generatedId = true)
	int id;
	@DatabaseField(canBeNull = false, unique = true, width = 30)
	String mName;
	@DatabaseField(width = 30)
	String mNameRu;
	@DatabaseField(width = 30)
	String mNameEn;
	
	Country()
	{
		
	}
}
