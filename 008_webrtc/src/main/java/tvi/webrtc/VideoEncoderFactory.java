package tvi.webrtc;

import android.support.annotation.Nullable;

/** Creates video encoders and lists the codecs it can create them for. */
public interface VideoEncoderFactory {
  /** Creates an encoder for the given codec, or returns null if it has none. */
  @Nullable VideoEncoder createEncoder(VideoCodecInfo info);

  /** The codecs for which createEncoder may return an encoder. */
  VideoCodecInfo[] getSupportedCodecs();
}
