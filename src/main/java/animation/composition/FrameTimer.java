/*
 * Keeps a shared static counter; advance decrements it while it is positive and returns 0 in
 * either case.
 */
package animation.composition;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class FrameTimer {
  public static int count = 0;

  public static float advance(String id) {
    if (FrameTimer.count > 0) {
      --FrameTimer.count;
      return 0;
    } else {
      return 0;
    }
  }
}
