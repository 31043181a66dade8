/*
 * ORMLite entity for a named category that owns a collection of Item rows, keyed by a
 * caller-supplied id.
 */
package com.syronia.client.db.objects;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.ArrayList;
import java.util.List;

public class Category 
{
	public static final String ID = "ID";
	@DatabaseField(columnName = ID, id = true)
	public int id;
	@ForeignCollectionField
	public ForeignCollection<Item> objects;
	@DatabaseField
	public String name;
	
	Category()
	{
		
	}
	
	public Category(String name, int id)
	{
		this.name = name;
		this.id = id;
	}

	/**
	 * Copies the foreign collection into a new list; returns null when the collection was never
	 * assigned, as with the public constructor.
	 */
	public List<Item> getItems() 
	{
		 return objects == null ? null : new ArrayList<Item>(objects);
	}
}
