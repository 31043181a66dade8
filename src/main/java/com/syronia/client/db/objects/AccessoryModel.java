/*
 * Holds one accessory model returned by a search, parses arrays of such models from JSON text, and
 * passes them between Android components as a Parcelable. The JSON factories build each model
 * through the public constructor, which leaves description null, season at -1 and studded false.
 * Those three public fields can be changed later and travel through the parcel after the final
 * fields. Parceling works only while writeToParcel and the private Parcel constructor handle the
 * same fields in the same order. As an Identifiable, a model reports its category id, its
 * accessory count and its title.
 */
package com.syronia.client.db.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.syronia.client.SyroniaManager;
import com.syronia.client.R;
import com.syronia.client.activities.AccessoriesTypesActivity;
import com.syronia.client.interactions.net.SearchAccessories;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessoryModel implements Parcelable, AccessoriesTypesActivity.Identifiable
{

    /**
     * categoryId comes from the JSON key category_id and modelId from id; getId reports
     * categoryId.
     */
    public final long categoryId, modelId;
    public final float minPrice, maxPrice;
    public final int rating, accessoriesCount, offersCount;
    public final String title, modelName, article, shortDescription, url;
    /**
     * Null when the JSON element has no images array or the array is empty, never a zero-length
     * array.
     */
    public final Accessory.ImageUrl[] imageUrls;
    public final AccessoriesTypesActivity.Make make;

    /**
     * The public constructor does not set these fields; callers may set them after parsing.
     */
    public String description;
    public int season;
    public boolean studded;

    public AccessoryModel(long categoryId, long modelId, int rating, int accessoriesCount, int offersCount,
                          String title, String modelName, String article, String shortDescription,
                          String url, Accessory.ImageUrl[] imageUrls, AccessoriesTypesActivity.Make make,
                          float minPrice, float maxPrice)
    {
        // The JSON path never assigns season, so a freshly parsed model reports -1.
        this.season = -1;
        this.categoryId = categoryId;
        this.modelId = modelId;
        this.rating = rating;
        this.accessoriesCount = accessoriesCount;
        this.offersCount = offersCount;
        this.title = title;
        this.modelName = modelName;
        this.article = article;
        this.shortDescription = shortDescription;
        this.url = url;
        this.imageUrls = imageUrls;
        this.make = make;
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
    }

    /**
     * Reads must follow the exact order of writeToParcel: the final fields first, then
     * description, season and studded.
     */
    private AccessoryModel(Parcel in)
    {
        // Overwritten by the value read near the end of this constructor.
        this.season = -1;
        this.categoryId = in.readLong();
        this.modelId = in.readLong();
        this.rating = in.readInt();
        this.accessoriesCount = in.readInt();
        this.offersCount = in.readInt();
        this.title = in.readString();
        this.modelName = in.readString();
        this.article = in.readString();
        this.shortDescription = in.readString();
        this.url = in.readString();
        // Must consume the array in the format that writeParcelableArray produced in
        // writeToParcel.
        this.imageUrls = Accessory.ImageUrl.getArrayFromParcel(in);
        // Make is read with its own class loader so its Parcelable creator can be found.
        this.make = in.readParcelable(AccessoriesTypesActivity.Make.class.getClassLoader());
        this.minPrice = in.readFloat();
        this.maxPrice = in.readFloat();
        this.description = in.readString();
        this.season = in.readInt();
        // studded is stored as an int; only 1 reads back as true.
        this.studded = in.readInt() == 1;
    }

    @Override
    public long getId()
    {
        // The Identifiable id is the category id, not modelId.
        return categoryId;
    }

    @Override
    public int getCount()
    {
        return accessoriesCount;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Adding, removing or reordering any write here needs the same change in the Parcel
        // constructor, or every later field is read from the wrong position.
        out.writeLong(categoryId);
        out.writeLong(modelId);
        out.writeInt(rating);
        out.writeInt(accessoriesCount);
        out.writeInt(offersCount);
        out.writeString(title);
        out.writeString(modelName);
        out.writeString(article);
        out.writeString(shortDescription);
        out.writeString(url);
        out.writeParcelableArray(imageUrls, 0);
        out.writeParcelable(make, 0);
        out.writeFloat(minPrice);
        out.writeFloat(maxPrice);
        out.writeString(description);
        out.writeInt(season);
        out.writeInt(studded ? 1 : 0);
    }

    public static final Parcelable.Creator<AccessoryModel> CREATOR =
            new Parcelable.Creator<AccessoryModel>()
            {
                public AccessoryModel createFromParcel(Parcel in)
                {
                    return new AccessoryModel(in);
                }

                public AccessoryModel[] newArray(int size)
                {
                    return new AccessoryModel[size];
                }
            };

    /**
     * Sets end.end to true when the array holds at most limit elements and returns them all;
     * otherwise sets it false and leaves out only the last element. With limit 20, 20 elements
     * give end true and 20 models, 21 give end false and 20 models, and 25 give end false and 24
     * models.
     */
    public static AccessoryModel[] getFromJsonString(String jString, SearchAccessories.EndCheck end, int limit)
            throws JSONException
    {
        JSONArray array = new JSONArray(jString);
        end.end = (array.length() <= limit);
        return end.end ? getFromJsonArray(array, 0) : getFromJsonArray(array, 1); // > limit for 1 elem
    }

    public static AccessoryModel[] getFromJsonString(String jString)
            throws JSONException
    {
        // Parses every element, with no limit check and no end flag.
        return getFromJsonArray(new JSONArray(jString), 0);
    }


    /**
     * Builds models for the first array.length() - dif elements, so dif 1 skips the last one.
     * Every element in that range must be a JSON object, or getJSONObject throws JSONException.
     * Missing keys fall back to the org.json defaults: 0 for numbers and an empty string for
     * strings.
     */
    private static AccessoryModel[] getFromJsonArray(JSONArray array, int dif) throws JSONException
    {
        final AccessoryModel[] am = new AccessoryModel[array.length() - dif];
        for (int i = 0; i < am.length; i++)
        {
            JSONObject ao = array.getJSONObject(i);
            JSONArray imagesArray = ao.optJSONArray("images");
            Accessory.ImageUrl[] images = null;
            // The base URL is read from resources through the SyroniaManager context, once per
            // element. Every occurrence of it is removed from each image URL, which turns absolute
            // URLs into paths relative to it.
            String baseUrl = SyroniaManager.getInstance().getContext().getString(R.string.base_url);
            if (imagesArray != null && imagesArray.length() > 0)
            {
                images = new Accessory.ImageUrl[imagesArray.length()];
                for (int j = 0; j < imagesArray.length(); j++)
                    images[j] = new Accessory.ImageUrl(imagesArray.getJSONObject(j).optString("original_url").replace(baseUrl, ""),
                                                       imagesArray.getJSONObject(j).optString("thumbnail_url").replace(baseUrl, ""),
                                                             imagesArray.getJSONObject(j).optString("comment"));
            }

            // An element without a make object gets no make.
            JSONObject mo = ao.optJSONObject("make");
            AccessoriesTypesActivity.Make m = mo == null ? null : new AccessoriesTypesActivity.Make(mo.optLong("id"), 0, mo.optString("name"));

            // min_price defaults to 0 when missing, while a missing max_price becomes NaN, the
            // default of optDouble without a fallback.
            am[i] = new AccessoryModel(ao.optLong("category_id"), ao.optLong("id"), ao.optInt("rating"),
                    ao.optInt("accessories_count"), ao.optInt("offers_count"), ao.optString("title"),
                    ao.optString("model_name"), ao.optString("article"), ao.optString("short_description"),
                    ao.optString("url"), images, m, (float)ao.optDouble("min_price", 0f),
                    (float)ao.optDouble("max_price"));
        }
        return am;
    }
}
