package util.random;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Saved images live as "<name>.jpg" under the app's files dir, so a name saved on one screen is
 * read back by name on another.
 */
public class Encryptor {

    public static String getPreviewPath(Context context, String name) {
        return new File(context.getFilesDir(), name + ".jpg").getAbsolutePath();
    }

    /**
     * Writes the bitmap as JPEG and returns its path. A failed write is logged and the path is
     * still returned.
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String name) {
        String path = getPreviewPath(context, name);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * The image saved under name, or null when there is none.
     */
    public static Bitmap loadSavedImage(Context context, String name) {
        String path = getPreviewPath(context, name);
        if (!new File(path).exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /**
     * AES with the given 16-byte key; the cipher text comes back as Base64 text.
     */
    public static String encrypt(byte[] key, String text) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
    }

    /**
     * RSA with the public key; the cipher text comes back as Base64 bytes with no line breaks.
     */
    public static byte[] encryptKey(PublicKey publicKey, byte[] key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.encode(cipher.doFinal(key), Base64.NO_WRAP);
    }
}
