/*
 * Holds one fixed databases directory string, ending in a slash.
 */
package com.calvivio.slay.state;

public class DatabasePaths {

	public static String databasePath = "/data/data/com.calvivio.slay/databases/";
	
}
