/*
 * Runs a native face-capture session held in static fields. createInstance stores the context and
 * config and obtains a handle, process passes bitmaps and maps the native codes to MESSAGE values,
 * notifyCapture signals the native side, and get3DScan returns the native float model encrypted. A
 * zero handle means no session, and process then retries init with the stored context and config.
 */
package ai.icenter.face3d.native_lib;

import util.random.Encryptor;
import util.random.RandomStrings;

import android.content.Context;
import android.graphics.Bitmap;

public class Face3DWrapper {
    public static long handle = 0;
    public static Face3DConfig config;
    public static Context context;

    public static void createInstance(Context context, Face3DConfig config){
        if (handle!=0){
            Face3DWrapper.deleteInstance();
        }
        Face3DWrapper.context = context;
        Face3DWrapper.config = config;
        NativeLoader.load();
        if (NativeLoader.loaded){
            handle = Face3DWrapper.init(Face3DWrapper.context, Face3DWrapper.config);
        }
    }

    public static void deleteInstance(){
        deInit(handle);
        handle = 0;
        config = null;
        context = null;
    }

    public static Utils.MESSAGE process(Bitmap bitmap){
        if (handle != 0){
            // The native int becomes a MESSAGE through its code map, and a code with no matching
            // constant gives null.
            return Utils.MESSAGE.valueOf(process(handle, bitmap));
        }
        else {
            // Without a session, this attempts init again and reports NO_FACE for this bitmap.
            NativeLoader.load();
            if (NativeLoader.loaded){
                handle = Face3DWrapper.init(Face3DWrapper.context, Face3DWrapper.config);
            }
        }
        return Utils.MESSAGE.NO_FACE;
    }

    public static void notifyCapture(){
        notifyCapture(handle);
    }

    public static String get3DScan(){
        float[] model3dscan = get3DScan(handle);
        // The payload is the version string followed by the floats, each preceded by one space, so
        // version v and {1.0, 2.5} give "v 1.0 2.5".
        StringBuilder tmp3dscan = new StringBuilder();
        tmp3dscan.append(Utils.getVersion()).append(" ");
        for (int i=0; i<model3dscan.length; i++) {
            tmp3dscan.append(model3dscan[i]);
            if (i != model3dscan.length - 1) {
                tmp3dscan.append(" ");
            }
        }
        // A fresh 16-character key encrypts the payload and is itself encrypted with the public
        // key. The newline-free message and the encrypted key are joined by a blank line.
        byte[] key = RandomStrings.randomString(16).getBytes();
        String encrKCC = "";
        try {
            String msg = Encryptor.encrypt(key, tmp3dscan.toString()).replaceAll("\n", "");
            byte[] codeKey = Encryptor.encryptKey(Face3DEncryption.getPublicKey(), key);
            encrKCC = msg + "\n\n" + new String(codeKey, "UTF-8");
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
        return encrKCC;
    }

    public static String get3DScan(StringBuilder log){
        float[] model3dscan = get3DScan(handle);
        StringBuilder tmp3dscan = new StringBuilder();
        tmp3dscan.append(Utils.getVersion()).append(" ");
        for (int i=0; i<model3dscan.length; i++) {
            tmp3dscan.append(model3dscan[i]);
            if (i != model3dscan.length - 1) {
                tmp3dscan.append(" ");
            }
        }
        // Uses the same format as get3DScan(), but a LOG_RECORD line and the caller's log are
        // appended to the payload before encryption.
        tmp3dscan.append("\n").append("LOG_RECORD").append("\n").append(log);
        byte[] key = RandomStrings.randomString(16).getBytes();
        String encrKCC = "";
        try {
            String msg = Encryptor.encrypt(key, tmp3dscan.toString()).replaceAll("\n", "");
            byte[] codeKey = Encryptor.encryptKey(Face3DEncryption.getPublicKey(), key);
            encrKCC = msg + "\n\n" + new String(codeKey, "UTF-8");
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
        return encrKCC;
    }

    public static native long init(Context context, Face3DConfig config);
    public static native int process(long handle, Bitmap bitmap);
    public static native void notifyCapture(long handle);
    public static native float[] get3DScan(long handle);
    public static native void deInit(long handle);
}
