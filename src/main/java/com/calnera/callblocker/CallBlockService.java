/*
 * Background service that watches the phone's call state through a CallStateListener, built with
 * this service. Its public telephony and database fields are set in onCreate. shouldBlock and
 * notifyBlockedCall are package-private helpers: one checks a number against the blacklist and
 * whitelist tables, the other posts a notification. onCreate sets up preferences and the database
 * before the listener is registered, and onDestroy unregisters it. Binding returns a ServiceBinder
 * wrapping the service.
 */
package com.calnera.callblocker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import database.CallBlockerDatabase;
import database.DatabaseManager;

/**
 * Listens to the phone's call state and ends ringing calls from blocked numbers. It sets up its
 * own settings and database, so it runs without Main.
 */
public class CallBlockService extends Service {

    private static final String CHANNEL = "blocked_calls";

    public TelecomManager telephony;
    public CallBlockerDatabase database;
    private TelephonyManager telephonyManager;
    private CallStateListener listener;

    public static void launch(Context context) {
        context.startService(new Intent(context, CallBlockService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Constructing Prefs sets the static preferences that Prefs' static methods read, so it
        // has to happen before anything here reads a setting.
        new Prefs(this);
        database = new CallBlockerDatabase(this);
        // Registers this service's database with DatabaseManager, as each activity does in its own
        // onCreate.
        DatabaseManager.initializeInstance(database);
        telephony = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
        listener = new CallStateListener(this);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The listener is registered last, after the database and telephony fields it was given
        // access to are set.
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it. The intent is not
        // read, so a null intent on restart does no harm.
        return START_STICKY;
    }

    /**
     * A number is blocked when it is in the blacklist and not whitelisted.
     */
    boolean shouldBlock(String number) {
        // Both tests must pass: a blacklisted number that is also whitelisted is not blocked.
        return database.isNumberInTable(number, "blacklist") && !database.isWhitelisted(this, number);
    }

    void notifyBlockedCall(String number) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Creating a channel again with the same id
        // does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        // The fixed id 1 makes each blocked-call notification replace the previous one, so only
        // the latest number shows.
        manager.notify(1, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_check_circle_white_48dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.blocked_call, number))
                .setAutoCancel(true)
                .build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public void onDestroy() {
        // Stops call-state callbacks, so the listener is not called on a destroyed service.
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }
}
