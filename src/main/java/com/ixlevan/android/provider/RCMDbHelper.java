package com.ixlevan.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

/**
 *
 * DB helper for the per-user database.
 *
 * Wrapper around Android SQLiteDatabase and SQLiteOpenHelper
 * to take care of database creation and version management.
 *
 * The key method for upgrading the user database from a previous
 * version is onUpgrade() of the SQLiteOpenHelper.
 *
 */

final class RCMDbHelper extends SQLiteOpenHelper {

	private static final String TAG = "[RC]RCMDbHelper";

    static final int RCM_DB_VER = 119200;

	private SQLiteDatabase readableDb   = null;
	private SQLiteDatabase writableDb   = null;
	
    public RCMDbHelper(Context context, String dbfile, boolean isWritable, String key) {
            super(context, dbfile, null, RCM_DB_VER);
    }

    /**
     * Overridden method called when DB file does not exist.
     *
     * All known tables will be created; this method implies no existing
     * tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
			
		Iterator<TableSchema> i = DatabaseTables.tables.values().iterator();
		
		try {
			
			db.beginTransaction();
			while ( i.hasNext() ) {
				TableSchema schema = i.next();
				schema.createTable(db);
			}
			// the one row that the credentials' updates change, as a logout leaves it
			db.execSQL("INSERT INTO user_credentials (_id) VALUES (NULL)");
			db.setTransactionSuccessful();

		} catch (Throwable t) {
			
			Logger3.errorWithStack(TAG, "onCreate(): DB creation failed:", t);
			
			throw new RuntimeException("DB creation failed: "+t.getMessage());
			
		} finally {
			db.endTransaction();
		}
	}
    
    @Override
    public void onOpen(SQLiteDatabase db) {
    	super.onOpen(db);
    }
    
    @Override
    public synchronized void close() {
    	super.close();
    }
    
	/**
	 * The main (DB upgrade) method: removes unknown tables, creates
	 * missing ones and lets each table process its own upgrades.
	 */
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger3.info(TAG, "onUpgrade(oldVersion = "+oldVersion+", newVersion = "+newVersion+")...");
		
		// no tables at all, means empty DB: just create everything
		Collection<String> existingTables = SchemaUtils.getTableNames(db);
		
		if ( existingTables == null || existingTables.size() == 0 ) {
			ReleaseLogger.info(TAG, "onUpgrade(): no existing tables; calling onCreate()...");
			onCreate(db);
			return;
		}
		
		Set<String> newTables = DatabaseTables.tables.keySet();
		
		try {
			
			// the first (generic) thing to do is to remove all unused tables
			Set<String> removedTables = new HashSet<String>();
			for ( String tn : existingTables ) {
				if ( !newTables.contains(tn) ) {
					// unknown table
					SchemaUtils.dropTable(db, tn);
					removedTables.add(tn);
				}
			}
			
			existingTables.removeAll(removedTables);
			
			// now create the new "base" tables 
			for ( String tn : newTables ) {
				TableSchema ts = DatabaseTables.tables.get(tn);
				if ( !existingTables.contains(tn) ) {
					// this table did not exist previously - just create it
					ts.createTable(db);
					if ( "user_credentials".equals(tn) ) {
						// the one row that the credentials' updates change, as in onCreate()
						db.execSQL("INSERT INTO user_credentials (_id) VALUES (NULL)");
					}
				} 
			}
			
			// collect the tables having upgrades for versions above oldVersion,
			// so that each table is upgraded only once
			Set<String> updatingTables = new HashSet<String>();
			Set<Integer> versions = DatabaseTables.tableUpgrades.keySet();
			for ( Integer ver : versions ) {
				int v = ver.intValue();
				if ( v > oldVersion ) {
					updatingTables.addAll(DatabaseTables.tableUpgrades.get(ver)); 
				}
			}
			
			for ( String utn : updatingTables ) {
				
				if ( !newTables.contains(utn) || !existingTables.contains(utn) ) 
					continue;
				
				String tempTitle = uniqueTempName(utn, existingTables, newTables);
				TableSchema ts = DatabaseTables.tables.get(utn);
				
				ts.upgradeTable(db, oldVersion, newVersion, tempTitle);
			}

		} catch (Throwable t) {
			
			Logger3.errorWithStack(TAG, "onUpgrade(): DB upgrade failed:", t);

			throw new RuntimeException("DB upgrade failed: "+t.getMessage());
		}
	}
    
    @Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// downgrades are ignored
	}
	
	/**
	 * Generate unique temporary table name based on baseTitle,
	 * distinct from all names in others1 and others2.
	 */
	private String uniqueTempName(String baseTitle, Collection<String> others1, Set<String> others2) {
		
		String uniqueName = baseTitle+"_temp_";
		if ( !others1.contains(uniqueName) && !others2.contains(uniqueName) )
			return uniqueName;
		
		Random r = new Random();
		while ( true ) {
			uniqueName = baseTitle+"_temp_"+r.nextInt();
			
			if ( !others1.contains(uniqueName) && !others2.contains(uniqueName) ) 
				return uniqueName;
		}
	}
    
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		
		if ( readableDb == null || !readableDb.isOpen() ) {

			try {
				readableDb = super.getReadableDatabase();
			}
			catch (SQLiteException sqliteEx) {
				
				readableDb = null;
				
				Logger3.errorWithStack(TAG, "getReadableDatabase(): Error opening", sqliteEx);
				
				throw sqliteEx;
			}
		}
		
        return readableDb;
    }
	
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		
		if ( writableDb == null || !writableDb.isOpen() || writableDb.isReadOnly() ) {
			
			try {
				writableDb = super.getWritableDatabase();
			}
			catch (SQLiteException sqliteEx) {
				
				writableDb = null;
				
				Logger3.errorWithStack(TAG, "getWritableDatabase(): Error", sqliteEx);
				
				throw sqliteEx;
			}
		}
		
        return writableDb;
    }
}
