/*
 * Robolectric tests of ContactListAdapter, ContactAdapter and CallLogAdapter over the same three
 * rows, Anna, Bob and joANNa. They check toggle and select-all counts, a case-insensitive name
 * filter, adds and removes made while a filter is active, and the letter tile ContactAdapter draws
 * for a row without a photo. Filtering is asynchronous, so every filter call goes through a helper
 * that runs the main looper's pending work before the assertions read the adapter.
 */
package com.calnera.callblocker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.adapter.BlacklistEntry;
import app.adapter.CallLogAdapter;
import app.adapter.ContactAdapter;
import app.adapter.ContactListAdapter;
import app.letter.LetterTileStyle;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list adapters' selection and name filter, and the letter tile of a row without a photo.
 */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    /**
     * Wrapping the application in AppTheme lets inflated rows resolve the theme's attributes.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /**
     * A new list per call, because adding or removing through an ArrayAdapter changes the list it
     * holds.
     */
    private static ArrayList<BlacklistEntry> rows() {
        return new ArrayList<>(Arrays.asList(new BlacklistEntry("Anna", "1"), new BlacklistEntry("Bob", "2"),
                new BlacklistEntry("joANNa", "3")));
    }

    private static void filter(ArrayAdapter<?> adapter, String text) {
        adapter.getFilter().filter(text);
        // Runs the queued main-looper work, which publishes the filter results to the adapter.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void blacklistAdapterSelectsAndFiltersByName() {
        ContactListAdapter adapter = new ContactListAdapter(context, R.layout.contacts_list_item, rows());
        // Toggling one position twice deselects it, so the count goes back to 0.
        adapter.toggleSelection(1);
        adapter.toggleSelection(1);
        assertEquals(0, adapter.getSelectedCount());
        adapter.selectAll(true);
        assertEquals(3, adapter.getSelectedCount());
        adapter.clearSelection();
        // ANN matches Anna and joANNa regardless of case and position in the name. joANNa follows
        // Anna, so it is at index 1.
        filter(adapter, "ANN");
        assertEquals(2, adapter.getCount());
        assertEquals("joANNa", adapter.getContact(1).getName());
        filter(adapter, "");
        assertEquals(3, adapter.getCount());
    }

    @Test
    public void contactsAdapterSelectsAndFiltersByName() {
        ContactAdapter adapter = new ContactAdapter(context, R.layout.list_item, rows());
        adapter.toggleSelection(2);
        assertEquals(1, adapter.getSelectedCount());
        adapter.toggleSelection(2);
        adapter.selectAll(true);
        assertEquals(3, adapter.getSelectedCount());
        // bo matches only Bob, which becomes row 0.
        filter(adapter, "bo");
        assertEquals("Bob", adapter.getContact(0).getName());
        // A null filter restores all three rows, like an empty one.
        filter(adapter, null);
        assertEquals(3, adapter.getCount());
    }

    @Test
    public void callLogAdapterSelectsAndFiltersByName() {
        CallLogAdapter adapter = new CallLogAdapter(context, R.layout.contacts_list_item, rows());
        adapter.toggleSelection(0);
        adapter.toggleSelection(0);
        assertEquals(0, adapter.getSelectedCount());
        adapter.selectAll(true);
        assertEquals(3, adapter.getSelectedCount());
        // nna matches Anna and joANNa but not Bob.
        filter(adapter, "nna");
        assertEquals(2, adapter.getCount());
        filter(adapter, "");
        assertEquals(3, adapter.getCount());
    }

    @Test
    public void rowsAddedOrRemovedUnderAFilterStayThatWayWhenItClears() {
        for (ArrayAdapter adapter : new ArrayAdapter[]{new ContactListAdapter(context, R.layout.contacts_list_item, rows()),
                new ContactAdapter(context, R.layout.list_item, rows()), new CallLogAdapter(context, R.layout.contacts_list_item, rows())}) {
            // Under the filter only Anna and joANNa show. Annie is added and an Anna built anew is
            // removed, and the removal only works if the entries compare equal by value. Clearing
            // the filter must give Bob, joANNa, Annie: the new row appended and Anna gone from the
            // full list, not just from the filtered view.
            filter(adapter, "ann");
            adapter.add(new BlacklistEntry("Annie", "4"));
            adapter.remove(new BlacklistEntry("Anna", "1"));
            filter(adapter, "");
            assertEquals(3, adapter.getCount());
            assertEquals("Bob", ((BlacklistEntry) adapter.getItem(0)).getName());
            assertEquals("Annie", ((BlacklistEntry) adapter.getItem(2)).getName());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRowWithoutPhotoShowsARoundTileInItsLettersColour() {
        // Ann and Al share the letter A, so their tiles must be pixel-identical.
        ArrayList<BlacklistEntry> rows = new ArrayList<>(Arrays.asList(new BlacklistEntry("Ann", "1"), new BlacklistEntry("Al", "2")));
        ContactAdapter adapter = new ContactAdapter(context, R.layout.list_item, rows);
        ListView list = new ListView(context);
        Bitmap first = draw(((ImageView) adapter.getView(0, null, list).findViewById(R.id.picture)).getDrawable());
        Bitmap second = draw(((ImageView) adapter.getView(1, null, list).findViewById(R.id.picture)).getDrawable());
        assertTrue(first.sameAs(second));
        // Pixel (1, 1) is about 55 pixels from the centre (40, 40), outside the radius-40 circle,
        // so it stays transparent 0.
        assertEquals(0, first.getPixel(1, 1));
        // Pixel (6, 40) is 34 pixels from the centre, inside the circle and left of the text, so
        // it shows the palette colour chosen for the key "A".
        assertEquals(LetterTileStyle.DEFAULT.getColor("A"), first.getPixel(6, 40));
    }

    private static Bitmap draw(Drawable drawable) {
        // 80 by 80 pixels with matching bounds give a circle of radius 40 and a text size of 40.
        Bitmap bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 80, 80);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
