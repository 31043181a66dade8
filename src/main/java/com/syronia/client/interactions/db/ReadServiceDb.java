package com.syronia.client.interactions.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.R;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.client.db.objects.Car;
import com.syronia.client.db.objects.City;
import com.syronia.client.db.objects.Service;
import com.syronia.client.db.objects.User;
import com.syronia.client.interactions.net.GetServicesResult;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the service list for the selected car from the local database. Prefs and the city filter
 * narrow the query, then checked service ids and the car make narrow it again in memory.
 */
public class ReadServiceDb implements ISyroniaInteraction {

	/**
	 * Resolved once, when the class loads, through the SyroniaManager singleton, so that
	 * manager must already hold a context.
	 */
	private static final String 	INTERNAL_ERROR = SyroniaManager.getInstance().getContext().getString(R.string.internal_error); 
	public static final int[]		MOTtest = new int[]{1,2};

	// Настройки фильтра
	private final boolean		    isShowMyServices;
	private final boolean			isShowCommonServices;
	private final boolean			isShowMakesServices;
	private final boolean			isShowSpecServices;
	// Строка с чекнутыми итемами
	private final String			checkedItems;
	// Машина для отображения
	private final int				carId;
	
	/**
	 * Filter settings are read once, here. Later pref changes need a new instance. Every flag
	 * defaults to true, and the car index defaults to 1.
	 */
	public ReadServiceDb(Context c) {
		SharedPreferences sp = c.getSharedPreferences("FILTER_PREFS", Context.MODE_PRIVATE);
		isShowMyServices = sp.getBoolean("SHOW_ONLY_MY_SERVICES", true);
		isShowCommonServices = sp.getBoolean("COMMON_SERVICES", true);
		isShowMakesServices = sp.getBoolean("MAKES_SERVICES", true);
		isShowSpecServices = sp.getBoolean("SPEC_SERVICES", true);
		checkedItems = sp.getString("CHECKED_ITEMS", null);
		carId = c.getSharedPreferences("Global", Context.MODE_PRIVATE).getInt("CAR_INDEX", 1);
	}
	
	@Override
	public ISyroniaInteractionResult run(SyroniaManager manager) {
		String err = null;
		SyroniaDatabaseHelper dbHelper = manager.getHelper();
		List<User> ul = dbHelper.getRunTimeUserDao().queryForAll();
		// With no user row, the result has an error and no list or city.
		if (ul == null || ul.size() < 1)
			return new GetServicesResult(INTERNAL_ERROR, null, null);
		
		// Вынем пользователя
		User u = ul.get(0);
		
		// По сохранённой инфе вытаскиваем регион и машину для дальнейшей работы
		int cityId = u.getCityId();
		// ORMLite queryForId returns null when no row matches. The city is used below in every
		// path, and the car whenever a service lists makes, isShowMyServices is set and a car
		// matches the index; with no such car the make filter is skipped, as for all cars.
		City city = dbHelper.getRunTimeCityDao().queryForId(cityId);
		Car car = dbHelper.getRunTimeCarDao().queryForId(carId);
		
		// Получаем чекнутые итемы
		int[] selected = getSavedOptions(checkedItems);

		// Лист с отфильтрованными сервисами
		List<Service> services = new ArrayList<Service>();
		
		// Формируем запрос и сортировку
		QueryBuilder<Service, Integer> qb = dbHelper.getRunTimeServiceDao().queryBuilder();
		// false means descending, so the highest rated services come first.
		qb.orderBy("RATING",false);
		Where<Service, Integer> w = null;
		
		if (isShowMakesServices) {
			try {
				w = qb.where().eq("HAS_SPECIFIC_MAKES", true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		};
		
		if (isShowSpecServices) {
			try {
				if (w != null) { 
					// Makes and specific-services groups are joined with OR, so each enabled group
					// widens the set.
					w.or(w, w.eq("HAS_SPECIFIC_SERVICES", true));
				} else {
					w = qb.where().eq("HAS_SPECIFIC_SERVICES", true);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		};

		if (isShowCommonServices) {
			try {
				if (w != null) { 
					// Common services are those with neither specific flag set.
					w.or(w, w.and(w.eq("HAS_SPECIFIC_SERVICES", false), w.eq("HAS_SPECIFIC_MAKES", false)));
				} else {
					w = qb.where().eq("HAS_SPECIFIC_SERVICES", false);
					w = w.and(w, w.eq("HAS_SPECIFIC_MAKES", false));
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		};
		
		// Фильтруем по городу
		if (w != null) {
			try {
				// The city condition is ANDed onto whatever group filter was built, so no enabled
				// group can escape it.
				w = w.and(w, w.eq("city_id", city.id));
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			try {
				// With no group enabled, only the city limits the result.
				w = qb.where().eq("city_id", city.id);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		};
		
		// Применяем условия
		if (w != null) {
			qb.setWhere(w);
		}; 
		
		// Получаем лист фильтрованных сервисов
		List<Service> sList = null;
		// A failed query gives an empty list while err stays null, so the caller sees no services
		// and no error.
		try {
			sList = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
			sList = new ArrayList<Service>();
		};
		
		// Each entry in s.makes equal to the car's make adds the service again. A make listed
		// twice adds the service twice.
		for (Service s: sList) {
			boolean hasConfig = false;
			
			// Если с маркой работаем
			if ((s.makes != null) &&
				(s.makes.length != 0) &&
				(isShowMyServices) && (car != null)) {
				// Проверяем попадает ли сервис под все условия
				for (String t: s.makes) {
					if (t.equals(car.getMakeName())) {
						// В итемах что-то выбрано
						if ((selected != null) && (selected.length != 0)) {
							if ((s.availableServiceIds != null) &&
								(s.availableServiceIds.length != 0)) {
								// Stops at the first shared id, so one make match adds the service
								// at most once.
								exitfor:
								for (int i: selected) {
									for (int j: s.availableServiceIds) {
										if (i == j) {
											services.add(s);	
											break exitfor;
										}
									}
								}
							} else {
								// Значит у данного сервиса всё равно нет конфигов
								services.add(s);	
							}
						} else {
							// У нас ничего не чекнуто, следовательно покажем теперь всё
							services.add(s);	
						};
					}	// End if make
				}	// End for s.makes		
			} else {
				if ((selected != null) && (selected.length != 0)) {
					// Значит серверы всё равно есть, сервис не совсем общий
					if ((s.availableServiceIds != null) &&
						(s.availableServiceIds.length != 0)) {
					exitfor:
						for (int i: selected) {
							for (int j: s.availableServiceIds) {
								if (i == j) {
									services.add(s);	
									hasConfig = true;
									break exitfor;
								}
							}
						}
					} else {
						// Значит у данного сервиса всё равно нет конфигов
						services.add(s);	
					}
					// Продолжаем цикл корректно
					if (hasConfig) {
						hasConfig = false;
						continue;
					}
				} else {
					// Ничего не выбрано, следовательно вываливаем всё
					services.add(s);	
				};
			} // Конец No Make
		}	// Конец цикла по Services

		return new GetServicesResult(err, services, city);
	} // End function

	/**
	 * Parses text such as "[3, x, 7]" into {3, 7}. Brackets are stripped and entries that are not
	 * integers are dropped. Null or the text "null" gives null. No parsable entry gives an empty
	 * array, and run treats that like null.
	 */
	public static int[] getSavedOptions(String options) {
		int[] parsedOptions = null;

		if ((options == null) || (options.equals("null"))) return parsedOptions;

		List<Integer> list = new ArrayList<Integer>();
		for (String s : options.split(",")) {
			try {
				int i = Integer.parseInt(s.replace("[", "").replace("]", "")
						.trim());
				list.add(i);
			} catch (NumberFormatException e) {
				continue;
			}
		}

		Integer[] integerOptions = new Integer[list.size()];
		integerOptions = list.toArray(integerOptions);

		parsedOptions = new int[integerOptions.length];

		int counter = 0;
		for (int i : integerOptions) {
			parsedOptions[counter] = i;
			counter++;
		}
		return parsedOptions;
	}
	
	@Override
	public boolean isInterruptable() {
		return false;
	}
}
