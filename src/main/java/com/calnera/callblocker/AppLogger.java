package com.calnera.callblocker;

/**
 * Logging entry point for the app.
 */
public class AppLogger {

    /**
     * Does nothing; log messages are discarded.
     */
    public static void log(String value) {
    }
}
