package database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Database opening/closing class. It counts how many times openDatabase is
 * called and closes the database when every openDatabase call has been
 * matched by a closeDatabase call.
 * 
 */
public class DatabaseManager
{
	/**
	 * Incremented by openDatabase and decremented by closeDatabase. The
	 * database is opened when the count becomes 1 and closed when it drops
	 * back to 0.
	 */
	private AtomicInteger openCount = new AtomicInteger();

	/**
	 * Instance of DatabaseManager for single access to database.
	 */
	private static DatabaseManager instance = null;

	private static SQLiteOpenHelper helper;

	private SQLiteDatabase database;

	public static synchronized DatabaseManager getInstance() 
	{
		if (null == instance) 
		{
			// initializeInstance must run before any database call.
			throw new IllegalStateException(DatabaseManager.class.getSimpleName() + " is not initialized, call initializeInstance(..) method first.");
		}

		return instance;
	}

	public static synchronized void initializeInstance(SQLiteOpenHelper h) 
	{
		// Later calls are ignored, so the first helper passed in stays in use.
		if (instance == null) 
		{
			instance = new DatabaseManager();
			helper = h;
		}
	}

	public synchronized SQLiteDatabase openDatabase() 
	{
		// Only the first opener gets a fresh connection. Nested callers share it until the count
		// drops back to zero.
		if (openCount.incrementAndGet() == 1) 
		{
			database = helper.getWritableDatabase();
		}

		return database;
	}

	public synchronized void closeDatabase() 
	{
		// Each close must match an earlier open. An extra close drives the count below zero, and
		// later opens then never reopen the database.
		if (openCount.decrementAndGet() == 0) 
		{
			database.close();
		}
	}
}
