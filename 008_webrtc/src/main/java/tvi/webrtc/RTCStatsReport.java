package tvi.webrtc;

/** A statistics report gathered by the engine. */
public class RTCStatsReport {}
