package com.syronia.client.interactions.db;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.db.SyroniaDatabaseHelper;

/**
 * Waits for the waiter, then runs the helper's onUpgrade with no database and DATABASE_VERSION as
 * both the old and the new version.
 */
public class RefreshDb implements ISyroniaInteraction {
	
	private final SyroniaManager.Waiter waiter;
	
	public RefreshDb(SyroniaManager.Waiter waiter) { this.waiter = waiter;};
	
	@Override
	public ISyroniaInteractionResult run(SyroniaManager manager) {
		// Ждём, пока ожидающий не отметит завершение
		while(!waiter.done) {};
		// Until waiter.done is true, the loop above spins on this thread without sleeping.
		SyroniaDatabaseHelper dbHelper = manager.getHelper();
	
		dbHelper.onUpgrade(null, dbHelper.getConnectionSource(), SyroniaDatabaseHelper.DATABASE_VERSION, SyroniaDatabaseHelper.DATABASE_VERSION);
		
		return new RefreshDbResult();
	}

	@Override
	public boolean isInterruptable() {
		return false;
	}
	
}
