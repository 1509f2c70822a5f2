package animation.composition.model.layer;

public class LayerModel {
  public final long id;
  public final String name;

  public LayerModel(long id, String name) {
    this.id = id;
    this.name = name;
  }

  /**
   * One line per layer, indented by prefix, as the composition's toString lists them.
   */
  public String toString(String prefix) {
    return prefix + this.name + " (" + this.id + ")\n";
  }
}
