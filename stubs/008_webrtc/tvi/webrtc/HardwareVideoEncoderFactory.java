/*
 * Stand-in for the device's hardware encoders, which this project does not hold: it lists VP8, VP9
 * and H264 where MediaCodecList has a hardware-accelerated encoder for them, and gives a
 * placeholder encoder for a listed codec, null for any other. The EGL context and vendor flags
 * are taken and not used.
 */
package tvi.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class HardwareVideoEncoderFactory implements VideoEncoderFactory {
  public HardwareVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder,
      boolean enableH264HighProfile, boolean enableH264HuaweiSupport,
      boolean enableMediaTekSupport) {}

  @Nullable
  @Override
  public VideoEncoder createEncoder(VideoCodecInfo info) {
    for (VideoCodecInfo codec : getSupportedCodecs()) {
      if (codec.equals(info)) {
        return new VideoEncoder() {};
      }
    }
    return null;
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    List<VideoCodecInfo> codecs = new ArrayList<>();
    MediaCodecInfo[] devices = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
    for (VideoCodecMimeType type : VideoCodecMimeType.values()) {
      for (MediaCodecInfo device : devices) {
        if (device.isEncoder() && device.isHardwareAccelerated() && supports(device, type)) {
          codecs.add(new VideoCodecInfo(type.name()));
          break;
        }
      }
    }
    return codecs.toArray(new VideoCodecInfo[0]);
  }

  private static boolean supports(MediaCodecInfo device, VideoCodecMimeType type) {
    for (String mimeType : device.getSupportedTypes()) {
      if (mimeType.equalsIgnoreCase(type.mimeType())) {
        return true;
      }
    }
    return false;
  }
}
