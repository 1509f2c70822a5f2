// Stands in for the minified HTTP client (a request); hands on to okhttp3.Request.
package d;

import java.net.URL;

import okhttp3.Request;

public final class x {
    final Request request;

    x(Request request) {
        this.request = request;
    }

    public static final class a_2 {
        final Request.Builder builder = new Request.Builder();

        /** Sets a header. */
        public a_2 a(String name, String value) {
            builder.header(name, value);
            return this;
        }

        public a_2 a(URL url) {
            builder.url(url);
            return this;
        }

        public a_2 a(String method, z body) {
            builder.method(method, body.body);
            return this;
        }

        public x a() {
            return new x(builder.build());
        }
    }
}
