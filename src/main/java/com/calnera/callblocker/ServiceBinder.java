/*
 * Binder that keeps the CallBlockService it was created with.
 */
package com.calnera.callblocker;

import android.os.Binder;

class ServiceBinder extends Binder {

    private final CallBlockService service;

    ServiceBinder(CallBlockService service) {
        this.service = service;
    }
}
