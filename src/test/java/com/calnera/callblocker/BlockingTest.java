/*
 * Checks, under Robolectric, which ringing numbers the blocking service ends and that turning off
 * the Block calls item stops it. setUp launches the service through its static launch method and
 * builds an instance from the intent that launch started. The test writes to that instance's own
 * database object. ring moves the shadow TelephonyManager into the ringing state so the service
 * reacts as it would to a real call. The tests then read the logs table to see whether the call
 * was ended.
 */
package com.calnera.callblocker;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import database.CallBlockerDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Which ringing calls the service ends, and the "Block calls" setting.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockingTest {

    private Application app;
    private CallBlockService service;
    private CallBlockerDatabase db;

    @Before
    public void setUp() throws Exception {
        // This must run before the service is built, because it resets the shared singletons and
        // restores the database the service opens.
        PhoneProvider.install();
        app = RuntimeEnvironment.getApplication();
        CallBlockService.launch(app);
        // Building from getNextStartedService hands the service the same intent and extras that
        // launch produced.
        service = Robolectric.buildService(CallBlockService.class, shadowOf(app).getNextStartedService()).create().get();
        // Rows inserted through this field are the same ones shouldBlock reads.
        db = service.database;
    }

    private void ring(String number) {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The assertions that follow each ring read the outcome straight away, with no settle
        // step.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
    }

    @Test
    public void onlyBlacklistedNumbersThatAreNotWhitelistedContactsAreBlocked() {
        // Ann is in both tables and is a phone contact, so she is not blocked; Bob is whitelisted
        // only in the table and has no contact, so his blacklist row still blocks him.
        PhoneProvider.contact(1, "Ann", "5550100", null);
        db.insertContact("5550100", "Ann", "blacklist");
        db.insertContact("5550100", "Ann", "whitelist");
        db.insertContact("5550199", "Bob", "blacklist");
        db.insertContact("5550199", "Bob", "whitelist");
        db.insertContact("5550142", "Cy", "blacklist");
        assertFalse(service.shouldBlock("5550100"));
        assertTrue(service.shouldBlock("5550199"));
        // The dashed form still matches the stored 5550142, so separators don't affect the match.
        assertTrue(service.shouldBlock("555-0142"));
        assertFalse(service.shouldBlock("5550777"));

        ring("5550100");
        ring("5550777");
        // Neither the whitelisted contact nor the unknown number was ended, so no log row exists.
        assertEquals(0, db.getCallLogs(app).size());
        // The padded number is logged as bare digits, and the logged name is the number rather
        // than Cy, because Cy has no phone contact.
        ring(" 5550142 ");
        assertEquals("5550142", db.getCallLogs(app).get(0).getPhone());
        assertEquals("5550142", db.getCallLogs(app).get(0).getName());
    }

    @Test
    public void nothingIsBlockedWhileBlockCallsIsOff() throws Exception {
        db.insertContact("5550142", "Cy", "blacklist");
        Main main = JobsTest.start();
        Toolbar bar = (Toolbar) main.findViewById(R.id.action_bar);
        assertTrue(bar.getMenu().findItem(R.id.block_calls).isChecked());
        // The item starts checked; performing it flips it off, and the Prefs value follows.
        bar.getMenu().performIdentifierAction(R.id.block_calls, 0);
        assertFalse(Prefs.isBlockCall());

        ring("5550142");
        assertEquals(0, db.getCallLogs(app).size());
        // Both the empty log and the unmuted ring stream show the blocking path did not run.
        assertFalse(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_RING));
    }
}
