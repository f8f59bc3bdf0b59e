/*
 * Robolectric tests of ThemeHelper and ProgressDialogFactory. Each saved theme index is checked to
 * give the base and app themes the same primary colour and to give the tabs their own background.
 * The rate prompt's three buttons are pressed in turn, and each is checked against activity state
 * and Prefs flags, with later prompts depending on flags set by earlier presses. The dialog
 * factory is checked for its two supported styles and for one unsupported style.
 */
package com.calnera.callblocker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ThemeHelper's theme mapping and rate prompt, and ProgressDialogFactory.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Prefs is created once here before the tests call its static methods.
        new Prefs(activity);
    }

    private int primary(Activity themed) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a colour reference is followed to the colour, so data holds the
        // ARGB value to compare.
        themed.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    @Test
    public void eachSavedThemeGivesItsOwnColourToBothStylesAndTheTabs() {
        Set<Integer> colours = new HashSet<>();
        Set<Integer> backgrounds = new HashSet<>();
        // Saved themes "0" to "9"; since each set gets one entry per pass, a size of 10 at the end
        // means no two themes share a colour or a background drawable.
        for (int i = 0; i < 10; i++) {
            Prefs.setString("savedTheme", String.valueOf(i));
            // Activities are built but not set up, and the themes are then applied to them.
            Activity base = Robolectric.buildActivity(Activity.class).get();
            ThemeHelper.applyBaseTheme(base);
            Activity app = Robolectric.buildActivity(Activity.class).get();
            ThemeHelper.applyAppTheme(app);
            assertEquals(primary(base), primary(app));
            colours.add(primary(base));
            View tabs = new View(activity);
            ThemeHelper.applyBackgroundTheme(activity, tabs);
            backgrounds.add(shadowOf(tabs.getBackground()).getCreatedFromResId());
        }
        assertEquals(10, colours.size());
        assertEquals(10, backgrounds.size());

        // "10" is just past the tested range; a fresh View still has a null background, so no
        // drawable was applied.
        Prefs.setString("savedTheme", "10");
        View tabs = new View(activity);
        ThemeHelper.applyBackgroundTheme(activity, tabs);
        assertNull(tabs.getBackground());
    }

    private AlertDialog prompt() {
        new ThemeHelper(activity).showRateDialog(activity);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(AlertDialog dialog, int button) throws InterruptedException {
        dialog.getButton(button).performClick();
        PhoneProvider.settle();
    }

    @Test
    public void ratePromptButtonsExitRateOrTurnThePromptOff() throws Exception {
        press(prompt(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // The default is true, so this holds whether the flag is true or was never written.
        assertTrue(Prefs.getBoolean("exitPrompt", true));

        press(prompt(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("https://play.google.com/store/apps/details?id=com.calnera.callblocker",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // The first neutral press turns this style flag off, which changes the neutral button on
        // the next prompt.
        assertFalse(Prefs.getBoolean("isRateMeDialogStyle", true));

        AlertDialog second = prompt();
        // With the flag off, the neutral button is relabelled and now leads to a market search.
        assertEquals("More apps", second.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        press(second, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://search"));

        press(prompt(), DialogInterface.BUTTON_NEGATIVE);
        // The negative press turns the exit prompt off.
        assertFalse(Prefs.getBoolean("exitPrompt", true));
    }

    @Test
    public void progressDialogsAreABarOrASpinnerAndNothingElse() {
        ProgressDialogFactory factory = new ProgressDialogFactory();
        ProgressDialog bar = factory.createProgressDialog(activity, 1, "wait");
        // Style 1 is a bar with a maximum of 100 that cannot be cancelled, style 2 still gives a
        // dialog, and style 3 gives null.
        assertEquals(100, bar.getMax());
        assertFalse(shadowOf(bar).isCancelable());
        assertTrue(factory.createProgressDialog(activity, 2, "wait") != null);
        assertNull(factory.createProgressDialog(activity, 3, "wait"));
    }
}
