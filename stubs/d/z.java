// Stands in for the minified HTTP client (a request body); hands on to okhttp3.RequestBody.
package d;

import java.io.File;

import okhttp3.RequestBody;

public class z {
    final RequestBody body;

    z(RequestBody body) {
        this.body = body;
    }

    public static z a(s type, String content) {
        return new z(RequestBody.create(type == null ? null : type.mediaType, content));
    }

    public static z a(s type, File file) {
        return new z(RequestBody.create(type == null ? null : type.mediaType, file));
    }
}
