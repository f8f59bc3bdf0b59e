package com.calnera.callblocker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.events.ChangeNotifier;
import database.CallBlockerDatabase;
import database.DatabaseManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test stand-in for the phone's contacts and call log: a provider for the contacts and call log
 * authorities that answers from the test's own rows. install() also drops the process-wide
 * singletons that Robolectric would carry from one test to the next.
 */
public class PhoneProvider extends ContentProvider {

    /**
     * Static because Robolectric builds the provider instance itself. install clears the rows so
     * each test starts empty.
     */
    private static final List<Object[]> contacts = new ArrayList<>();
    private static final List<Object[]> calls = new ArrayList<>();

    /** Also restores the app's database and hands the shared connection a helper for it. */
    public static CallBlockerDatabase install() throws Exception {
        contacts.clear();
        calls.clear();
        // Nulls the private singleton so initializeInstance below takes this test's database, not
        // one kept from an earlier test's application.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Observers registered by activities of earlier tests would otherwise still be notified.
        ChangeNotifier.getInstance().deleteObservers();
        ProviderInfo info = new ProviderInfo();
        // Two authorities separated by a semicolon, so this one provider answers both the contacts
        // and the call log.
        info.authority = "com.android.contacts;call_log";
        Robolectric.buildContentProvider(PhoneProvider.class).create(info);
        // Constructing the database restores its file from the assets.
        CallBlockerDatabase database = new CallBlockerDatabase(RuntimeEnvironment.getApplication());
        DatabaseManager.initializeInstance(database);
        return database;
    }

    /** A contact with one number; a non-null photoId gives it a photo. */
    public static void contact(long id, String name, String number, String photoId) {
        contacts.add(new Object[]{id, name, number, photoId});
    }

    /** A call log row; date in milliseconds. */
    public static void call(String number, String cachedName, long date) {
        calls.add(new Object[]{number, cachedName, date});
    }

    /** Lets background loads finish and runs what they post to the main thread. */
    public static void settle() throws InterruptedException {
        // Up to 12 rounds of 50 ms, about 600 ms in all. Sleeping gives the worker threads time,
        // and idling runs what they posted to the main looper.
        for (int i = 0; i < 12; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // The columns follow whatever projection the caller asks for.
        MatrixCursor cursor = new MatrixCursor(projection);
        if (uri.getAuthority().equals("call_log")) {
            List<Object[]> rows = new ArrayList<>(calls);
            // Only "date DESC" is sorted, newest first. Any other sort order keeps insertion
            // order.
            if ("date DESC".equals(sort)) rows.sort((a, b) -> Long.compare((Long) b[2], (Long) a[2]));
            for (Object[] c : rows) cursor.addRow(row(projection, "number", c[0], "name", c[1], "date", c[2]));
            return cursor;
        }
        for (Object[] c : contacts) {
            // Phone lookups keep only contacts whose number PhoneNumberUtils.compare treats as
            // equal, so formatting differences still match.
            if (uri.getPath().startsWith("/phone_lookup/") && !PhoneNumberUtils.compare(uri.getLastPathSegment(), (String) c[2]))
                continue;
            // The phones query must carry exactly "contact_id=<id>" to match a contact.
            if (uri.getPath().startsWith("/data/phones") && !selection.equals("contact_id=" + c[0]))
                continue;
            // Photo requests get no rows.
            if (uri.getPath().endsWith("/photo"))
                continue;
            // One row shape serves every contacts URI. Columns not named here come back null.
            cursor.addRow(row(projection, "_id", c[0], "contact_id", c[0], "display_name", c[1], "data1", c[2],
                    "number", c[2], "photo_id", c[3], "has_phone_number", 1));
        }
        return cursor;
    }

    /**
     * pairs alternates column name and value. For projection {"name","date"} with pairs
     * number,x,name,y,date,z, "name" is found at index 2 and gives y, and "date" at 4 gives z. A
     * missing column gives -1, and -1 % 2 is -1 in Java, so the cell is null.
     */
    private static Object[] row(String[] projection, Object... pairs) {
        List<Object> keys = Arrays.asList(pairs);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            int at = keys.indexOf(projection[i]);
            row[i] = at % 2 == 0 ? pairs[at + 1] : null;
        }
        return row;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
