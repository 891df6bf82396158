package com.twilio.video;

import android.util.Log;

/**
 * Logs through android.util.Log, tagged with the simple name of the class it was made for.
 */
class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    static Logger getLogger(Class<?> cls) {
        return new Logger(cls.getSimpleName());
    }

    void d(String message) {
        Log.d(tag, message);
    }
}
