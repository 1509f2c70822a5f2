/*
 * One font from the file's "list", stored under its position there.
 */
package animation.composition.model;

public class FontModel {
  public final String family;
  public final String name;
  public final String style;
  public final float ascent;

  public FontModel(String family, String name, String style, float ascent) {
    this.family = family;
    this.name = name;
    this.style = style;
    this.ascent = ascent;
  }
}
