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
import com.syronia.client.exceptions.SyroniaException;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a list of cars, with their parts, activities and mileage, to the database.
 */
public class SaveCars {
	
	/**
	 * mileage and activities are indexed in step with mycars, so entry i belongs to the i-th car.
	 * Shorter lists, or any write failure, end in SyroniaException. Rows written for earlier
	 * cars are not undone here.
	 */
	public static List<Car> save(List<Car> mycars, User u, SyroniaManager manager, ArrayList<Mileage> mileage, ArrayList<ArrayList<ServiceActivity>> activities) throws SyroniaException {
		List<Car> savedCars = new ArrayList<Car>();
		try {
			SyroniaDatabaseHelper dbHelper = manager.getHelper();
			int i = 0;
				for (Car car: mycars) {
					Tyres        tyres        = car.getTyres();
					Rims         rims         = car.getRims();
					Maintenance  maintenance  = car.getMaintenance();
					Version      version      = car.getVersion();
					Transmission transmission = version.getTransmission();
					Engine       engine		  = version.getEngine();
					
					// Создаём элементы машины(и закидываем в базу)
					dbHelper.getRunTimeRimsDao().createIfNotExists(rims);
					
					dbHelper.getRunTimeTyresDao().createIfNotExists(tyres);
					
					dbHelper.getRunTimeMaintenanceDao().createIfNotExists(maintenance);
					
					// Every activity for this car is tied to the maintenance row written just
					// above.
					for (ServiceActivity s: activities.get(i)) {
						s.setMaintenance(maintenance);
						dbHelper.getRunTimeServiceActivityDao().createIfNotExists(s);
					}
							
					dbHelper.getRunTimeTransmissionDao().createIfNotExists(transmission);
		
					dbHelper.getRunTimeEngineDao().createIfNotExists(engine);
					
					// Обновляем версию
					version.setEngine(engine);
		
					version.setTransmission(transmission);

					dbHelper.getRunTimeVersionDao().createIfNotExists(version);
					
					// Добавляем марку, затем создаём или обновляем машину
					dbHelper.getRunTimeMakeDao().createIfNotExists(car.getMake());
					
					// A new Car is built from the input, named after its version. The returned
					// list holds these new objects, not the inputs.
					Car saveMyCar = new Car(car.getId(), version.getName(), u, version, 
									   car.getVin(), car.getRegistrationNumber(), car.getStringDate(), car.getMileageUnit(), maintenance, rims, tyres,
									   car.getDetails(), car.getMake());
					saveMyCar.setExpencesStatistics(car.tillDate, car.sumMileage, car.expencesPerMileage,
							car.currency, car.sinceDate, car.expencesPerDay, car.period,
							car.sumExpence);
					// Inserts or updates by the car id.
					dbHelper.getRunTimeCarDao().createOrUpdate(saveMyCar);
					
					// Mileage is tied to the saved car only after that car is written.
					mileage.get(i).setCar(saveMyCar);
					dbHelper.getRunTimeMileageDao().createIfNotExists(mileage.get(i));
				
					// Обновляем информацию в листе
					savedCars.add(saveMyCar);
					
					i++;
				}
				
				return savedCars;
			
		} catch (Exception e) {
			e.printStackTrace();
			// The original exception is only printed; callers get a bare SyroniaException.
			throw new SyroniaException();
		}
	}
	
}
