/*
 * Exercises CallBlockerDatabase and DatabaseManager directly, with no activity or service. Each
 * test starts from PhoneProvider.install, which rebuilds the database and hands DatabaseManager a
 * fresh helper, so no rows carry over between tests. The tests pin down number matching, the
 * whitelist rule against PhoneProvider's contacts, the version check that replaces the file, the
 * shared connection's open count, deleting log rows and executeRawQuery's two-cursor result.
 */
package com.calnera.callblocker;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import database.CallBlockerDatabase;
import database.DatabaseManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the lists and the blocking rest on: matching, whitelisting, the bundled copy, the
 * shared connection and the deletes.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private Application app;
    private CallBlockerDatabase db;

    @Before
    public void setUp() throws Exception {
        db = PhoneProvider.install();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void numbersMatchOnTheirLastEightDigits() {
        // After non-digits are dropped, +44 20 7946 0958 and 020 7946 0958 share the tail
        // 79460958, so they match; changing the last digit breaks the match, and a row in one
        // table is not found in the other.
        db.insertContact("+44 20 7946 0958", "Ann", "blacklist");
        db.insertContact("112", "Short", "blacklist");
        assertTrue(db.isNumberInTable("020 7946 0958", "blacklist"));
        assertFalse(db.isNumberInTable("020 7946 0959", "blacklist"));
        // 1-1-2 becomes 112 and matches the stored 112, but 9112 does not, so a number shorter
        // than eight digits must match whole rather than as a tail.
        assertTrue(db.isNumberInTable("1-1-2", "blacklist"));
        assertFalse(db.isNumberInTable("9112", "blacklist"));
        assertFalse(db.isNumberInTable("020 7946 0958", "whitelist"));
        // Deleting uses the same tail match, so the differently written 0044 (20) 7946-0958
        // removes the row and returns true.
        assertTrue(db.deleteBlacklistNumber("0044 (20) 7946-0958", "blacklist"));
        assertFalse(db.isNumberInTable("020 7946 0958", "blacklist"));
    }

    @Test
    public void whitelistingNeedsBothTheTableAndTheContacts() {
        // Whitelisting needs both a whitelist row and a contact with that number: Ann has both, Cy
        // has only the row, Bob has only the contact, and the empty number has neither.
        PhoneProvider.contact(1, "Ann", "5550100", null);
        PhoneProvider.contact(2, "Bob", "5550199", null);
        db.insertContact("5550100", "Ann", "whitelist");
        db.insertContact("5550142", "Cy", "whitelist");
        assertTrue(db.isWhitelisted(app, "5550100"));
        assertFalse(db.isWhitelisted(app, "5550142"));
        assertFalse(db.isWhitelisted(app, "5550199"));
        assertFalse(db.isWhitelisted(app, ""));
    }

    @Test
    public void aCopyOfAnotherVersionIsReplacedFromTheAssets() {
        db.insertContact("5550100", "Ann", "blacklist");
        // A second constructor call while the stored version is current leaves existing rows in
        // place.
        new CallBlockerDatabase(app);
        assertEquals(1, db.getBlacklistEntries(app, "blacklist").size());

        // With the stored version set to 1, the next constructor copies the bundled database over
        // the file, so Ann is gone and the stored version becomes 2; the older db object reads the
        // replaced table.
        new Prefs(app).setDatabaseVersion(1);
        new CallBlockerDatabase(app);
        assertEquals(0, db.getBlacklistEntries(app, "blacklist").size());
        assertEquals(2, new Prefs(app).getDatabaseVersion());
    }

    @Test
    public void theSharedConnectionClosesAfterTheLastClose() {
        // Each open returns the same connection and adds one to a count, and each close removes
        // one; only the close that matches the last open shuts it, and a later open gives a usable
        // connection again.
        SQLiteDatabase first = DatabaseManager.getInstance().openDatabase();
        assertTrue(first == DatabaseManager.getInstance().openDatabase());
        DatabaseManager.getInstance().closeDatabase();
        assertTrue(first.isOpen());
        DatabaseManager.getInstance().closeDatabase();
        assertFalse(first.isOpen());
        assertTrue(DatabaseManager.getInstance().openDatabase().isOpen());
    }

    @Test
    public void aLogRowIsDeletedByItsIdAndNumber() {
        // insertCallLog returns the new row id, cast here to the int that deleteCallLog and getId
        // use.
        int first = (int) db.insertCallLog("5550100", "Ann");
        int second = (int) db.insertCallLog("5550100", "Ann");
        // The right id with the wrong number deletes nothing and returns false, so both must
        // match.
        assertFalse(db.deleteCallLog(first, "5550199"));
        assertTrue(db.deleteCallLog(first, "5550100"));
        // After the first row is deleted, the only row left is the second insert.
        assertEquals(second, db.getCallLogs(app).get(0).getId());
        assertEquals(1, db.getCallLogs(app).size());
    }

    @Test
    public void rawQueriesReportEmptyResultsAndErrors() {
        // Index 0 holds the result rows and is null when there are none; index 1 is a one-column
        // status cursor reading Success. A missing table also gives null at index 0, with the
        // SQLite error text as the status.
        List<Cursor> empty = db.executeRawQuery("select * from logs");
        assertNull(empty.get(0));
        empty.get(1).moveToFirst();
        assertEquals("Success", empty.get(1).getString(0));

        List<Cursor> failed = db.executeRawQuery("select * from nowhere");
        assertNull(failed.get(0));
        failed.get(1).moveToFirst();
        assertTrue(failed.get(1).getString(0).contains("no such table"));
    }
}
