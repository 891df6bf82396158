/*
 * Collects stats reports delivered by the WebRTC collector and passes them to queued listeners,
 * each on its own callback handler. raiseOnRtcStats drains the listener queue, so each listener is
 * called once and must be added again for later stats. Each listener gets a copy of the reports
 * gathered so far, and the reports are then cleared. cleanup sends an empty list to any waiting
 * listener instead. The public methods synchronize on the adapter.
 */
package com.twilio.video;

import android.os.Handler;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import tvi.webrtc.RTCStatsCollectorCallback;
import tvi.webrtc.RTCStatsReport;

public class RtcStatsAdapter implements RTCStatsCollectorCallback {
    private static final Logger logger = Logger.getLogger(RtcStatsAdapter.class);

    public RtcStatsAdapter() {}

    @Override
    synchronized public void onStatsDelivered(RTCStatsReport statsReport) {
        rtcStatsReports.add(statsReport);
    }

    synchronized public void raiseOnRtcStats() {
        logger.d("Calling onRtcStats on all RtcStatsListeners");
        while (true) {
            Pair<Handler, RtcStatsListener> statsPair = rtcStatsListenersQueue.poll();
            if (statsPair == null) {
                break;
            }

            // The copy is needed because the posted callback runs later, after the list below has
            // been cleared.
            List<RTCStatsReport> rtcStatsReportsCopy = new ArrayList<>(rtcStatsReports);
            statsPair.first.post(() -> {
                statsPair.second.onRtcStats(rtcStatsReportsCopy);
            });
        }

        rtcStatsReports.clear();
    }

    synchronized public void addRtcStatsListener(RtcStatsListener rtcStatsListener) {
        rtcStatsListenersQueue.offer(new Pair<>(Util.createCallbackHandler(), rtcStatsListener));
    }

    synchronized public void cleanup() {
        for (Pair<Handler, RtcStatsListener> listenerPair : rtcStatsListenersQueue) {
            logger.d("cleanup: Calling onRtcStats with an empty RTC stats report.");
            // Empty list, so waiting listeners still get a reply after teardown.
            listenerPair.first.post(() -> listenerPair.second.onRtcStats(new ArrayList<>()));
        }
        rtcStatsListenersQueue.clear();
        rtcStatsReports.clear();
    }

    private List<RTCStatsReport> rtcStatsReports = new ArrayList<>();
    private Queue<Pair<Handler, RtcStatsListener>> rtcStatsListenersQueue = new ConcurrentLinkedQueue<>();
}
