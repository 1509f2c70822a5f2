/*
 * Walks a JsonReader once, front to back, filling one AnimationComposition as each top-level key
 * is met, in whatever order the keys come. Each nested section goes to its own helper, which
 * consumes that section completely. Parse errors surface as IllegalStateException from parse.
 * Lists and maps start empty, so a section absent from the file leaves an empty collection, never
 * null.
 */
package animation.composition;

import android.graphics.Rect;
import android.util.JsonReader;
import android.util.LongSparseArray;

import androidx.collection.SparseArrayCompat;

import animation.composition.model.CharacterModel;
import animation.composition.model.FontModel;
import animation.composition.model.Marker;
import animation.composition.model.layer.LayerModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads one Lottie-format animation file into an {@link AnimationComposition}. Keys it does not
 * know are skipped.
 */
public final class CompositionParser {
  private CompositionParser() {
  }

  /**
   * cacheKey names the animation in the messages of a failed parse. When close is true the reader
   * is closed afterwards, whether the parse succeeded or not.
   */
  public static AnimationComposition parse(JsonReader reader, String cacheKey, boolean close) {
    try {
      // Any IOException from a helper ends the whole parse; no partial composition is returned.
      return parseComposition(reader);
    } catch (IOException e) {
      // Wrapping in an unchecked exception keeps IOException out of the signature, with the cause
      // kept.
      throw new IllegalStateException("Unable to parse composition " + cacheKey, e);
    } finally {
      // Runs after both a return and a throw; a failure while closing is swallowed so it cannot
      // hide the parse result.
      if (close) {
        try {
          reader.close();
        } catch (IOException ignored) {
          // Nothing is left to read.
        }
      }
    }
  }

  private static AnimationComposition parseComposition(JsonReader reader) throws IOException {
    AnimationComposition composition = new AnimationComposition();
    // Width and height stay 0 when "w" or "h" is missing, giving bounds of 0 by 0.
    int width = 0;
    int height = 0;
    // All collections are created before reading so every section helper can add to them directly.
    composition.layers = new ArrayList<>();
    composition.layerMap = new LongSparseArray<>();
    composition.precomps = new HashMap<>();
    composition.images = new HashMap<>();
    composition.markers = new ArrayList<>();
    composition.fonts = new SparseArrayCompat<>();
    composition.characters = new HashMap<>();
    reader.beginObject();
    while (reader.hasNext()) {
      switch (reader.nextName()) {
        case "w":
          width = reader.nextInt();
          break;
        case "h":
          height = reader.nextInt();
          break;
        case "ip":
          composition.startFrame = (float) reader.nextDouble();
          break;
        case "op":
          composition.endFrame = (float) reader.nextDouble();
          break;
        case "fr":
          composition.frameRate = (float) reader.nextDouble();
          break;
        case "layers":
          // Each layer goes into both the ordered list and the id map; two layers with the same
          // "ind" both stay in the list, but the map keeps only the later one.
          for (LayerModel layer : parseLayers(reader)) {
            composition.layers.add(layer);
            composition.layerMap.put(layer.id, layer);
          }
          break;
        case "assets":
          parseAssets(reader, composition);
          break;
        case "markers":
          parseMarkers(reader, composition.markers);
          break;
        case "fonts":
          parseFonts(reader, composition.fonts);
          break;
        case "chars":
          parseChars(reader, composition);
          break;
        default:
          // Unknown keys have their whole value skipped, nested objects included, so the reader
          // stays on the next key.
          reader.skipValue();
      }
    }
    reader.endObject();
    // Built only after the object closes, because "w" and "h" may come anywhere among the keys.
    composition.bounds = new Rect(0, 0, width, height);
    // Reached only when the whole object was read without an IOException.
    composition.isValid = true;
    return composition;
  }

  private static List<LayerModel> parseLayers(JsonReader reader) throws IOException {
    List<LayerModel> layers = new ArrayList<>();
    reader.beginArray();
    while (reader.hasNext()) {
      // A layer with no "ind" gets id -1 and one with no "nm" keeps a null name.
      long id = -1;
      String name = null;
      reader.beginObject();
      while (reader.hasNext()) {
        switch (reader.nextName()) {
          case "ind":
            id = reader.nextLong();
            break;
          case "nm":
            name = reader.nextString();
            break;
          default:
            reader.skipValue();
        }
      }
      reader.endObject();
      // Only "ind" and "nm" are kept; every other layer key is skipped.
      layers.add(new LayerModel(id, name));
    }
    reader.endArray();
    return layers;
  }

  /** An asset with "layers" is a precomposition; one with "p" is an image. */
  private static void parseAssets(JsonReader reader, AnimationComposition composition)
      throws IOException {
    reader.beginArray();
    while (reader.hasNext()) {
      String id = null;
      List<LayerModel> layers = null;
      String fileName = null;
      int width = 0;
      int height = 0;
      reader.beginObject();
      while (reader.hasNext()) {
        switch (reader.nextName()) {
          case "id":
            id = reader.nextString();
            break;
          case "layers":
            layers = parseLayers(reader);
            break;
          case "p":
            fileName = reader.nextString();
            break;
          case "w":
            width = reader.nextInt();
            break;
          case "h":
            height = reader.nextInt();
            break;
          default:
            reader.skipValue();
        }
      }
      reader.endObject();
      // "layers" wins when an asset has both; an asset with neither is dropped. A later asset with
      // the same id replaces the earlier one.
      if (layers != null) {
        composition.precomps.put(id, layers);
      } else if (fileName != null) {
        // Missing "w" or "h" leave the image size at 0.
        composition.images.put(id, new ImageAsset(id, width, height, fileName));
      }
    }
    reader.endArray();
  }

  private static void parseMarkers(JsonReader reader, List<Marker> markers) throws IOException {
    reader.beginArray();
    while (reader.hasNext()) {
      String name = null;
      float startFrame = 0;
      float durationFrames = 0;
      reader.beginObject();
      while (reader.hasNext()) {
        switch (reader.nextName()) {
          case "cm":
            name = reader.nextString();
            break;
          case "tm":
            startFrame = (float) reader.nextDouble();
            break;
          case "dr":
            durationFrames = (float) reader.nextDouble();
            break;
          default:
            reader.skipValue();
        }
      }
      reader.endObject();
      // Missing fields leave a null name and a start and duration of 0.
      markers.add(new Marker(name, startFrame, durationFrames));
    }
    reader.endArray();
  }

  /** Fonts are keyed by their place in the file's "list". */
  private static void parseFonts(JsonReader reader, SparseArrayCompat<FontModel> fonts)
      throws IOException {
    reader.beginObject();
    while (reader.hasNext()) {
      // Only the "list" array is read; other keys of the fonts object are skipped.
      if (!reader.nextName().equals("list")) {
        reader.skipValue();
        continue;
      }
      reader.beginArray();
      while (reader.hasNext()) {
        String family = null;
        String name = null;
        String style = null;
        float ascent = 0;
        reader.beginObject();
        while (reader.hasNext()) {
          switch (reader.nextName()) {
            case "fFamily":
              family = reader.nextString();
              break;
            case "fName":
              name = reader.nextString();
              break;
            case "fStyle":
              style = reader.nextString();
              break;
            case "ascent":
              ascent = (float) reader.nextDouble();
              break;
            default:
              reader.skipValue();
          }
        }
        reader.endObject();
        // The key is the count so far, so fonts get 0, 1, 2 in file order; a second "list" would
        // continue from where the first stopped.
        fonts.put(fonts.size(), new FontModel(family, name, style, ascent));
      }
      reader.endArray();
    }
    reader.endObject();
  }

  /** Characters are keyed by font family, style and character, as text layers look them up. */
  private static void parseChars(JsonReader reader, AnimationComposition composition)
      throws IOException {
    reader.beginArray();
    while (reader.hasNext()) {
      String character = null;
      double size = 0;
      double width = 0;
      String style = null;
      String fontFamily = null;
      reader.beginObject();
      while (reader.hasNext()) {
        switch (reader.nextName()) {
          case "ch":
            character = reader.nextString();
            break;
          case "size":
            size = reader.nextDouble();
            break;
          case "w":
            width = reader.nextDouble();
            break;
          case "style":
            style = reader.nextString();
            break;
          case "fFamily":
            fontFamily = reader.nextString();
            break;
          default:
            reader.skipValue();
        }
      }
      reader.endObject();
      // For family "Arial", style "Bold" and character "A" the key is "Arial/Bold/A"; a missing
      // part appears as the text null, and a repeated key keeps only the later character.
      composition.characters.put(fontFamily + "/" + style + "/" + character,
          new CharacterModel(character, size, width, style, fontFamily));
    }
    reader.endArray();
  }
}
