/*
 * Checks Encryptor's round trips under Robolectric. A bitmap saved by name comes back at its size
 * from the files dir, and an unsaved name gives null. AES text opens with the same key, and an
 * RSA-sealed key opens with the pair's private key.
 */
package util.random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptorTest {

    @Test
    public void savedImagesComeBackAndSealedTextOpens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        String path = Encryptor.saveBitmap(context, bitmap, "front_preview");
        // The path is the files dir plus the name and ".jpg", so another screen can find the file
        // by name alone.
        assertEquals(context.getFilesDir() + "/front_preview.jpg", path);
        Bitmap loaded = Encryptor.loadSavedImage(context, "front_preview");
        assertEquals(8, loaded.getWidth());
        assertEquals(6, loaded.getHeight());
        // Nothing was saved under this name, so loadSavedImage returns null before any decode is
        // tried.
        assertNull(Encryptor.loadSavedImage(context, "rear_preview"));

        byte[] key = RandomStrings.randomString(16).getBytes();
        String sealed = Encryptor.encrypt(key, "1.0 0.5 2.5");
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        // Decoding with Base64.DEFAULT matches encrypt, whose text may carry line breaks.
        assertEquals("1.0 0.5 2.5", new String(aes.doFinal(Base64.decode(sealed, Base64.DEFAULT)), StandardCharsets.UTF_8));

        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        byte[] sealedKey = Encryptor.encryptKey(pair.getPublic(), key);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        // encryptKey returns Base64 bytes rather than raw cipher text, so they are decoded with
        // NO_WRAP before RSA decryption.
        assertArrayEquals(key, rsa.doFinal(Base64.decode(sealedKey, Base64.NO_WRAP)));
    }
}
