package tvi.webrtc;

/** Encodes with the primary encoder, with the fallback encoder to take over when it fails. */
public class VideoEncoderFallback implements VideoEncoder {
  final VideoEncoder fallback;
  final VideoEncoder primary;

  public VideoEncoderFallback(VideoEncoder fallback, VideoEncoder primary) {
    this.fallback = fallback;
    this.primary = primary;
  }
}
