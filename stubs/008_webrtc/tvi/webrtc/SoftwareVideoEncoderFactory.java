/*
 * Stand-in for the engine's built-in software codecs, which this project does not hold: it lists
 * VP8 and VP9 and gives a placeholder encoder for either, null for any other codec.
 */
package tvi.webrtc;

import android.support.annotation.Nullable;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
  private static final VideoCodecInfo[] CODECS = {
      new VideoCodecInfo(VideoCodecMimeType.VP8.name()),
      new VideoCodecInfo(VideoCodecMimeType.VP9.name())};

  @Nullable
  @Override
  public VideoEncoder createEncoder(VideoCodecInfo info) {
    for (VideoCodecInfo codec : CODECS) {
      if (codec.equals(info)) {
        return new VideoEncoder() {};
      }
    }
    return null;
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    return CODECS.clone();
  }
}
