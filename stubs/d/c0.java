// Stands in for the minified HTTP client (a response body); hands on to okhttp3.ResponseBody.
package d;

import java.io.IOException;

import okhttp3.ResponseBody;

public final class c0 {
    final ResponseBody body;

    c0(ResponseBody body) {
        this.body = body;
    }

    /** The whole body as text; reads and closes it. */
    public String l() throws IOException {
        return body.string();
    }
}
