/*
 * Reacts to phone state changes on behalf of a CallBlockService. When a call rings and blocking is
 * enabled in Prefs, it trims the number, and if the service says to block it and telephony is
 * available, it ends the call, mutes the ring stream, records the call in the service database and
 * notifies the service. When the line goes idle, it unmutes the ring stream and posts a change
 * event. Each of these steps sits in its own try block, so a failure in ending the call does not
 * stop the muting or logging.
 */
package com.calnera.callblocker;

import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import app.events.ChangeNotifier;

class CallStateListener extends PhoneStateListener {

    private final CallBlockService service;

    CallStateListener(CallBlockService service) {
        this.service = service;
    }

    private void handleIncomingCall(String incomingNumber) {

        try {
            service.telephony.endCall(); //Disconnects ongoing call.
            AppLogger.log("End incoming number: " + incomingNumber);
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLogger.log(ex.getMessage());
        }

        try {
            ThemeHelper.muteStream(service, AudioManager.STREAM_RING);
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {
                return;
            }
        }
        try {
            String resolvedPhone = incomingNumber;
            // A null or empty number is logged under the private_number string resource, and the
            // contact lookup uses that string.
            if (TextUtils.isEmpty(incomingNumber))
                resolvedPhone = service.getResources().getString(R.string.private_number);

            String name = ThemeHelper.lookupContactName(service, resolvedPhone);
            // With no matching contact, the number is also used as the name.
            if (TextUtils.isEmpty(name))
                name = resolvedPhone;

            service.database.insertCallLog(resolvedPhone, name);
            service.notifyBlockedCall(resolvedPhone);
        } catch (Exception ex) {
            Log.e("CallBlocker", "Error, logging the blocked call: " + ex.getMessage());
        }
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                if (Prefs.isBlockCall()) {
                    // A null number goes to shouldBlock as null; only non-null numbers are
                    // trimmed.
                    if (incomingNumber != null) incomingNumber = incomingNumber.trim();

                    // shouldBlock runs first, and a null telephony means nothing is done. States
                    // other than ringing and idle are ignored.
                    if (service.shouldBlock(incomingNumber) && service.telephony != null)
                        handleIncomingCall(incomingNumber);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                try {
                    ThemeHelper.unmuteStream(service, AudioManager.STREAM_RING);
                } catch (Exception ex) {
                    AppLogger.log(ex.getMessage());
                }
                try {

                    ChangeNotifier.getInstance().notifyChange(new android.support.v4.util.Pair(5, 0));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }
}
