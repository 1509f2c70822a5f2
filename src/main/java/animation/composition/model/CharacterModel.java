/*
 * Holds one entry of the animation's "chars" list; fields stay null or 0 when the file leaves them
 * out.
 */
package animation.composition.model;

public class CharacterModel {
  public final String character;
  public final double size;
  public final double width;
  public final String style;
  public final String fontFamily;

  public CharacterModel(String character, double size, double width, String style,
      String fontFamily) {
    this.character = character;
    this.size = size;
    this.width = width;
    this.style = style;
    this.fontFamily = fontFamily;
  }
}
