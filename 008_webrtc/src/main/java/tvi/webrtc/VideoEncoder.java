package tvi.webrtc;

/** A video encoder. */
public interface VideoEncoder {}
