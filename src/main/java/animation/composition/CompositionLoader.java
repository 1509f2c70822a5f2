/*
 * Wraps a JSON reader and a cache key so parsing can run as a Callable; call hands both to
 * CompositionParser.parse.
 */
package animation.composition;

import android.util.JsonReader;

import java.util.concurrent.Callable;

public final class CompositionLoader implements Callable {
  public final JsonReader reader;
  public final String cacheKey;

  public CompositionLoader(JsonReader reader, String cacheKey) {
    this.reader = reader;
    this.cacheKey = cacheKey;
  }

  @Override public Object call() {
    return CompositionParser.parse(this.reader, this.cacheKey, true);
  }
}
