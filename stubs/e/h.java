// Stands in for the minified HTTP client (a byte string); hands on to okio.ByteString.
package e;

import okio.ByteString;

public final class h {
    public final ByteString byteString;

    h(ByteString byteString) {
        this.byteString = byteString;
    }

    public static h c(String text) {
        return new h(ByteString.encodeUtf8(text));
    }
}
