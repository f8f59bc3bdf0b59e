/*
 * Runs Main as a launch on a device would, prints each tab's title and rows, and saves a PNG of
 * the window to target/main.png. It does not call PhoneProvider.install, so it reads the app's own
 * database and has none of the tests' contacts or calls. Native graphics mode makes drawing the
 * decor view produce real pixels.
 */
package com.calnera.callblocker;

import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs Main as the phone would, prints what each tab shows and saves
 * the window to target/main.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // A single wait followed by one idle of the main looper lets the background loads post
        // their rows, a shorter pass than PhoneProvider.settle's repeated loop.
        Thread.sleep(500);
        shadowOf(main.getMainLooper()).idle();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        for (int tab = 0; tab < pager.getAdapter().getCount(); tab++) {
            System.out.println("== " + pager.getAdapter().getPageTitle(tab));
            ListView list = (ListView) ((MainPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.listView);
            for (int row = 0; list.getAdapter() != null && row < list.getAdapter().getCount(); row++) {
                View item = list.getAdapter().getView(row, null, list);
                // Rows on tab 2 show a date, the other tabs a phone number; a row without that
                // view prints only its name.
                TextView detail = (TextView) item.findViewById(tab == 2 ? R.id.dated : R.id.phone_number);
                System.out.println("   " + ((TextView) item.findViewById(R.id.contact_name)).getText()
                        + (detail == null ? "" : "  " + detail.getText()));
            }
        }
        View window = main.getWindow().getDecorView().getRootView();
        // The bitmap takes the laid-out decor view's size, so the window must already have been
        // measured by setup.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(bitmap));
        // The target directory must already exist under the working directory, or FileOutputStream
        // throws.
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/main.png");
    }
}
