/*
 * Reads the first stored user and counts that user's cars with a count query; when exactly one car
 * exists, it also fetches that car to report its id. Everything is packed into a
 * ReadUserProfileResult, and an empty user table gives INTERNAL_ERROR with no user.
 */
package com.syronia.client.interactions.db;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.R;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.client.db.objects.Car;
import com.syronia.client.db.objects.User;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.List;

public class ReadUserProfile implements ISyroniaInteraction {

	/**
	 * Resolved when the class loads, through the SyroniaManager singleton, so that manager must
	 * already hold a context.
	 */
	private static final String INTERNAL_ERROR = SyroniaManager.getInstance().getContext().getString(R.string.internal_error); 
	
	@Override
	public ISyroniaInteractionResult run(SyroniaManager manager) {
		User		u		  = null;
		String		err	      = null;
		int 		carNumber = 0;
		// Integer.MIN_VALUE means no single car: it stays so for zero cars and for two or more.
		int 		carId	  = Integer.MIN_VALUE;
		try {
			SyroniaDatabaseHelper dBHelper = manager.getHelper();
			List<User> ul = dBHelper.getRunTimeUserDao().queryForAll();
			if (ul == null || ul.size() < 1) {
				return new ReadUserProfileResult(u, INTERNAL_ERROR, carNumber, carId);
			} else {
				
				// Достаём пользователя
				u = ul.get(0);
				
				// Считаем машины данного пользователя
				QueryBuilder<Car, Integer> qb = dBHelper.getRunTimeCarDao().queryBuilder();
				qb.where().eq("user", u);
				qb.setCountOf(true);
			
				carNumber = (int) dBHelper.getRunTimeCarDao().countOf(qb.prepare());   
				// The second query runs only with exactly one car, and get(0) reads the row the
				// count just found.
				if (carNumber == 1) {
					Car car = dBHelper.getRunTimeCarDao().queryBuilder().where().eq("user",u).query().get(0);
					carId = car.getId();
				} 
			}
		} catch (Exception e) {
			// Any failure keeps whatever u and carNumber were already set, so a result can carry a
			// user together with the error.
			err = INTERNAL_ERROR;
		}
		return new ReadUserProfileResult(u, err, carNumber, carId);
	}

	@Override
	public boolean isInterruptable() {
		return false;
	}
	
	
}
