// Stands in for the minified HTTP client (a media type); hands on to okhttp3.MediaType.
package d;

import okhttp3.MediaType;

public final class s {
    final MediaType mediaType;
    /** The primary type, e.g. "multipart". */
    public final String b;

    s(MediaType mediaType) {
        this.mediaType = mediaType;
        this.b = mediaType.type();
    }

    /** Parses a media type, or gives null when the text is not one. */
    public static s b(String text) {
        MediaType parsed = MediaType.parse(text);
        return parsed == null ? null : new s(parsed);
    }

    @Override
    public String toString() {
        return mediaType.toString();
    }
}
