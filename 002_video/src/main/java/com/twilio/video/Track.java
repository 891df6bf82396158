/*
 * Package-private interface: implementers report an enabled flag and a string track ID.
 */
package com.twilio.video;

interface Track {
    boolean isEnabled();
    String getTrackId();
}
