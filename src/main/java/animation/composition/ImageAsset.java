package animation.composition;

/**
 * An image named in the animation's assets; its bitmap comes from a {@link BitmapDecoder}.
 */
public class ImageAsset {
  public final String id;
  public final int width;
  public final int height;
  public final String fileName;

  public ImageAsset(String id, int width, int height, String fileName) {
    this.id = id;
    this.width = width;
    this.height = height;
    this.fileName = fileName;
  }
}
