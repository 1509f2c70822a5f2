package app.ekyc.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.view.View;

import com.telviren.idg.sdk.utils.SDKEnum;

/**
 * Small helpers shared by the screens and the API clients.
 */
public class EkycUtils {

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNullOrRecycled(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }

    /**
     * True when either bitmap is null or recycled.
     */
    public static boolean anyNullOrRecycled(Bitmap first, Bitmap second) {
        return isNullOrRecycled(first) || isNullOrRecycled(second);
    }

    /**
     * The input of Core.process: width, height, then the ARGB pixels row by row.
     */
    public static int[] toProcessingInput(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] data = new int[2 + width * height];
        data[0] = width;
        data[1] = height;
        bitmap.getPixels(data, 2, width, 0, 0, width, height);
        return data;
    }

    /**
     * The reverse of toProcessingInput. Null when there is no array to read, so callers' bitmap
     * guards see a missing image.
     */
    public static Bitmap toBitmap(int[] data) {
        if (data == null || data.length < 2) {
            return null;
        }
        return Bitmap.createBitmap(data, 2, data[0], data[0], data[1], Bitmap.Config.ARGB_8888);
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Decodes the base64 image and sets it as the view's background. Empty text changes nothing.
     */
    public static void loadLogo(View view, Activity activity, String base64) {
        if (isEmpty(base64)) {
            return;
        }
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        Bitmap logo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (logo != null) {
            view.setBackground(new BitmapDrawable(activity.getResources(), logo));
        }
    }

    /**
     * One choice of camera API, and of the dialog theme with it: the camera2 path on API 21 and
     * later while SdkSettings.cameraApi asks for it.
     */
    public static boolean useAlternativeCamera() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && SdkSettings.cameraApi == SDKEnum.CameraEnum.CAMERA2.getValue();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
