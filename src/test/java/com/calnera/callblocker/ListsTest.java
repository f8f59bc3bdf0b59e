/*
 * Checks how Main's tab adapters shape their rows and handle selection: duplicate rows collapse,
 * empty names fall back to the number, a tap on a log's picture selects its row, and select-all
 * and closing the action mode keep the selected count right. It reuses JobsTest's helpers to start
 * Main, pick a tab, click rows and read names.
 */
package com.calnera.callblocker;

import android.app.Application;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.adapter.ContactListAdapter;
import database.CallBlockerDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * How Main's tabs shape their rows and share the selection.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    private Application app;
    private CallBlockerDatabase db;

    @Before
    public void setUp() throws Exception {
        db = PhoneProvider.install();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void duplicateRowsShowOnceAndEmptyNamesFallBackToTheNumber() throws Exception {
        // The duplicate whitelist rows and the duplicate log rows each show once, and the row with
        // an empty name shows its number ahead of Ann.
        db.insertContact("5550100", "Ann", "whitelist");
        db.insertContact("5550100", "Ann", "whitelist");
        db.insertContact("5550199", "", "whitelist");
        db.getWritableDatabase().execSQL("insert into logs (dated, phone_number, contact_name) values "
                + "('2026-01-02 09:30:00', '5550100', 'Ann'), ('2026-01-02 09:30:00', '5550100', 'Ann')");
        Main main = JobsTest.start();
        assertEquals("[5550199, Ann]", JobsTest.names(JobsTest.tab(main, 1)).toString());
        assertEquals("[Ann]", JobsTest.names(JobsTest.tab(main, 2)).toString());
    }

    @Test
    public void aLogPictureTapSelectsItsRowForDeletion() throws Exception {
        db.insertCallLog("5550100", "Ann");
        db.insertCallLog("5550199", "Bob");
        Main main = JobsTest.start();
        ListView list = JobsTest.tab(main, 2);
        // Tapping the picture selects its row and opens the action mode just as a row click does;
        // delete then removes that one log from both the table and the list.
        list.getAdapter().getView(0, null, list).findViewById(R.id.picture).performClick();
        assertEquals("Selected: 1", main.actionMode.getTitle().toString());
        main.actionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        PhoneProvider.settle();
        assertEquals(1, db.getCallLogs(app).size());
        assertEquals(1, JobsTest.names(list).size());
    }

    @Test
    public void selectAllCountsEveryRowAndClosingClearsTheSelection() throws Exception {
        db.insertContact("5550100", "Ann", "blacklist");
        db.insertContact("5550199", "Bob", "blacklist");
        Main main = JobsTest.start();
        ListView list = JobsTest.tab(main, 0);
        JobsTest.click(list, 1);
        // After one clicked row, select all brings the count to 2; finishing the mode nulls
        // actionMode and leaves the adapter with nothing selected.
        main.actionMode.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals("Selected: 2", main.actionMode.getTitle().toString());
        main.actionMode.finish();
        assertNull(main.actionMode);
        assertEquals(0, ((ContactListAdapter) list.getAdapter()).getSelectedCount());

        // A second click on the same row deselects it; with nothing selected no action mode stays
        // open, and the row remains in the blacklist.
        JobsTest.click(list, 0);
        JobsTest.click(list, 0);
        assertNull(main.actionMode);
        assertTrue(db.isNumberInTable("5550100", "blacklist"));
    }
}
