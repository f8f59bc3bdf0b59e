/*
 * Wraps a prebuilt SQLite file shipped in the app assets. The constructor copies it into the
 * database folder when it is missing, or replaces it when the version saved in Prefs differs from
 * DATABASE_VERSION. Most reads and writes borrow the shared connection through DatabaseManager,
 * pairing each openDatabase with one closeDatabase so the manager's open count stays balanced;
 * DatabaseManager.initializeInstance must run first or getInstance throws. List numbers are stored
 * both trimmed and as ContactLookup.lastEightDigits, and isNumberInTable and deleteBlacklistNumber
 * match on that reduced phone_number column. Call records go to the logs table.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.events.ContactLookup;

import com.calnera.callblocker.AppLogger;
import com.calnera.callblocker.ThemeHelper;
import com.calnera.callblocker.Prefs;

import model.BlacklistEntry;
import model.CallLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CallBlockerDatabase extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "callsblacklistdb";
	/**
	 * Compared with the version saved in Prefs after each asset copy; raising it makes the next
	 * construction delete the existing file and copy the asset again.
	 */
	private static final int DATABASE_VERSION = 2;

	public CallBlockerDatabase(Context context) 
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Runs before any connection is opened, so later opens find the copied asset file already
		// in place.
		ensureDatabase(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{

	}

	private static void copyStream(InputStream is, OutputStream os) throws IOException
	{
		byte[] buffer = new byte[1024];
		// Reads 1024 bytes at a time until read returns -1 at end of stream (a 0 return also stops
		// the loop); both streams are closed only after the whole copy.
		for (int count = 0; (count = is.read(buffer)) > 0; os.write(buffer, 0, count));
		is.close();
		os.close();
	}
	
	/**
	 * Deletes a database copy of another version and restores the database
	 * from the assets when it is missing.
	 */
	private void ensureDatabase(Context context)
	{
		// A file left by another DATABASE_VERSION is removed; if the delete fails the file stays,
		// the copy below is skipped, and the check repeats on the next construction because the
		// stored version is unchanged.
		if (databaseExists(context, DATABASE_NAME) && DATABASE_VERSION != new Prefs(context).getDatabaseVersion())
		{
			File databaseFile = context.getDatabasePath(DATABASE_NAME);
			if (databaseFile.delete())
			{
				AppLogger.log("Previous database deleted successfully");
			}
			else
			{
				AppLogger.log("Unable to update database");
			}
		}
		
		if (!databaseExists(context, DATABASE_NAME))
		{
			copyDatabaseFromAssets(context);
		}
	}

	private static void copyDatabaseFromAssets(Context context)
	{
		try
		{
			final String databaseDir = context.getDatabasePath(DATABASE_NAME).getParent();
			final String databasePath = context.getDatabasePath(DATABASE_NAME).getPath();
			File dir = new File(databaseDir);

			if (!databaseExists(context, DATABASE_NAME))
			{
				// Creates the database folder, which may not exist yet on a fresh install, before
				// the file is written into it.
				dir.mkdirs();
				dir.createNewFile();
				copyStream(context.getAssets().open(DATABASE_NAME), new FileOutputStream(databasePath));
				// Recorded only after the copy finishes; an IOException skips this, so a partly
				// written file is seen as a version mismatch and is deleted and copied again on
				// the next construction.
				new Prefs(context).setDatabaseVersion(DATABASE_VERSION);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private static boolean databaseExists(Context context, String filename)
	{
		File dbFile = context.getDatabasePath(filename);
		
		return dbFile.exists();
	}

	/**
	 * Returns -1 without touching the database for a null or empty phone; otherwise returns the
	 * row id from SQLiteDatabase.insert, which is also -1 when the insert fails. The table
	 * argument picks the list, such as the whitelist table read by isWhitelisted.
	 */
	public long insertContact(final String phone, final String name, final String table)
	{
		long id = -1;
		if (phone != null && phone.length() > 0)
		{
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			ContentValues values = new ContentValues();
			values.put("phone_number_general", phone.trim());
			// This reduced form is the key isNumberInTable and deleteBlacklistNumber query on, so
			// numbers that reduce to the same value match the same entry.
			values.put("phone_number", ContactLookup.lastEightDigits(phone)); 
			values.put("contact_name", name);
			id = db.insert(table, null, values);

			DatabaseManager.getInstance().closeDatabase();
		}

		return id;
	}

	public ArrayList<CallLog> getCallLogs(Context context)
	{
		ArrayList<CallLog> records = new ArrayList<CallLog>();
		Cursor c = null;
		try
		{
			// Sorting the dated text gives newest first because the stored form puts the year
			// first, as the parse below requires.
			c = DatabaseManager.getInstance().openDatabase().query("logs", null, null, null, null, null, "dated DESC");
			if (c != null)
			{
				while (c.moveToNext())
				{
					int id = c.getInt(c.getColumnIndex("id"));
					String date = c.getString(c.getColumnIndex("dated"));
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// A row whose dated value does not fit the pattern throws out of the loop: the
					// toast shows the message and the rows read before it are still returned.
					Date callDate = new Date(format.parse(date).getTime());
					String phone = c.getString(c.getColumnIndex("phone_number"));
					String name = c.getString(c.getColumnIndex("contact_name"));
					records.add(new CallLog(id, callDate, phone, name));
				}
			}
		}
		catch (Exception ex)
		{
			ThemeHelper.showToast(context, ex.getMessage());
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
			// Runs whatever happened while reading, balancing the openDatabase call in the try
			// block.
			DatabaseManager.getInstance().closeDatabase();
		}

		return records;
	}
	
	/**
	 * Reads every row of the given table, highest id first; errors behave as in getCallLogs,
	 * returning the entries read so far.
	 */
	public ArrayList<BlacklistEntry> getBlacklistEntries(Context context, final String table)
	{
		ArrayList<BlacklistEntry> records = new ArrayList<BlacklistEntry>();
		Cursor c = null;
		try
		{
			c = DatabaseManager.getInstance().openDatabase().query(table, null, null, null, null, null, "id DESC");
			if (c != null)
			{
				while (c.moveToNext())
				{
					int id = c.getInt(c.getColumnIndex("id"));
					String generalPhone = c.getString(c.getColumnIndex("phone_number_general"));
					String phone  = c.getString(c.getColumnIndex("phone_number"));
					String name = c.getString(c.getColumnIndex("contact_name"));
					records.add(new BlacklistEntry(id, generalPhone, phone, name));
				}
			}
		}
		catch (Exception ex)
		{
			ThemeHelper.showToast(context, ex.getMessage());
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}

		return records;
	}

	public ArrayList<Cursor> executeRawQuery(final String query)
	{
		// Uses the helper's own connection rather than DatabaseManager, so the open count is not
		// changed and nothing here closes the database.
		SQLiteDatabase db = this.getWritableDatabase();

		String[] columns = new String[] { "mesage" };

		// Slot 0 holds the result cursor, or null (that cursor closed) when there are no rows. Slot 1
		// always holds a one-column status cursor with "Success" or the error message.
		ArrayList<Cursor> cursors = new ArrayList<Cursor>(2);

		MatrixCursor statusCursor = new MatrixCursor(columns);

		// Both slots exist up front so set(0) and set(1) never go out of range; a query with no
		// rows yields a null first slot and a status cursor holding Success.
		cursors.add(null);
		cursors.add(null);

		try
		{
			Cursor c = db.rawQuery(query, null);

			statusCursor.addRow(new Object[] { "Success" });

			cursors.set(1, statusCursor);

			if (null != c && c.getCount() > 0)
			{
				cursors.set(0, c);
				// The returned cursor is already on its first row, so a caller can read row 0
				// without moving it.
				c.moveToFirst();
			}
			else if (c != null)
			{
				c.close();
			}

			return cursors;

		}
		catch (SQLException sqlEx)
		{
			Log.d("printing exception", sqlEx.getMessage());

			statusCursor.addRow(new Object[] { "" + sqlEx.getMessage() });

			cursors.set(1, statusCursor);

			return cursors;

		}
		catch (Exception ex)

		{

			Log.d("printing exception", ex.getMessage());

			statusCursor.addRow(new Object[] { "" + ex.getMessage() });

			cursors.set(1, statusCursor);

			return cursors;

		}
	}

	public boolean deleteCallLog(final int id, final String phone)
	{
		boolean success = false;

		// Removes a row only when both the stored phone_number text and the id match; returns true
		// when at least one row was deleted.
		success = DatabaseManager.getInstance().openDatabase().delete("logs", "phone_number=? AND id=" + id, new String[] { String.valueOf(phone) }) > 0;
		DatabaseManager.getInstance().closeDatabase();

		return success;
	}
	
	public boolean deleteBlacklistNumber(String phone, String table)
	{
		boolean success = false;

		if (phone != null && phone.length() > 0)
		{
			// Reduced the same way insertContact stored it, so the delete removes every row in the
			// table whose reduced number matches.
			phone = ContactLookup.lastEightDigits(phone);

			success = DatabaseManager.getInstance().openDatabase().delete(table, "phone_number=?", new String[] { String.valueOf(phone) }) > 0;

			DatabaseManager.getInstance().closeDatabase();
		}
		
		return success;
	}

	public long insertCallLog(String phone, String name)
	{
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		ContentValues values = new ContentValues();
		// getCallLogs parses this value with the yyyy-MM-dd HH:mm:ss pattern, so the stored text
		// must follow it.
		values.put("dated", ThemeHelper.currentDateTime());
		// Stored as given, not reduced, so deleteCallLog must pass exactly this text to match.
		values.put("phone_number", phone);
		values.put("contact_name", name);

		long id = db.insert("logs", null, values);

		DatabaseManager.getInstance().closeDatabase();

		return id;
	}

	public boolean isWhitelisted(Context context, String phone)
	{
		boolean isWhitelisted = false;
		if (phone != null && phone.length() > 0)
		{
			boolean inWL = isNumberInTable(phone, "whitelist");
			boolean inContact = ThemeHelper.isContact(context, phone);
			// Both conditions are required: a whitelist entry that ThemeHelper.isContact rejects
			// gives false, as does a contact missing from the whitelist table.
			isWhitelisted = (inWL && inContact);
		}

		return isWhitelisted;
	}

	public boolean isNumberInTable(String phone, String table)
	{
		boolean isPresent = false;
		if (phone != null && phone.length() > 0)
		{
			SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
			// Distinct query on the reduced number; rows are counted by stepping through the
			// cursor, and any count above zero means present.
			Cursor cursor = database.query(true, table, null, "phone_number=?", new String[] { String.valueOf(ContactLookup.lastEightDigits(phone)) }, null, null, null, null);
			int count = 0;
			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					++count;
				}

				cursor.close();
			}

			DatabaseManager.getInstance().closeDatabase();

			isPresent = (count > 0);
		}

		return isPresent;
	}
}
