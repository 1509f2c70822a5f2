/*
 * Holds a parsed animation: layers with an id lookup, precomposition layer lists, images, fonts,
 * characters, markers, bounds and frame range. Duration and marker lookup are computed from these
 * fields, and warnings are both logged and collected without duplicates.
 */
package animation.composition;

import android.graphics.Rect;
import android.util.LongSparseArray;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.collection.SparseArrayCompat;

import animation.composition.model.CharacterModel;
import animation.composition.model.FontModel;
import animation.composition.model.Marker;
import animation.composition.model.layer.LayerModel;
import animation.composition.utils.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AnimationComposition {
  public final PerformanceTracker performanceTracker = new PerformanceTracker();
  public final HashSet<String> warnings = new HashSet<>();
  public Map<String, List<LayerModel>> precomps;
  public Map<String, ImageAsset> images;
  public List<Marker> markers;
  public SparseArrayCompat<FontModel> fonts;
  public LongSparseArray<LayerModel> layerMap;
  public List<LayerModel> layers;
  public Rect bounds;
  public float startFrame;
  public float endFrame;
  public float frameRate;
  public boolean isValid;
  public Map<String, CharacterModel> characters;
  public int counter = 0;

  @RestrictTo(RestrictTo.Scope.LIBRARY)
  public void addWarning(String warning) {
    Logger.warning(warning);
    this.warnings.add(warning);
  }

  @RestrictTo(RestrictTo.Scope.LIBRARY)
  public LayerModel getLayerById(long id) {
    return this.layerMap.get(id);
  }

  /**
   * The frame span divided by the frame rate gives seconds, and multiplying by 1000 gives
   * milliseconds, which the long cast truncates to a whole number; for example, 100 frames at 30
   * fps gives 3333.0.
   */
  public float getDuration() {
    return (long) (this.getDurationFrames() / this.frameRate * 1000.0F);
  }

  public List<LayerModel> getLayers() {
    return this.layers;
  }

  public float getDurationFrames() {
    return this.endFrame - this.startFrame;
  }

  @Nullable
  public Marker findMarker(String marker) {
    for (int i = 0; i < this.markers.size(); ++i) {
      Marker t = this.markers.get(i);
      boolean matches = t.name.equalsIgnoreCase(marker);
      if (!matches) {
        if (t.name.endsWith("\r")) {
          String cleanValue = t.name.substring(0, t.name.length() - 1);
          matches = cleanValue.equalsIgnoreCase(marker);
        }
      }
      if (matches) {
        return t;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("LottieComposition:\n");
    for (LayerModel layerModel : this.layers) {
      sb.append(layerModel.toString("\t"));
    }
    return sb.toString();
  }
}
