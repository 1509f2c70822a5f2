// Stands in for the minified HTTP client (the client); hands on to okhttp3.OkHttpClient.
package d;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class u {
    final OkHttpClient client;

    public u() {
        client = new OkHttpClient();
    }

    public u(b_2 builder) {
        client = builder.builder.build();
    }

    /** A new call for the request, not yet run. */
    public w a(x request) {
        return new w(client.newCall(request.request));
    }

    /** Builder seeded from a client: a is the whole-call timeout, b connect, c read, d write. */
    public static final class b_2 {
        final OkHttpClient.Builder builder;

        public b_2(u client) {
            builder = client.client.newBuilder();
        }

        public b_2 a(f pinner) {
            builder.certificatePinner(pinner.pinner);
            return this;
        }

        public b_2 a(long timeout, TimeUnit unit) {
            builder.callTimeout(timeout, unit);
            return this;
        }

        public b_2 b(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        public b_2 c(long timeout, TimeUnit unit) {
            builder.readTimeout(timeout, unit);
            return this;
        }

        public b_2 d(long timeout, TimeUnit unit) {
            builder.writeTimeout(timeout, unit);
            return this;
        }
    }
}
