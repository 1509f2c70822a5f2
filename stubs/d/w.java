// Stands in for the minified HTTP client (a call); hands on to okhttp3.Call.
package d;

import java.io.IOException;

import okhttp3.Call;

public final class w {
    final Call call;

    w(Call call) {
        this.call = call;
    }

    /** Runs the call on this thread. */
    public a0 a() throws IOException {
        return new a0(call.execute());
    }
}
