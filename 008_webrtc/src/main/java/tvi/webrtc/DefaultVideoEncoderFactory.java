package tvi.webrtc;

import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  private static final String TAG = "DefaultVideoEncoderFactory";
  private final VideoEncoderFactory hardwareVideoEncoderFactory;
  private final VideoEncoderFactory softwareVideoEncoderFactory = new SoftwareVideoEncoderFactory();
  private final boolean enableHardwareEncoding;
  /**
   * Keyed by mime type string. A false value hides that hardware encoder from getSupportedCodecs
   * and keeps createEncoder from using it.
   */
  private final Map<String, Boolean> HardwareCodecInclusionTbl;

  public static final String PROP_ENABLE_HARDWARE_ENCODING =
          "tvi.webrtc.DefaultVideoEncoderFactory.enableHWEncoding";

  public static final String PROP_ENABLE_HARDWARE_VP8_ENCODING =
          "tvi.webrtc.DefaultVideoEncoderFactory.enableHWVP8Encoding";

  public static final String PROP_ENABLE_HARDWARE_H264_ENCODING =
          "tvi.webrtc.DefaultVideoEncoderFactory.enableHWH264Encoding";

  public static final String PROP_ENABLE_HARDWARE_VP9_ENCODING =
          "tvi.webrtc.DefaultVideoEncoderFactory.enableHWVP9Encoding";

  public static final String  PROP_ENABLE_HARDWARE_VP8_INTEL_ENCODER =
          "tvi.webrtc.HardwareVideoEncoderFactory.enableIntelVP8Encoder";

  public static final String  PROP_ENABLE_HARDWARE_H264_HIGH_PROFILE =
          "tvi.webrtc.HardwareVideoEncoderFactory.enableH264HighProfile";

  public static final String PROP_ENABLE_HARDWARE_H264_HUAWEI_ENCODER =
          "tvi.webrtc.HardwareVideoEncoderFactory.enableH264HuaweiSupport";

  public static final String PROP_ENABLE_HARDWARE_MEDIATEK_ENCODER =
          "tvi.webrtc.HardwareVideoEncoderFactory.enableMediaTekSupport";

  /**
   * Create encoder factory using default hardware encoder factory.
   */
  public DefaultVideoEncoderFactory(
      EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    // These convenience constructors always enable hardware encoding and read an empty Properties
    // bag, so every per-codec entry is true.
    this(createHardwareVideoEncoderFactory(eglContext, enableIntelVp8Encoder, enableH264HighProfile,
                                           false, false),
         true, createHardwareEncoderInclusionList(new Properties()));
  }

  /**
   * Create encoder factory using default hardware encoder factory and configured vendor features
   * override.
   */
  public DefaultVideoEncoderFactory(
    EglBase.Context eglContext, boolean enableIntelVp8Encoder,
    boolean enableH264HighProfile, boolean enableH264HuaweiSupport,
    boolean enableMediTekSupport) {
    this(createHardwareVideoEncoderFactory(eglContext, enableIntelVp8Encoder, enableH264HighProfile,
                                           enableH264HuaweiSupport, enableMediTekSupport),
          true, createHardwareEncoderInclusionList(new Properties()));
  }

  /**
   * Create VideoEncoderFactory that reads encoder preferences from a properties bag.
   * The following property keys are recognized, each with the value true or false.
   *
   * tvi.webrtc.HardwareVideoEncoderFactory.enableIntelVP8Encoder
   *    Enable or disable use of Intel VP8 encoder. Defaults to true.
   * tvi.webrtc.HardwareVideoEncoderFactory.enableH264HighProfile
   *    Enable or disable High Profile H264 support. Defaults to false.
   * tvi.webrtc.HardwareVideoEncoderFactory.enableH264HuaweiSupport
   *    Enable or disable H264 Huawei support if available. Defaults to false.
   * tvi.webrtc.HardwareVideoEncoderFactory.enableMediaTekSupport
   *    Enable or disable MediaTek support if available. Defaults to false.
   * tvi.webrtc.DefaultVideoEncoderFactory.enableHWEncoding
   *    Enable or disable hardware encoding -- this override affects all codecs. Defaults to true.
   * tvi.webrtc.DefaultVideoEncoderFactory.enableHWVP8Encoding
   * tvi.webrtc.DefaultVideoEncoderFactory.enableHWVP9Encoding
   * tvi.webrtc.DefaultVideoEncoderFactory.enableHWH264Encoding
   *    Enable or disable hardware encoding on a per-codec basis. Defaults to true.
   *          Note: If property value is false the hardware codec will be excluded from the list
   *          of supported codecs and not used for encoding.
   *          Only hardware encoders are affected.
   *          enableHWEncoding must retain its default value or be set to true.
   *
   * @param eglContext EGL context to use when evaluating the hardware encoders.
   * @param config     Properties bag to read configuration from.
   */
  public DefaultVideoEncoderFactory(EglBase.Context eglContext, Properties config) {
    // Boolean.valueOf yields true only for "true" in any letter case; any other value, such as
    // "yes" or "1", reads as false. The global enableHWEncoding flag defaults to true here as
    // well.
    this(createHardwareVideoEncoderFactory(eglContext,
                                           Boolean.valueOf(config.getProperty(PROP_ENABLE_HARDWARE_VP8_INTEL_ENCODER, "true")),
                                           Boolean.valueOf(config.getProperty(PROP_ENABLE_HARDWARE_H264_HIGH_PROFILE, "false")),
                                           Boolean.valueOf(config.getProperty(PROP_ENABLE_HARDWARE_H264_HUAWEI_ENCODER, "false")),
                                           Boolean.valueOf(config.getProperty(PROP_ENABLE_HARDWARE_MEDIATEK_ENCODER, "false"))),
          Boolean.valueOf(config.getProperty(PROP_ENABLE_HARDWARE_ENCODING, "true")),
          createHardwareEncoderInclusionList(config));
  }

  /**
   * Create encoder factory using explicit hardware encoder factory.
   */
  DefaultVideoEncoderFactory(VideoEncoderFactory hardwareVideoEncoderFactory) {
    // The explicit hardware factory replaces the default one. Hardware encoding and every
    // per-codec entry are enabled.
    this(hardwareVideoEncoderFactory, true,
         createHardwareEncoderInclusionList(new Properties()));
  }

  /**
   * Create encoder factory with enableEncoding and HardwareCodecInclusionTbl parameters.
   * Hardware encoder inclusion table is used to decide which hardware encoders
   * are reported to user. Hardware Encoder Inclusion table is a mapping between mimetype and
   * enabled flag which represents whether the hardware encoder is reported to the user or not.
   * On construction enableEncoding and HardwareCodecInclusionTbl parameters are used to
   * configure enableHardwareEncoding and HardwareCodecInclusionTbl members accordingly.
   * @param hardwareVideoEncoderFactory  Hardware encoder factory.
   * @param  enableEncoding    Flag to enable/disable Hardware Encoding.
   * @param  HardwareCodecInclusionTbl Hardware encoder inclusion table.
   */
  private DefaultVideoEncoderFactory(VideoEncoderFactory hardwareVideoEncoderFactory,
      boolean enableEncoding, Map<String, Boolean> HardwareCodecInclusionTbl) {
    this.hardwareVideoEncoderFactory = hardwareVideoEncoderFactory;
    this.enableHardwareEncoding = enableEncoding;
    this.HardwareCodecInclusionTbl = HardwareCodecInclusionTbl;
    Log.i(TAG, PROP_ENABLE_HARDWARE_ENCODING + ":" + enableEncoding);
    for (String key : this.HardwareCodecInclusionTbl.keySet()){
      Log.i(TAG, key + ": " + this.HardwareCodecInclusionTbl.get(key));
    }
  }

  @Nullable
  @Override
  public VideoEncoder createEncoder(VideoCodecInfo info) {
    final VideoEncoder softwareEncoder = softwareVideoEncoderFactory.createEncoder(info);
    // An info.name that matches no VideoCodecMimeType constant throws IllegalArgumentException
    // here, before the try, so it reaches the caller. The software encoder is always created first
    // so it can serve as the fallback or as the sole result.
    final VideoCodecMimeType type = VideoCodecMimeType.valueOf(info.name);
    try {
      if (isHardwareEnabled(info)) {
        final VideoEncoder hardwareEncoder = hardwareVideoEncoderFactory.createEncoder(info);
        // With both available, the hardware encoder is primary and the software one takes over on
        // failure. With only one available, that one is returned alone; with neither, null is
        // returned.
        if (hardwareEncoder != null && softwareEncoder != null) {
          Log.i(TAG, "VideoEncoderFallback encoder used (" + type.mimeType() + ")");
          // Both hardware and software supported, wrap it in a software fallback
          return new VideoEncoderFallback(
              /* fallback= */ softwareEncoder, /* primary= */ hardwareEncoder);
        }
        else {
          Log.i(TAG, (hardwareEncoder != null ? "Hardware" : "Software")
                  + " encoder used (" + type.mimeType() + ")");
          return hardwareEncoder != null ? hardwareEncoder : softwareEncoder;
        }
      }
    }
    catch (Exception e) {
      Log.e(TAG, "Failed to create hardware video encoder for " + type.mimeType(), e);
    }

    Log.i(TAG, "Software encoder used (" + type.mimeType() + ")");

    return softwareEncoder;
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    // LinkedHashSet keeps software codecs first and drops a hardware entry equal to one already
    // added. A disabled hardware codec is omitted, but the same codec stays listed if software
    // supports it.
    LinkedHashSet<VideoCodecInfo> supportedCodecInfos = new LinkedHashSet<VideoCodecInfo>();
    supportedCodecInfos.addAll(Arrays.asList(softwareVideoEncoderFactory.getSupportedCodecs()));
    for (VideoCodecInfo info : hardwareVideoEncoderFactory.getSupportedCodecs()) {
      if (isHardwareEnabled(info)) {
        supportedCodecInfos.add(info);
      }
    }
    return supportedCodecInfos.toArray(new VideoCodecInfo[supportedCodecInfos.size()]);
  }

  /**
   * Helper method to find out whether hardware encoding is enabled for specified codec or not.
   * If hardware encoding is enabled it returns true otherwise false.
   *
   * @param info Struct describing information about encoder.
   * @return Flag to indicate whether hardware encoding is enabled for specified codec or not.
   */
  private boolean isHardwareEnabled(VideoCodecInfo info) {
    VideoCodecMimeType type = VideoCodecMimeType.valueOf(info.name);
    // This calls isHardwareEnabledForMimetype a second time only to log its result; the call has
    // no side effects.
    Log.i(TAG, "enableHardwareEncoding:" + enableHardwareEncoding
            + ", isHardwareEnabledForMimetype(): " + isHardwareEnabledForMimetype(type.mimeType()));
    // The global flag overrides the table: when enableHardwareEncoding is false, every codec is
    // software-only, whatever its per-codec entry says.
    return (enableHardwareEncoding && isHardwareEnabledForMimetype(type.mimeType()));
  }

  /**
   * Helper method to get mapped value for specified mime type.
   *
   * @param mimetype Mime type for which value should be returned.
   * @return Mapped value for specified mime type, or true if it is not mapped.
   */
  private boolean isHardwareEnabledForMimetype(String mimetype) {
    // A mime type missing from the table counts as enabled. The table built by
    // createHardwareEncoderInclusionList always holds VP8, VP9 and H264, so this default applies
    // only to other types.
    return HardwareCodecInclusionTbl.containsKey(mimetype)
            ? HardwareCodecInclusionTbl.get(mimetype) : true;
  }

  /**
   * Helper method to create instance of hardware factory which is configured
   * with the given set of feature overrides.
   *
   * @param eglContext EGL context to use when evaluating the hardware encoders.
   * @param enableIntelVp8Encoder Flag indicating the use of Intel VP8 encoder.
   * @param enableH264HighProfile Flag indicating the use of H264 high profile encoding.
   * @param enableH264HuaweiSupport Flag indicating the use of Huawei device specific configuration.
   * @param enableMediaTekSupport Flag indicating the use of MediaTek configuration.
   * @return HardwareVideoEncoderFactory reference.
   */
  private static HardwareVideoEncoderFactory createHardwareVideoEncoderFactory(
      EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile,
      boolean enableH264HuaweiSupport, boolean enableMediaTekSupport) {
    Log.i(TAG, "HardwareVideoEncoderFactory Constructed:\n"
            + "\tenableIntelVp8Encoder:" + enableIntelVp8Encoder + "\n"
            + "\tenableH264HuaweiSupport:" + enableH264HuaweiSupport + "\n"
            + "\tenableMediaTekSupport:" + enableMediaTekSupport);
    return new HardwareVideoEncoderFactory(eglContext, enableIntelVp8Encoder,
        enableH264HighProfile, enableH264HuaweiSupport, enableMediaTekSupport);
  }

  /**
   * Helper method to insert hardware encoding configuration property into Hardware encoder inclusion
   * table. The table is used to decide whether hardware encoder is reported to user or not.
   *
   * @param config Properties bag to read configuration from
   */
  private static Map<String, Boolean> createHardwareEncoderInclusionList(final Properties config) {
    // The anonymous HashMap subclass is created in a static method, so it captures only config and
    // holds no factory instance. Its iteration order, and so the order of the constructor's log
    // lines, is not fixed.
    return new HashMap<String, Boolean>() {{
                put(VideoCodecMimeType.VP8.mimeType(), Boolean.valueOf(
                        config.getProperty(PROP_ENABLE_HARDWARE_VP8_ENCODING, "true")));
                put(VideoCodecMimeType.VP9.mimeType(), Boolean.valueOf(
                        config.getProperty(PROP_ENABLE_HARDWARE_VP9_ENCODING, "true")));
                put(VideoCodecMimeType.H264.mimeType(), Boolean.valueOf(
                        config.getProperty(PROP_ENABLE_HARDWARE_H264_ENCODING, "true")));}};
  }
}
