/*
 * Car model row in "models" with a database-generated id, a required name of up to 30 characters,
 * and a required link to its Make, which ORMLite loads together with the model.
 */
package com.syronia.client.db.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "models")
public class Model {
    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField(canBeNull = false, width = 30)
    String mName;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = false)
    Make mMake;

    Model() {
    }
}
