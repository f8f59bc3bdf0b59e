/*
 * Drives each user-facing job end to end under Robolectric: Main with its three tabs, the blocking
 * service, the contacts and call-log pickers, the theme and rate prompts, and the restored
 * database. The static helpers start Main and wait, switch the pager to a tab and fetch its
 * fragment's list, read each row's name, click rows and type into the toolbar search. BlockingTest
 * and ListsTest reuse these helpers. PhoneProvider supplies the contacts and call-log rows.
 * Pickers are built from the intent Main actually started, so extras such as tableName arrive as
 * they do in the app. Many steps end with PhoneProvider.settle, because lists load in the
 * background and post their results back to the main thread.
 */
package com.calnera.callblocker;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import app.adapter.BlacklistEntry;
import database.CallBlockerDatabase;
import model.CallLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test a job, run through Main, the service and the pickers as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private Application app;
    private CallBlockerDatabase db;

    @Before
    public void setUp() throws Exception {
        db = PhoneProvider.install();
        app = RuntimeEnvironment.getApplication();
    }

    static Main start() throws InterruptedException {
        // setup() takes the activity through create, start and resume; settle then lets the tab
        // lists' background loads land before any test reads them.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        PhoneProvider.settle();
        return main;
    }

    static ListView tab(Main main, int tab) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // The page is selected first, then the list is read from the fragment the adapter returns
        // for that index; Fragment.getView is null until that fragment's view exists.
        pager.setCurrentItem(tab);
        return (ListView) ((MainPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.listView);
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Each row view is built fresh from the adapter, so the names reflect its current data; a
        // list with no adapter gives an empty result.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.contact_name)).getText().toString());
        return names;
    }

    static void click(ListView list, int... rows) {
        // Position and id are both passed as the row index, with a freshly built row view standing
        // in for the tapped one.
        for (int row : rows) list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    static void search(android.app.Activity activity, String text) throws InterruptedException {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_search);
        // Expanding the item creates its SearchView, and setQuery with submit false filters on the
        // text change; settle waits for the filtered load.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, false);
        PhoneProvider.settle();
    }

    @Test
    public void startShowsTheThreeTabsAndStartsTheService() throws Exception {
        Main main = start();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals("Blacklist", pager.getAdapter().getPageTitle(0));
        assertEquals("Whitelist", pager.getAdapter().getPageTitle(1));
        assertEquals("Logs", pager.getAdapter().getPageTitle(2));
        // Starting Main also starts CallBlockService, which shows up as the next started service.
        assertEquals(CallBlockService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void blacklistTabShowsStoredNamesWithPhotoOrLetterTile() throws Exception {
        // Contact 7 has photo id 12, and its number shares its last eight digits with the
        // blacklist row for Ann.
        PhoneProvider.contact(7, "Ann Lee", "020 7946 0958", "12");
        db.insertContact("+44 20 7946 0958", "Ann", "blacklist");
        db.insertContact("555 0100", null, "blacklist");
        ListView list = tab(start(), 0);
        // The row stored with a null name shows its number and comes first; Ann's entry takes its
        // photo URI from contact 7, while the number-only row gets a non-bitmap letter tile.
        assertEquals("[5550100, Ann]", names(list).toString());
        assertEquals("content://com.android.contacts/contacts/7", ((BlacklistEntry) list.getAdapter().getItem(1)).getPhotoUri());
        ImageView tile = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.picture);
        assertFalse(tile.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void whitelistTabShowsTheWhitelistTable() throws Exception {
        db.insertContact("555 0100", "Bob", "whitelist");
        db.insertContact("555 0199", "Eve", "blacklist");
        // Tab 1 reads only the whitelist table, so Eve's blacklist row is absent.
        assertEquals("[Bob]", names(tab(start(), 1)).toString());
    }

    @Test
    public void logsTabShowsBlockedCallsNewestFirstWithDates() throws Exception {
        // Raw SQL sets the dated text directly, so the test can check order: New at 10:05 comes
        // before Old at 09:30, and the date shows as stored.
        db.getWritableDatabase().execSQL("insert into logs (dated, phone_number, contact_name) values "
                + "('2026-01-02 09:30:00', '5550100', 'Old'), ('2026-01-02 10:05:00', '5550199', 'New')");
        ListView list = tab(start(), 2);
        assertEquals("[New, Old]", names(list).toString());
        assertEquals("2026-01-02 10:05:00", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.dated)).getText());
    }

    @Test
    public void selectedRowsAreCountedAndDeleted() throws Exception {
        db.insertContact("5550100", "A", "blacklist");
        db.insertContact("5550101", "B", "blacklist");
        db.insertContact("5550102", "C", "blacklist");
        Main main = start();
        ListView list = tab(main, 0);
        // Clicking rows 0 and 2 opens the action mode with a count title; delete removes A and C,
        // ends the mode (actionMode becomes null) and leaves only B in the table and the list.
        click(list, 0, 2);
        assertEquals("Selected: 2", main.actionMode.getTitle().toString());
        main.actionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        PhoneProvider.settle();
        assertNull(main.actionMode);
        assertEquals(1, db.getBlacklistEntries(app, "blacklist").size());
        assertEquals("[B]", names(list).toString());
    }

    @Test
    public void contactsPickedFromContactsAreAddedToTheBlacklist() throws Exception {
        PhoneProvider.contact(1, "Ann", "020 7946-0958", null);
        // A contact with no name shows its digits, spaces removed, and the picker keeps the
        // provider's order.
        PhoneProvider.contact(2, null, "555 0100", null);
        PhoneProvider.contact(3, "Bob", "555 0199", null);
        Main main = start();
        shadowOf(main).clickMenuItem(R.id.add_from_contacts);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Main tells the picker which table to fill through the tableName extra, so the picker
        // built from this intent adds to the blacklist.
        assertEquals("blacklist", intent.getStringExtra("tableName"));
        ContactsActivity picker = Robolectric.buildActivity(ContactsActivity.class, intent).setup().get();
        PhoneProvider.settle();
        assertEquals("[Ann, 5550100, Bob]", names(picker.listView).toString());
        click(picker.listView, 0, 2);
        assertEquals("Selected: 2", picker.actionMode.getTitle().toString());
        picker.actionMode.getMenu().performIdentifierAction(R.id.action_add, 0);
        PhoneProvider.settle();
        assertTrue(picker.isFinishing());
        // Ann's number is stored as 02079460958 with spaces and dash removed, and Main's blacklist
        // tab already lists both picks without the test reloading it.
        assertEquals("02079460958", db.getBlacklistEntries(app, "blacklist").get(0).getGeneralPhone());
        assertEquals("[Ann, Bob]", names(tab(main, 0)).toString());
    }

    @Test
    public void callLogNumbersAreAddedToTheWhitelist() throws Exception {
        // 555 0100 appears twice; the picker lists each number once, newest call first: 555 0199
        // at 3000, Ann at her later 2000, then Cy at 500. The unnamed call shows its number as
        // written.
        PhoneProvider.call("555 0100", "Ann", 1000);
        PhoneProvider.call("555 0199", null, 3000);
        PhoneProvider.call("555 0100", "Ann", 2000);
        PhoneProvider.call("555 0142", "Cy", 500);
        Main main = start();
        // Tab 1 is selected before the menu click, and the picked numbers then land in the
        // whitelist.
        tab(main, 1);
        shadowOf(main).clickMenuItem(R.id.add_from_call_log);
        Intent intent = shadowOf(main).getNextStartedActivity();
        CallLogsActivity picker = Robolectric.buildActivity(CallLogsActivity.class, intent).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.listView);
        assertEquals("[555 0199, Ann, Cy]", names(list).toString());
        click(list, 0, 1);
        picker.actionMode.getMenu().performIdentifierAction(R.id.action_add, 0);
        PhoneProvider.settle();
        assertTrue(picker.isFinishing());
        assertEquals(2, db.getBlacklistEntries(app, "whitelist").size());
        assertEquals("[555 0199, Ann]", names(tab(main, 1)).toString());
    }

    @Test
    public void searchNarrowsTheBlacklistAndThePickersByName() throws Exception {
        db.insertContact("5550100", "Anna", "blacklist");
        db.insertContact("5550101", "Bob", "blacklist");
        Main main = start();
        // Search is a case-ignoring substring match on the name: ann finds Anna, AN finds Dana but
        // not Eve, and j finds Jo.
        search(main, "ann");
        assertEquals("[Anna]", names(tab(main, 0)).toString());

        PhoneProvider.contact(1, "Dana", "5550102", null);
        PhoneProvider.contact(2, "Eve", "5550103", null);
        // This picker is built with no intent, so the test exercises only its search.
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        PhoneProvider.settle();
        search(contacts, "AN");
        assertEquals("[Dana]", names(contacts.listView).toString());

        PhoneProvider.call("5550104", "Jo", 1);
        PhoneProvider.call("5550105", "Max", 2);
        CallLogsActivity calls = Robolectric.buildActivity(CallLogsActivity.class).setup().get();
        search(calls, "j");
        assertEquals("[Jo]", names((ListView) calls.findViewById(R.id.listView)).toString());
    }

    @Test
    public void ringingBlacklistedCallIsEndedMutedLoggedAndNotified() throws Exception {
        PhoneProvider.contact(1, "Ann Lee", "020 7946 0958", null);
        db.insertContact("+44 20 7946 0958", "Ann", "blacklist");
        Main main = start();
        // The service is created and sent a start command from the intent Main issued, before any
        // call rings.
        Robolectric.buildService(CallBlockService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);

        // When the contact's own format rings, the log takes the contact's display name Ann Lee
        // rather than the stored Ann, the ring stream is muted and a notification carries the
        // number.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "020 7946 0958");
        List<CallLog> logs = db.getCallLogs(app);
        assertEquals(1, logs.size());
        assertEquals("Ann Lee", logs.get(0).getName());
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertTrue(shadowOf(notification).getContentText().toString().contains("020 7946 0958"));

        // Returning to idle unmutes the ring stream, and after settle the logs tab shows the
        // blocked call.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        PhoneProvider.settle();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_RING));
        assertEquals("[Ann Lee]", names(tab(main, 2)).toString());
    }

    @Test
    public void themeChoiceRestartsMainInThatTheme() throws Exception {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        // Item 3 of the theme dialog picks the theme whose colorPrimary is green_primary and whose
        // tab strip uses back_green; controller.get() is read again after settle so the checks run
        // on the activity the controller holds after the restart.
        shadowOf(controller.get()).clickMenuItem(R.id.theme_select);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(3);
        PhoneProvider.settle();
        Main restarted = controller.get();
        TypedValue primary = new TypedValue();
        restarted.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(restarted.getResources().getColor(R.color.green_primary), primary.data);
        assertEquals(R.drawable.back_green, shadowOf(restarted.findViewById(R.id.pager_tab_strip).getBackground()).getCreatedFromResId());
    }

    @Test
    public void backShowsTheRatePromptUntilNever() throws Exception {
        Main main = start();
        // The first back press shows the rate prompt instead of finishing, and its negative button
        // finishes Main; on the next Main, back finishes with no prompt, so the choice is
        // remembered.
        main.onBackPressed();
        android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        PhoneProvider.settle();
        assertTrue(main.isFinishing());

        Main again = start();
        // Clearing the recorded dialogs means the null check sees only what this back press
        // opened.
        ShadowDialog.reset();
        again.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(again.isFinishing());
    }

    @Test
    public void databaseIsRestoredFromTheAssetsAndRunsRawQueries() {
        // install has already restored the file callsblacklistdb.
        assertTrue(app.getDatabasePath("callsblacklistdb").exists());
        db.insertContact("5550100", "Ann", "blacklist");
        List<android.database.Cursor> result = db.executeRawQuery("select contact_name from blacklist");
        // The result cursor is read without moveToFirst, so it comes back already on its first
        // row, unlike the status cursor.
        assertEquals("Ann", result.get(0).getString(0));
        result.get(1).moveToFirst();
        assertEquals("Success", result.get(1).getString(0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawerArrowTurnsFromBarsIntoAnArrow() {
        // The drawable is drawn at progress 0 and at 1 into blank 96 by 96 bitmaps; native
        // graphics gives real pixels, so the bars must be visible and differ from the arrow.
        DrawerArrowDrawable arrow = new DrawerArrowDrawable(new ContextThemeWrapper(app, R.style.AppTheme));
        arrow.setBounds(0, 0, 96, 96);
        Bitmap bars = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        arrow.draw(new Canvas(bars));
        arrow.setProgress(1);
        Bitmap head = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        arrow.draw(new Canvas(head));
        assertFalse(bars.sameAs(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));
        assertFalse(bars.sameAs(head));
        assertNotNull(head);
    }
}
