/*
 * Turns the embedded base64 text of an X.509 RSA public key into a PublicKey object.
 */
package ai.icenter.face3d.native_lib;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class Face3DEncryption {

    // X.509 RSA public key; the 3D scan's AES key is sealed with it for the server.
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4h0lrhPKlhUxmYfnmu9LmTCu5gIWIrH/eWzbC1MBPRudXyqHkK9h+SSKhmvSQmbk7vW7L2yn+PRBh+IqbtoViiVY3PVCEelbow3JT13ftYtzHoCsStJQ5guPikH1TiFFSbMO5HIl6xCOvd9AUSOCi3FS+CMyDAnlEm2Pk01RYTkweOYwErrPD9kYnq9q70VVX3cKkP6fQTgBK7IL2U9qdy+Cg1JbKHvZ3DKwUzb0jsWEsFTjtUyt9mb5MBJcy1WLK5q3XtuK/T9F/fZi4cDNrlGfopvhJ0eJB6ODe8H0gMXGBpg4VA+nhh7XxBN5GNltQL/WVZ78B3dIAIztelRYuQIDAQAB";

    public static PublicKey getPublicKey() throws GeneralSecurityException {
        // The text is plain base64 without PEM header lines, so it decodes straight to the DER key
        // bytes.
        byte[] encoded = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
        // Builds a new key on every call; bytes that are not a valid key raise a
        // GeneralSecurityException.
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }
}
