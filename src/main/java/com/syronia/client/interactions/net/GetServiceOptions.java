/*
 * Loads the service categories with the items listed under each one and stores both in the local
 * database; the result carries only an error message. Parsing fills categories and itemList in
 * step, so index n of itemList holds the items of category n, or null when that category has no
 * objects array. Storing walks the categories and writes each category before its items.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.SyroniaManager;
import com.syronia.client.IGuideLoadingResult;
import com.syronia.client.ILoadingInteraction;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.client.db.objects.Category;
import com.syronia.client.db.objects.Item;
import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetServiceOptions extends BaseNetInteraction implements ILoadingInteraction {
    @Override
    public IGuideLoadingResult run(SyroniaManager mgr)
            throws SyroniaSessionExpiredException {
        String error = null;
        try {

            String jString = mgr.getAPI().getServiceOptions(getSessionId());
            JSONArray a = new JSONArray(jString);
            List<ArrayList<Item>> itemList = new ArrayList<ArrayList<Item>>();
            ArrayList<Item> items;
            List<Category> categories = null;
            if (a != null) {
                categories = new ArrayList<Category>();
                for (int i = 0; i < a.length(); i++) {
                    JSONObject s = a.optJSONObject(i);
                    // A missing category name becomes an empty string and a missing id becomes 0.
                    String name = s.optString("category");
                    int catId = s.optInt("category_id");
                    // One Category object is shared by every item parsed under it.
                    Category cat = new Category(name, catId);
                    JSONArray jArray = s.optJSONArray("objects");
                    if (jArray != null) {
                        items = new ArrayList<Item>();
                        JSONObject jo;
                        String title;
                        int id;
                        int categoryId;
                        Item item;

                        for (int j = 0; j < jArray.length(); j++) {
                            jo = jArray.optJSONObject(j);
                            title = jo.optString("title");
                            id = jo.optInt("id");
                            // The item's category id is read from the item itself, not taken from
                            // the enclosing category.
                            categoryId = jo.optInt("category_id");
                            item = new Item(categoryId, id, title, cat);
                            items.add(item);
                        }
                    } else {
                        items = null;
                    }
                    // Added even when null, so that the indexes of itemList and categories stay
                    // aligned for the storing loop.
                    itemList.add(items);
                    categories.add(cat);
                }

            }

            // Nothing is stored when the array is empty.
            if ((categories != null) && (categories.size() != 0)) {

                SyroniaDatabaseHelper dbHelper = mgr.getHelper();
                int index = 0;
                for (Category cat : categories) {
                    dbHelper.getRunTimeCategoryDao().createOrUpdate(cat);
                    // categories without "objects" have no item list
                    if (itemList.get(index) != null) {
                        for (Item i : itemList.get(index)) {
                            dbHelper.getRunTimeItemDao().createOrUpdate(i);
                        }
                    }
                    index++;
                }
            }

        } catch (SyroniaAuthenticationRequiredException e) {
            // ignored, no error is reported
        } catch (SyroniaException e) {
            // A failure while fetching or reading the response happens before storing starts, so
            // in that case nothing is stored.
            error = e.getMessage();
        } catch (JSONException e) {
            error = e.getMessage();
        }
        return new GetGuideResult(error);
    }

}
