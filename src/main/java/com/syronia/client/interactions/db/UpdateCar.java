/*
 * Writes one car and its parts to the database. Rims, tyres, maintenance with its service
 * activities, transmission, engine, version and make are inserted if absent. A fresh Car is then
 * built from them and created or updated, and the mileage entry is linked to it. The steps match
 * the per-car body of SaveCars.save, but nothing here catches errors or works from index lists.
 */
package com.syronia.client.interactions.db;

import com.syronia.client.SyroniaManager;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.client.db.objects.Car;
import com.syronia.client.db.objects.Engine;
import com.syronia.client.db.objects.Maintenance;
import com.syronia.client.db.objects.Mileage;
import com.syronia.client.db.objects.Rims;
import com.syronia.client.db.objects.ServiceActivity;
import com.syronia.client.db.objects.Transmission;
import com.syronia.client.db.objects.Tyres;
import com.syronia.client.db.objects.User;
import com.syronia.client.db.objects.Version;

import java.util.ArrayList;

public class UpdateCar {
	
	public static Car update(SyroniaManager manager, User u, Car myCar, ArrayList<ServiceActivity> aList, Mileage mileage) {
		SyroniaDatabaseHelper dbHelper = manager.getHelper();
		
		Tyres        tyres        = myCar.getTyres();
		Rims         rims         = myCar.getRims();
		Maintenance  maintenance  = myCar.getMaintenance();
		Version      version      = myCar.getVersion();
		// myCar.getVersion() must not be null, or reading its transmission and engine throws a
		// NullPointerException.
		Transmission transmission = version.getTransmission();
		Engine       engine		  = version.getEngine();
		
		// Создаём элементы машины(и закидываем в базу)
		dbHelper.getRunTimeRimsDao().createIfNotExists(rims);
		
		dbHelper.getRunTimeTyresDao().createIfNotExists(tyres);
		
		dbHelper.getRunTimeMaintenanceDao().createIfNotExists(maintenance);
		
		// Each activity is pointed at the maintenance before insertion so its row stores that
		// link; aList must not be null.
		for (ServiceActivity s: aList) {
			s.setMaintenance(maintenance);
			dbHelper.getRunTimeServiceActivityDao().createIfNotExists(s);
		}
		
		dbHelper.getRunTimeTransmissionDao().createIfNotExists(transmission);

		dbHelper.getRunTimeEngineDao().createIfNotExists(engine);
		
		// Обновляем версию
		version.setEngine(engine);

		version.setTransmission(transmission);

		// The version is written after its engine and transmission, so the rows it refers to are
		// written first.
		dbHelper.getRunTimeVersionDao().createIfNotExists(version);
		
		// Добавляем марку, затем создаём или обновляем машину
		dbHelper.getRunTimeMakeDao().createIfNotExists(myCar.getMake());
		
		// The name comes from the version, not from myCar. createOrUpdate then keys on myCar's id,
		// so an existing row with that id is overwritten.
		Car car = new Car(myCar.getId(), version.getName(), u, version, myCar.getVin(), myCar.getRegistrationNumber(), myCar.getStringDate(), myCar.getMileageUnit(), maintenance, rims, tyres, myCar.getDetails(), myCar.getMake());
		car.setExpencesStatistics(myCar.tillDate, myCar.sumMileage, myCar.expencesPerMileage,
																	myCar.currency, myCar.sinceDate, myCar.expencesPerDay,
																	myCar.period, myCar.sumExpence);
		dbHelper.getRunTimeCarDao().createOrUpdate(car);
		
		// The mileage is linked to the newly built car, not to myCar.
		mileage.setCar(car);
		dbHelper.getRunTimeMileageDao().createIfNotExists(mileage);

		return car;
	};
	
}
