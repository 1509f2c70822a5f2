/*
 * A named span of frames from the file; missing values stay null or 0.
 */
package animation.composition.model;

public class Marker {
  public final String name;
  public final float startFrame;
  public final float durationFrames;

  public Marker(String name, float startFrame, float durationFrames) {
    this.name = name;
    this.startFrame = startFrame;
    this.durationFrames = durationFrames;
  }
}
