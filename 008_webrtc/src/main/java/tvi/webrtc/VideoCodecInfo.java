package tvi.webrtc;

/** Describes a codec by its name, a VideoCodecMimeType constant's name. Equal when named alike. */
public class VideoCodecInfo {
  public final String name;

  public VideoCodecInfo(String name) {
    this.name = name;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof VideoCodecInfo && name.equals(((VideoCodecInfo) obj).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }
}
