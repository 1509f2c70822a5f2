/*
 * Supplies the Bitmap for an image asset, or null if none is available.
 */
package animation.composition;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

public interface BitmapDecoder {
  @Nullable Bitmap loadBitmap(ImageAsset asset);
}
