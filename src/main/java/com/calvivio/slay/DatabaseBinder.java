/*
 * Hands clients that bind the DatabaseService instance it was constructed with.
 */
package com.calvivio.slay;

import android.os.Binder;

public class DatabaseBinder extends Binder {
	
	DatabaseService service;


	public DatabaseBinder(DatabaseService service){
		this.service = service;
	}
	public DatabaseService getService() {
		return this.service;
	}
}
