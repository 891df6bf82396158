/*
 * Tests how DefaultVideoEncoderFactory combines software codecs, VP8 and VP9, with hardware ones.
 * Before each test Robolectric's MediaCodecList gets hardware encoders for VP8 and H264, which the
 * default hardware side lists; the tests then vary Properties flags or pass their own hardware
 * factory. The expected results are: codecs listed with software first and VP8 only once, a
 * VideoEncoderFallback when both sides can encode a codec, a single encoder when only one side
 * can, and an exception when neither can.
 */
package tvi.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class DefaultVideoEncoderFactoryTest {
  /**
   * VideoCodecInfo compares by name, so these match the infos the factories create.
   */
  private static final VideoCodecInfo VP8 = new VideoCodecInfo("VP8");
  private static final VideoCodecInfo H264 = new VideoCodecInfo("H264");

  @Before
  public void deviceHasHardwareVp8AndH264() {
    for (VideoCodecMimeType type : new VideoCodecMimeType[] {VideoCodecMimeType.VP8, VideoCodecMimeType.H264}) {
      // Each encoder reports its MIME type through a 640x480 video format, which is what the
      // hardware listing matches against.
      ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
          .setName("hardware." + type.name())
          .setIsEncoder(true)
          .setIsHardwareAccelerated(true)
          .setCapabilities(CodecCapabilitiesBuilder.newBuilder()
              .setMediaFormat(MediaFormat.createVideoFormat(type.mimeType(), 640, 480))
              .setIsEncoder(true)
              .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible})
              .build())
          .build());
    }
  }

  private static List<String> names(DefaultVideoEncoderFactory factory) {
    List<String> names = new ArrayList<>();
    for (VideoCodecInfo info : factory.getSupportedCodecs()) {
      names.add(info.name);
    }
    return names;
  }

  /**
   * Builds a factory set up by a single property, with the first argument left null.
   */
  private static DefaultVideoEncoderFactory withProperty(String key, String value) {
    Properties config = new Properties();
    config.setProperty(key, value);
    return new DefaultVideoEncoderFactory(null, config);
  }

  @Test
  public void listsSoftwareThenHardwareCodecsAndEncodesWithBoth() {
    DefaultVideoEncoderFactory factory = new DefaultVideoEncoderFactory(null, true, false);

    // VP8 is offered by both sides yet listed once, and the hardware-only H264 comes last.
    assertEquals(Arrays.asList("VP8", "VP9", "H264"), names(factory));
    // Both sides can encode VP8, so the result wraps both.
    assertTrue(factory.createEncoder(VP8) instanceof VideoEncoderFallback);
  }

  @Test
  public void propertiesHideHardwareCodecs() {
    // Turning off hardware H264, or hardware encoding as a whole, leaves only the software codecs.
    assertEquals(Arrays.asList("VP8", "VP9"),
        names(withProperty(DefaultVideoEncoderFactory.PROP_ENABLE_HARDWARE_H264_ENCODING, "false")));
    assertEquals(Arrays.asList("VP8", "VP9"),
        names(withProperty(DefaultVideoEncoderFactory.PROP_ENABLE_HARDWARE_ENCODING, "false")));
    // A value of "yes" is not read as enabling, so hardware stays off.
    assertEquals(Arrays.asList("VP8", "VP9"),
        names(withProperty(DefaultVideoEncoderFactory.PROP_ENABLE_HARDWARE_ENCODING, "yes")));
  }

  @Test
  public void createEncoderUsesWhatExists() {
    VideoEncoder hardware = new VideoEncoder() {};
    DefaultVideoEncoderFactory factory = new DefaultVideoEncoderFactory(new VideoEncoderFactory() {
      @Override
      public VideoEncoder createEncoder(VideoCodecInfo info) {
        return hardware;
      }

      @Override
      public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[] {VP8, H264};
      }
    });

    // The primary is the supplied factory's encoder, and the fallback is a separate encoder from
    // the software side.
    VideoEncoderFallback both = (VideoEncoderFallback) factory.createEncoder(VP8);
    assertSame(hardware, both.primary);
    assertNotNull(both.fallback);
    assertNotSame(hardware, both.fallback);
    // H264 has no software encoder, so the hardware encoder is returned unwrapped.
    assertSame(hardware, factory.createEncoder(H264));
    // A codec that neither side lists is rejected with IllegalArgumentException rather than null.
    assertThrows(IllegalArgumentException.class, () -> factory.createEncoder(new VideoCodecInfo("AV1")));
  }

  @Test
  public void createEncoderFallsBackToSoftware() {
    // With hardware VP8 turned off, VP8 still gets a plain software encoder.
    VideoEncoder disabled =
        withProperty(DefaultVideoEncoderFactory.PROP_ENABLE_HARDWARE_VP8_ENCODING, "false").createEncoder(VP8);
    assertNotNull(disabled);
    assertTrue(!(disabled instanceof VideoEncoderFallback));

    // A hardware factory that lists nothing and throws if asked still leaves VP8 to a plain
    // software encoder, and no exception reaches the caller.
    VideoEncoder afterFailure = new DefaultVideoEncoderFactory(new VideoEncoderFactory() {
      @Override
      public VideoEncoder createEncoder(VideoCodecInfo info) {
        throw new IllegalStateException("no codec");
      }

      @Override
      public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[0];
      }
    }).createEncoder(VP8);
    assertNotNull(afterFailure);
    assertTrue(!(afterFailure instanceof VideoEncoderFallback));
  }
}
