// Stands in for the minified HTTP client (a multipart body); hands on to okhttp3.MultipartBody.
package d;

import java.util.List;

import e.h;
import okhttp3.MultipartBody;

public final class t extends z {
    public static final s e = new s(MultipartBody.MIXED);
    public static final s f = new s(MultipartBody.FORM);

    public t(h boundary, s type, List<a_2> parts) {
        super(build(boundary, type, parts));
    }

    private static MultipartBody build(h boundary, s type, List<a_2> parts) {
        MultipartBody.Builder builder = new MultipartBody.Builder(boundary.byteString.utf8()).setType(type.mediaType);
        for (a_2 part : parts) {
            builder.addPart(part.part);
        }
        return builder.build();
    }

    /** One part of a multipart body. */
    public static final class a_2 {
        final MultipartBody.Part part;

        a_2(MultipartBody.Part part) {
            this.part = part;
        }

        public static a_2 a(String name, String fileName, z body) {
            return new a_2(MultipartBody.Part.createFormData(name, fileName, body.body));
        }
    }
}
