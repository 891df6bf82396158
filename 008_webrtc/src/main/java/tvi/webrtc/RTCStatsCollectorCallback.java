package tvi.webrtc;

/** Receives the statistics report that the engine gathers. */
public interface RTCStatsCollectorCallback {
  void onStatsDelivered(RTCStatsReport report);
}
