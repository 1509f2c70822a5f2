/*
 * Holds one native card-validation session in static fields: createInstance loads the library and
 * stores the handle from init, validate passes bitmaps to it, and deleteInstance releases it. A
 * zero handle means no session exists.
 */
package ai.icenter.face3d.native_lib;

import android.content.Context;
import android.graphics.Bitmap;

public class CardWrapper {
    public static long handle = 0;
    public static Context context;

    public static void createInstance(Context context){
        // Releases any earlier session so only one native handle is held at a time.
        if (handle!=0){
            deleteInstance();
        }
        CardWrapper.context = context;
        NativeLoader.load();
        if (NativeLoader.loaded){
            handle = CardWrapper.init(CardWrapper.context);
        }
    }

    public static void deleteInstance(){
        deInit(handle);
        handle = 0;
        context = null;
    }

    public static boolean validate(Bitmap bitmap, int orientation){
        if (handle !=0){
            return validate(handle, orientation, bitmap);
        }else {
            // With no session yet, this tries to create one from the stored context, and the call
            // still returns true without checking the bitmap.
            NativeLoader.load();
            if (NativeLoader.loaded){
                handle = CardWrapper.init(CardWrapper.context);
            }
        }
        return true;
    }

    public static native long init(Context context);
    public static native boolean validate(long handle, int orientation, Bitmap bitmap);
    public static native void deInit(long handle);
}
