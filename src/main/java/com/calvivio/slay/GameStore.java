package com.calvivio.slay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calvivio.slay.Game.Game;
import com.calvivio.slay.save.GameState;
import com.calvivio.slay.state.GameSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads and writes game states, island states and thumbnails through the helper's database; the
 * helper's open() must have been called first.
 */
public class GameStore
{
	SlayDatabaseHelper helper;
	
	public GameStore(Context context, SlayDatabaseHelper helper)
	{
		this.helper = helper;
	}
	
	/**
	 * Updates the row whose ISLAND_INDEX equals state.getSeed(), or inserts one if none exists.
	 * Returns the updated row count, or the new row id (-1 if the insert fails).
	 */
	public long saveGame(String tableName, GameState state)
	{
		ContentValues cv = new ContentValues();
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(byteArrayOutputStream);
		state.writeTo(out);
		
		cv.put("ISLAND_INDEX", state.getSeed());
		cv.put("GAME_DAY", state.getRound());
		cv.put("GAME_DATA", byteArrayOutputStream.toByteArray());

		
		String where = "SELECT * FROM GAME_STATE WHERE ISLAND_INDEX = '" + state.getSeed() + "'";

		
		Cursor c = helper.getDatabase().rawQuery(where, null);
		String columnWhere = "ISLAND_INDEX=" + state.getSeed();
		
		boolean exists = c.moveToFirst();

		c.close();

		if (exists)
		{
			return helper.getDatabase().update(tableName, cv, columnWhere, null);	
		}
		else
			return helper.getDatabase().insert(tableName, null, cv);
	}
	
	/**
	 * Keyed by islandState.getSeed() in ISLAND_INDEX: an existing row is updated, otherwise
	 * a new one is inserted. A null state has no index and saves nothing: -1, as a failed insert.
	 */
	public long saveIslandState(String tableName, GameSettings islandState)
	{
		ContentValues cv = new ContentValues();

		
		byte[] bytes = null;
		
		if (islandState != null)
		{
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteArrayOutputStream);
			islandState.writeTo(out);
			bytes = byteArrayOutputStream.toByteArray();
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		else
			return -1;
		
		cv.put("ISLAND_INDEX", islandState.getSeed());
		cv.put("ISLAND_BYTES", bytes);
		
		String where = "SELECT * FROM ISLAND_STATE WHERE ISLAND_INDEX = '" + islandState.getSeed() + "'";
		Cursor c = helper.getDatabase().rawQuery(where, null);
		boolean exists = c.moveToFirst();
		c.close();
		
		if (exists)
		{
			return helper.getDatabase().update(tableName, cv, "ISLAND_INDEX=" + islandState.getSeed(), null);
		}
		else
			return helper.getDatabase().insert(tableName, null, cv);
	}
	
	/**
	 * Returns null when no row matches or its bytes do not read back. Reads columns by position: 0
	 * and 1 as ints, 2 as the state bytes.
	 */
	public Game loadGame(String tableName, int gameIndex)
	{
		String where = "SELECT * FROM GAME_STATE WHERE ISLAND_INDEX = '" + gameIndex + "'";

		Game result = null;
		Cursor c = helper.getDatabase().rawQuery(where, null);
		
		

		if (c.moveToFirst())
		{
			int seed = c.getInt(0);
			int round = c.getInt(1);
		    byte[] bytes = c.getBlob(2);        
		    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
	        DataInputStream in = new DataInputStream(bais);	     

			result = new GameState().restore(seed, round, in); 
			if (result != null) {
				result.setRound(round);
				result.setSeed(seed);
			}

		}
		c.close();

		return result;
		
	}
	
	/**
	 * Keyed by each state's getSeed(), so when two rows share a key the one read last wins.
	 * The bytes come from column 1.
	 */
	public HashMap<Integer,  GameSettings> loadIslandStates()
	{
		 Cursor c = helper.getDatabase().rawQuery("SELECT * FROM ISLAND_STATE", null);
		 HashMap<Integer, GameSettings> islandStates = new HashMap<Integer, GameSettings>();
		 if (c.moveToFirst()) {
	    	 do {		              
	    		 byte[] bytes = c.getBlob(1);        
	    		 ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    	         DataInputStream in = new DataInputStream(bais);	     
	    	     
    	         GameSettings islandState = new GameSettings();
    	         islandState.readFrom(in);    	         
    	         islandStates.put(islandState.getSeed(), islandState);

    	         
    	         try {
    				in.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
	    	     
	    	     
	    	 } while(c.moveToNext());
	     }
		 c.close();

		return islandStates;
	}
	
	/**
	 * Only rows whose column-0 index is in indexes are kept. A null blob, or bytes that do not
	 * decode, map to a null bitmap.
	 */
	public HashMap<Integer, Bitmap> loadThumbnails(ArrayList<Integer> indexes)
	{
		 Cursor c = helper.getDatabase().rawQuery("SELECT * FROM THUMBNAIL_STATE", null);

		 HashMap<Integer, Bitmap> thumbnails = new HashMap<Integer, Bitmap>();
		 if (c.moveToFirst()) {
	    	 do {

	    		int index = c.getInt(0);
	    		if (indexes.contains(index))
	    		{
		    		byte[] bytes = c.getBlob(1);
		    		Bitmap bitmap = null;
		    		if (bytes != null)
		    		{
		    			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);		 
		    			bitmap = BitmapFactory.decodeStream(bais);
	    	         
		    		}
		    		thumbnails.put(index, bitmap);
	    		}


	    	 } while(c.moveToNext());
	     }		 
		 c.close();

		return thumbnails;
	}
	
	public boolean saveThumbnail(String tableName, long seed, Bitmap bitmap)
	{
		ContentValues cv = new ContentValues();
		byte[] bytes = null;

		if (bitmap != null)
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument 0 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
			bytes = stream.toByteArray();
		}
		
		cv.put("BITMAP_BYES", bytes);
		// Only updates: returns false when no row has this index, and never inserts. A null bitmap
		// stores null bytes.
		return (helper.getDatabase().update(tableName, cv, "ISLAND_INDEX=" + seed, null) > 0);

	}
	

}
