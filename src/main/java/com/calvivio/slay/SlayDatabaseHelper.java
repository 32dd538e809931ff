/*
 * Opens the game's SQLite database, seeding it on first run from a bundled asset with the same
 * name. prepare() checks whether the file already exists under DatabasePaths.databasePath. If it
 * does not, prepare() creates the database and then overwrites it with a copy of the asset. open()
 * then obtains one writable handle, which getDatabase returns and close closes. The create
 * statements run only when the helper itself creates a database, write-ahead logging is turned off
 * on every open, and upgrades do nothing.
 */
package com.calvivio.slay;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvivio.slay.state.DatabasePaths;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SlayDatabaseHelper extends SQLiteOpenHelper
{
	
	
	private String[] createStatements;
	private SQLiteDatabase database;
	Context context;

	  public SlayDatabaseHelper(Context context, String name,
	  		SQLiteDatabase.CursorFactory factory, int version,
	  		String[] createSchema) {
		  super(context, name, factory, version);
		  this.createStatements = createSchema;
		  this.context = context;
	  }

		/**
		 * Any failure to open the file read-only counts as the database not existing.
		 */
		private boolean databaseExists()	        {	    	    	
	    	SQLiteDatabase checkDB = null;
	    	try{
	        String myPath = DatabasePaths.databasePath + "SlayPersistance";
	        checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
	    	} catch(Exception e) {
	    		return false;
	    	}
	        if(checkDB != null)
	            checkDB.close();
	    	return checkDB != null;
	}
	    private void copyDatabaseFromAssets() throws IOException
	    {
	    	InputStream assetStream = context.getAssets().open("SlayPersistance");
	        String outFileName = DatabasePaths.databasePath + "SlayPersistance";
	        OutputStream fileStream = new FileOutputStream(outFileName);
	        byte[] buffer = new byte[1024];
	        int length;
	        
	        // read returns -1 at end of stream, which ends the loop.
	        while ((length = assetStream.read(buffer))>0){
	        	fileStream.write(buffer, 0, length);
	        }
	        	fileStream.flush();
	        	fileStream.close();
	        	assetStream.close();
	    }
	   
	    /**
	     * Must run before getDatabase is used, since the handle stays null until this call.
	     */
	    public void open() {
	    	this.database = this.getWritableDatabase();
	    }
	    
	    public SQLiteDatabase getDatabase() {
	    	return this.database;
	    }
	    
	    public void prepare() {
	    	
	    	if (!databaseExists())
			{
				// Creates the database, running onCreate, so the file path exists before the asset
				// copy replaces its contents.
				this.getReadableDatabase();
				try
				{
					copyDatabaseFromAssets();
				}
				catch(Exception e)
				{
					// Any copy failure is turned into an Error and is not recovered.
					throw new Error("Error copying database");
				}    		  
			}
	    }
	    
	    @Override
	    public synchronized void close() {
	    	// open() must have run first; database is null until then.
	    	this.database.close();
	    }
	    
	  @Override
	  public void onCreate(SQLiteDatabase db) {

		  if (createStatements != null)
			for (int i = 0; i < this.createStatements.length; i++)
			{
		    	db.execSQL(this.createStatements[i]);
			}
	  }
	  
	  @Override
	  public void onOpen(SQLiteDatabase db) {
	    
		  super.onOpen(db);
	    
		  // Runs on every open, so the database is always used without write-ahead logging.
		  db.disableWriteAheadLogging();
	  }

	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion,
	      int newVersion) {
	  }
}
