/*
 * Sends warnings to the Android log under one fixed tag.
 */
package animation.composition.utils;

import android.util.Log;

public final class Logger {
  private static final String TAG = "AnimationComposition";

  private Logger() {
  }

  public static void warning(String msg) {
    Log.w(TAG, msg);
  }
}
