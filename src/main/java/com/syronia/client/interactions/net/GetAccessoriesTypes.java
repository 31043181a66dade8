/*
 * Fetches accessory groups from the API twice, once for the car index stored in shared preferences
 * and once with -1, and turns each JSON reply into an array of AccGroup whose makes are sorted.
 * The car index is read once, in the constructor, so a later change to the preference does not
 * affect an existing instance. Both arrays reach GetAccessoriesTypesResult together. A failure in
 * either request nulls both and sets either the authentication flag or an error message.
 */
package com.syronia.client.interactions.net;

import android.content.Context;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.activities.AccessoriesTypesActivity.AccGroup;
import com.syronia.client.activities.AccessoriesTypesActivity.Make;
import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAccessoriesTypes extends BaseNetInteraction
		implements ISyroniaInteraction {
	
	private final int carIndex;
	
	public GetAccessoriesTypes() {
		// Reads CAR_INDEX from the private "Global" preferences and defaults to 1 when it is
		// absent. SyroniaManager must already hold a context when this object is constructed.
		carIndex = SyroniaManager
				.getInstance()
				.getContext()
				.getSharedPreferences("Global", Context.MODE_PRIVATE)
				.getInt("CAR_INDEX", 1);
	}

	@Override
	public ISyroniaInteractionResult run(SyroniaManager manager)
			throws SyroniaSessionExpiredException {
		boolean isAuthenticationRequired = false;
		String error = null;
		JSONArray jAccArray;
		AccGroup accessoriesRet[];
		AccGroup accessoriesAllRet[];
		
		try {
			String jString = manager.getAPI().getAccessoriesTypes(carIndex,
					getSessionId());
			jAccArray = new JSONArray(jString);
			// The array is sized to the group count so that fillAccessoryTypesArray can write
			// index i for each JSON element.
			accessoriesRet = new AccGroup[jAccArray.length()];
			fillAccessoryTypesArray(jAccArray, accessoriesRet);
			
			// The second request passes -1 in place of the stored index, and its groups become
			// accessoriesAllGroups.
			jString = manager.getAPI().getAccessoriesTypes(-1,
					getSessionId());
			jAccArray = new JSONArray(jString);
			accessoriesAllRet = new AccGroup[jAccArray.length()];
			fillAccessoryTypesArray(jAccArray, accessoriesAllRet);
		} catch (SyroniaAuthenticationRequiredException e) {
			isAuthenticationRequired = true;
			// Both arrays are nulled even if the first request succeeded, so a caller never
			// receives one list without the other.
			accessoriesRet = null;
			accessoriesAllRet = null;
		} catch (SyroniaException e) {
			error = e.getLocalizedMessage();
			accessoriesRet = null;
			accessoriesAllRet = null;
		} catch (JSONException e) {
			error = SyroniaException.getError(e);
			accessoriesRet = null;
			accessoriesAllRet = null;
		}
		
		return new GetAccessoriesTypesResult(accessoriesRet, accessoriesAllRet,
				error, isAuthenticationRequired);
	}

	private static void fillAccessoryTypesArray(final JSONArray jArray,
			final AccGroup arrayToFill[])
			throws SyroniaException, JSONException {
		
		// For each group, all its makes are built and sorted before the AccGroup is created.
		// getJSONObject, getJSONArray, getInt and getString throw JSONException on a missing or
		// mistyped key, which aborts the whole fill. The group's optInt and optString calls
		// instead fall back to 0 and an empty string.
		for (int i = 0; i < jArray.length(); i++) {
			JSONObject jGroup = jArray.getJSONObject(i);
			JSONArray jMakes = jGroup.getJSONArray("makes");
			Make makes[] = new Make[jMakes.length()];
			
			for (int j = 0; j < jMakes.length(); j++) {
				JSONObject jMake = jMakes.getJSONObject(j);
				makes[j] = new Make(jMake.getInt("id"),
						jMake.getInt("accessories_count"),
						jMake.getString("name"));
			}
			
			// This uses the natural ordering of Make, so Make must be Comparable for arrays with
			// two or more entries.
			Arrays.sort(makes);
			
			arrayToFill[i] = new AccGroup(jGroup.getInt("id"),
					jGroup.optInt("parent_id"),
					jGroup.optInt("models_count"),
					jGroup.optString("title"),
					makes);
		}
	}
	
	@Override
	public boolean isInterruptable() {
		return true;
	}
}
