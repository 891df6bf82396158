/*
 * Receives a non-null, possibly empty, list of WebRTC stats reports.
 */
package com.twilio.video;

import androidx.annotation.NonNull;

import java.util.List;

import tvi.webrtc.RTCStatsReport;

interface RtcStatsListener {
    void onRtcStats(@NonNull List<RTCStatsReport> statsReports);
}
