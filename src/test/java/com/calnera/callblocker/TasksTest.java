/*
 * Robolectric tests of the contact and call-log pickers and of the ContactDeleteTask and
 * CallLogDeleteTask that add selected rows to a list. The pickers are launched with a table name,
 * PhoneProvider is filled with contacts first, and PhoneProvider.settle() is called after each
 * action before asserting. The cancel tests swap AsyncTask's executor for a list, so each dialog
 * is cancelled before the background work has run. The add tests check the database table and the
 * started services once the task has finished.
 */
package com.calnera.callblocker;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.adapter.BlacklistEntry;
import app.adapter.CallLogAdapter;
import app.adapter.ContactAdapter;
import app.calllog.CallLogDeleteTask;
import app.calllog.ContactDeleteTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pickers' tasks: the contact list's shaping and the cancel paths of loading and adding.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    private Application app;
    /**
     * Collects the background runnables handed to AsyncTask once the executor is overridden, so a
     * test chooses when they run by calling each one itself.
     */
    private final ArrayList<Runnable> background = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        PhoneProvider.install();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Clears the executor override and any queued tasks, so a test that parks work in its own
        // list does not affect the next test.
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Builds the launching intent; the "tableName" extra picks the list the picker adds to,
     * "blacklist" or "whitelist" here.
     */
    private Intent pick(String table) {
        return new Intent(app, ContactsActivity.class).putExtra("tableName", table);
    }

    @Test
    public void aContactListedTwiceShowsOnce() throws Exception {
        // Contacts 1 and 2 share a name and differ only in the separator of the number, and
        // contact 3 has an empty name; the expected list has one Ann and shows the number in place
        // of the missing name.
        PhoneProvider.contact(1, "Ann", "555-0100", null);
        PhoneProvider.contact(2, "Ann", "555 0100", null);
        PhoneProvider.contact(3, "", "5550199", null);
        ContactsActivity picker = Robolectric.buildActivity(ContactsActivity.class, pick("blacklist")).setup().get();
        PhoneProvider.settle();
        assertEquals("[Ann, 5550199]", JobsTest.names(picker.listView).toString());
    }

    @Test
    public void cancellingTheContactsLoadClosesThePicker() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor((Executor) background::add);
        PhoneProvider.contact(1, "Ann", "5550100", null);
        ContactsActivity picker = Robolectric.buildActivity(ContactsActivity.class, pick("blacklist")).setup().get();
        // The loading dialog is cancelled while the load still sits in the background list, before
        // any of it has run.
        ShadowDialog.getLatestDialog().cancel();
        PhoneProvider.settle();
        background.forEach(Runnable::run);
        PhoneProvider.settle();
        assertTrue(picker.isFinishing());
        // A null adapter shows the list was never filled after the cancel.
        assertNull(picker.adapter);
    }

    @Test
    public void addingFromAClosingPickerAddsNothing() throws Exception {
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, pick("blacklist")).setup().get();
        PhoneProvider.settle();
        ArrayList<BlacklistEntry> rows = new ArrayList<>(Arrays.asList(new BlacklistEntry("Ann", "5550100")));
        ContactAdapter contactRows = new ContactAdapter(contacts, R.layout.list_item, rows);
        contactRows.selectAll(true);
        // The picker is finishing before the task starts, which is the case this test covers.
        contacts.finish();
        // Drops services started during setup, so the next assertion only sees what the task
        // started.
        shadowOf(app).clearStartedServices();
        new ContactDeleteTask(contacts, contactRows.getSelectedItems(), contactRows).execute(new Void[0]);
        PhoneProvider.settle();
        assertEquals(0, contacts.database.getBlacklistEntries(app, "blacklist").size());
        // The contact task adds no rows, yet it still starts CallBlockService.
        assertEquals(CallBlockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        CallLogsActivity calls = Robolectric.buildActivity(CallLogsActivity.class, pick("whitelist")).setup().get();
        CallLogAdapter callRows = new CallLogAdapter(calls, R.layout.contacts_list_item, rows);
        callRows.selectAll(true);
        calls.finish();
        // Cleared again, so the null check below is not satisfied or broken by an earlier start.
        shadowOf(app).clearStartedServices();
        new CallLogDeleteTask(calls, callRows.getSelectedItems(), callRows).execute(new Void[0]);
        PhoneProvider.settle();
        assertEquals(0, calls.database.getBlacklistEntries(app, "whitelist").size());
        // Unlike the contact task, the call-log task starts no service when its picker is closing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancellingTheCallLogAddStopsBeforeTheRows() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor((Executor) background::add);
        CallLogsActivity calls = Robolectric.buildActivity(CallLogsActivity.class, pick("whitelist")).setup().get();
        ArrayList<BlacklistEntry> rows = new ArrayList<>(Arrays.asList(new BlacklistEntry("Ann", "5550100")));
        CallLogAdapter callRows = new CallLogAdapter(calls, R.layout.contacts_list_item, rows);
        callRows.selectAll(true);
        new CallLogDeleteTask(calls, callRows.getSelectedItems(), callRows).execute(new Void[0]);
        // The task's progress dialog is cancelled before its queued background work runs, so no
        // row should reach the whitelist.
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        PhoneProvider.settle();
        background.forEach(Runnable::run);
        PhoneProvider.settle();
        assertEquals(0, calls.database.getBlacklistEntries(app, "whitelist").size());
        assertTrue(calls.isFinishing());
    }
}
