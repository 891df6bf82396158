package com.twilio.video;

import android.os.Handler;
import android.os.Looper;

class Util {
    /**
     * A handler on the calling thread's looper, or on the main looper when the thread has none.
     */
    static Handler createCallbackHandler() {
        Looper looper = Looper.myLooper();
        return new Handler(looper != null ? looper : Looper.getMainLooper());
    }
}
