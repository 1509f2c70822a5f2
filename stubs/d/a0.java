// Stands in for the minified HTTP client (a response); hands on to okhttp3.Response.
package d;

import okhttp3.Response;

public final class a0 {
    /** The body, or null when the response has none. */
    public final c0 g;

    a0(Response response) {
        g = response.body() == null ? null : new c0(response.body());
    }
}
