/*
 * Loads the face3d-native library at most once per process. On failure it logs the error and
 * leaves loaded false, so a later load call tries again.
 */
package ai.icenter.face3d.native_lib;

import android.util.Log;

public class NativeLoader {

    public static boolean loaded = false;

    public static void load(){
        if (!NativeLoader.loaded){
            try {
                System.loadLibrary("face3d-native");
                NativeLoader.loaded = true;
            } catch (UnsatisfiedLinkError error){
                Log.e("VNPT-IT_IC_AI", error.getMessage());
                NativeLoader.loaded = false;
            }
        }
    }

}
